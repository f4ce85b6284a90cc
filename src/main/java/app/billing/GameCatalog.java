/*
 * Fetches the games list through ApiClient, parses the JSON array body into a list of objects, and
 * publishes it in one shared static field that AppPromoDialog reads. Until a fresh, parseable
 * answer arrives, readers get an empty list.
 */
package app.billing;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.support.AppUtils;
import network.ApiClient;

/**
 * The maker's other apps, from the content server's games list: name, package and icon of each.
 */
public class GameCatalog {

    private static volatile List<JSONObject> games = Collections.emptyList();

    public static void loadGames(Context context) {
        ApiClient.getInstance().requestGames((fresh, httpCode, body) -> {
            // A callback marked not fresh leaves the current list untouched.
            if (!fresh) {
                return;
            }
            try {
                JSONArray array = new JSONArray(body);
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getJSONObject(i));
                }
                // The whole list is built first and then swapped in with one volatile write, so a
                // reader never sees a half-filled list; a parse failure keeps the previous one.
                games = list;
            } catch (Exception e) {
                AppUtils.logMessage("games not loaded: " + e);
            }
        });
    }

    public static List<JSONObject> getGames() {
        return games;
    }
}
