/*
 * Keeps one cached JSON body per catalog in the app's private files directory, chosen by the books
 * flag: books.json or playlists.json. Loading returns "" instead of failing, and read or write
 * errors are only logged, so callers treat any failure like an empty cache.
 */
package network;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.support.AppUtils;

/**
 * The last playlists and books JSON from the server, kept in the app's files for offline starts.
 */
public class JsonRequest {

    private static File cacheFile(Context context, boolean books) {
        return new File(context.getFilesDir(), books ? "books.json" : "playlists.json");
    }

    /**
     * "" when nothing is cached.
     */
    public static String loadCached(Context context, boolean books) {
        File file = cacheFile(context, books);
        if (!file.exists()) {
            return "";
        }
        try {
            return AppUtils.readStream(new FileInputStream(file));
        } catch (IOException e) {
            AppUtils.logError(e);
            return "";
        }
    }

    public static void saveCached(Context context, String json, boolean books) {
        // The stream overwrites any earlier file, and try-with-resources closes it even when write
        // throws.
        try (OutputStream out = new FileOutputStream(cacheFile(context, books))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Drops both cached bodies (after a language change the catalog is fetched again).
     */
    public static void clearCache(Context context, String playlists, String books) {
        // The results of delete() are ignored; a file that does not exist simply stays absent.
        cacheFile(context, false).delete();
        cacheFile(context, true).delete();
    }
}
