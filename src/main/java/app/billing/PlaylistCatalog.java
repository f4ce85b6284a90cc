/*
 * Builds the in-memory catalog from two JSON strings, one of video playlists and one of book
 * genres, turning each entry into a Playlist with its Video items. It then answers filter and sort
 * queries over the result. parse reads the video section first, drops adjacent duplicate ids,
 * appends the book section and only then stores the combined list through setPlaylists. Any
 * failure is reported and returns null instead. The list lives in a static field, so every
 * instance reads whatever was stored last. SortOrder converts between an integer index and the
 * order that both this class and Playlist sort by.
 */
package app.billing;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.support.AppUtils;

import network.ApiClient;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistCatalog {

    public enum SortOrder {
        playlistSortNone,
        playlistSortAlphaAsc,
        playlistSortAlphaDesc,
        playlistSortDateAsc,
        playlistSortDateDesc;

        /**
         * Maps 0 to 4 onto the constants in declaration order. Any other index returns null, and a
         * null order throws when a later switch reads it.
         */
        public static SortOrder fromIndex(int index) {
            SortOrder result = null;

            switch (index) {
                case 0:
                    result = playlistSortNone;
                    break;

                case 1:
                    result = playlistSortAlphaAsc;
                    break;

                case 2:
                    result = playlistSortAlphaDesc;
                    break;

                case 3:
                    result = playlistSortDateAsc;
                    break;

                case 4:
                    result = playlistSortDateDesc;
                    break;
            }

            return result;
        }

        /**
         * Inverse of fromIndex, so playlistSortDateAsc gives 3. The trailing -1 is reached only if
         * a constant has no case.
         */
        public static int toIndex(SortOrder order) {
            switch (order) {
                case playlistSortNone:
                    return 0;

                case playlistSortAlphaAsc:
                    return 1;

                case playlistSortAlphaDesc:
                    return 2;

                case playlistSortDateAsc:
                    return 3;

                case playlistSortDateDesc:
                    return 4;
            }
            return -1;
        }
    }

    /**
     * An empty playlistsJson or booksJson skips its section.
     * Any exception in either section is reported and yields null, never a partial catalog.
     * Required keys read with get* throw when absent; createdAt and openEpisode are optional.
     */
    public static PlaylistCatalog parse(String playlistsJson, String booksJson)
    {
        PlaylistCatalog catalog = new PlaylistCatalog();
        // Collects the results of both sections, and is stored only once both have succeeded.
        ArrayList<Playlist> playlists = new ArrayList<>();

        try {
            if (!TextUtils.isEmpty(playlistsJson)) {
                JSONObject object = new JSONObject(playlistsJson);

                // version and lifetime are required, so a playlists document without them fails
                // the whole parse.
                catalog.setVersion(object.getLong("version"));
                catalog.setLifetime(object.getLong("lifetime"));

                ArrayList<Playlist> all = new ArrayList<>();
                JSONArray array = object.getJSONArray("playlists");

                for (int i = 0; i < array.length(); ++i) {
                    JSONObject item = array.getJSONObject(i);
                    Playlist playlist = new Playlist();

                    playlist.setId(item.getString("id"));
                    // Playlist titles and types are URL-decoded as UTF-8, so %20 and + become
                    // spaces. Video titles below are only trimmed.
                    playlist.setTitle(URLDecoder.decode(item.getString("title"), "UTF-8"));
                    playlist.setType(URLDecoder.decode(item.getString("playlistType"), "UTF-8"));

                    JSONObject thumbnails = item.getJSONObject("thumbnails");

                    // The thumbnail keys name the three sizes that getThumbnail later picks
                    // between.
                    playlist.setThumbnailSmall(thumbnails.getString("480_360"));
                    playlist.setThumbnailMedium(thumbnails.getString("640_480"));
                    playlist.setThumbnailLarge(thumbnails.getString("1280_720"));
                    // optString gives an empty string when createdAt is absent, which setDate
                    // ignores.
                    playlist.setDate(item.optString("createdAt"));

                    ArrayList<Video> videos = new ArrayList<>();
                    JSONArray contents = item.getJSONArray("videos");

                    for (int k = 0; k < contents.length(); ++k) {
                        JSONObject child = contents.getJSONObject(k);
                        Video video = new Video();

                        video.setId(child.getString("id"));
                        video.setTitle(child.getString("title").trim());
                        video.setDuration(child.getInt("duration"));
                        video.setUrl(child.getString("url"));
                        video.setDownloadUrl(child.getString("downloadUrl"));

                        JSONObject urls = child.getJSONObject("thumbnails");
                        video.setThumbnailSmall(urls.getString("480_360"));
                        video.setThumbnailMedium(urls.getString("640_480"));
                        video.setThumbnailLarge(urls.getString("1280_720"));
                        video.setDate(child.optString("createdAt"));
                        video.setOpenEpisode(child.optBoolean("openEpisode"));
                        // Each video takes the playlist type, so setType must run before this
                        // loop.
                        video.setType(playlist.getType());
                        videos.add(video);
                    }
                    // Called after the loop, so the playlist date and new-episode flag come from
                    // the complete video list.
                    playlist.setVideos(videos);
                    all.add(playlist);
                }

                // Only consecutive repeats are dropped: ids A, A, B, A keep A, B, A.
                String last = "";

                // skip playlists whose id repeats the one just before
                for (int index = 0; index < all.size(); ++index) {
                    if (!last.equals(all.get(index).getId())) {
                        last = all.get(index).getId();
                        playlists.add(all.get(index));
                    }
                }
            }

        } catch (Exception e) {
            // The report carries the device id, the playlists URL, the stack trace, the device
            // model and the app version. Returning null discards everything parsed so far.
            ErrorReporter.report(AppUtils.decode("LljVkY1MsdCb"), AppUtils.decode("ImBoFga"),
                    AppUtils.decode("gcg8WPvpSdywXNmRTdloXPy5zfroWK2lDf4E3J"),
                    AppUtils.decode("GJyS"), AppUtils.decode("0Yv"), AppUtils.decode("48qGfay"), "",
                    AppUtils.decode("8VMedDR2MVJ6RxeSY2Bk1QYREGA"), AppUtils.getDeviceId(),
                    AppUtils.decode("j6MvTXbwgyMvj3o4L+vn9TJ+Iifm"), AppUtils.decode("AL19KNoEr66"),
                    AppUtils.decode("A3wK8tonI4EGOj"), ApiClient.getInstance().getPlaylistsUrl(),
                    AppUtils.decode("Aeh1zI+nWtuIr73"), "", AppUtils.decode("o734mtqZzb0Oy/khPp9"),
                    Log.getStackTraceString(e), AppUtils.decode("45+c2vj9jZ9q+MvJj6y"), "",
                    AppUtils.decode("QE9hBfT4XIEdiT40VO"), Build.MODEL,
                    AppUtils.decode("cTW28FLetTTSEmD"), AppUtils.getAppVersion());

            e.printStackTrace ();
            return null;
        }

        try {
            if (!TextUtils.isEmpty(booksJson)) {
                JSONObject object = new JSONObject(booksJson);
                // BasePath is required. It is prefixed to the genre thumbnails, while books
                // receive it through setBasePath and keep their own thumbnail URLs unprefixed.
                String basePath = object.getString("BasePath");
                JSONArray array = object.getJSONArray("Genres");
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject item = array.getJSONObject(i);
                    Playlist playlist = new Playlist();

                    playlist.setId(item.getString("id"));
                    // Genres have no type field, so each is forced to BOOK, which also selects the
                    // book plural text in describeCount.
                    playlist.setType("BOOK");
                    playlist.setTitle(URLDecoder.decode(item.getString("Title"), "UTF-8"));

                    JSONObject thumbnails = item.getJSONObject("Thumbnails");
                    playlist.setThumbnailSmall(basePath + thumbnails.getString("480_360"));
                    playlist.setThumbnailMedium(basePath + thumbnails.getString("640_480"));
                    playlist.setThumbnailLarge(basePath + thumbnails.getString("1280_720"));

                    // No createdAt is read for the genre itself, so its date comes only from its
                    // books through setVideos.
                    ArrayList<Video> videos = new ArrayList<>();
                    JSONArray contents = item.getJSONArray("Books");

                    for (int k = 0; k < contents.length(); ++k) {
                        JSONObject child = contents.getJSONObject(k);
                        Video video = new Video();

                        video.setId(child.getString("BookFolder"));
                        video.setBasePath(basePath);
                        video.setTitle(child.getString("BookName").trim());
                        video.setType(Playlist.PlaylistType.BOOK);
                        video.setBookSize(child.getLong("BookSize"));
                        video.setBookMusic(child.getString("BookMusic"));
                        video.setMusicLength(child.getLong("MusicLength"));
                        video.setDate(child.optString("createdAt"));

                        JSONObject urls = child.getJSONObject("Thumbnails");
                        video.setThumbnailSmall(urls.getString("480_360"));
                        video.setThumbnailMedium(urls.getString("640_480"));
                        video.setThumbnailLarge(urls.getString("1280_720"));

                        JSONArray pages = child.getJSONArray("BookPages");
                        // Pages are copied in order into an array sized from the JSON array.
                        String[] bookPages = new String[pages.length()];

                        for (int pageIndex = 0; pageIndex < pages.length(); ++pageIndex) {
                            bookPages[pageIndex] = pages.getString(pageIndex);
                        }
                        video.setBookPages(bookPages);

                        video.setOpenEpisode(child.optBoolean("openEpisode"));
                        videos.add(video);
                    }

                    playlist.setVideos(videos);
                    // Genres are appended after the deduplicated video playlists and are not
                    // deduplicated themselves.
                    playlists.add(playlist);
                }
            }

            // Reached when each section either succeeded or was skipped, so two empty inputs give
            // a catalog with an empty list.
            catalog.setPlaylists(playlists);
            return catalog;

        } catch (Exception e) {
            // Reports the same set of fields as the playlists failure, then returns null.
            ErrorReporter.report(AppUtils.decode("0bY6bmOjTj50"), AppUtils.decode("wFOW9DV"),
                    AppUtils.decode("hPL/uyfumH67mW/pmbb6uGersjb+6Wurh7K7"),
                    AppUtils.decode("SY3H"), AppUtils.decode("kTC"), AppUtils.decode("Y6wu+co"),
                    "", AppUtils.decode("wtsdT7x1Ctp5fJ+RWOhn7o4SK+g"), AppUtils.getDeviceId(),
                    AppUtils.decode("eNTQugEPdFTQeA3H2JwYAkWB1VAZ"), AppUtils.decode("QGApZAdQ43P"),
                    AppUtils.decode("wXzEENrpwYHI2D"),
                    ApiClient.getInstance().getPlaylistsUrl(), AppUtils.decode("I3Fn5ha1cEKahST"), "",
                    AppUtils.decode("0DW/4VLetjVJsHFmRRc"), Log.getStackTraceString(e),
                    AppUtils.decode("AVNSNDQzY1OkFgcHYWB"), "", AppUtils.decode("QClBAZLYWOc9jVgUUI"),
                    Build.MODEL, AppUtils.decode("E2DglgeI02GEdDW"), AppUtils.getAppVersion());

            e.printStackTrace ();
            return null;
        }
    }

    private long version;
    private long lifetime;
    /**
     * Static, so setPlaylists on any instance replaces the list that every instance's getters and
     * queries read.
     */
    private static ArrayList<Playlist> playlists;

    public ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    /**
     * Returns positions in the shared playlist list. ANY matches every type. selected keeps
     * playlists with at least one favorite video, that is selection state 1 or 2.
     * playlistSortAlphaAsc sorts titles in compareTo order, DateDesc puts newest first, and
     * playlistSortNone leaves list order.
     */
    public ArrayList<Integer> getSortedPlaylistIndices(boolean selected, SortOrder order, final Playlist.PlaylistType type) {
        ArrayList<Integer> filteredIndices = new ArrayList<>();

        // ANY accepts every playlist, and any other type keeps only exact matches.
        if (!selected) {
            for (int i = 0; i < playlists.size(); ++i) {
                if (type == Playlist.PlaylistType.ANY) {
                    filteredIndices.add(i);
                } else if (type == playlists.get(i).getType()) {
                    filteredIndices.add(i);
                }
            }
        } else {
            for (int i = 0; i < playlists.size(); ++i) {
                // A selection state above 0 means at least one favorite video.
                if (playlists.get(i).getSelectionState() > 0) {
                    if (type == Playlist.PlaylistType.ANY) {
                        filteredIndices.add(i);
                    } else if (type == playlists.get(i).getType()) {
                        filteredIndices.add(i);
                    }
                }
            }
        }

        // No case handles playlistSortNone, so that order returns the filtered positions in list
        // order.
        switch (order) {
            case playlistSortAlphaDesc:
                Collections.sort(filteredIndices, new Comparator<Integer>() {
                    public int compare(Integer arg0, Integer arg1) {
                        return -playlists.get(arg0).getTitle().compareTo(playlists.get(arg1).getTitle());
                    }
                });
                break;

            case playlistSortAlphaAsc:
                Collections.sort(filteredIndices, new Comparator<Integer>() {
                    public int compare(Integer arg0, Integer arg1) {
                        return playlists.get(arg0).getTitle().compareTo(playlists.get(arg1).getTitle());
                    }
                });
                break;

            case playlistSortDateDesc:
                Collections.sort(filteredIndices, new Comparator<Integer>() {
                    public int compare(Integer arg0, Integer arg1) {
                        // The negated comparison puts the newest playlist first. A playlist's date
                        // is the later of its own createdAt and its newest video.
                        return -playlists.get(arg0).getDate().compareTo(playlists.get(arg1).getDate());
                    }
                });
                break;

            case playlistSortDateAsc:
                Collections.sort(filteredIndices, new Comparator<Integer>() {
                    public int compare(Integer arg0, Integer arg1) {
                        return playlists.get(arg0).getDate().compareTo(playlists.get(arg1).getDate());
                    }
                });
                break;
        }
        return filteredIndices;
    }

    public boolean hasNewEpisodes() {
        for (Playlist playlist : playlists) {
            for (Video video : playlist.getVideos()) {
                if (video.isFavorite()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares by equality, so unlike the sort filter, ANY here matches only playlists whose type
     * was missing or unrecognised.
     */
    public boolean hasPlaylistOfType(Playlist.PlaylistType type) {
        for (Playlist playlist : playlists) {
            if (playlist.getType() == type) {
                return true;
            }
        }
        return false;
    }

    public PlaylistCatalog() {

    }

    public void setLifetime(long lifetime) {
        this.lifetime = lifetime;
    }

    public void setPlaylists(ArrayList<Playlist> playlists) {
        this.playlists = playlists;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
