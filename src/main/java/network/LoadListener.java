/*
 * Callback that ApiClient calls once for each request, always on the main thread.
 */
package network;

public interface LoadListener {
    /**
     * fresh is true for a 200 answer from the server; httpCode is -1 when no answer came.
     */
    void onResponse(boolean fresh, int httpCode, String body);
}
