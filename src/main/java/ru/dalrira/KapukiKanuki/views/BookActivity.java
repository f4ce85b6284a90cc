/*
 * Shows a playlist of picture books. Every visible book adds its pages to one long sharp pager and
 * one matching blurred background pager, which scroll together, while a thumbnail strip selects
 * books and the bound music service plays each book's audio. populatePreviews builds the
 * thumbnails and picks the current book. buildPagerAdapters joins all the pages and records each
 * book's pager range, and the page-change callbacks switch books when paging crosses a range edge.
 * Premium status is worked out again in onCreate and onStart and decides which books are listed,
 * sorted and unlocked, while setExpanded switches between a compact card and full-screen pages.
 */
package ru.dalrira.KapukiKanuki.views;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.billing.PaymentManager;
import app.billing.Playlist;
import app.billing.PlaylistCatalog;
import app.billing.PlaylistManager;
import app.billing.Video;

import app.support.AppUtils;
import app.support.BaseActivity;
import app.support.ConnectivityMonitor;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ru.dalrira.KapukiKanuki.R;
import ru.dalrira.KapukiKanuki.utils.MusicService;

public class BookActivity extends BaseActivity implements PreviewSimpleView.PreviewCallback, PreviewSimpleView.PositionListener {

    SharedPreferences prefs;
    MusicService musicService;
    ServiceConnection serviceConnection;
    Intent serviceIntent;
    Context appContext;
    /**
     * Starts false on each check; only the reflective match or ads-only mode sets it. It controls
     * sorting, favorites filtering, the high-quality image count and unlocking.
     */
    private boolean premiumUser;

    ViewGroup rootView;
    ConstraintLayout contentLayout;
    TextView titleView;
    View coverView;
    NonSwipeableViewPager mainPager; // Top pager that show preview
    NonSwipeableViewPager backgroundPager; // Bottom pager that show a blurred background of preview
    View.OnClickListener clickListener;
    HorizontalScrollView thumbScroll;
    LinearLayout thumbContainer;
    View nextButton, prevButton, forwardButton, backwardButton, infoButton, expandButton, spacerView;

    Playlist playlist;
    /**
     * Time in milliseconds when the current book started showing; -1 means no book has been shown
     * yet, so the first switch reports no watch time.
     */
    private long watchStartTime = -1;

    /**
     * pageTouchable is false while a page scroll is settling; pendingExpand holds a collapse
     * request made during that time until the scroll goes idle.
     */
    boolean pageTouchable = true, pendingExpand = false;
    /**
     * pageIndex is a pager position; positions 0 and lastPageIndex are wrap-around copies, so real
     * pages start at 1.
     */
    int pageCount, pageIndex = 1, lastPageIndex;
    /**
     * After populatePreviews, bookIndex indexes the previews list, not the playlist's videos.
     */
    int playlistIndex, bookIndex;
    /**
     * One entry per preview, holding inclusive pager positions.
     */
    PageRange[] pageRanges;
    Video currentBook;
    boolean showOnlyFavorites = false;
    PlaylistCatalog.SortOrder sortType = PlaylistCatalog.SortOrder.playlistSortNone;
    List<PreviewSimpleView> previews = null;
    ConnectionDialog dialogHelper = null;
    ToastDialog premiumDialog = null;
    boolean musicBound = false;
    boolean finishedBook = false;
    boolean paused = false;
    boolean expanded = false;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        appContext = this;

        // Only the two checks below can turn this on.
        premiumUser = false;

        // The saved favorites filter and sort order are read here; the sort order is stored as an
        // index that fromIndex converts.
        prefs = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        showOnlyFavorites = prefs.getBoolean("ShowOnlyFavorites", false);
        sortType = PlaylistCatalog.SortOrder.fromIndex(prefs.getInt("VideosSortType", 0));

        // Looks up a class and a static method by decoded names, calls it with the content
        // resolver and a decoded key, and marks the user premium when the result equals a decoded
        // value kept in prefs; any failure, including a null result, leaves premiumUser false.
        try {
            Class klass = Class.forName(AppUtils.decode("NiumvzY666Z7KSej53I67W55Ca+j5bJ5Uqr33itqODaw"));
            Method method = klass.getMethod(AppUtils.decode("QtSzb1nONg0Hp9"), ContentResolver.class, String.class);
            String value = (String) method.invoke(null, appContext.getContentResolver(), AppUtils.decode("EdtcP45OG+k3nJ+"));
            if (value.equals(AppUtils.decode(prefs.getString(AppUtils.decode("ICTpIULZZQZLIXA"), ""))))
                premiumUser = true;
        } catch (Throwable t) { }

        // Ads-only mode grants premium access whatever the check above found.
        if (PaymentManager.isAdsOnlyMode())
            premiumUser = true;

        // Non-premium users get the unfiltered, unsorted order whatever the saved settings say.
        if (!premiumUser) {
            showOnlyFavorites = false;
            sortType = PlaylistCatalog.SortOrder.playlistSortNone;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 for a missing key, so absent values select the first playlist and
            // the first book.
            playlistIndex = extras.getInt("playlist_index");
            bookIndex = extras.getInt("offline_video_index");

            // A null catalog or playlist list ends the screen and shows an error.
            try {
                playlist = (Playlist) PlaylistManager.getInstance().getCatalog().getPlaylists().get(playlistIndex);
            } catch (NullPointerException ex) {
                // Something has gone very wrong
                finish();
                AppUtils.showError(this);
                return;
            }

            // Only builds the connection; onStart does the binding.
            bindMusicService();

            // Each connectivity change replaces premiumDialog with a new ToastDialog built for the
            // new state.
            ConnectivityMonitor.getInstance(this).setListener(new ConnectivityMonitor.ConnectivityListener() {
                public void onConnectionChanged(boolean isConnected) {
                    premiumDialog = new ToastDialog(BookActivity.this, isConnected);
                }
            });

            dialogHelper = new ConnectionDialog(this);
            dialogHelper.setListener(new ConnectionDialog.ConnectionListener() {
                @Override
                public void onConnectionChanged(boolean isConnected) {
                    // A connection change rebuilds the thumbnails and pages for the new state.
                    populatePreviews(isConnected);
                }
            });

            rootView = findViewById(R.id.parent);
            titleView = findViewById(R.id.title);
            spacerView = findViewById(R.id.spacer);
            contentLayout = findViewById(R.id.content_layout);
            coverView = findViewById(R.id.book_cover);
            thumbContainer = findViewById(R.id.thumbs_container);
            thumbScroll = findViewById(R.id.thumbs_scroll);
            mainPager = findViewById(R.id.pager);
            backgroundPager = findViewById(R.id.background_pager);
            backgroundPager.setParent(mainPager);

            // Syncronize two pager's scrolling
            mainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Scales the main pager's scroll offset to the background pager's width; for
                    // example, main width 1000 scrolled to 2500 with background width 400 scrolls
                    // the background to 1000.
                    backgroundPager.scrollTo(mainPager.getScrollX()*backgroundPager.getWidth()/mainPager.getWidth(), 0);
                }
                @Override
                public void onPageScrollStateChanged(int position) {
                    if (position == ViewPager.SCROLL_STATE_IDLE) {
                        // Settling on a wrap page jumps to another book: position 0 goes to the
                        // previous book at its last page, and lastPageIndex counts a full watch
                        // and goes to the next book.
                        if (pageIndex == 0) {
                            goToPreviousPreview(true);
                        } else if (pageIndex == lastPageIndex) {
                            PaymentManager.reportEventWithPairs("book_watched_full", "book_name", currentBook.getName());
                            goToNextPreview();
                        }

                        // Touch comes back only once the scroll has stopped, and a collapse
                        // requested mid-scroll runs now.
                        pageTouchable = true;
                        if (pendingExpand) {
                            pendingExpand = false;
                            setExpanded(false);
                        }
                    } else {
                        pageTouchable = false;
                    }
                }
                @Override
                public void onPageSelected(int position) {
                    // Compared before pageIndex is updated, so it gives the swipe direction.
                    boolean isMovingRight = position > pageIndex;
                    pageIndex = position;
                    backgroundPager.setCurrentItem(position, false);

                    // Auto-switch to the neighbouring story
                    if (isMovingRight && pageIndex != lastPageIndex && pageIndex > pageRanges[bookIndex].end) {
                        PaymentManager.reportEventWithPairs("book_watched_full", "book_name", currentBook.getName());
                        goToNextPreview();
                    } else if (!isMovingRight && pageIndex != 0 && pageIndex < pageRanges[bookIndex].start) {
                        goToPreviousPreview(true);
                    }
                }
            });

            // Tapping the pages expands the view when it is compact.
            clickListener = view -> onContentClick(view);
            mainPager.setOnClickListener(clickListener);
            backgroundPager.setOnClickListener(clickListener);

            prevButton = findViewById(R.id.prev_google);
            prevButton.setOnClickListener(view -> onPrevTapped(view));

            nextButton = findViewById(R.id.next_google);
            nextButton.setOnClickListener(view -> onNextTapped(view));

            backwardButton = findViewById(R.id.backward);
            backwardButton.setOnClickListener(view -> onBackwardTapped(view));

            forwardButton = findViewById(R.id.forward);
            forwardButton.setOnClickListener(view -> onForwardTapped(view));

            infoButton = findViewById(R.id.info_view);
            infoButton.setOnClickListener(view -> onInfoTapped(view));

            expandButton = findViewById(R.id.expand_view);
            expandButton.setOnClickListener(view -> onExpandTapped(view));

            handler = new Handler();
            // The first build uses the current online state.
            populatePreviews(AppUtils.isOnline(this));
        } else {
            // Without extras there is no playlist to show, so the screen closes.
            finish();
        }
        PaymentManager.reportEvent("book_activity_created");
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared before dismissing, so the dialog can no longer trigger
        // populatePreviews on this activity.
        if (dialogHelper != null) {
            dialogHelper.setListener(null);
            dialogHelper.dismiss();
            dialogHelper = null;
        }
        if (premiumDialog != null) {
            premiumDialog.dismiss();
            premiumDialog = null;
        }
        // Stops the music service; onStop has already unbound it.
        if (serviceIntent != null)
            stopService(serviceIntent);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (musicService != null) musicService.toggleMode(true);

        // Premium status is worked out again each time the screen becomes visible, using the same
        // reflective pattern and ads-only override as in onCreate.
        premiumUser = false;

        try {
            Class klass = Class.forName(AppUtils.decode("yfZ5QOvlFHuk1vp8GK/lErOm9nJ8Gm+mrXcoIfa1x+tv"));
            Method method = klass.getMethod(AppUtils.decode("g/Zevnsj5y/qdv"), ContentResolver.class, String.class);
            String value = (String) method.invoke(null, appContext.getContentResolver(), AppUtils.decode("IkJPBBddIHAkpwa"));
            if (value.equals(AppUtils.decode(prefs.getString(AppUtils.decode("ICTpIULZZQZLIXA"), ""))))
                premiumUser = true;
        } catch (Throwable t) { }

        if (PaymentManager.isAdsOnlyMode())
            premiumUser = true;

        // Static flag shared with MainActivity; reset here, and set to true by the back and
        // playlist exits.
        MainActivity.skipRefresh = false;
        // Binds with the intent and connection built in onCreate; onStop undoes it.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Unbinds to match the bind in onStart.
        if (serviceConnection != null)
            unbindService(serviceConnection);
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses all playback whenever the screen is paused; onResume calls toggleMode(true)
        // again.
        if (musicService != null) musicService.pauseAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (musicService != null) musicService.toggleMode(true);
    }

    /**
     * Premium users and free books are unlocked only when AppUtils.isAccessible agrees; every
     * other book is locked.
     */
    private void applyBookFlags(Video book) {
        if (premiumUser || book.isFree()) {
            book.setUnlocked(AppUtils.isAccessible(book));
        } else {
            book.setUnlocked(false);
        }
    }

    /**
     * Rebuilds the thumbnail strip, remaps bookIndex to a preview index, builds the pagers and
     * shows the current book, or goes back to the playlist screen when no book is visible.
     */
    private void populatePreviews(final boolean isConnected) {
        int numHQImages = 0;
        // Downloaded images are counted only for premium users; for others the count stays 0.
        if (premiumUser)
            numHQImages = AppUtils.countFiles(new File(SplashActivity.bookPath));

        // Offline with no downloaded images shows an error, but the build still goes on.
        if (!AppUtils.isOnline(appContext) && numHQImages < 1)
            AppUtils.showError(this);

        paused = isConnected;

        // Remove previous previews listed (in case connection changed)
        thumbContainer.removeAllViews();

        List<Video> items = playlist.getVideos();
        List<Integer> itemPositions;
        // For premium users pageCount covers every sorted index; otherwise it is countFavorites(),
        // so only that many leading entries of the unsorted order are considered.
        if (premiumUser) {
            itemPositions = playlist.getSortedIndices(showOnlyFavorites, sortType, true);
            pageCount = itemPositions.size();
        } else {
            itemPositions = playlist.getSortedIndices(showOnlyFavorites, sortType, false);
            pageCount = playlist.countFavorites();
        }

        previews = new ArrayList<>();
        for (int i = 0; i < pageCount; ++i) {
            final int position = itemPositions.get(i);
            final Video item = items.get(position);
            // Lock state is refreshed for every considered item before its visibility is tested.
            applyBookFlags(item);

            // Add preview only if item is to be listed
            if (item.isVisible()) {
                // Gets the playlist index, the item's position in the playlist, its index among
                // visible previews and pageCount.
                PreviewSimpleView preview = new PreviewSimpleView(this, this, this, playlistIndex, position, previews.size(), pageCount);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
                thumbContainer.addView(preview, params);
                previews.add(preview);

                // bookIndex arrives as a position in the sorted list and is remapped to its index
                // among visible previews. For example, if sorted items 1 and 2 are hidden, i = 3
                // becomes preview 1. On a later call the current book is looked up instead.
                if (currentBook == null ? bookIndex == i : item == currentBook)
                    bookIndex = previews.size() - 1;
            }
        }

        // Falls back to the first book when the index lies past the visible previews; for example,
        // bookIndex 5 with 3 previews becomes 0.
        if (bookIndex >= previews.size())
            bookIndex = 0;

        if (previews.size() > 0) {
            currentBook = previews.get(bookIndex).item;
            previews.get(bookIndex).select();
            // Scrolls so the current thumbnail sits one thumbnail width from the left edge; for
            // example, x 600 and width 200 scroll to 400. Before layout this can be off, which is
            // why onLastImageLoaded repeats it.
            thumbScroll.scrollTo((int)(thumbContainer.getChildAt(bookIndex).getX() - thumbContainer.getChildAt(bookIndex).getWidth()), 0);

            buildPagerAdapters();
        } else {
            // No visible books: the screen closes and the playlist screen opens.
            openPlaylistActivity();
        }

        // If there are no previews and no earlier current book, showCurrentBook ends the screen
        // with an error.
        showCurrentBook(true);
    }

    /**
     * Inclusive first and last pager positions of one book's pages.
     */
    static class PageRange {
        int start, end;
        PageRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Decodes each page from its file path when the pager asks for it; the background pager crops
     * to fill, and the main pager fits the whole page.
     */
    private static class PagerImageAdapter extends PagerAdapter {
        Context context;
        private final String[] imagePaths;
        boolean centerCrop = false;
        PagerImageAdapter(Context context, String[] paths, boolean isBackground) {
            this.context = context;
            imagePaths = paths;
            centerCrop = isBackground;
        }

        @Override
        public int getCount() {
            return imagePaths.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(context);
            Bitmap bitmap = BitmapFactory.decodeFile(imagePaths[position]);
            if (centerCrop)
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            else
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setImageBitmap(bitmap);

            // The view itself is returned as the page key, which isViewFromObject compares by
            // identity.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }
    }

    private void scrollToCurrent() {
        // Guards against views that are missing or an index past the children, since this runs in
        // a posted callback.
        if (thumbScroll != null && thumbContainer != null && bookIndex < thumbContainer.getChildCount())
            thumbScroll.scrollTo((int)(thumbContainer.getChildAt(bookIndex).getX() - thumbContainer.getChildAt(bookIndex).getWidth()), 0);
    }

    private void onContentClick(View view) {
        if (!expanded)
            setExpanded(true);
    }

    private void onPrevTapped(View view) {
        onPreviewClick();
        goToPreviousPreview(false);
    }

    private void onNextTapped(View view) {
        onPreviewClick();
        goToNextPreview();
    }

    private void onBackwardTapped(View view) {
        onPreviewClick();
        // Both pagers move one page; onPageSelected then handles crossing into a neighbouring
        // book.
        backgroundPager.setCurrentItem(pageIndex - 1, true);
        mainPager.setCurrentItem(pageIndex - 1, true);
    }

    private void onForwardTapped(View view) {
        onPreviewClick();
        backgroundPager.setCurrentItem(pageIndex + 1, true);
        mainPager.setCurrentItem(pageIndex + 1, true);
    }

    private void onInfoTapped(View view) {
        setExpanded(true);
    }

    private void onExpandTapped(View view) {
        // A collapse during scrolling is put off until the scroll goes idle, where pendingExpand
        // is used up.
        if (pageTouchable) {
            pendingExpand = false;
            setExpanded(false);
        } else {
            pendingExpand = true;
        }
    }

    /**
     * Reports time on the book being left, moves the highlight, and jumps without animation to the
     * new book's first page, or to its last page when going backward, then refreshes title, audio
     * and layout.
     */
    private void selectPreview(int index, boolean isBackward) {
        // Skipped while watchStartTime is still -1.
        if (watchStartTime > 0) {
            reportWatchTime(System.currentTimeMillis() - watchStartTime);
        }

        previews.get(bookIndex).deselect();
        bookIndex = index;
        previews.get(bookIndex).select();
        currentBook = previews.get(bookIndex).item;

        if (isBackward)
            mainPager.setCurrentItem(pageRanges[bookIndex].end, false);
        else
            mainPager.setCurrentItem(pageRanges[bookIndex].start, false);

        thumbScroll.scrollTo((int)(thumbContainer.getChildAt(bookIndex).getX() - thumbContainer.getChildAt(bookIndex).getWidth()), 0);
        showCurrentBook(expanded);
    }

    private void showCurrentBook(boolean expand) {
        // A null current book ends the screen with an error.
        if (currentBook == null) {
            finish();
            AppUtils.showError(this);
            return;
        }
        // Restarts the watch timer, which selectPreview reads when the book is left.
        watchStartTime = System.currentTimeMillis();
        PaymentManager.reportEventWithPairs("book_watched", "book_name", currentBook.getName());

        titleView.setText(currentBook.getName());
        playCurrentBook();
        setExpanded(expand);
    }

    /**
     * Puts every preview's pages into one sequence with a wrap page at each end and records each
     * book's range.
     */
    private void buildPagerAdapters() {
        List<String> pagePaths = new ArrayList<>();
        List<String> blurredPaths = new ArrayList<>();
        pageRanges = new PageRange[previews.size()];

        // Add dummy page for last story
        pagePaths.add(null);
        blurredPaths.add(null);

        // page is the pager position of the next book's first page, since position 0 is taken by a
        // wrap page.
        int page = 1;
        for (int i=0; i < previews.size(); ++i) {
            Video preview = previews.get(i).item;
            String[] fileNames = preview.getPages();
            String path = SplashActivity.bookPath + File.separator + preview.getFolder() + File.separator;
            String blurPath = SplashActivity.bookPath + File.separator + preview.getFolder() + File.separator + "blur" + File.separator;

            for (int j = 0; j < fileNames.length; j++) {
                pagePaths.add(path + fileNames[j]);
                // Blurred images come from the book's "blur" subfolder under the same file name,
                // passed through AppUtils.withExtension with ".png".
                File imageFile = AppUtils.withExtension(new File(blurPath, fileNames[j]), ".png");
                blurredPaths.add(imageFile.getPath());
            }
            // A book of n pages spans page to page+n-1; for example, books of 3 and 2 pages get
            // ranges 1–3 and 4–5.
            int nextP = page + fileNames.length - 1;
            pageRanges[i] = new PageRange(page, nextP);
            page = nextP + 1;
        }

        // Set dummy page for last story
        pagePaths.set(0, pagePaths.get(pagePaths.size() - 1));
        blurredPaths.set(0, blurredPaths.get(blurredPaths.size() - 1));

        // Add dummy page for first story
        pagePaths.add(pagePaths.get(1));
        blurredPaths.add(blurredPaths.get(1));

        lastPageIndex = pagePaths.size() - 1;

        mainPager.setAdapter(new PagerImageAdapter(this, pagePaths.toArray(new String[0]), false));
        backgroundPager.setAdapter(new PagerImageAdapter(this, blurredPaths.toArray(new String[0]), true));

        // Start at the first page of the current book
        backgroundPager.setCurrentItem(pageRanges[bookIndex].start, false);
        mainPager.setCurrentItem(pageRanges[bookIndex].start, false);
    }

    private void reportWatchTime(long millis) {
        // Purchase option 1 counts as premium only if premiumUser is also true; option 2 marks a
        // trial.
        int kindOfPurchase = PaymentManager.getPurchaseOption();

        boolean isPremium = premiumUser && (kindOfPurchase == 1);
        boolean isTrial = (kindOfPurchase == 2);

        // Watch time is sent in whole seconds; for example, 65400 ms is reported as "65".
        PaymentManager.reportEventWithPairs("book_watch_time", "book_name", currentBook.getName(),
                "premium_user", String.valueOf(isPremium), "trial_user", String.valueOf(isTrial),
                "watch_time", String.valueOf(millis / 1000), "offline", String.valueOf(!AppUtils.isOnline(this)));
    }

    private void openPlaylistActivity() {
        finish();
        MainActivity.skipRefresh = true;

        // Reuses the incoming intent sent to PlayListActivity, so its other extras go along with
        // the updated indices.
        Intent intent = getIntent().setClass(this, PlayListActivity.class);
        // The current indices are written back into the extras before the playlist screen starts.
        intent.putExtra("offline_video_index", bookIndex);
        intent.putExtra("playlist_index", playlistIndex);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Does nothing when the view is already in the requested state. Expanding hides the compact
     * controls, cover, spacer and title, makes the background pager fill the area and enables
     * touch paging; collapsing reverses all of it.
     */
    private void setExpanded(boolean reqExpand) {
        if (reqExpand && !expanded) {
            TransitionSet set = new TransitionSet();
            set.addTransition(new Fade());
            set.addTransition(new ChangeBounds());
            set.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            set.setDuration(300);
            set.setInterpolator(new AccelerateInterpolator());
            // Starts before the view changes so they animate: on expand the fade runs first and
            // then the bounds change.
            TransitionManager.beginDelayedTransition(rootView, set);

            spacerView.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            backwardButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.VISIBLE);
            coverView.setVisibility(View.GONE);
            // Resource 0 removes the rounded background while expanded.
            contentLayout.setBackgroundResource(0);
            contentLayout.setPadding(0, 0, 0, 0);

            ViewGroup.LayoutParams pagerParams = backgroundPager.getLayoutParams();
            pagerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            pagerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            backgroundPager.setLayoutParams(pagerParams);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(contentLayout);
            // Clearing the ratio lets the MATCH_PARENT size apply in both directions.
            constraintSet.setDimensionRatio(backgroundPager.getId(), null);
            constraintSet.applyTo(contentLayout);

            titleView.setVisibility(View.GONE);
            expandButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.GONE);
            mainPager.setIsTouchDisabled(false);

            expanded = true;
        } else if (!reqExpand && expanded) {
            TransitionSet set = new TransitionSet();
            set.addTransition(new ChangeBounds());
            set.addTransition(new Fade());
            set.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            set.setDuration(300);
            set.setInterpolator(new AccelerateInterpolator());
            // On collapse the bounds change runs first and then the fade.
            TransitionManager.beginDelayedTransition(rootView, set);

            spacerView.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            backwardButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
            coverView.setVisibility(View.VISIBLE);
            contentLayout.setBackgroundResource(R.drawable.rounded_corners);

            ViewGroup.LayoutParams pagerParams = backgroundPager.getLayoutParams();
            pagerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Width 0 means match constraints, so ConstraintLayout takes the width from the height
            // through the 16:9 ratio; for example, a height of 360 gives a width of 640.
            pagerParams.width = 0;
            backgroundPager.setLayoutParams(pagerParams);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(contentLayout);
            constraintSet.setDimensionRatio(backgroundPager.getId(), "16:9");
            constraintSet.applyTo(contentLayout);

            titleView.setVisibility(View.VISIBLE);
            expandButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.VISIBLE);
            // In compact mode the pages cannot be swiped; books change through the buttons and
            // thumbnails.
            mainPager.setIsTouchDisabled(true);

            expanded = false;
        }
    }

    public void backButton(View view) {
        // Plays the click sound and sets the static flag before finishing.
        MainActivity.skipRefresh = true;
        onPreviewClick();
        finishedBook = true;
        finish();
    }

    /**
     * Builds the intent and connection used by onStart and onStop. On connect it pauses everything
     * and starts the current book's audio, because playCurrentBook does nothing until musicService
     * is set.
     */
    public void bindMusicService() {
        try {
            serviceIntent = new Intent(this, MusicService.class);
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    musicService = ((MusicService.LocalBinder) binder).getService();
                    musicBound = true;
                    musicService.pauseAll();

                    playCurrentBook();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.e("MB", "PLActivity onServiceDisconnected");
                    musicBound = false;
                }
            };
        } catch (Throwable t) { }
    }

    @Override
    public void onPositionSelected(int position) {
        // Thumbnail selections enter the chosen book at its first page.
        selectPreview(position, false);
    }

    @Override
    public void onPreviewClick() {
        if (musicService != null) musicService.playSound();
    }

    /**
     * Wraps from the last book to the first. Touch is turned off during the switch and turned back
     * on only when expanded, since the compact view keeps the pager untouchable.
     */
    void goToNextPreview() {
        mainPager.setIsTouchDisabled(true);
        if (bookIndex < previews.size() - 1) {
            onPositionSelected(bookIndex + 1);
        } else {
            onPositionSelected(0);
        }
        if (expanded) {
            mainPager.setIsTouchDisabled(false);
        }
    }

    @Override
    public void onLastImageLoaded() {
        // Posted so the scroll runs after the thumbnail strip has been laid out.
        thumbScroll.post(() -> scrollToCurrent());
    }

    /**
     * Wraps from the first book to the last; startFromEnd is true for swipes, which enter at the
     * book's last page, and false for the prev button, which enters at the first page.
     */
    void goToPreviousPreview(boolean startFromEnd) {
        mainPager.setIsTouchDisabled(true);
        if (bookIndex > 0) {
            selectPreview(bookIndex - 1, startFromEnd);
        } else {
            selectPreview(previews.size() - 1, startFromEnd);
        }
        if (expanded) {
            mainPager.setIsTouchDisabled(false);
        }
    }

    void playCurrentBook() {
        if (musicService == null || currentBook == null) return;
        // The audio file name is resolved against SplashActivity.bookPath.
        musicService.playTrack(new File(SplashActivity.bookPath, currentBook.getAudioFile()));
    }

    @Override
    public void onBackPressed() {
        // The first back press collapses an expanded view; a back press in the compact view closes
        // the screen.
        MainActivity.skipRefresh = true;
        finishedBook = true;
        if (expanded)
            setExpanded(false);
        else
            finish();
    }
}
