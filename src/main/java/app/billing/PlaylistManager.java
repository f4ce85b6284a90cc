/*
 * Owns the single app-wide catalog and drives its loading. Offline, it parses both cached JSON
 * documents at once; online, it starts the playlists request, whose handlers later call setCatalog
 * and the callback. Favorites live in SharedPreferences under "favoritesVideos_" plus the playlist
 * id, as comma-separated video ids. setCatalog restores them onto each newly parsed catalog, and
 * saveAllFavorites writes them back.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import app.support.AppUtils;

import network.ApiClient;
import network.JsonRequest;
import network.LoadResult;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class PlaylistManager
{

    private static PlaylistManager instance;
    /**
     * Static and replaced on every load. It is null after a failed parse, which makes the
     * favorites methods do nothing.
     */
    private static PlaylistCatalog catalog;

    Context context;

    public interface LoadCallback
    {
        void onLoaded (boolean online, LoadResult error);
    }

    public static PlaylistManager getInstance()
    {
        if (instance == null) {
            instance = new PlaylistManager();
        }
        return instance;
    }

    private void loadFavorites(Context context) {
        if (catalog == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        ArrayList<Playlist> playlists = catalog.getPlaylists();

        if (playlists == null) {
            return;
        }

        for (Playlist playlist : playlists) {
            restoreFavorites(sp, playlist);
        }
    }

    private void restoreFavorites(SharedPreferences sp, Playlist playlist) {
        if (playlist == null) {
            return;
        }

        String favorites = sp.getString("favoritesVideos_" + playlist.getId(), "");
        // StringTokenizer skips empty tokens, so the trailing comma written by saveFavorites adds
        // nothing: "v1,v3," restores v1 and v3. Ids with no matching video are ignored.
        StringTokenizer st = new StringTokenizer(favorites, ",");
        ArrayList<Video> videos = playlist.getVideos();

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            for (Video video : videos) {
                if (video.getId().equals(token)) {
                    video.setFavorite (true);
                    break;
                }
            }
        }
    }

    private void saveFavorites(SharedPreferences sp, Playlist playlist) {
        if (playlist == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Each favorite id is followed by a comma, including the last.
        for (Video v : playlist.getVideos()) {
            if (v.isFavorite()) {
                sb.append(v.getId());
                sb.append(",");
            }
        }

        // One key per playlist is overwritten each time, so a playlist with no favorites stores an
        // empty string.
        sp.edit().putString("favoritesVideos_" + playlist.getId(), sb.toString()).apply();
    }

    final void setCatalog (PlaylistCatalog data, Context context) {
        catalog = data;
        // Restoring runs right after the assignment, so the flags are on the new Video objects
        // before callers read them.
        loadFavorites(context);
    }

    public PlaylistCatalog getCatalog () {
        return catalog;
    }

    public void load(Context context, final LoadCallback callback)
    {
        // Kept for PlaylistLoader and ReloadHandler, which read it when the responses arrive.
        this.context = context;

        // offline: use the cached catalog
        if (!AppUtils.isOnline(context)) {
            // Offline reports online=false, with REQUEST_FAILED when the cached data failed to parse.
            setCatalog(
                    PlaylistCatalog.parse(
                            JsonRequest.loadCached(context, false),
                            JsonRequest.loadCached(context, true)
                    ), context);
            callback.onLoaded (false, catalog == null ? LoadResult.REQUEST_FAILED : null);
            return;
        }

        // These stay as empty text and -1 until the playlists response fills them. The callback is
        // invoked from ReloadHandler rather than here.
        final String[] catalogString = {""};
        final int[] errorCode = {-1};

        ApiClient.getInstance().requestPlaylists(new PlaylistLoader(this, errorCode, catalogString, callback));
    }

    public void saveAllFavorites(Context context) {
        if (catalog == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        ArrayList<Playlist> playlists = catalog.getPlaylists();

        if (playlists == null) {
            return;
        }

        for (Playlist playlist : playlists) {
            saveFavorites(sp, playlist);
        }
    }

}
