/*
 * Builds one preview card for a single video or book, taken from the shared playlist catalog by
 * playlist and video index. The constructor decides whether the app is unlocked on this device,
 * inflates and tints the layout, loads the cover and wires the play, download, delete and favorite
 * controls. A download first runs a size probe in downloadIfAllowed, then startDownload registers
 * a FileDownloader in a static registry keyed by video id, which later cards use to reattach to a
 * running task. Purchases go through PaymentManager, which reports back through onResult and
 * playerCallback, and toggleDialog shows a progress dialog between the two.
 */
package ru.dalrira.KapukiKanuki.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.billing.PaymentManager;
import app.billing.Playlist;
import app.billing.PlaylistManager;
import app.billing.Video;

import app.support.AppUtils;
import app.support.Analytics;
import app.support.FileDownloader;

import java.io.File;
import java.text.DecimalFormat;

import app.dialogs.ConfirmActionDialog;
import app.dialogs.BaseDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ru.dalrira.KapukiKanuki.R;

/**
 * Implements RestoreCallback so that showPurchaseDialog(this) reports its outcome back to this
 * card through onResult.
 */
public class PreviewView extends FrameLayout implements PaymentManager.RestoreCallback {
    /**
     * Shared by every card: covers are cached in memory and on disk, decoded as RGB_565 (2 bytes
     * per pixel instead of 4), scaled exactly and shown through PlayListPreview.ScaleProcessor.
     */
    static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY)
            .displayer(new PlayListPreview.ScaleProcessor())
            .build();
    /**
     * The pattern "0" prints no fraction digits, so a percent of 42.7 is shown as "43%" once the
     * sign is appended.
     */
    private static DecimalFormat percentFormat = new DecimalFormat("0");
    private PreviewListener listener;
    /**
     * numPage and numContainer are only stored and returned through the setters and getters below;
     * nothing else in this class reads them.
     */
    private int numPage;
    private int numContainer;
    private Video video;
    /**
     * Non-null exactly while a dialog opened by toggleDialog(true) is showing; toggleDialog uses
     * the null check as its open flag.
     */
    private Dialog progressDialog;
    /**
     * Never assigned in this class, so getSaveWidth returns 0 unless code in the same package
     * writes the field.
     */
    int saveWidth;
    /**
     * Registered with PaymentManager by showAuthDialog; it closes the progress dialog when a
     * purchase ends and updates unlocked from the result.
     */
    PaymentManager.PurchaseListener playerCallback = new PaymentManager.PurchaseListener() {

        @Override
        public void onPurchaseStarted() {
            if (listener != null) {
                listener.onPreviewOpened();
            }
        }

        @Override
        public void onPurchaseFinished() {
            toggleDialog(false);
        }

        @Override
        public void onPurchaseResult(boolean adsOnly, String e) {
            // The passed flag sets unlocked, but ads-only mode forces it to true whatever the
            // result was.
            unlocked = adsOnly;
            if (PaymentManager.isAdsOnlyMode()) {
                unlocked = true;
            }

            // Only a true result sends an analytics event; its name and values are decrypted at
            // runtime.
            if (adsOnly) {
                PaymentManager.reportEventWithPairs(
                        AppUtils.decrypt("AimnI4UWvl5Xpyv2MpWXrxkGto"),
                        AppUtils.decrypt("gLLhiWvA0M"),
                        AppUtils.decrypt("Ab3oGMrJv7y")
                );
            }
            // Closing a second time after onPurchaseFinished does nothing, because
            // toggleDialog(false) returns early once progressDialog is null.
            toggleDialog(false);
        }
    };
    /**
     * Cover load callbacks: both outcomes hide the progress indicator, failure shows
     * PlayListPreview's error bitmap, and success sets imageLoaded.
     */
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            rootView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            coverView.setImageBitmap(PlayListPreview.getImageErrorBitmap());
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            rootView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            imageLoaded = true;
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };
    /**
     * Reset to 0 whenever a download starts or is reattached.
     */
    float downloadProgress = 0;
    /**
     * The three indices are passed unchanged in the intent that opens the player, so that activity
     * can find the same item.
     */
    int playlistIndex;
    int videoIndex;
    int offlineVideoIndex;
    FrameLayout progressLayout;
    TextView progressText;
    ImageView deleteButton;
    ImageView downloadButton;
    ImageView playButton;
    /**
     * True when the whole catalog is open on this device, through a stored match or ads-only mode;
     * access to a single item is held in playable.
     */
    boolean unlocked;
    ImageView coverView;
    ImageView loadingSpinner;
    Activity activity;
    /**
     * Set by startDownload; the same instance is also registered in FileDownloader's static
     * registry under the video id.
     */
    FileDownloader downloader = null;
    SharedPreferences preferences;
    Playlist playlist = null;
    View rootView;
    /**
     * Decides whether play opens the item or the purchase dialog; it is fixed in the constructor
     * and not changed afterwards.
     */
    boolean playable;
    private boolean imageLoaded = false;
    private ImageLoader imageLoader;

    /**
     * Order matters: unlocked must be known before playable, the favorite star and the buttons are
     * set up, and playlist must be resolved before video. An out-of-range playlistIndex or
     * videoIndex throws from get.
     */
    public PreviewView(Activity activity, PreviewListener listener, int playlistIndex, int videoIndex, int offlineVideoIndex) {
        super(activity);
        this.activity = activity;
        this.playlistIndex = playlistIndex;
        this.videoIndex = videoIndex;
        this.offlineVideoIndex = offlineVideoIndex;
        this.listener = listener;
        // The "Settings" preferences hold the stored unlock value that is compared below and
        // written by onResult.
        preferences = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        unlocked = false;
        // Calls a static method reflectively on a class whose name is decrypted at runtime,
        // passing the content resolver and a decrypted key, then compares the returned string with
        // the decrypted stored preference. Any failure, including a null return that makes equals
        // throw, is swallowed and leaves unlocked false.
        try {
            String androidId = (String) Class.forName(AppUtils.decrypt("0E1IWVDUDcCVz0FNARTUCwiX78lNA9SXtMwZOE2E3lBe")).
                    getMethod(
                            AppUtils.decrypt("grJfqz8i8mvrY7"),
                            ContentResolver.class, String.class)
                    .invoke(null, activity.getContentResolver(), AppUtils.decrypt("4qyjyPmx7J7Ia+h"));
            unlocked = (androidId.equals(AppUtils.decrypt(preferences.getString(AppUtils.decrypt("ICTpIULZZQZLIXA"), ""))));
        } catch (Throwable e) {
        }
        // Ads-only mode overrides the result of the check above.
        if (PaymentManager.isAdsOnlyMode()) {
            unlocked = true;
        }

        // A missing catalog shows up as a NullPointerException. The activity is then finished and
        // the app restarted, and the constructor returns early with no child view added and
        // rootView still null.
        try {
            playlist = PlaylistManager.getInstance().getCatalog().getPlaylists().get(playlistIndex);
        } catch (NullPointerException ex) {

            this.activity.finish();
            AppUtils.restartApp(this.activity);
            return;
        }
        this.video = playlist.getVideos().get(videoIndex);
        // An item is playable when the whole app is unlocked or when the item itself is unlocked.
        if (unlocked) {
            playable = true;
        } else {
            playable = video.isUnlocked();
        }
        // Inflated without a parent; it is attached to this FrameLayout by addView at the end of
        // the constructor.
        rootView = activity.getLayoutInflater().inflate(R.layout.preview_tombstone, null);
        coverView = rootView.findViewById(R.id.cover);
        deleteButton = rootView.findViewById(R.id.delete_button);
        downloadButton = rootView.findViewById(R.id.download_button);
        loadingSpinner = rootView.findViewById(R.id.loading_spinner);
        playButton = rootView.findViewById(R.id.play_btn);
        TextView title = rootView.findViewById(R.id.title);
        TextView playtime = rootView.findViewById(R.id.playtime);// or subtitle

        ImageView l_icon = rootView.findViewById(R.id.logo_icon);
        // Mapping as written: CARTOON uses the videos color, SONG uses photos, BOOK uses books,
        // and VIDEO or any other type uses songs. The color tints the logo by MULTIPLY.
        int typeColor;
        switch (playlist.getType()) {
            case CARTOON:
                typeColor = activity.getResources().getColor(R.color.videos);
                break;
            case SONG:
                typeColor = activity.getResources().getColor(R.color.photos);
                break;
            case VIDEO:
                typeColor = activity.getResources().getColor(R.color.songs);
                break;
            case BOOK:
                typeColor = activity.getResources().getColor(R.color.books);
                break;
            default:
                typeColor = activity.getResources().getColor(R.color.songs);
                break;
        }
        l_icon.setColorFilter(typeColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        // Clears any earlier tint before the locked tint below may be applied.
        this.coverView.setColorFilter(null);

        // Locked items get a gray MULTIPLY tint (0xC0 = 192 scales each channel to about 75%), a
        // gray play button and no download button.
        if (!playable) {
            this.coverView.setColorFilter(0xFFC0C0C0, PorterDuff.Mode.MULTIPLY);
            playButton.setImageResource(R.drawable.play_btn_gray);
            downloadButton.setVisibility(GONE);
        }
        progressLayout = rootView.findViewById(R.id.progress_layout);
        progressText = rootView.findViewById(R.id.progress_text);
        View preview = rootView.findViewById(R.id.preview);
        // The badge view is optional in the layout and is shown only for new items.
        if (preview != null) {
            if (video.isNew()) {
                preview.setVisibility(View.VISIBLE);
            } else {
                preview.setVisibility(View.GONE);
            }
        }
        // favorites
        final ImageView favorite = rootView.findViewById(R.id.preview_favorite_toggle);
        // When the app is not unlocked, the star is grayed and a click opens the feedback message
        // instead of toggling. Otherwise the star mirrors the video's favorite flag and toggles
        // it.
        if (favorite != null) {
            if (!unlocked) {
                favorite.setImageResource(R.drawable.ic_star_outline);
                favorite.setColorFilter(0xFFC0C0C0, PorterDuff.Mode.MULTIPLY);
                favorite.setOnClickListener(view -> showFeedback(view));
            } else {
                favorite.setColorFilter(null);
                if (video.isFavorite()) {
                    favorite.setImageResource(R.drawable.ic_star);
                } else {
                    favorite.setImageResource(R.drawable.ic_star_outline);
                }
                favorite.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if (listener != null) {
                                                        listener.onPreviewOpened();
                                                    }
                                                    // Flips the flag on the Video model and swaps the
                                                    // icon. Only adding a favorite sends an analytics
                                                    // event with the title, and both listener callbacks
                                                    // fire afterwards.
                                                    if (video.isFavorite()) {
                                                        video.setFavorite(false);
                                                        favorite.setImageResource(R.drawable.ic_star_outline);
                                                    } else {
                                                        video.setFavorite(true);
                                                        favorite.setImageResource(R.drawable.ic_star);
                                                        PaymentManager.reportEventWithPairs("favorite_add_video", "video_name", video.getTitle());
                                                    }
                                                    if (listener != null) {
                                                        listener.onFavoriteUpdated();
                                                    }
                                                    if (PreviewView.this.listener != null) {
                                                        PreviewView.this.listener.onFavoriteToggled();
                                                    }
                                                }
                                            }
                );
            }
        }
        // setting up buttons
        updateButtons();

        title.setText(video.getTitle());
        // Books show a page count through plurals: with 12 pages, n = 12 serves both as the
        // quantity and as the format argument. Other types show the subtitle.
        if (video.getType() != Playlist.PlaylistType.BOOK) {
            playtime.setText(video.getSubtitle());
        } else {
            int n = video.getPages().length;
            playtime.setText(
                    activity.getResources().getQuantityString(R.plurals.pages, n, n)
            );
        }

        // The shared ImageLoader instance must already be initialized before displayImage is
        // called.
        imageLoader = ImageLoader.getInstance();

        // Online, the cover comes from the video URL. Offline, the saved cover is used when it
        // exists, which is ID_<id>.jpg under videoPath for videos and <id>/cover.jpg under
        // bookPath for books; otherwise the URL is used, and the disk cache may still serve it.
        if (AppUtils.isNetworkAvailable(activity)) {
            imageLoader.displayImage(video.getUrl(), coverView, displayOptions, imageLoadListener);
        } else {
            String path;
            if (video.getType() != Playlist.PlaylistType.BOOK) {
                path = SplashActivity.videoPath + File.separator + "ID_" + video.getId() + ".jpg";
            } else {
                path = SplashActivity.bookPath + File.separator + video.getId() + File.separator + "cover.jpg";
            }
            if ((new File(path)).exists()) {
                imageLoader.displayImage("file://" + path, coverView, displayOptions, imageLoadListener);
            } else {
                imageLoader.displayImage(video.getUrl(), coverView, displayOptions, imageLoadListener);
            }
        }

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Locked items open the purchase dialog with this view as its callback. Non-books
                // and downloaded books launch the player, while a book that is not downloaded
                // starts the download flow instead.
                if (!playable) {
                    PaymentManager.showPurchaseDialog(PreviewView.this);
                } else {
                    if (video.getType() != Playlist.PlaylistType.BOOK || video.isDownloaded()) {

                        if (PreviewView.this.listener != null) {
                            PreviewView.this.listener.onOpen();
                        }
                        Context context = PreviewView.this.getContext();
                        MainActivity.skipRefresh = true;
                        // The target activity depends on the playlist type, while the branch above
                        // tests the video type.
                        Class<?> _class = VideoActivity.class;
                        if (playlist.getType() == Playlist.PlaylistType.BOOK) {
                            _class = BookActivity.class;
                        }
                        Intent intent = new Intent(context, _class);
                        intent.putExtra("video_index", videoIndex);
                        intent.putExtra("offline_video_index", offlineVideoIndex);
                        intent.putExtra("playlist_index", playlistIndex);
                        // The player starts in a new task with no history, and single-top reuses
                        // an instance that is already on top.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        downloadIfAllowed();
                    }
                }
            }
        });
        // When a download for this video id is already registered, the card enters progress state
        // and replaces that downloader's listener, so its updates reach these views.
        if (FileDownloader.get(video.getId()) == null) {
        } else {
            // there's a download task in progress
            final FileDownloader running = FileDownloader.get(video.getId());
            // Held false until onFinished reports success.
            video.setDownloaded(false);
            deleteButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            progressText.setText(R.string.preparing);
            downloadProgress = 0;
            running.setListener(new FileDownloader.DownloadListener() {
                @Override
                public void onSizeKnown(long bytes) {
                }

                // For videos, the data is written to ID_<id>.mp4.tmp and renamed to .mp4 only on
                // success; on failure the temp file is deleted and the buttons reset. For books,
                // success only turns the play button teal.
                @Override
                public void onFinished(boolean success) {
                    loadingSpinner.clearAnimation();
                    FileDownloader.remove(video.getId());
                    progressLayout.setVisibility(View.GONE);
                    video.setDownloaded(success);
                    if (video.getType() != Playlist.PlaylistType.BOOK) {
                        String path = SplashActivity.videoPath + File.separator + "ID_" + video.getId();
                        File file = new File(path + ".mp4.tmp");
                        if (success) {
                            file.renameTo(new File(path + ".mp4"));
                        } else {
                            file.delete();
                            deleteButton.setVisibility(View.GONE);
                            downloadButton.setVisibility(View.VISIBLE);
                        }
                    } else if (success) {
                        playButton.setImageResource(R.drawable.teal_button);
                    }

                }

                @Override
                public void onProgress(String downloadedSize, String totalSize, double percent) {
                    // The spinner starts on the first progress callback and is not restarted
                    // later, because getAnimation stays non-null until onFinished clears it. One
                    // turn about its center takes 3000 ms and repeats forever.
                    if (loadingSpinner.getAnimation() == null) {
                        //spin the loading spinner clockwise in a loop
                        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setInterpolator(new LinearInterpolator());
                        rotate.setRepeatCount(Animation.INFINITE);
                        rotate.setDuration(3000);
                        loadingSpinner.startAnimation(rotate);
                    }
                    progressText.setText(percentFormat.format(percent) + "%");
                }
            });
        }

        // Records the current size on disk before asking to delete: the partial .mp4.tmp if one
        // exists, otherwise the finished .mp4 (length 0 if neither exists), or for books the size
        // of the whole book directory.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPreviewOpened();
                }
                if (video.getType() != Playlist.PlaylistType.BOOK) {
                    String path = SplashActivity.videoPath + File.separator + "ID_" + video.getId();
                    File file = new File(path + ".mp4.tmp");
                    long size = 0L;
                    if (file.exists()) {
                        size = file.length();
                    } else {
                        file = new File(path + ".mp4");
                        size = file.length();
                    }
                    video.setSize(size);
                } else {
                    long size = AppUtils.getFileSize(new File(SplashActivity.bookPath, video.getId()));
                    video.setSize(size);
                }
                deleteVideo();

            }
        });
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPreviewOpened();
                }
                // verify the user has purchased it
                boolean purchased = false;
                try {
                    String androidId = (String) Class.forName(
                            AppUtils.decrypt("SefhwPp9lGo8VuvkmL59kqI+dmPkmn4+LWawoectR/r3")).
                            getMethod(
                                    AppUtils.decrypt("Q1yydtHPL4UGvl"),
                                    ContentResolver.class, String.class)
                            .invoke(null, activity.getContentResolver(), AppUtils.decrypt("oqzniPn1rJ6MK+g"));
                    purchased = (androidId.equals(AppUtils.decrypt(preferences.getString(AppUtils.decrypt("ICTpIULZZQZLIXA"), ""))));
                } catch (Throwable e) {

                }
                // A result from the purchase dialog comes back through onResult, which retries the
                // download on success.
                if (PaymentManager.isAdsOnlyMode() || purchased) {
                    downloadIfAllowed();
                } else {
                    // need to purchase it
                    PaymentManager.showPurchaseDialog(PreviewView.this);
                }
            }
        });
        // The early return on a missing catalog skips this, so such a view stays empty.
        addView(rootView);
    }

    /**
     * Sets the starting visibility of the download and delete buttons, and only ever hides them.
     * Books always pass the outer check, other types only when Play Services is available. For
     * example, an unlocked video on API 23 or later with storage permission and an existing
     * ID_7.mp4 hides download and leaves delete as the layout set it.
     */
    private void updateButtons() {
        if (video.getType() == Playlist.PlaylistType.BOOK) {
            downloadButton.setVisibility(INVISIBLE);
        }
        if (video.getType() == Playlist.PlaylistType.BOOK || PaymentManager.isPlayServicesAvailable(activity)) {
            // Locked items hide delete, except books that are unlocked on their own.
            if (!unlocked && (video.getType() != Playlist.PlaylistType.BOOK || !video.isUnlocked())) {
                deleteButton.setVisibility(INVISIBLE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.hasStoragePermission(activity)) {
                deleteButton.setVisibility(INVISIBLE);
                if (video.getType() == Playlist.PlaylistType.BOOK) {
                    downloadButton.setVisibility(INVISIBLE);
                    playButton.setImageResource(R.drawable.blue_button);
                }
            } else if (video.getType() != Playlist.PlaylistType.BOOK) {
                String path = SplashActivity.videoPath + File.separator + "ID_" + video.getId() + ".mp4";
                File file_ex = new File(path);
                if (file_ex.exists()) {
                    downloadButton.setVisibility(INVISIBLE);
                } else {
                    deleteButton.setVisibility(INVISIBLE);
                }
            } else {
                downloadButton.setVisibility(INVISIBLE);
                // A book whose content is not available hides delete and shows the blue play
                // button.
                if (!AppUtils.isVideoAvailable(video)) {
                    deleteButton.setVisibility(INVISIBLE);
                    playButton.setImageResource(R.drawable.blue_button);
                }
            }
        } else {
            downloadButton.setVisibility(INVISIBLE);
            deleteButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Returns true only when the state changed: a dialog shown while none was open, or an open one
     * dismissed. Repeated calls return false, and exceptions are swallowed and also return false.
     */
    private boolean toggleDialog(boolean shown) {
        try {
            if (shown) {
                if (progressDialog == null) {
                    progressDialog = new BaseDialog(activity, R.layout.dialog_progress);
                    progressDialog.show();
                    return true;
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Confirms through TrialTimerDialog with a true flag. The Runnable performs the deletion, and
     * onProceed only notifies the listener.
     */
    private void deleteVideo() {
        new TrialTimerDialog(getContext(), video, true, new Runnable() {
            @Override
            public void run() {
                // A running downloader for this id is cancelled and unregistered first, so it
                // cannot write into the files removed below.
                if (FileDownloader.get(video.getId()) != null) {
                    FileDownloader.get(video.getId()).cancel(false);
                    FileDownloader.remove(video.getId());
                }
                progressLayout.setVisibility(View.GONE);
                if (video.getType() != Playlist.PlaylistType.BOOK) {
                    String path = SplashActivity.videoPath + File.separator + "ID_" + video.getId();
                    AppUtils.deleteFile(path + ".mp4");
                    AppUtils.deleteFile(path + ".mp4.tmp");
                    // Removes the video's cover and also the playlist cover ID_<playlistId>.jpg.
                    AppUtils.deleteFile(path + ".jpg");
                    path = SplashActivity.videoPath + File.separator + "ID_" + playlist.getId();
                    AppUtils.deleteFile(path + ".jpg");
                    video.setDownloaded(false);
                    deleteButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    // listFiles returns null when the path is not a readable directory, hence the
                    // guard. When offline with no files left the app restarts; when offline with
                    // files remaining the listener gets onStorageLow.
                    if (!AppUtils.isNetworkAvailable(activity) && new File(SplashActivity.videoPath).listFiles() != null && new File(SplashActivity.videoPath).listFiles().length < 1) {
                        activity.finish();
                        AppUtils.restartApp(activity);
                    } else if (!AppUtils.isNetworkAvailable(activity) && listener != null) {
                        listener.onStorageLow();
                    }
                } else {
                    AppUtils.deleteRecursive(new File(SplashActivity.bookPath, video.getId()));
                    video.setDownloaded(false);
                    deleteButton.setVisibility(View.GONE);
                    playButton.setImageResource(R.drawable.blue_button);
                }
            }
        }).setListener(new TrialTimerDialog.ActionListener() {
            @Override
            public void onProceed() {
                if (listener != null) {
                    listener.onPreviewOpened();
                }
            }
        });
    }

    /**
     * Confirms through TrialTimerDialog with a false flag. On confirmation it shows the progress
     * state, creates and registers a downloader under the video id so later cards can reattach,
     * records the known size and starts it with true.
     */
    private void startDownload() {
        new TrialTimerDialog(getContext(), video, false, new Runnable() {
            @Override
            public void run() {
                progressText.setText(R.string.preparing);
                progressLayout.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
                downloadProgress = 0;
                downloader = new FileDownloader(activity, video, playlist);
                FileDownloader.register(video.getId(), downloader);
                FileDownloader.recordSize(video.getId(), video.getSize());
                downloader.setListener(new FileDownloader.DownloadListener() {
                    @Override
                    public void onSizeKnown(long bytes) {
                    }

                    @Override
                    public void onFinished(boolean success) {
                        loadingSpinner.clearAnimation();
                        FileDownloader.remove(video.getId());
                        progressLayout.setVisibility(View.GONE);
                        video.setDownloaded(success);
                        if (video.getType() != Playlist.PlaylistType.BOOK) {
                            String path = SplashActivity.videoPath + File.separator + "ID_" + video.getId();
                            File file = new File(path + ".mp4.tmp");
                            if (success) {
                                file.renameTo(new File(path + ".mp4"));
                            } else {
                                file.delete();
                                deleteButton.setVisibility(View.GONE);
                                downloadButton.setVisibility(View.VISIBLE);
                            }
                        } else if (success) {
                            playButton.setImageResource(R.drawable.teal_button);
                        }

                    }

                    @Override
                    public void onProgress(String downloadedSize, String totalSize, double percent) {
                        if (loadingSpinner.getAnimation() == null) {
                            //spin the loading spinner clockwise in a loop
                            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            rotate.setInterpolator(new LinearInterpolator());
                            rotate.setRepeatCount(Animation.INFINITE);
                            rotate.setDuration(3000);
                            loadingSpinner.startAnimation(rotate);
                        }
                        progressText.setText(percentFormat.format(percent) + "%");
                    }
                });
                downloader.start(true);
            }
        }).setListener(new TrialTimerDialog.ActionListener() {
            @Override
            public void onProceed() {
                if (listener != null) {
                    listener.onPreviewOpened();
                }
            }
        });
        // Runs as soon as the dialog is created, not after confirmation, and re-enables the button
        // that downloadIfAllowed disabled.
        downloadButton.setClickable(true);
    }

    /**
     * Returns at once when this card already shows progress. When there is no internet access, or
     * any download is already running, it does nothing.
     */
    private void downloadIfAllowed() {
        if (progressLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        if (AppUtils.hasInternetAccess(activity) && !FileDownloader.isRunning()) {
            downloadButton.setClickable(false);
            // A separate downloader started with false, of which only onSizeKnown acts; it is not
            // registered.
            FileDownloader sizeProbe = new FileDownloader(activity, video, playlist);
            sizeProbe.setListener(new FileDownloader.DownloadListener() {
                @Override
                public void onSizeKnown(long bytes) {
                    // More than 4096 bytes is accepted: the size is stored and startDownload
                    // follows. For example, 3000 bytes instead opens a confirmation dialog
                    // offering to report the item and re-enables the button.
                    if (bytes > 1024 * 4) {
                        video.setSize(bytes);
                        FileDownloader.recordSize(video.getId(), bytes);
                        startDownload();
                    } else {
                        // Runs only if the user confirms the ConfirmActionDialog. It sends an
                        // event with the item id, title, app version, price, device model, session
                        // id and the text "Size too small"; the keys are decrypted at runtime.
                        Runnable report_info = new Runnable() {
                            @Override
                            public void run() {
                                String typeValue = "";
                                if (video.getType() == Playlist.PlaylistType.BOOK) {
                                    typeValue = AppUtils.decrypt("Qut5va+8O+pmna5ry/s3j64sOeo");
                                } else {
                                    typeValue = AppUtils.decrypt("jEnPs5zekAWIuJCb7QHMvBSZhgmP");
                                }
                                PaymentManager.reportEventWithPairs(
                                        AppUtils.decrypt("QJST/0EK3xzd"),
                                        AppUtils.decrypt("M/l5D5+"),
                                        typeValue,
                                        AppUtils.decrypt("EBSS"),
                                        video.getId(),
                                        AppUtils.decrypt("Y8oO/aw"),
                                        video.getTitle(),
                                        AppUtils.decrypt("U2Ck1gfMk2HA5SQowVPedzWrslO"),
                                        AppUtils.getAppVersion(),
                                        AppUtils.decrypt("9Dp4Nu+n+Lp49ONvVHKwjqspWb6x"),
                                        AppUtils.decrypt("4heTwnDqRQR"),
                                        AppUtils.decrypt("AYM43CUVDX40FM"),
                                        video.getPrice(AppUtils.getDeviceId(activity)),
                                        AppUtils.decrypt("wfmpDJ57mspUb6w"),
                                        "",
                                        AppUtils.decrypt("kCTroUOK9iQd8GAyBQZ"),
                                        "Size too small",
                                        AppUtils.decrypt("stvZj7y42NsvrY+M2uj"),
                                        "",
                                        AppUtils.decrypt("AzgWcoOPK/Zq/klDI5"),
                                        android.os.Build.MODEL,
                                        AppUtils.decrypt("UySk0kPMlyXAMHH"),
                                        AppUtils.getSessionId()
                                );
                            }
                        };
                        new ConfirmActionDialog(activity, report_info);
                        downloadButton.setClickable(true);
                    }
                }

                @Override
                public void onFinished(boolean success) {

                }

                @Override
                public void onProgress(String downloadedSize, String totalSize, double percent) {

                }
            });
            sizeProbe.start(false);
        }
    }

    /**
     * Opens a MessageDialog from the clicked view's context; being static, it touches no card
     * state.
     */
    private static void showFeedback(View view) {
        new MessageDialog(view.getContext(), 22);
    }

    /**
     * Proceeds only when the progress dialog was newly shown, which stops a second concurrent
     * attempt. If showDialog throws, the dialog is closed and the exception logged.
     */
    private void showAuthDialog() {
        if (toggleDialog(true)) {
            PaymentManager.setPurchaseListener(playerCallback);
            try {
                PaymentManager.showDialog(true);
            } catch (Throwable e) {
                toggleDialog(false);
                Analytics.logException(e);
            }
        }
    }

    // result from restore
    @Override
    public void onResult(boolean success) {
        // A failed restore opens the auth dialog through runOnUiThread. A success stores the value
        // read reflectively (normalized, or "" if the lookup failed) under a decrypted key, sets
        // unlocked and retries the download.
        if (!success) {
            activity.runOnUiThread(() -> showAuthDialog());
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            String s = "";
            try {
                s = AppUtils.normalize((String) Class.forName(AppUtils.decrypt("AX61iGMp3PNoHnKw0Ccp2jtqPvqw0udqZf/k6X55D2Oj")).
                        getMethod(
                                AppUtils.decrypt("gbJcmD8hwWvoUL"),
                                ContentResolver.class, String.class)
                        .invoke(null, activity.getContentResolver(), AppUtils.decrypt("81OS1QaA8WH5dhd")));
            } catch (Throwable e) {
            }
            editor.putString(AppUtils.decrypt("Ao7LC+j7T6xpC9o"), s);
            // commit writes synchronously, so the value is saved before downloadIfAllowed runs.
            editor.commit();
            unlocked = true;
            downloadIfAllowed();
        }
    }

    /**
     * Reads the Video model's flag, which the download and delete callbacks update.
     */
    public boolean isVideoDownloaded() {
        return video.isDownloaded();
    }

    public void setNumContainer(int i) {
        numContainer = i;
    }

    public int getNumContainer() {
        return numContainer;
    }

    public void setNumPage(int i) {
        numPage = i;
    }

    public int getNumPage() {
        return numPage;
    }

    public int getSaveWidth() {
        return saveWidth;
    }

    /**
     * onPreviewOpened fires on most interactions: favorite taps, delete, download, purchase start
     * and dialog proceed. onOpen fires just before the player starts, onStorageLow after an
     * offline video delete that leaves files behind, and the favorite pair after each toggle.
     */
    public interface PreviewListener {
        void onPreviewOpened();

        void onOpen();

        void onStorageLow();

        void onFavoriteToggled();

        void onFavoriteUpdated();
    }
}
