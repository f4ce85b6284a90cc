/*
 * Holds one catalog entry's fields for both videos and books. Most getters pass a field through,
 * while several combine the type with on-disk checks in AppUtils. Thumbnail and download addresses
 * are derived on each call from the screen width and the requested quality. For books, size,
 * availability, download and unlock answers come from the files under the book folder, so they can
 * change without any setter being called. Several getters are aliases for the same field.
 */
package app.billing;

import java.util.Date;

import app.support.AppUtils;

/**
 * One catalog item: a video (stream url, download url) or a book (page files and a music file
 * under basePath + id). Filled by PlaylistCatalog.parse; the flags are set by the screens.
 */
public class Video {

    private String id;
    private String title;
    private long duration;
    private String url;
    private String downloadUrl;
    private String thumbnailSmall;
    private String thumbnailMedium;
    private String thumbnailLarge;
    /**
     * Starts at the epoch; setDate leaves it there when given an unparseable string.
     */
    private Date date = new Date(0);
    private boolean openEpisode;
    /**
     * ANY until set; only BOOK changes how size, availability, download and unlock are answered.
     */
    private Playlist.PlaylistType type = Playlist.PlaylistType.ANY;
    private String basePath;
    private long bookSize;
    private String bookMusic;
    private long musicLength;
    /**
     * Starts empty, so isBookDownloaded can loop over the pages before any are set.
     */
    private String[] bookPages = new String[0];
    /**
     * Used only for non-book items; getSize returns bookSize for books.
     */
    private long size;

    private boolean favorite;
    private boolean available;
    private boolean downloaded;
    private boolean unlocked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Seconds.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The line under the title: the running time.
     */
    public String getSubtitle() {
        // No context is passed, and formatDuration does not use one. Example: 75 seconds gives
        // "1:15".
        return AppUtils.formatDuration(null, duration);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * The stream address.
     */
    public String getVideoUrl() {
        return url;
    }

    /**
     * The address a download fetches. Quality 0 (auto) takes the download file; 1..3 (low, medium,
     * high) ask the server for that rendition with a quality parameter.
     */
    public String getVideoUrl(int quality) {
        // An empty or missing download address falls back to the stream url.
        String source = downloadUrl == null || downloadUrl.isEmpty() ? url : downloadUrl;
        if (quality <= 0 || source == null) {
            return source;
        }
        // Example: source "a/v.mp4?t=1" with quality 2 gives "a/v.mp4?t=1&quality=2"; without a
        // '?', the parameter starts the query.
        return source + (source.contains("?") ? "&" : "?") + "quality=" + quality;
    }

    /**
     * The picture shown for the item.
     */
    public String getUrl() {
        return getThumbnail();
    }

    public String getCoverUrl() {
        return getThumbnail();
    }

    /**
     * The thumbnail for the screen's width (as Playlist picks it); a book's are under its basePath.
     */
    public String getThumbnail() {
        int width = AppUtils.getThumbnailWidth();
        // Matches getThumbnailWidth's three widths: 1280 picks large, 640 picks medium, and
        // anything else (480) picks small.
        String name = width == 1280 ? thumbnailLarge : width == 640 ? thumbnailMedium : thumbnailSmall;
        return basePath != null && name != null && !name.contains("://") ? basePath + name : name;
    }

    public void setThumbnailSmall(String thumbnailSmall) {
        this.thumbnailSmall = thumbnailSmall;
    }

    public void setThumbnailMedium(String thumbnailMedium) {
        this.thumbnailMedium = thumbnailMedium;
    }

    public void setThumbnailLarge(String thumbnailLarge) {
        this.thumbnailLarge = thumbnailLarge;
    }

    /**
     * The id the watch history keeps for the item.
     */
    public String getYoutubeId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    /**
     * "yyyy-MM-dd"; anything else keeps the previous date.
     */
    public void setDate(String date) {
        try {
            this.date = Playlist.dateFormat.parse(date);
        } catch (Exception ignore) {
        }
    }

    public boolean isOpenEpisode() {
        return openEpisode;
    }

    public void setOpenEpisode(boolean openEpisode) {
        this.openEpisode = openEpisode;
    }

    public Playlist.PlaylistType getType() {
        return type;
    }

    public void setType(Playlist.PlaylistType type) {
        this.type = type;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Where a book's files are: its page files at base + id + "/" + page, its music at base + music.
     */
    public String getBaseUrl() {
        return basePath;
    }

    public String getFolder() {
        return id;
    }

    public void setBookSize(long bookSize) {
        this.bookSize = bookSize;
    }

    public void setBookMusic(String bookMusic) {
        this.bookMusic = bookMusic;
    }

    public void setMusicLength(long musicLength) {
        this.musicLength = musicLength;
    }

    public String getArchiveName() {
        return bookMusic;
    }

    public String getAudioFile() {
        return bookMusic;
    }

    public long getArchiveSize() {
        return musicLength;
    }

    public String[] getPages() {
        return bookPages;
    }

    public String[] getFiles() {
        return bookPages;
    }

    public void setBookPages(String[] bookPages) {
        this.bookPages = bookPages;
    }

    /**
     * Bytes: a book's pages as the catalog gives them (FileDownloader adds its music); for a video,
     * what a size probe or the disk found.
     */
    public long getSize() {
        return type == Playlist.PlaylistType.BOOK ? bookSize : size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The item's price tag for this device; the catalog carries none.
     */
    public String getPrice(String deviceId) {
        return "";
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Set by the playlist screen; a book counts as soon as it can be shown.
     */
    public boolean isAvailable() {
        // && binds first, so this reads as available OR (book AND visible); for a non-book only
        // the flag counts.
        return available || type == Playlist.PlaylistType.BOOK && isVisible();
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Set when a download ends; a book whose files are all on the device counts as downloaded.
     */
    public boolean isDownloaded() {
        // For books, the on-disk check runs on every call and looks up one file per page.
        return downloaded || type == Playlist.PlaylistType.BOOK && AppUtils.isBookDownloaded(this);
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * A free book that can be had is unlocked for everyone; BookActivity unlocks the others it may show.
     */
    public boolean isUnlocked() {
        // For a book, isFree comes from openEpisode, and isAccessible needs the files on disk or a
        // base address; a paid book needs setUnlocked.
        return unlocked || type == Playlist.PlaylistType.BOOK && isFree() && AppUtils.isAccessible(this);
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    /**
     * Open episodes are free to watch.
     */
    public boolean isFree() {
        return openEpisode;
    }

    public boolean isNew() {
        // Reports the same openEpisode flag as isFree.
        return openEpisode;
    }

    /**
     * The book screen lists an unlocked book once it is on the device.
     */
    public boolean isVisible() {
        // isAvailable calls this and this calls isUnlocked, but isUnlocked never calls back into
        // isVisible, so the chain ends.
        return AppUtils.isBookDownloaded(this) && isUnlocked();
    }
}
