/*
 * Drives the app's screens under Robolectric through AppHost: setUp starts the app for each test,
 * a test launches an activity with an intent from item, lets queued work run with host.runUntil,
 * then checks views, the next started intent, the latest dialog or the music player, and tearDown
 * stops the host. Items are addressed by playlist index and item index in PlaylistManager's
 * catalog; the book tests use playlist 6. Two tests read the private MusicService fields "track"
 * and "music" by reflection, so renaming either field breaks them at run time rather than at
 * compile time. The class qualifiers give a landscape screen; one test overrides them with a wider
 * one.
 */
package ru.dalrira.KapukiKanuki.views;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;

import app.billing.Playlist;
import app.billing.PlaylistManager;
import app.billing.Video;
import app.dialogs.PollDialog;
import billing.SoundPreferences;
import ru.dalrira.KapukiKanuki.AppHost;
import ru.dalrira.KapukiKanuki.R;
import ru.dalrira.KapukiKanuki.utils.MusicService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist, video, book and agreement screens, the music service and the poll, opened as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /**
     * Created in setUp and stopped in tearDown; item and the tests use its app as the Context, so
     * setUp must run first.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.startApp(null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The item index goes under both video_index and offline_video_index, so a screen that reads
     * either key gets the same item.
     */
    private Intent item(Class<?> screen, int playlist, int index) {
        return new Intent(host.app, screen).putExtra("playlist_index", playlist)
                .putExtra("video_index", index).putExtra("offline_video_index", index);
    }

    @Test
    public void playlistScreenShowsTheItemsInPages() {
        PlayListActivity screen = host.start(PlayListActivity.class, item(PlayListActivity.class, 0, 0)).get();
        // The condition is never true, so this only lets queued work run for the whole limit of 1
        // before the views are read.
        host.runUntil(() -> false, 1);
        Playlist playlist = PlaylistManager.getInstance().getCatalog().getPlaylists().get(0);
        assertEquals(playlist.getTitle(), ((TextView) screen.findViewById(R.id.title)).getText().toString());
        // Searches every text in the window, so the check passes wherever the first item's title
        // is laid out.
        assertTrue(AppHost.texts(screen.getWindow().getDecorView()).contains(playlist.getVideos().get(0).getTitle()));
    }

    @Test
    public void videoScreenBuildsThePlayerAndWithoutPremiumHasNoVideos() {
        VideoActivity screen = host.start(VideoActivity.class, item(VideoActivity.class, 0, 0)).get();
        assertNotNull(screen.player);
        // Both hold together: the player field is already set, yet the screen is finishing, with
        // the playlist screen started next and a message dialog showing the empty text.
        assertTrue(screen.isFinishing());
        assertEquals(PlayListActivity.class.getName(), host.nextStartedActivity().getComponent().getClassName());
        assertTrue(AppHost.latestDialog() instanceof MessageDialog);
        assertEquals(screen.getString(R.string.empty), ((TextView) AppHost.latestDialog().findViewById(R.id.message_text)).getText().toString());
    }

    @Test
    public void aBookScreenWithNoBookOnTheDeviceOpensThePlaylistScreen() {
        // Nothing has been downloaded for item 0 of playlist 6, so the screen closes itself and
        // hands over to the playlist screen.
        BookActivity screen = host.start(BookActivity.class, item(BookActivity.class, 6, 0)).get();
        assertTrue(screen.isFinishing());
        assertEquals(PlayListActivity.class.getName(), host.nextStartedActivity().getComponent().getClassName());
    }

    /**
     * This Config replaces the class qualifiers for this test only.
     */
    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void aFreeBookIsDownloadedByItsPreviewThenOpensWithItsPagesAndMusic() throws Exception {
        Playlist books = PlaylistManager.getInstance().getCatalog().getPlaylists().get(6);
        Video free = books.getVideos().get(0);
        PlayListActivity playlist = host.start(PlayListActivity.class, item(PlayListActivity.class, 6, 0)).get();
        PreviewView preview = AppHost.viewShowing(playlist.getWindow().getDecorView(), PreviewView.class, free.getTitle());
        preview.findViewById(R.id.play_btn).performClick();
        // runUntil gives false if the condition is still unmet at the limit of 10, which fails the
        // test here instead of letting it hang.
        assertTrue(host.runUntil(() -> AppHost.latestDialog() instanceof TrialTimerDialog, 10));
        // Confirming the trial timer starts the download; the progress layout must show at once
        // and be gone within 20.
        AppHost.latestDialog().findViewById(R.id.btnPrimary).performClick();
        View progress = preview.findViewById(R.id.progress_layout);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(host.runUntil(() -> progress.getVisibility() == View.GONE, 20));
        ImageView play = preview.findViewById(R.id.play_btn);
        // The button's drawable is compared by the resource it was made from, through its shadow,
        // because drawables do not compare by content.
        assertEquals(R.drawable.teal_button, shadowOf(play.getDrawable()).getCreatedFromResId());

        play.performClick();
        // Robolectric records started intents without launching them, so the test takes the
        // recorded intent and starts the book screen itself.
        BookActivity screen = host.start(BookActivity.class, host.nextStartedActivity()).get();
        host.runUntil(() -> false, 1);
        NonSwipeableViewPager pager = screen.findViewById(R.id.pager);
        // Only a lower bound is checked, so the number of pages in the free book may grow.
        assertTrue(pager.getAdapter().getCount() >= 3);
        assertEquals(free.getName(), ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.thumbs_container)).getChildCount());
        // Reads the host's music service, not a new one, to check that opening the book started
        // its track.
        Field track = MusicService.class.getDeclaredField("track");
        track.setAccessible(true);
        assertTrue(((MediaPlayer) track.get(host.music)).isPlaying());
    }

    @Test
    public void aDownloadedBookShowsDeleteAndDeleteRemovesItsFolder() {
        Playlist books = PlaylistManager.getInstance().getCatalog().getPlaylists().get(6);
        Video free = books.getVideos().get(0);
        // Download is expected to give 1 before the playlist opens, so the preview finds the book
        // already on the device and shows its delete button.
        assertEquals(1, host.download(books, free, true));
        PlayListActivity playlist = host.start(PlayListActivity.class, item(PlayListActivity.class, 6, 0)).get();
        View delete = AppHost.viewShowing(playlist.getWindow().getDecorView(), PreviewView.class, free.getTitle()).findViewById(R.id.delete_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AppHost.latestDialog().findViewById(R.id.btnPrimary).performClick();
        // Deleting after the confirm dialog must remove the folder named by the item's id under
        // SplashActivity.bookPath.
        assertFalse(new File(SplashActivity.bookPath, free.getId()).exists());
    }

    @Test
    public void aLockedItemOffersThePurchaseAndClosingItLeavesNoDialog() {
        PlayListActivity playlist = host.start(PlayListActivity.class, item(PlayListActivity.class, 0, 0)).get();
        String title = PlaylistManager.getInstance().getCatalog().getPlaylists().get(0).getVideos().get(0).getTitle();
        AppHost.viewShowing(playlist.getWindow().getDecorView(), PreviewView.class, title).findViewById(R.id.play_btn).performClick();
        // Clicking a locked item's play button must lead to the purchase dialog within the limit.
        assertTrue(host.runUntil(() -> AppHost.latestDialog() instanceof PurchaseDialog, 10));
        AppHost.latestDialog().findViewById(R.id.btnClose).performClick();
        host.runUntil(() -> false, 1);
        // getShownDialogs lists every dialog shown during the test, so this checks that none of
        // them is still open after closing, not only the last one.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void agreementRowOpensTheAgreementScreenInTheAppsLanguage() {
        // commit writes the preference synchronously, so the language is stored before the
        // settings screen starts.
        host.app.getSharedPreferences("Settings", 0).edit().putString("language", "de").commit();
        SettingsActivity settings = host.start(SettingsActivity.class, new Intent(host.app, SettingsActivity.class)).get();
        settings.findViewById(R.id.btnToAgreement).performClick();
        Intent view = host.nextStartedActivity();
        // Resolving through the package manager checks that the intent reaches AgreementActivity,
        // whether it names it directly or not.
        assertEquals(AgreementActivity.class.getName(), host.app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        AgreementActivity screen = host.start(AgreementActivity.class, view).get();
        WebView page = screen.findViewById(R.id.web_view);
        // With language "de" the page loaded is the asset with the _de suffix.
        assertEquals("file:///android_asset/agreement_de.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void musicFollowsTheMusicSetting() throws Exception {
        // A separate service is built here, so the host's music service is not touched.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        SoundPreferences.setMusicOn(host.app, false);
        service.resumeMusic();
        Field music = MusicService.class.getDeclaredField("music");
        music.setAccessible(true);
        // With music off, resumeMusic leaves the player field null instead of creating a paused
        // player.
        assertEquals(null, music.get(service));
        SoundPreferences.setMusicOn(host.app, true);
        service.resumeMusic();
        MediaPlayer player = (MediaPlayer) music.get(service);
        assertTrue(player.isPlaying());
        // toggleMode(true) pauses the player and toggleMode(false) resumes the same instance.
        service.toggleMode(true);
        assertFalse(player.isPlaying());
        service.toggleMode(false);
        assertTrue(player.isPlaying());
        service.pauseAll();
        // pauseAll is checked through the shadow's state, which tells PAUSED apart from a stopped
        // or released player.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
    }

    @Test
    public void pollBuildsItsQuestionsFromTheXml() {
        MainActivity main = host.start(MainActivity.class, new Intent(host.app, MainActivity.class)).get();
        // The dialog is never shown; its views are read straight after construction, so this
        // relies on the constructor setting its content and building the questions.
        PollDialog poll = new PollDialog(main);
        ViewGroup container = poll.findViewById(R.id.pollContainer);
        assertEquals(3, container.getChildCount());
        // Each question row keeps its title in a child tagged "title"; the first row must carry
        // the first question from the xml.
        assertEquals("How old is your child?", ((TextView) ((ViewGroup) container.getChildAt(0)).findViewWithTag("title")).getText().toString());
    }
}
