/*
 * Shows one playlist's videos as pages of previews in a ViewPager, with a page indicator, a
 * favourites filter and a sort button, and keeps a music service bound while the screen is
 * visible. onCreate picks the playlist from the "playlist_index" extra, prepares the service
 * connection and calls reloadItems. reloadItems works out the unlocked state, restyles the
 * buttons, builds the preview items and replaces the pager adapter. Later rebuilds come from
 * connectivity changes, payment status, the sort and favourite buttons and onStart, mostly through
 * onStorageLow or reloadPage, which first record the page to return to. onStart binds the service
 * and registers listeners, and onStop undoes both.
 */
package ru.dalrira.KapukiKanuki.views;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import billing.SoundPreferences;
import app.billing.PaymentManager;
import app.billing.Playlist;
import app.billing.PlaylistCatalog;
import app.billing.PlaylistManager;
import app.billing.Video;

import app.dialogs.PlaylistSortDialog;

import app.support.AppUtils;
import app.support.BaseActivity;
import app.support.ConnectivityMonitor;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ru.dalrira.KapukiKanuki.R;
import ru.dalrira.KapukiKanuki.utils.MusicService;

public class PlayListActivity extends BaseActivity implements
        PreviewView.PreviewListener, PinCodeDialog.UnlockListener, PaymentManager.StatusListener {

    ConnectionDialog connectionDialog = null;
    ToastDialog toastDialog = null;
    SharedPreferences preferences;
    boolean unlocked = false;
    PreviewPagerAdapter adapter;
    Playlist playlist;
    /**
     * Static, so it is shared by all instances and loaded from assets only on the first onCreate
     * that has extras.
     */
    private static Typeface typeface;
    boolean showOnlyFavorites = false;
    ImageView favoriteButton;
    ImageView sortButton;
    PlaylistCatalog.SortOrder sortType = PlaylistCatalog.SortOrder.playlistSortNone;
    /**
     * Page count from the previous rebuild; reloadItems compares it with the new count to decide
     * whether the saved page can be restored.
     */
    int lastPageCount = 0;
    /**
     * Page to show after the next rebuild, set by reloadPage or onStorageLow before they call
     * reloadItems.
     */
    int currentPage = 0;
    int playlistIndex;
    int itemCount;

    PageIndicatorView pageIndicator;


    Dialog dialog = null;
    MusicService musicService;
    Intent serviceIntent;
    ServiceConnection serviceConnection;
    ViewPager viewPager;
    boolean serviceBound = false;
    boolean backPressed = false;

    //region MAIN FUNCTION
    private void updateItemVisibility(Video video) {
        // While locked, every video except a free book is marked unavailable and nothing else is
        // checked; a free book in a locked playlist falls through to the checks below.
        if (!unlocked && (video.getType() == Playlist.PlaylistType.BOOK && video.isFree()) == false) {
            video.setAvailable(false);
            return;
        }
        if (playlist.getType() != Playlist.PlaylistType.BOOK) {
            // For non-book playlists, a video counts as available only when a file named from its
            // id, such as ID_12.mp4, exists in SplashActivity.videoPath.
            String path = SplashActivity.videoPath + File.separator + "ID_" + video.getId() + ".mp4";
            File file = new File(path);
            if (file.exists()) {
                video.setAvailable(true);
            } else {
                video.setAvailable(false);
            }
        } else {
            // Book availability is decided by AppUtils.isBookAvailable.
            video.setAvailable(AppUtils.isBookAvailable(video));
        }
    }

    /**
     * Rebuilds the whole screen state; connected decides whether videos that are not available
     * locally still get a preview.
     */
    private void reloadItems(boolean connected) {
        boolean paid;
        // The class, method and key names are decoded at run time, and the method is called
        // statically with the content resolver. Its string result is compared with a decoded
        // stored preference, and any failure, such as a missing class or a null result, counts as
        // not paid.
        try {
            Class<?> settingsClass = Class.forName(AppUtils.decode("401LalDXPsCW/EFOMhTXOAiU3MlOMNSUh8waC02H7VBd"));
            Method getter = settingsClass.getMethod(AppUtils.decode("wSsI0KZ1ifK8GC"), ContentResolver.class, String.class);
            String value = (String) getter.invoke(null, getContentResolver(), AppUtils.decode("QMoJbp8bSvhizY7"));
            String expected = AppUtils.decode(preferences.getString(AppUtils.decode("ICTpIULZZQZLIXA"), ""));
            unlocked = false;
            paid = value.equals(expected);
        } catch (Throwable ignored) {
            paid = false;
        }

        unlocked = paid;


        // Ads-only mode unlocks everything, whatever the paid check returned.
        if (PaymentManager.isAdsOnlyMode()) {
            unlocked = true;
        }

        if (unlocked) {
            showOnlyFavorites = preferences.getBoolean("ShowOnlyFavorites", false);
            // A selection state of 0 dims the favourites button; otherwise the icon shows whether
            // only favourites are displayed.
            if (playlist.getSelectionState() == 0) {
                updateFavoriteIcon(false);
            } else {
                updateFavoriteIcon(true);
                if (favoriteButton != null) {
                    if (showOnlyFavorites) {
                        favoriteButton.setImageResource(R.drawable.favorite_on);
                    } else {
                        favoriteButton.setImageResource(R.drawable.favorite_off);
                    }
                }
            }
            // The stored index goes through SortOrder.fromIndex, with 0 when nothing is saved, and
            // the sort icon is chosen from the result.
            sortType = PlaylistCatalog.SortOrder.fromIndex(
                    preferences.getInt("VideosSortType", 0));
            sortButton.setColorFilter(null);
            switch (sortType) {
                case playlistSortAlphaAsc:
                    sortButton.setImageResource(R.drawable.sort_az);
                    break;
                case playlistSortAlphaDesc:
                    sortButton.setImageResource(R.drawable.sort_za);
                    break;
                case playlistSortDateDesc:
                    sortButton.setImageResource(2131231113);
                    break;
                case playlistSortDateAsc:
                    sortButton.setImageResource(2131231112);
                    break;
                default:
                    sortButton.setImageResource(R.drawable.sort_on);
                    break;
            }
        } else {
            // Locked users get no favourites filter and no sorting, and both buttons are dimmed
            // with a grey colour filter.
            showOnlyFavorites = false;
            sortType = PlaylistCatalog.SortOrder.playlistSortNone;
            updateFavoriteIcon(false);
            sortButton.setColorFilter(new LightingColorFilter(0x77777777, 0x77777777));
            sortButton.setImageResource(R.drawable.sort_on);
        }

        pageIndicator = findViewById(R.id.pageIndicator);
        ArrayList<Video> videos = playlist.getVideos();
        // Indices into videos in display order, already filtered and sorted for the current state.
        ArrayList<Integer> sortedIndices = playlist.getSortedIndices(showOnlyFavorites, sortType, unlocked);
        itemCount = sortedIndices.size();
        LayoutInflater inflater = LayoutInflater.from(this);

        int itemsPerPage;
        List<PreviewPagerAdapter.PreviewItem> items = new ArrayList<PreviewPagerAdapter.PreviewItem>();
        int itemIndex = -1;
        // Tablets show six previews per page, phones four.
        if (AppUtils.isTablet()) {
            itemsPerPage = 6;
        } else {
            itemsPerPage = 4;
        }

        // A second access check can relock after the paid check. It runs before the loop, so
        // updateItemVisibility sees the final value.
        if (unlocked)
            unlocked = AppUtils.checkAccess(this);
        for (int i = 0; i < itemCount; ++i) {
            int index = sortedIndices.get(i);
            Video video = videos.get(index);
            updateItemVisibility(video);

            // Offline, only available videos get a preview; online, every sorted video does. Each
            // item stores its video index and its position in items.
            if (!connected) {
                // itemIndex counts slots within the current page and wraps to 0 after
                // itemsPerPage; it does not affect which items are added.
                if (itemIndex >= itemsPerPage || itemIndex < 0) {
                    itemIndex = 0;
                }
                if (video.isAvailable()) {
                    items.add(new PreviewPagerAdapter.PreviewItem(index, items.size()));
                    itemIndex++;
                }
            } else {
                if (itemIndex >= itemsPerPage || itemIndex < 0) {
                    itemIndex = 0;
                }
                items.add(new PreviewPagerAdapter.PreviewItem(index, items.size()));
                itemIndex++;
            }
        }

        // The page count and the indicator are rebuilt from the filtered item count, and a fresh
        // adapter replaces the old one on every call.
        int pageCount = AppUtils.getPageCount(items.size(), itemsPerPage);
        pageIndicator.setPageIndicator(pageCount);
        adapter = new PreviewPagerAdapter(this, this, inflater, playlistIndex, items, itemsPerPage);
        viewPager.setAdapter(adapter);
        // Keeps the indicator buttons following both swipes and programmatic page changes.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setCurrentPageIndicator(position);
            }
        });
        pageIndicator.setViewPager(viewPager);
        // The saved page is restored only when the page count did not shrink; going from 3 pages
        // to 2 while on page 2 returns to page 0 instead.
        if(lastPageCount<=pageCount) {
            viewPager.setCurrentItem(currentPage, false);
        } else {
            viewPager.setCurrentItem(0, false);
        }
        lastPageCount = pageCount;

        // Horizontal padding is read before setBackground and reapplied after it, so the new
        // background does not replace it; vertical padding is forced to 0.
        TextView title = findViewById(R.id.title);
        int padL = title.getPaddingLeft();
        int padR = title.getPaddingRight();
        switch (playlist.getType()) {
            case CARTOON:
                title.setBackground(getResources().getDrawable(R.drawable.title_cartoon_bg));
                break;
            case SONG:
                title.setBackground(getResources().getDrawable(R.drawable.title_song_bg));
                break;
            case BOOK:
                title.setBackground(getResources().getDrawable(R.drawable.title_book_bg));
                break;
        }
        title.setText(playlist.getTitle());
        title.setPadding(padL, 0, padR, 0);
    }

    /**
     * pageSave true keeps the current page for the rebuild; false returns to the first page.
     */
    private void reloadPage(boolean pageSave) {
        if (pageSave)
            currentPage = viewPager.getCurrentItem();
        else
            currentPage = 0;
        reloadItems(AppUtils.isOnline(this));
    }

    //endregion

    //region BUTTONS EvENTS
    public void onSort(View v) {
        onPreviewOpened();
        // Locked users get a message dialog instead of sorting. The sort dialog stores its choice
        // under "VideosSortType", the key reloadItems reads, and the list then reloads from the
        // first page.
        if (!unlocked) {
            new MessageDialog(this, 22);
        } else {
            new PlaylistSortDialog(this, new Runnable() {
                @Override
                public void run() {
                    reloadPage(false);
                }
            }, "VideosSortType");
        }
    }

    public void onFavorite(View v) {
        onPreviewOpened();
        if (!unlocked) {
            new MessageDialog(this, 22);
        } else {
            // The tag set by updateFavoriteIcon says whether the button is active; taps on a
            // dimmed button do nothing.
            Object obj = favoriteButton.getTag();
            boolean visible = obj != null && ((Boolean) obj).booleanValue();
            if (visible) {
                // The flipped flag is committed before the reload because reloadItems reads it
                // back from preferences.
                preferences.edit().putBoolean("ShowOnlyFavorites", !showOnlyFavorites).commit();
                reloadPage(false);
            }

        }
    }

    /**
     * When not visible, dims the icon and resets it to the off image; when visible, only clears
     * the filter and leaves reloadItems to pick the on or off image.
     */
    void updateFavoriteIcon(boolean visible) {
        if (favoriteButton == null)
            return;

        if (visible) {
            favoriteButton.setColorFilter(null);
        } else {
            favoriteButton.setColorFilter(new LightingColorFilter(0x77777777, 0x77777777));
            favoriteButton.setImageResource(R.drawable.favorite_off);
        }

        favoriteButton.setTag(visible);
    }
    //endregion

    //region MUSIC SERVICE
    public void initServiceConnection() {
        // Only creates the intent and the connection; binding happens in onStart.
        try {
            serviceIntent = new Intent(this, MusicService.class);
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
                    musicService = binder.getService();
                    // Music resumes on connection only when the sound preferences have it switched
                    // on.
                    if (SoundPreferences.isMusicOn(PlayListActivity.this))
                        musicService.resumeMusic();
                    serviceBound = true;
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };
        } catch (Throwable ignored) {
        }
    }
    //endregion

    //region LISTENERS
    @Override
    public void onStatusChanged(boolean paid) {
        unlocked = paid;
        if (PaymentManager.isAdsOnlyMode()) {
            unlocked = true;
        }
        // onStorageLow rebuilds the list while keeping the current page.
        onStorageLow();
    }

    @Override
    public void onPreviewOpened() {
        if (musicService != null) {
            musicService.playSound();
        }
    }

    @Override
    public void onOpen() {
        if (musicService != null) {
            musicService.playSound();
        }
        backPressed = true;
    }

    public void backButton(View view) {
        // Sets MainActivity.skipRefresh before finishing; onStart clears it again.
        MainActivity.skipRefresh = true;
        onPreviewOpened();
        backPressed = true;

        finish();
    }

    @Override
    public void onStorageLow() {
        // Stores the current page so the rebuild returns to it when the page count allows.
        currentPage = viewPager.getCurrentItem();
        reloadItems(AppUtils.isOnline(this));
    }

    @Override
    public void onFavoriteToggled() {
        if (!unlocked) return;
        // When all videos are shown, only the favourites button state needs updating. When only
        // favourites are shown, toggling one changes the list, so the list is rebuilt.
        if (!showOnlyFavorites) {
            if (playlist.getSelectionState() == 0) {
                updateFavoriteIcon(false);
            } else {
                updateFavoriteIcon(true);
            }
        } else {
            onStorageLow();

        }
    }

    @Override
    public void onFavoriteUpdated() {
        // Saves all favourites through PlaylistManager after each update.
        PlaylistManager.getInstance().saveAllFavorites(this);
    }
    //endregion

    //region ACTIVITY LIFECYCLE
    @Override
    public void onBackPressed() {
        MainActivity.skipRefresh = true;
        backPressed = true;

        finish();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        favoriteButton = findViewById(R.id.favoriteButton);
        sortButton = findViewById(R.id.sortButton);
        viewPager = findViewById(R.id.vidcollectionWrapper);
        preferences = getSharedPreferences("Settings", MODE_PRIVATE);

        ArrayList<Playlist> playlists;

        // A catalog that throws NullPointerException here ends this activity and restarts the app.
        try {
            playlists = PlaylistManager.getInstance().getCatalog().getPlaylists();
        } catch (NullPointerException e) {
            finish();
            AppUtils.restartApp(this);
            return;
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Without extras the activity finishes at once and nothing else is set up; a bundle
        // without "playlist_index" yields index 0.
        if (null != bundle) {
            playlistIndex = bundle.getInt("playlist_index");
            playlist = playlists.get(playlistIndex);

            this.initServiceConnection();
            if (typeface == null) {
                typeface = Typeface.createFromAsset(this.getAssets(), "fonts/DesdaC.ttf");
            }

            connectionDialog = new ConnectionDialog(this);
            connectionDialog.setListener(new ConnectionDialog.ConnectionListener() {
                @Override
                public void onConnectionChanged(boolean connected) {
                    // Rebuilds straight away with the reported state, reusing the last stored
                    // currentPage without reading the pager again.
                    reloadItems(connected);
                }
            });
            // The first build happens here; onStart then rebuilds again through onStorageLow.
            this.reloadItems(AppUtils.isOnline(this));
            PaymentManager.reportEventWithPairs("channel_opened", "title", playlist.getTitle());
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (dialog != null)
            dialog.dismiss();
        if (connectionDialog != null)
            connectionDialog.dismiss();
        if (toastDialog != null)
            toastDialog.dismiss();

        super.onDestroy();

        // The music service is stopped after super.onDestroy, so it ends together with this
        // screen.
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        PaymentManager.setCurrentActivity(this);
        MainActivity.skipRefresh = false;
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        // Each connectivity change shows a ToastDialog, and the latest one is kept so onDestroy
        // can dismiss it.
        ConnectivityMonitor.getInstance(this).setListener(new ConnectivityMonitor.ConnectivityListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
                toastDialog = new ToastDialog(PlayListActivity.this, connected);
            }
        });
        // Rebuilds on every start, so returning to this screen shows the current unlock, favourite
        // and download state.
        onStorageLow();
        // Registered here and removed in onStop, so payment changes only rebuild the list while
        // the screen is visible.
        PaymentManager.addStatusListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        PaymentManager.removeStatusListener(this);
    }


    public void openSetting(View v) {
        onPreviewOpened();
        // Errors while creating the PIN dialog are logged rather than allowed to crash the
        // activity.
        try {
            new PinCodeDialog(this, this, null);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
    //endregion
}
