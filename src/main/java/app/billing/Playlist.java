/*
 * Holds one playlist read from the catalog JSON: its id, title, type, three thumbnail URLs, date
 * and list of Video items, and answers what the UI asks about it. The parser fills it through the
 * setters. setVideos must run after setDate, because it raises the playlist date to the newest
 * video date, and a later setDate would overwrite that. describeCount, getSelectionState and
 * getSortedIndices all read the favorite flags on the videos, so their results change once those
 * flags are restored or toggled. getSortedIndices returns positions into getVideos, so callers
 * index that same list.
 */
package app.billing;

import android.content.Context;
import android.content.res.Resources;

import app.support.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class Playlist {

    /**
     * Accepts only the year-month-day form. A fixed locale keeps parsing independent of the device
     * locale, and the one formatter is shared by every playlist.
     */
    static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    public enum PlaylistType {
        ANY,
        VIDEO,
        CARTOON,
        SONG,
        BOOK,
        FAVORITES
    }

    /**
     * Starts at epoch 0, so any later video date replaces it in setVideos, and a missing createdAt
     * sorts before any later date.
     */
    private Date date = new Date(0);
    private String id;
    private String thumbnailSmall;
    private String thumbnailMedium;
    private String thumbnailLarge;
    private String title;
    private PlaylistType type = PlaylistType.ANY; // types: {video, cartoon, song, etc.}
    private ArrayList<Video> videos; // playlist contents: videos
    private boolean selected = false;
    /**
     * Set only by setVideos: true when at least one video reports an open episode.
     */
    private boolean hasNewEpisode = false;

    public Date getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public int countFavorites() {
        int count = 0;

        for (Video v : videos) {
            if (v.isAvailable()) {
                count++;
            }
        }

        return count;
    }

    // picks the thumbnail that matches the current thumbnail width
    public String getThumbnail() {
        // Appends an underscore and matches the whole string, so width 640 becomes "640_" and
        // returns the medium URL. Any other width, such as 720, falls back to the small one.
        String size = AppUtils.getThumbnailWidth() + "_";

        switch (size) {
            case "480_":
                return thumbnailSmall;

            case "640_":
                return thumbnailMedium;

            case "1280_":
                return thumbnailLarge;

            default:
                return thumbnailSmall;
        }
    }

    public String getTitle() {
        return title;
    }

    public PlaylistType getType() {
        return type;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    // get the count label, either "x" or "x of total" when only some videos are counted.
    public String describeCount(boolean selectedOnly, Context context) {
        String result = "";

        // A playlist whose videos were never set gets an empty label rather than failing.
        if (videos == null) {
            return result;
        }

        int total = videos.size();
        int count = total;
        Resources resources = context.getResources();

        // With selectedOnly the count is the number of favorite videos, otherwise it is every
        // video.
        if (selectedOnly) {
            count = 0;
            for (Video v : videos){
                if (v.isFavorite()) {
                    count++;
                }
            }
        }

        // Book playlists use their own plural resource. The count is passed twice, once to pick
        // the plural form and once as the format argument.
        if (type == PlaylistType.BOOK) {
            result = resources.getQuantityString(2131689474, count, count);
        } else {
            result = resources.getQuantityString(2131689476, count, count);
        }

        // Only a partial count gets the total added through a second format string. 3 favorites
        // out of 10 gives that format with the plural text for 3 and "10", while 10 of 10 keeps
        // the plain plural text.
        if (count != total) {
            result = resources.getString(2131820846, result, String.valueOf(videos.size()));
        }

        return result;
    }

    /**
     * Returns positions in videos, not Video objects. When selected is true, only favorites are
     * kept. When plainOrder is false, available videos are grouped before unavailable ones and the
     * key orders each group. playlistSortAlphaAsc puts titles in compareTo order (A before B) and
     * playlistSortAlphaDesc reverses it.
     */
    public ArrayList<Integer> getSortedIndices(boolean selected, PlaylistCatalog.SortOrder order, final boolean plainOrder) {
        ArrayList<Integer> filteredIndices = new ArrayList<>();
        // A null video list gives an empty result.
        if (videos == null) {
            return  filteredIndices;
        }

        // Unselected mode keeps every position in list order. Selected mode keeps only the
        // positions of favorites, still in ascending order.
        if (!selected) {
            for (int i = 0; i < videos.size(); i++) {
                filteredIndices.add(i);
            }
        } else {
            for (int i = 0; i < videos.size(); i++) {
                if (videos.get(i).isFavorite()) {
                    filteredIndices.add(i);
                }
            }
        }

        // Each comparator looks videos up by position. With plainOrder, availability is ignored.
        // Otherwise an available video always sorts before an unavailable one, and the key only
        // orders videos within the same group.
        switch (order) {
            case playlistSortAlphaDesc:
                Collections.sort(filteredIndices, new Comparator<Integer>() {
                    public int compare(Integer arg0, Integer arg1) {
                        Video v0 = videos.get(arg0);
                        Video v1 = videos.get(arg1);

                        if (plainOrder) {
                            // Negating compareTo reverses the order, so titles B, A, C come out C,
                            // B, A.
                            return -v0.getTitle().compareTo(v1.getTitle());
                        }

                        if (v0.isAvailable() != v1.isAvailable()) {
                            // Availability wins over the key: an unavailable "A" at position 0 and
                            // an available "B" at position 1 sort as 1, 0.
                            return v0.isAvailable() ? -1 : 1;
                        } else {
                            return -v0.getTitle().compareTo(v1.getTitle());
                        }
                    }
                });
                break;

            case playlistSortAlphaAsc:
                Collections.sort(filteredIndices, new Comparator<Integer>() {
                    public int compare(Integer arg0, Integer arg1) {
                        Video v0 = videos.get(arg0);
                        Video v1 = videos.get(arg1);

                        if (plainOrder) {
                            return v0.getTitle().compareTo(v1.getTitle());
                        }

                        if (v0.isAvailable() != v1.isAvailable()) {
                            return v0.isAvailable() ? -1 : 1;
                        } else {
                            return v0.getTitle().compareTo(v1.getTitle());
                        }
                    }
                });
                break;

            case playlistSortDateDesc:
                Collections.sort(filteredIndices, new Comparator<Integer>() {
                    public int compare(Integer arg0, Integer arg1) {
                        Video v0 = videos.get(arg0);
                        Video v1 = videos.get(arg1);

                        if (plainOrder) {
                            // Newest first, so videos left at the epoch default because createdAt
                            // was missing end up last.
                            return -v0.getDate().compareTo(v1.getDate());
                        }

                        if (v0.isAvailable() != v1.isAvailable()) {
                            return v0.isAvailable() ? -1 : 1;
                        } else {
                            return -v0.getDate().compareTo(v1.getDate());
                        }
                    }
                });
                break;

            case playlistSortDateAsc:
                Collections.sort(filteredIndices, new Comparator<Integer>() {
                    public int compare(Integer arg0, Integer arg1) {
                        Video v0 = videos.get(arg0);
                        Video v1 = videos.get(arg1);

                        if (plainOrder) {
                            return v0.getDate().compareTo(v1.getDate());
                        }

                        if (v0.isAvailable() != v1.isAvailable()) {
                            return v0.isAvailable() ? -1 : 1;
                        } else {
                            return v0.getDate().compareTo(v1.getDate());
                        }
                    }
                });
                break;

            // Covers playlistSortNone. Collections.sort is stable, so returning 0 within a group
            // keeps list order: availability false, true, false at positions 0, 1, 2 yields 1, 0,
            // 2. With plainOrder the filtered order comes back unchanged.
            default:
                if (!plainOrder) {
                    Collections.sort(filteredIndices, new Comparator<Integer>() {
                        public int compare(Integer arg0, Integer arg1) {
                            Video v0 = videos.get(arg0);
                            Video v1 = videos.get(arg1);

                            if (v0.isAvailable() != v1.isAvailable()) {
                                return v0.isAvailable() ? -1 : 1;
                            }

                            return 0;
                        }
                    });
                }
                break;
        }
        return filteredIndices;
    }

    /**
     * Returns 0 when no video is a favorite, 1 when all are and 2 when only some are. An empty
     * list gives 0, because count == 0 is tested before the comparison with size.
     */
    public int getSelectionState() {
        int result = 0;
        int count = 0;

        for (Video v : videos) {
            if (v.isFavorite()) {
                count++;
            }
        }

        if (count == 0) {
            result = 0;
        } else if (count == videos.size()) {
            result = 1;
        } else {
            result = 2;
        }

        return result;
    }

    public boolean hasNewEpisode() {
        return hasNewEpisode;
    }

    public void setDate(String date) {
        try {
            // An empty or unparseable string makes parse throw, and the catch keeps the previous
            // date, so a missing createdAt leaves the epoch default in place.
            this.date = dateFormat.parse(date);
        } catch (Throwable ignore) {

        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setThumbnailLarge(String thumbnailLarge) {
        this.thumbnailLarge = thumbnailLarge;
    }

    public void setThumbnailSmall(String thumbnailSmall) {
        this.thumbnailSmall = thumbnailSmall;
    }

    public void setThumbnailMedium(String thumbnailMedium) {
        this.thumbnailMedium = thumbnailMedium;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        // Resetting to ANY first means null and unrecognised strings both end as ANY. Matching
        // ignores case, so "book" gives BOOK.
        this.type = PlaylistType.ANY;

        if (type == null) {
            return;
        }

        if (type.equalsIgnoreCase("VIDEO")) {
            this.type = PlaylistType.VIDEO;
        } else if (type.equalsIgnoreCase("CARTOON")) {
            this.type = PlaylistType.CARTOON;
        } else if (type.equalsIgnoreCase("SONG")) {
            this.type = PlaylistType.SONG;
        } else if (type.equalsIgnoreCase("BOOK")) {
            this.type = PlaylistType.BOOK;
        } else if (type.equalsIgnoreCase("FAVORITES")) {
            this.type = PlaylistType.FAVORITES;
        }
    }

    public void setVideos(ArrayList<Video> videos) {
        // The list is stored as given, not copied, so changes made through getVideos show up here.
        // It must be non-null, since the loop below iterates it.
        this.videos = videos;
        // Cleared before the scan, so a second call reflects only the new list.
        hasNewEpisode = false;

        for (Video video : videos) {
            if (video.isOpenEpisode()) {
                hasNewEpisode = true;
            }
            // The date only moves forward: it ends as the later of the current date and the newest
            // video date.
            if (video.getDate().after(this.date)) {
                this.date = video.getDate();
            }
        }
    }
}
