/*
 * Two-value enum naming request outcomes: a server error or a failed request.
 */
package network;

public enum LoadResult {
    SERVER_ERROR,
    REQUEST_FAILED
}
