/*
 * Plays the videos of one playlist in an ExoPlayer that can insert IMA ads, with a horizontal
 * strip of previews to pick from and a switch between a windowed and a fullscreen layout. onCreate
 * reads settings and intent extras and builds the player, then loadPreviews fills the strip and
 * starts the selected video through playCurrentVideo. The prev and next buttons and the end of a
 * video call onPositionSelected, which is also the PositionListener callback. playCurrentVideo
 * chooses a local file or the remote URL and decides whether to attach an inline ad, using static
 * timing fields shared by every instance in the process. Watch time runs from playStartTime while
 * the playing flag is set and is reported through PaymentManager when playback stops, pauses or
 * changes.
 */
package ru.dalrira.KapukiKanuki.views;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.ui.PlayerView;

import com.google.ads.interactivemedia.v3.api.AdEvent;

import app.billing.PaymentManager;
import app.billing.Playlist;
import app.billing.PlaylistCatalog;
import app.billing.PlaylistManager;
import app.billing.Video;

import app.support.AppUtils;
import app.support.BaseActivity;
import app.support.ConnectivityMonitor;
import app.support.CrossPromoManager;

import androidx.media3.common.util.Util;

import app.dialogs.ConfirmActionDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import androidx.media3.exoplayer.ExoPlayer;

import ru.dalrira.KapukiKanuki.KKApplication;
import ru.dalrira.KapukiKanuki.R;
import ru.dalrira.KapukiKanuki.utils.MusicService;

import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

public class VideoActivity
        extends BaseActivity
        implements
        PreviewSimpleView.PreviewCallback,
        PreviewSimpleView.PositionListener,
        Player.Listener,
        AdEvent.AdEventListener {

    /**
     * Static, so it survives recreation of the activity; -1 means nothing has played yet.
     * playCurrentVideo sets it on the first play, and no ad is attached until
     * CrossPromoManager.getTimeoutMillis() has passed since then.
     */
    private static long firstPlayTime = -1;
    /**
     * Time of the last ad start or end. A new ad is attached only after adIntervalSeconds * 1000
     * ms have passed since it; for example, with an interval of 300 and a value of 1,000,000 ms,
     * the next ad can come after 1,300,000 ms.
     */
    private static long adStartTime = 0;
    /**
     * Read from PaymentManager.getAdsLevel() in onCreate; a value of zero or less stops
     * playCurrentVideo from attaching ads.
     */
    private static int adIntervalSeconds;
    private static int adLimit;
    private static int playCount = 0;

    Handler handler;

    ExoPlayer player;

    TextView titleView;
    PlayerView playerView;
    View prevButton;
    View nextButton;
    View footerView;
    ViewGroup rootLayout;
    View spacerView;
    TextView skipAdButton;
    /**
     * Built once in onCreate and handed to the DefaultMediaSourceFactory, so both local file URIs
     * and remote URLs load through it.
     */
    private androidx.media3.datasource.DefaultDataSource.Factory dataSourceFactory;

    /**
     * Set from the argument of loadPreviews. When a video ends it decides between storing a
     * watched count in preferences (false) and reporting video_watched_full (true).
     */
    boolean fullWatchMode;
    Context context;

    SharedPreferences settings;

    /**
     * Connectivity check dialog; its listener reloads the previews and passes the online flag as
     * fullWatch.
     */
    ConnectionDialog checkDialog = null;
    /**
     * Holds the latest ToastDialog created on a connectivity change, so onDestroy can dismiss it.
     */
    ToastDialog adDialog = null;

    Video currentVideo;
    /**
     * True from the moment playCurrentVideo attaches an ad until ALL_ADS_COMPLETED or
     * CONTENT_RESUME_REQUESTED. While it is true, player taps and the back press are ignored.
     */
    private boolean adPlaying = false;
    /**
     * Set only when onPause or onStop paused a playing player, so onResume and onStart resume only
     * a pause they caused. Whichever of each pair runs first clears or sets it, which keeps the
     * second one from acting again.
     */
    private boolean pausedForBackground = false;
    /**
     * True while watch time is counted from playStartTime. Every path that reports time clears it
     * first, so each interval is reported once.
     */
    private boolean playing = false;

    /**
     * Installed as the purchase listener when the skip-ad button is tapped, and reacts to the
     * outcome of the purchase dialog.
     */
    PaymentManager.PurchaseListener adListener = new PaymentManager.PurchaseListener() {
        @Override
        public void onPurchaseStarted() {
            // Starting a purchase only plays the click sound.
            onPreviewClick();
        }

        @Override
        public void onPurchaseFinished() {
            // Resumes the ad that the skip button paused; if no ad was playing, the current video
            // restarts in fullscreen.
            if (adPlaying) {
                player.setPlayWhenReady(true);
            } else {
                playCurrentVideo(true);
            }
        }

        @Override
        public void onPurchaseResult(boolean success, String result) {
            // Overrides the premium flag for this activity until onStart recomputes it.
            isPremium = success;
            if (adPlaying) {
                if (isPremium) {
                    // Clearing adPlaying and having isPremium true makes playCurrentVideo skip its
                    // ad branch, so the video reloads without the ad.
                    adPlaying = false;
                    skipAdButton.setVisibility(View.GONE);
                    playCurrentVideo(true);
                    PaymentManager.reportEventWithPairs(AppUtils.text("wzh68pTLb0+Kdjor44RKfgjbZ5"), AppUtils.text("QgkfY9A+On"), AppUtils.text("QilTY7ZCPh3XI4Uq/k"));
                } else {
                    // The purchase failed, so the paused ad resumes.
                    player.setPlayWhenReady(true);
                }
            } else {
                playCurrentVideo(true);
            }
        }
    };
    private boolean isPremium;
    boolean serviceBound = false;
    /**
     * The playlist chosen by the playlist_index extra; loadPreviews reads its videos and sorted
     * indices.
     */
    Playlist playlist;
    int playlistIndex;
    /**
     * A position in previews (the strip), not in playlist.getVideos(); the two differ when videos
     * are skipped while the strip is built.
     */
    int currentIndex;
    boolean exitRequested = false;
    boolean showOnlyFavorites = false;
    PlaylistCatalog.SortOrder sortType = PlaylistCatalog.SortOrder.playlistSortNone;
    /**
     * Kept in the same order as the children of previewContainer, because each view is added to
     * both at the same time; onPositionSelected relies on this to scroll by index.
     */
    List<PreviewSimpleView> previews = null;
    Intent musicIntent;
    ServiceConnection musicConnection;
    /**
     * Set once the service connection completes, so every use checks it for null.
     */
    MusicService musicService;
    private int videoQuality;
    LinearLayout previewContainer;
    HorizontalScrollView previewScroll;
    ConstraintLayout playerContainer;
    ConfirmActionDialog errorDialog = null;
    /**
     * Keeps a second error dialog from being created while one is pending; both dialog callbacks
     * reset it.
     */
    boolean dialogShown = false;


    /**
     * Marks a video as downloaded when videoPath/ID_<id>.mp4 exists. Only premium or ads-only
     * users are checked; all other users get false.
     */
    private void checkDownloaded(Video v) {

        if (isPremium || PaymentManager.isAdsOnlyMode()) {
            String videoFileName =
                    SplashActivity.videoPath + File.separator + "ID_" + v.getId() + ".mp4";
            File videoFile = new File(videoFileName);
            v.setDownloaded(videoFile.exists());
        } else v.setDownloaded(false);

    }

    /**
     * Sets fullWatchMode, rebuilds the preview strip from the sorted playlist, selects
     * currentIndex (or falls back to the playlist screen), wires the prev and next buttons, and
     * then starts playback in fullscreen.
     */
    private void loadPreviews(boolean fullWatch) {

        fullWatchMode = fullWatch;
        int offlineVideos = 0;
        String absPath;

        if (isPremium || PaymentManager.isAdsOnlyMode()) {

            absPath = SplashActivity.videoPath;
            File app_directory = new File(absPath);
            // listFiles() returns null when the directory is missing, so the count stays 0. Any
            // file counts, not only .mp4 files.
            if (app_directory.listFiles() != null) offlineVideos = app_directory.listFiles().length;
        }

        // When the device is not offline and no files were counted (always the case for users who
        // are neither premium nor ads-only), the no-videos notice is shown, but loading continues.
        if (!AppUtils.isOffline(context)) {

            if (offlineVideos < 1) {
                AppUtils.showNoVideos(this);
            }
        }

        previewContainer = findViewById(R.id.previewContainer);
        previewScroll = findViewById(R.id.previewScroll);
        previewContainer.removeAllViews();

        ArrayList<Video> videos = playlist.getVideos();
        ArrayList<Integer> previewList;

        // Premium and ads-only users get indices built with the third argument true and a strip as
        // long as that list. Other users get the unfiltered, unsorted settings from onCreate, with
        // the loop bound taken from countFavorites().
        if (isPremium || PaymentManager.isAdsOnlyMode()) {
            previewList =
                    playlist.getSortedIndices(showOnlyFavorites, sortType, true);
            previewCount = previewList.size();
        } else {
            previewList =
                    playlist.getSortedIndices(showOnlyFavorites, sortType, false);
            previewCount = playlist.countFavorites();
        }

        previews = new ArrayList<>();

        for (int i = 0; i < previewCount; i++) {

            int videoId = previewList.get(i);
            Video video = videos.get(videoId);
            checkDownloaded(video);

            // When not offline, only downloaded videos get a preview; when offline, every listed
            // video does.
            if (!AppUtils.isOffline(this)) {
                if (video.isDownloaded()) {
                    // previews.size() is passed as the view's position in the strip, while videoId
                    // indexes the playlist's videos.
                    PreviewSimpleView view =
                            new PreviewSimpleView(this,
                                    this, this, playlistIndex, videoId, previews.size(), previewCount);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);

                    previewContainer.addView(view, params);
                    previews.add(view);

                }
            } else {
                PreviewSimpleView view =
                        new PreviewSimpleView(this,
                                this, this, playlistIndex, videoId, previews.size(), previewCount);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);

                previewContainer.addView(view, params);
                previews.add(view);

            }

        }

        // A saved index that no longer fits the strip, for example 7 when only 3 previews were
        // added, is reset to the first preview.
        if (currentIndex >= previews.size()) currentIndex = 0;

        if (previews.size() > 0) {
            // If the selected preview can't be used or none were added, the playlist screen opens
            // through fallbackToPlaylist().
            try {
                currentVideo = previews.get(currentIndex).item;
                previews.get(currentIndex).select();
            } catch (Throwable x) {
                fallbackToPlaylist();
            }

        } else fallbackToPlaylist();

        prevButton = this.findViewById(R.id.videoPrevButton);

        // Wraps at the start: with 5 previews, pressing prev on index 0 selects index 4.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (musicService != null) musicService.playSound();

                if (currentIndex > 0) {
                    onPositionSelected(currentIndex - 1);

                } else onPositionSelected(previews.size() - 1);

            }
        });

        nextButton = this.findViewById(R.id.videoNextButton);
        // Wraps at the end: with 5 previews, pressing next on index 4 selects index 0.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (musicService != null) musicService.playSound();
                if (currentIndex < previews.size() - 1) {
                    onPositionSelected(currentIndex + 1);

                } else onPositionSelected(0);
            }
        });

        playCurrentVideo(true);

    }

    /**
     * Finishes first, then opens the playlist screen with its own intent's extras and the current
     * indices. skipRefresh stops MainActivity from refreshing meanwhile.
     */
    private void fallbackToPlaylist() {

        finish();
        MainActivity.skipRefresh = true;

        // Reuses this activity's intent, so its extras carry over, and overwrites the two indices.
        final Intent intent = getIntent().setClass(this, PlayListActivity.class);
        intent.putExtra("offline_video_index", currentIndex);
        intent.putExtra("playlist_index", playlistIndex);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

    }

    /**
     * The ads configuration is ignored and the same loader is returned for every item.
     */
    private static androidx.media3.exoplayer.source.ads.AdsLoader provideAdsLoader(
            androidx.media3.exoplayer.ima.ImaAdsLoader adsLoader, androidx.media3.common.MediaItem.AdsConfiguration adsConfiguration) {

        return adsLoader;
    }

    /**
     * Taps toggle fullscreen, except while an ad is playing.
     */
    private void onPlayerClick(View view) {

        if (adPlaying) return;
        setFullscreen(!fullscreen);

    }

    /**
     * Confirm callback of the error dialog; it allows the next player error to show a dialog.
     */
    private void clearDialogFlag() {
        dialogShown = false;
    }

    /**
     * Dismissing the error dialog in any way also allows the next error to show a dialog.
     */
    private void onErrorDismissed(DialogInterface dialogInterface) {
        dialogShown = false;
    }

    /**
     * Loads currentVideo into the player from a local file when one exists, otherwise from its
     * URL, and attaches an inline ad when every ad condition holds. It then restarts from position
     * 0, starts the watch timer and sets the fullscreen state.
     */
    private void playCurrentVideo(boolean setFullscreen) {

        if (firstPlayTime < 0) firstPlayTime = System.currentTimeMillis();

        // Stops playback before the media item is replaced.
        player.setPlayWhenReady(false);

        // With nothing to play, the activity closes and the no-videos notice is shown.
        if (currentVideo == null) {
            finish();
            AppUtils.showNoVideos(this);
            return;
        } else {
            PaymentManager.reportEventWithPairs("video_watched",
                    "video_name", currentVideo.getTitle(),
                    "id", currentVideo.getId());
        }

        titleView.setText(currentVideo.getTitle());
        String localPath = "";

        // Only premium or ads-only users get a path into the download directory.
        if (isPremium || PaymentManager.isAdsOnlyMode()) {
            try {
                localPath = SplashActivity.videoPath + File.separator + "ID_" + currentVideo.getId() + ".mp4";
            } catch (Throwable x) {
                localPath = "";
            }
        }

        File file = new File(localPath);

        if (file.exists()) {

            // Mode 3 matches neither 1 nor 2 in setVideoResolution, so local files play with no
            // size cap.
            setVideoResolution(3);

            videoUri = Uri.fromFile(new File(SplashActivity.videoPath +
                    File.separator + "ID_" + currentVideo.getId() + ".mp4"));
        } else {

            // Streamed videos use the quality saved under video_quality_online.
            setVideoResolution(videoQuality);
            videoUri = Uri.parse(currentVideo.getVideoUrl());
        }

        // An ad is attached only when all of these hold: the user is not premium,
        // CrossPromoManager allows a request, the interval is positive, the startup delay since
        // firstPlayTime has passed, and the interval since adStartTime has passed.
        if (!isPremium &&
                CrossPromoManager.canRequestAds() && adIntervalSeconds > 0 &&
                (System.currentTimeMillis() > (firstPlayTime + CrossPromoManager.getTimeoutMillis())) &&
                (System.currentTimeMillis() > (adStartTime + adIntervalSeconds * 1000))
        ) {

            // ad tag is passed inline as a data URI
            Uri uri = Util.getDataUriForString("text/xml", CrossPromoManager.getNextAdXml());

            // The ads configuration on the media item is resolved through provideAdsLoader to the
            // single ImaAdsLoader built in onCreate.
            androidx.media3.common.MediaItem mediaItem =
                    new androidx.media3.common.MediaItem.Builder()
                            .setUri(videoUri)
                            .setAdsConfiguration(new androidx.media3.common.MediaItem.AdsConfiguration.Builder(uri).build())
                            .build();

            player.setMediaItem(mediaItem);
            player.prepare();
            adPlaying = true;

        } else {
            adPlaying = false;
            player.setMediaItem(
                    androidx.media3.common.MediaItem.fromUri(videoUri)
            );
            player.prepare();
        }

        // Seeking to 0 makes a repeat of the same item start from the beginning.
        player.seekTo(0L);
        player.setPlayWhenReady(true);

        // The timer starts even when an ad comes first; the ad events reset playStartTime when
        // content resumes, which drops the ad time from the interval.
        playStartTime = System.currentTimeMillis();
        playing = true;

        // loadPreviews and the purchase listener pass true. onPositionSelected passes false, so
        // choosing a preview or auto-advancing leaves fullscreen.
        setFullscreen(setFullscreen);

        playCount++;

    }

    private long playStartTime;

    /**
     * Reports the interval in whole seconds, truncating, so 65999 ms becomes 65. premium_user is
     * true only with isPremium and purchase option 1; trial_user is true for option 2 whatever
     * isPremium is.
     */
    private void reportWatchTime(long time) {

        int paymentOption = PaymentManager.getPurchaseOption();

        boolean isPrem = isPremium && (paymentOption == 1);
        boolean isTrial = paymentOption == 2;

        long seconds = time / 1000;

        PaymentManager.reportEventWithPairs("video_watch_time",
                "id", currentVideo.getId(),
                "premium_user", String.valueOf(isPrem),
                "trial_user", String.valueOf(isTrial),
                "watch_time", String.valueOf(seconds),
                "offline", String.valueOf(AppUtils.isOffline(this))
        );
    }

    /**
     * Layout click handler. It exits straight away, without the ad or fullscreen checks that
     * onBackPressed makes.
     */
    public void backButton(View view) {
        MainActivity.skipRefresh = true;
        if (musicService != null) musicService.playSound();
        exitRequested = true;
        finish();
    }

    @Override
    public void onPreviewClick() {
        if (musicService != null) musicService.playSound();
    }

    /**
     * Posted to the scroll view so it runs after layout, when the children have their positions.
     */
    @Override
    public void onLastImageLoaded() {

        previewScroll.post(new Runnable() {
            @Override
            public void run() {

                if (previewScroll != null && previewContainer != null) {

                    // Skips scrolling when currentIndex has no matching child.
                    if (currentIndex < previewContainer.getChildCount()) {

                        // Scrolls so the selected preview starts one width in from the left,
                        // leaving the preview before it visible; for x = 600 and width = 200 the
                        // scroll is 400. HorizontalScrollView clamps a negative value for the
                        // first item.
                        previewScroll.scrollTo(
                                (int) (previewContainer.getChildAt(currentIndex).getX()
                                        - previewContainer.getChildAt(currentIndex).getWidth()),
                                0);

                    }
                }
            }
        });

    }

    /**
     * Closes the running watch interval, moves the selection to index, scrolls the strip, and
     * plays the new video in windowed mode. index must be a valid position in previews.
     */
    @Override
    public void onPositionSelected(int index) {

        if (playing) {
            playing = false;
            reportWatchTime(System.currentTimeMillis() - playStartTime);
        }

        previews.get(currentIndex).deselect();
        currentIndex = index;
        previews.get(currentIndex).select();
        currentVideo = previews.get(currentIndex).item;

        previewScroll.scrollTo((int) (previewContainer.getChildAt(currentIndex).getX()
                - previewContainer.getChildAt(currentIndex).getWidth()), 0);

        player.setPlayWhenReady(false);
        player.getPlaybackState();
        playCurrentVideo(false);

    }

    boolean fullscreen = false;

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    /**
     * Only three ad event types change state; every other type is ignored.
     */
    @Override
    public void onAdEvent(AdEvent adEvent) {
        switch (adEvent.getType()) {
            // The end of all ads and a content resume request are handled the same way: the skip
            // button hides, ad mode ends, and both timers restart, so the next ad interval counts
            // from this moment.
            case ALL_ADS_COMPLETED:
                skipAdButton.setVisibility(View.GONE);
                adPlaying = false;
                playStartTime = System.currentTimeMillis();
                adStartTime = playStartTime;
                break;
            case STARTED:
                // Ads always play fullscreen. The skip button appears unless the app is in
                // ads-only mode.
                setFullscreen(true);

                if (!PaymentManager.isAdsOnlyMode())
                    skipAdButton.setVisibility(View.VISIBLE);
                else skipAdButton.setVisibility(View.GONE);

                adStartTime = System.currentTimeMillis();
                break;
            case CONTENT_RESUME_REQUESTED:
                skipAdButton.setVisibility(View.GONE);
                adPlaying = false;
                playStartTime = System.currentTimeMillis();
                adStartTime = playStartTime;
                break;
        }

    }

    /**
     * The exit flags are set even when the press is ignored during an ad. From fullscreen, the
     * first press returns to the windowed layout and a second press finishes.
     */
    @Override
    public void onBackPressed() {

        MainActivity.skipRefresh = true;
        exitRequested = true;

        if (adPlaying) return;

        if (fullscreen) {
            setFullscreen(false);
        } else finish();

    }

    /**
     * Does nothing when the layout is already in the requested state. Entering hides the
     * surrounding views, lets the player fill its container and removes the aspect ratio; leaving
     * restores these.
     */
    private void setFullscreen(boolean value) {

        if (value && !fullscreen) {

            TransitionSet set = new TransitionSet();
            set.addTransition(new Fade());
            set.addTransition(new ChangeBounds());
            // Sequential ordering fades first and then resizes when entering; exiting reverses
            // this by adding ChangeBounds first.
            set.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            set.setDuration(300);
            set.setInterpolator(new AccelerateInterpolator());
            // Must come before the view changes below, so those changes are animated.
            TransitionManager.beginDelayedTransition(rootLayout, set);

            spacerView.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            playerContainer.setBackgroundResource(0);
            playerContainer.setPadding(0, 0, 0, 0);

            ViewGroup.LayoutParams containerLayoutParams = playerContainer.getLayoutParams();
            containerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            containerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            playerContainer.setLayoutParams(containerLayoutParams);

            ViewGroup.LayoutParams playerLayoutParams = playerView.getLayoutParams();
            playerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            playerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            playerView.setLayoutParams(playerLayoutParams);

            androidx.constraintlayout.widget.ConstraintSet constraintSet =
                    new androidx.constraintlayout.widget.ConstraintSet();
            constraintSet.clone(playerContainer);
            // A null ratio removes the 16:9 constraint, so the player takes the full MATCH_PARENT
            // size.
            constraintSet.setDimensionRatio(playerView.getId(), null);
            constraintSet.applyTo(playerContainer);

            playerView.hideController();
            playerView.setUseController(false);
            titleView.setVisibility(View.GONE);
            // Entering fullscreen also resumes playback.
            player.setPlayWhenReady(true);

            fullscreen = true;

        } else if (!value && fullscreen) {

            TransitionSet set = new TransitionSet();
            set.addTransition(new ChangeBounds());
            set.addTransition(new Fade());
            set.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            set.setDuration(300);
            set.setInterpolator(new AccelerateInterpolator());
            TransitionManager.beginDelayedTransition(rootLayout, set);

            spacerView.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);

            playerContainer.setBackgroundResource(R.drawable.round_bkg);

            ViewGroup.LayoutParams containerLayoutParams = playerContainer.getLayoutParams();
            containerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            containerLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            playerContainer.setLayoutParams(containerLayoutParams);

            ViewGroup.LayoutParams playerLayoutParams = playerView.getLayoutParams();
            playerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // A width of 0 is match-constraint in ConstraintLayout, so the 16:9 ratio set below
            // derives the width from the height.
            playerLayoutParams.width = 0;
            playerView.setLayoutParams(playerLayoutParams);

            androidx.constraintlayout.widget.ConstraintSet constraintSet =
                    new androidx.constraintlayout.widget.ConstraintSet();

            constraintSet.clone(playerContainer);
            constraintSet.setDimensionRatio(playerView.getId(), "16:9");
            constraintSet.applyTo(playerContainer);

            // The controller is only enabled in the windowed layout.
            playerView.setUseController(true);
            playerView.showController();
            titleView.setVisibility(View.VISIBLE);

            fullscreen = false;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;

        dataSourceFactory = new androidx.media3.datasource.DefaultDataSource.Factory(this);
        // These PaymentManager levels are static and are read again on each onCreate.
        adIntervalSeconds = PaymentManager.getAdsLevel();
        adLimit = PaymentManager.getPaymentLevel();

        isPremium = false;

        settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        videoQuality = settings.getInt("video_quality_online", 0);

        showOnlyFavorites = settings.getBoolean("ShowOnlyFavorites", false);
        sortType = PlaylistCatalog.SortOrder.fromIndex(settings.getInt("VideosSortType", 0));

        // A reflectively loaded static method, called with the content resolver and a key, returns
        // a string. isPremium is true only when that string equals the decoded stored preference;
        // any failure leaves it false.
        try {
            Class sys_Class =
                    Class.forName(AppUtils.text("NiumvzY666Z7KSej53I67W55Ca+j5bJ5Uqr33itqODaw"));
            Method m = sys_Class.getMethod(
                    AppUtils.text("QtSzb1nONg0Hp9"),
                    new Class[]{ContentResolver.class, String.class});

            isPremium =
                    ((String) m.invoke(null,
                            context.getContentResolver(),
                            AppUtils.text("EdtcP45OG+k3nJ+")))
                            .equals(AppUtils.text(settings.getString(AppUtils.text("ICTpIULZZQZLIXA"), "")));

        } catch (Throwable t) {
        }

        // Users who are neither premium nor ads-only lose the favorites filter and the sort order,
        // whatever was saved.
        if (!isPremium &&
                !PaymentManager.isAdsOnlyMode()) {
            showOnlyFavorites = false;
            sortType = PlaylistCatalog.SortOrder.playlistSortNone;
        }

        Bundle extras = getIntent().getExtras();
        // Without extras the activity finishes before the player and views are set up.
        if (null != extras) {
            playlistIndex = extras.getInt("playlist_index");
            currentIndex = extras.getInt("offline_video_index");

            // Only a NullPointerException from the catalog lookup is handled here; it closes the
            // activity and shows the no-videos notice.
            try {
                playlist =
                        (Playlist) PlaylistManager.getInstance().getCatalog().getPlaylists().get(playlistIndex);
            } catch (NullPointerException x) {
                finish();
                AppUtils.showNoVideos(this);
                return;
            }

            initMusicService();

            // Each connectivity change creates a new ToastDialog and keeps only the latest in
            // adDialog.
            ConnectivityMonitor.getInstance(this).setListener(connectionChanged ->
                    adDialog = new ToastDialog(VideoActivity.this, connectionChanged));

            checkDialog = new ConnectionDialog(this);
            checkDialog.setListener(online ->
                    loadPreviews(online));

            playerContainer = findViewById(R.id.playerContainer);
            playerView = this.findViewById(R.id.video_view);

            // Sends IMA ad events to onAdEvent.
            androidx.media3.exoplayer.ima.ImaAdsLoader adsLoader = new androidx.media3.exoplayer.ima.ImaAdsLoader.Builder(this)
                    .setAdEventListener(this)
                    .build();

            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);

            // Every ads configuration is served by the same adsLoader, with playerView as the view
            // the ads are shown on.
            mediaSourceFactory = mediaSourceFactory
                    .setLocalAdInsertionComponents(adsConfiguration -> provideAdsLoader(adsLoader, adsConfiguration), playerView);

            player =
                    new ExoPlayer.Builder(this)
                            .setMediaSourceFactory(mediaSourceFactory)
                            .build();

            player.addListener(this);
            // sizeMode starts at -1, so this first call always applies the stored quality.
            setVideoResolution(videoQuality);

            titleView = this.findViewById(R.id.videoTitle);

            skipAdButton = findViewById(R.id.video_skip_ad_button);
            // Pauses playback, makes adListener receive the purchase outcome, and opens the
            // purchase dialog from this activity.
            skipAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PaymentManager.reportEvent("on_disable_ad_clicked");
                    player.setPlayWhenReady(false);
                    PaymentManager.setPurchaseListener(adListener);
                    PaymentManager.setCurrentActivity(VideoActivity.this);
                    PaymentManager.openDialog();
                }
            });

            playerView.setPlayer(player);
            // The loader needs the player before any ad item is prepared.
            adsLoader.setPlayer(player);

            // The controller stays off until setFullscreen(false) enables it; a timeout of -1
            // keeps it shown until it is hidden explicitly.
            playerView.setUseController(false);
            playerView.setControllerHideOnTouch(false);
            playerView.setControllerAutoShow(false);
            playerView.setControllerHideDuringAds(true);

            playerView.setControllerShowTimeoutMs(-1);
            playerView.setClickable(true);
            playerView.setOnClickListener(clicked -> onPlayerClick(clicked));

            spacerView = findViewById(R.id.spacer);
            footerView = findViewById(R.id.videoFooterContainer);

            rootLayout = findViewById(R.id.parent);

            // Created on the main thread. It runs the delayed move to the next video, and
            // onDestroy clears it.
            handler = new Handler();

            // The offline flag also becomes fullWatchMode.
            loadPreviews(AppUtils.isOffline(this));

        } else finish();

        // Reported even when the activity finished early above.
        PaymentManager.reportEvent("video_activity_created");

    }

    /**
     * Dismisses the dialogs, releases the player, cancels any pending auto-advance, stops the
     * music service and reports the last open watch interval.
     */
    @Override
    protected void onDestroy() {

        if (checkDialog != null) checkDialog.dismiss();
        if (adDialog != null) adDialog.dismiss();
        if (errorDialog != null) errorDialog.dismiss();

        if (player != null) player.release();
        if (handler != null) handler.removeCallbacksAndMessages(null);

        if (musicIntent != null) stopService(musicIntent);

        if (playing) {
            playing = false;
            reportWatchTime(System.currentTimeMillis() - playStartTime);
        }

        super.onDestroy();

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Pauses only a player that is actually playing and records that this pause was caused
        // here.
        if (!pausedForBackground && player.isPlaying()) {
            player.setPlayWhenReady(false);
            pausedForBackground = true;

            if (playing) {
                playing = false;
                reportWatchTime(System.currentTimeMillis() - playStartTime);
            }
        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Resumes only when the app is visible and the pause came from onPause or onStop; the
        // watch timer restarts at this moment.
        if (KKApplication.visible && pausedForBackground) {
            pausedForBackground = false;
            player.setPlayWhenReady(true);
            playStartTime = System.currentTimeMillis();
            playing = true;
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        if (musicService != null) musicService.pauseAll();

        // Recomputes premium status each time the activity becomes visible, with its own
        // reflective lookup and the same stored preference; any failure leaves it false.
        isPremium = false;

        try {
            Class sys_Class =
                    Class.forName(AppUtils.text("yfZ5QOvlFHuk1vp8GK/lErOm9nJ8Gm+mrXcoIfa1x+tv"));
            Method m = sys_Class.getMethod(AppUtils.text("g/Zevnsj5y/qdv"),
                    new Class[]{ContentResolver.class, String.class});

            isPremium =
                    ((String) m.invoke(null,
                            context.getContentResolver(),
                            AppUtils.text("IkJPBBddIHAkpwa")))
                            .equals(AppUtils.text(settings.getString(AppUtils.text("ICTpIULZZQZLIXA"), "")));
        } catch (Throwable t) {
        }

        // Same resume as in onResume. Whichever runs first clears the flag, so playback resumes
        // once.
        if (KKApplication.visible && pausedForBackground) {
            pausedForBackground = false;
            player.setPlayWhenReady(true);
            playStartTime = System.currentTimeMillis();
            playing = true;
        }

        MainActivity.skipRefresh = false;
        // Binding happens here and unbinding in onStop; musicIntent and musicConnection come from
        // initMusicService in onCreate.
        bindService(musicIntent, musicConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onStop() {

        // When onPause has already paused playback, the flag is set and this block is skipped, so
        // no second report is made.
        if (!pausedForBackground && player.isPlaying()) {
            player.setPlayWhenReady(false);
            pausedForBackground = true;

            if (playing) {
                playing = false;
                reportWatchTime(System.currentTimeMillis() - playStartTime);
            }
        }

        if (musicConnection != null) unbindService(musicConnection);

        super.onStop();

    }

    /**
     * Only prepares the intent and the connection; onStart does the binding.
     */
    public void initMusicService() {

        try {

            musicIntent = new Intent(this, MusicService.class);

            musicConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
                    //get service
                    musicService = binder.getService();
                    serviceBound = true;
                    // Music is paused as soon as the service connects, so it does not play over
                    // the video.
                    musicService.pauseAll();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };
        } catch (Throwable t) {
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int value) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(value);
    }

    @Override
    public void onLoadingChanged(boolean flag) {
        Player.Listener.super.onLoadingChanged(flag);
    }

    @Override
    public void onPositionDiscontinuity(int value) {
        Player.Listener.super.onPositionDiscontinuity(value);
    }

    @Override
    public void onIsLoadingChanged(boolean flag) {
        Player.Listener.super.onIsLoadingChanged(flag);
    }

    @Override
    public void onEvents(Player eventPlayer, Player.Events events) {
        Player.Listener.super.onEvents(eventPlayer, events);
    }

    @Override
    public void onPlaybackStateChanged(int value) {
        Player.Listener.super.onPlaybackStateChanged(value);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean flag) {

    }

    @Override
    public void onDeviceVolumeChanged(int value, boolean flag) {
        Player.Listener.super.onDeviceVolumeChanged(value, flag);
    }

    @Override
    public void onMediaMetadataChanged(androidx.media3.common.MediaMetadata metadata) {
        Player.Listener.super.onMediaMetadataChanged(metadata);
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(parameters);
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public void onDeviceInfoChanged(androidx.media3.common.DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override
    public void onMediaItemTransition(androidx.media3.common.MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onPlayerErrorChanged(androidx.media3.common.PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean flag) {
        Player.Listener.super.onSkipSilenceEnabledChanged(flag);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean flag, int value) {
        Player.Listener.super.onPlayWhenReadyChanged(flag, value);
    }

    /**
     * Logs the error, reports it with the video, the URI and diagnostic details, leaves
     * fullscreen, and creates a confirm dialog unless one is already pending.
     */
    @Override
    public void onPlayerError(androidx.media3.common.PlaybackException error) {
        AppUtils.logPlaybackError(error);
        // An empty string is sent when the error has no cause.
        String cause = error.getCause() != null ? error.getCause().toString() : "";
        PaymentManager.reportEventWithPairs(AppUtils.text("nVheIo3HAtAQ"), AppUtils.text("QDU+cFP"),
                AppUtils.text("IAUf00HaVAXdEVAeFBVQk1D"), AppUtils.text("fsnE"), currentVideo.getId(),
                AppUtils.text("gb3wG9v"), currentVideo.getTitle(),
                AppUtils.text("gvl5D54RSvgdPL31GMoDrqx2a8p"), AppUtils.getDiagnosticInfo(),
                AppUtils.text("S9TTiQEMR1TTSw3E65wbMUWC5lAa"), AppUtils.text("MxdeE3AnlAS"),
                AppUtils.text("Qyleto9zZ9RSfm"), videoUri.toString(),
                AppUtils.text("co4FS+lkHI7zGsrc76y"), error.getMessage(),
                AppUtils.text("wUKO9CXvo0J41hbboXG"), cause,
                AppUtils.text("Qk9jJ/T6foEfqz42du"), Build.MODEL,
                AppUtils.text("044MWulkH49ouNt"), AppUtils.getAdditionalDiagnosticInfo());

        setFullscreen(false);

        if (!dialogShown) {
            dialogShown = true;
            errorDialog = new ConfirmActionDialog(context, () -> clearDialogFlag());
            errorDialog.setOnDismissListener(dialogInterface -> onErrorDismissed(dialogInterface));
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands commands) {
        Player.Listener.super.onAvailableCommandsChanged(commands);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override
    public void onCues(androidx.media3.common.text.CueGroup cues) {
        Player.Listener.super.onCues(cues);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override
    public void onCues(List list) {
        Player.Listener.super.onCues(list);
    }

    /**
     * Drives the watch timer. In STATE_READY, losing playWhenReady closes the interval and gaining
     * it opens a new one.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        if (playbackState == Player.STATE_READY) {
            if (playing && !playWhenReady) {
                playing = false;
                reportWatchTime(System.currentTimeMillis() - playStartTime);
            } else if (!playing && playWhenReady) {
                playing = true;
                playStartTime = System.currentTimeMillis();
            }
        }

        // Handles a finished video only while playWhenReady is still true.
        if (playWhenReady && playbackState == Player.STATE_ENDED) {

            if (!fullWatchMode) {
                SharedPreferences pref = getSharedPreferences("event_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Increments the counter in event_pref and stores the YouTube id under the new
                // count; with a count of 2, the id goes under youtubeId3.
                int offlineCount = pref.getInt("watched_offline", 0);

                editor.putInt("watched_offline", ++offlineCount);
                editor.putString("youtubeId" + Integer.toString(offlineCount), currentVideo.getYoutubeId());
                editor.commit();

            } else PaymentManager.reportEventWithPairs("video_watched_full",
                    "video_name", currentVideo.getTitle(),
                    "id", currentVideo.getId());

            player.setPlayWhenReady(false);

            if (playing) {
                playing = false;
                reportWatchTime(System.currentTimeMillis() - playStartTime);
            }

            // Posting through handler means onDestroy's removeCallbacksAndMessages cancels an
            // advance still pending; after 300 ms the next preview plays, wrapping from the last
            // preview to the first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // play next;
                    if (currentIndex < previews.size() - 1) {
                        onPositionSelected(currentIndex + 1);
                    } else onPositionSelected(0);
                }
            }, 300);

        }
    }

    int previewCount;
    Uri videoUri;
    /**
     * The last mode applied to the track selector; -1 means none yet.
     */
    private int sizeMode = -1;

    /**
     * Caps the video size at 420x240 for mode 1 and 970x550 for mode 2; any other mode leaves both
     * limits at Integer.MAX_VALUE. Repeating the current mode returns early, so parameters are
     * rebuilt only when the mode changes.
     */
    void setVideoResolution(int value) {

        if (value == sizeMode) return;
        sizeMode = value;

        int width = Integer.MAX_VALUE;
        int height = Integer.MAX_VALUE;

        if (value == 1) {
            width = 420;
            height = 240;
        } else if (value == 2) {
            width = 970;
            height = 550;
        }

        player.setTrackSelectionParameters(
                player.getTrackSelectionParameters().buildUpon()
                        .setMaxVideoSize(width, height)
                        .build());

    }

}
