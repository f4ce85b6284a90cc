/*
 * A lazily created singleton that gets the application context from init, builds catalog URLs and
 * fetches them. Each request method starts a new thread that does one blocking GET, reads the body
 * or the error body, and posts the outcome to the main looper. init must run before any URL is
 * built, because url() reads preferences and resources through the stored context.
 */
package network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

import app.support.AppUtils;
import ru.dalrira.KapukiKanuki.R;

/**
 * Requests the content server's catalog: the playlists JSON and the books JSON. The server's
 * address is the "server_url" setting (default R.string.server_url). Answers come on the main
 * thread.
 */
public class ApiClient {

    private static ApiClient instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeping the application context rather than the caller's stops this long-lived singleton
        // from holding a short-lived activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The "server_url" setting, read at each request, ending with "/"; and the language asked for.
     */
    private String url(String name) {
        String base = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getString("server_url", context.getString(R.string.server_url));
        // The slash is added only when missing: base "h/api" with language "ru" gives
        // "h/api/books.json?lang=ru", and so does base "h/api/".
        return base + (base.endsWith("/") ? "" : "/") + name + "?lang=" + AppUtils.getLanguage(context);
    }

    public String getPlaylistsUrl() {
        return url("playlists.json");
    }

    public String getBooksUrl() {
        return url("books.json");
    }

    public void requestGames(LoadListener listener) {
        request(url("games.json"), listener);
    }

    public void requestPlaylists(LoadListener listener) {
        request(getPlaylistsUrl(), listener);
    }

    public void requestBooks(LoadListener listener) {
        request(getBooksUrl(), listener);
    }

    private void request(final String url, final LoadListener listener) {
        new Thread(() -> {
            // The value stays -1 when the connection fails before a status arrives, which
            // LoadListener documents as no answer.
            int code = -1;
            String body;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                code = connection.getResponseCode();
                // Codes of 400 and above are read from the error stream, because getInputStream
                // throws for them; the error body is still passed on to the listener.
                body = AppUtils.readStream(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            } catch (Exception e) {
                // On any exception the body becomes the exception's text, so the listener receives
                // a non-null string.
                body = String.valueOf(e);
            }
            final int httpCode = code;
            final String response = body;
            mainHandler.post(() -> listener.onResponse(httpCode == 200, httpCode, response));
        }).start();
    }
}
