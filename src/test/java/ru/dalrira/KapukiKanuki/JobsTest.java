/*
 * Runs the app's main flows end to end under Robolectric, each test on a fresh AppHost whose
 * server serves the sample catalog. A test starts where Android would, through the splash and the
 * intents it fires, then checks what reached the screen, the cache, the preferences or the files.
 * Time passes only through host.runUntil, so waits are counted in looper steps. Several tests rely
 * on PlaylistManager's single instance holding the seven-playlist sample catalog once the splash
 * has loaded it.
 */
package ru.dalrira.KapukiKanuki;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Spanned;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import app.billing.PaymentManager;
import app.billing.Playlist;
import app.billing.PlaylistManager;
import app.billing.Video;
import network.JsonRequest;
import network.LoadResult;
import ru.dalrira.KapukiKanuki.views.MainActivity;
import ru.dalrira.KapukiKanuki.views.PurchaseDialog;
import ru.dalrira.KapukiKanuki.views.SettingsActivity;
import ru.dalrira.KapukiKanuki.views.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs from where Android starts them, against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
    private AppHost host;

    /**
     * A new host per test gives each test its own server and a server_url preference pointing at
     * it.
     */
    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Closes leftover dialogs and stops the server so the next test's host can create its own.
        host.stop();
    }

    @Test
    public void startLoadsCatalogCachesItAndOpensMainWithDeepLink() {
        // The deep link's playlist_id of 2 reaches MainActivity as the playlist_index extra. The
        // intent only comes back after the splash has loaded the catalog.
        Intent main = host.startApp(Uri.parse("kidsapp://open?playlist_id=2"));
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2, main.getIntExtra("playlist_index", -1));
        // Seven playlists come from the sample catalog. The cached text read with true holds the
        // books catalog's Genres key, so the books data was cached too.
        assertEquals(7, PlaylistManager.getInstance().getCatalog().getPlaylists().size());
        assertTrue(JsonRequest.loadCached(host.app, true).contains("Genres"));

        Activity activity = host.start(MainActivity.class, main).get();
        // One second of looper time lets the screen fill its lists before the texts are read.
        host.runUntil(() -> false, 1);
        assertTrue(AppHost.texts(activity.getWindow().getDecorView()).contains("Fairy tales"));
    }

    @Test
    public void mainScreenFiltersByCategoryAndOpensSettingsBehindThePinCode() {
        MainActivity main = host.start(MainActivity.class, host.startApp(null)).get();
        host.runUntil(() -> false, 1);
        // A dialog may have opened with the main screen, such as the purchase offer a later test
        // waits for. It is closed so the clicks below reach the screen.
        if (AppHost.latestDialog() != null) {
            AppHost.latestDialog().dismiss();
        }
        // The book category keeps only book playlists: the genre title stays and the song
        // playlist's title is gone.
        main.findViewById(R.id.btn_book).performClick();
        host.runUntil(() -> false, 1);
        List<String> texts = AppHost.texts(main.getWindow().getDecorView());
        assertTrue(texts.contains("Fairy tales"));
        assertFalse(texts.contains("Song collection 1"));

        // Answering the pin code starts SettingsActivity directly, so the intent is read at once
        // with no looper time.
        main.openSetting(null);
        AppHost.answerPinCode(AppHost.latestDialog());
        Intent next = host.nextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = host.start(SettingsActivity.class, next).get();
        assertEquals("Version " + app.support.AppUtils.getAppVersion(settings),
                ((TextView) settings.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void catalogLoadOutcomes() {
        PlaylistManager manager = PlaylistManager.getInstance();
        LoadResult[] result = new LoadResult[1];
        boolean[] online = new boolean[1];

        // setError makes the server answer books.json with status 500. The load then reports
        // SERVER_ERROR with ok false.
        host.server.setError("/books.json", 500);
        manager.load(host.app, (ok, error) -> { online[0] = ok; result[0] = error; });
        assertTrue(host.runUntil(() -> result[0] != null, 10));
        assertEquals(LoadResult.SERVER_ERROR, result[0]);
        assertFalse(online[0]);

        // Status 0 clears the books.json error. A 503 on playlists.json instead gives
        // REQUEST_FAILED, so the two files map to different outcomes.
        host.server.setError("/books.json", 0);
        host.server.setError("/playlists.json", 503);
        // Cleared so the wait below cannot end on the first load's result.
        result[0] = null;
        manager.load(host.app, (ok, error) -> { online[0] = ok; result[0] = error; });
        assertTrue(host.runUntil(() -> result[0] != null, 10));
        assertEquals(LoadResult.REQUEST_FAILED, result[0]);
    }

    @Test
    public void downloadsAVideoAndABookIntoTheAppsFolders() throws Exception {
        host.startApp(null);
        // Indices 0 and 6 are the sample catalog's first cartoon playlist and its book playlist.
        Playlist cartoons = PlaylistManager.getInstance().getCatalog().getPlaylists().get(0);
        Playlist books = PlaylistManager.getInstance().getCatalog().getPlaylists().get(6);
        // A probe (download false) reports bytes. For a video this is the file's length. For a
        // book it is the item's own size plus the length of its book1.wav sound.
        long[] probed = {host.download(cartoons, cartoons.getVideos().get(0), false),
                host.download(books, books.getVideos().get(0), false)};
        assertEquals(new File("src/test/catalog/video/cartoon1_v1.mp4").length(), probed[0]);
        assertEquals(books.getVideos().get(0).getSize() + new File("src/test/catalog/books/book1.wav").length(), probed[1]);

        // With download true, each call returns 1 once everything arrived.
        assertEquals(1, host.download(cartoons, cartoons.getVideos().get(0), true));
        assertEquals(1, host.download(books, books.getVideos().get(0), true));
        Video video = cartoons.getVideos().get(0);
        Video book = books.getVideos().get(0);
        // A video lands as ID_<id>.mp4.tmp in videoPath, over 8000 bytes. A book is unpacked into
        // a folder named by its id, next to its kept archive.
        assertTrue(new File(SplashActivity.videoPath, "ID_" + video.getId() + ".mp4.tmp").length() > 8000);
        assertTrue(new File(SplashActivity.bookPath, book.getId() + "/page1.png").exists());
        assertTrue(new File(SplashActivity.bookPath, book.getArchiveName()).exists());

        // a server that sends no length: the whole body counts
        HttpServer unsized = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        unsized.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[9000]);
            exchange.close();
        });
        unsized.start();
        Video streamed = cartoons.getVideos().get(1);
        // Only this item's URL is redirected. The rest of the playlist still points at the content
        // server.
        streamed.setDownloadUrl("http://127.0.0.1:" + unsized.getAddress().getPort() + "/v.mp4");
        assertEquals(1, host.download(cartoons, streamed, true));
        // stop(0) ends the server without waiting for open exchanges.
        unsized.stop(0);
    }

    @Test
    public void leavingTheSplashOfflineReleasesTheIntroAndOpensNothingLater() throws Exception {
        host.giveConsentAndAge();
        ShadowConnectivityManager network = shadowOf(host.app.getSystemService(ConnectivityManager.class));
        // The current network info is kept to bring the network back later. A null active network
        // makes the app see itself offline.
        NetworkInfo online = host.app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        ActivityController<SplashActivity> splash = host.start(SplashActivity.class, new Intent(host.app, SplashActivity.class));
        host.runUntil(() -> false, 2);
        // Back, then the full pause, stop and destroy sequence, as Android does when the user
        // leaves the splash.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Reads the splash's private player field. The END state of its shadow shows that
        // release() was called on the intro.
        Field intro = SplashActivity.class.getDeclaredField("player");
        intro.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) intro.get(splash.get())).getState());

        // Six seconds after the network returns with no started activity shows that nothing left
        // behind by the destroyed splash opens a screen.
        network.setActiveNetworkInfo(online);
        assertFalse(host.runUntil(() -> host.nextStartedActivity() != null, 6));
    }

    @Test
    public void startOfferFooterOpensHelpAndSubscribeEndsUnpaidAndClosesItsWait() {
        host.start(MainActivity.class, host.startApp(null));
        // The purchase offer opens on its own when the main screen starts, and the shop is then
        // active.
        assertTrue(host.runUntil(() -> AppHost.latestDialog() instanceof PurchaseDialog, 5));
        assertTrue(PaymentManager.isShopActive());
        TextView footer = AppHost.latestDialog().findViewById(R.id.textViewFooter);
        assertTrue(footer.getText().toString().contains("Help"));
        while (host.nextStartedActivity() != null) ;
        // The started-activity queue was drained just above, so the next intent read is the one
        // the help link starts. Only the span whose URL is "help" is clicked.
        for (PurchaseDialog.MyUrlSpan link : ((Spanned) footer.getText()).getSpans(0, footer.length(), PurchaseDialog.MyUrlSpan.class)) {
            if (link.getURL().equals("help")) link.onClick(footer);
        }
        assertEquals(footer.getContext().getString(R.string.urlHelp), String.valueOf(host.nextStartedActivity().getData()));
        // Subscribing shows a wait dialog. It must close within 10 s and leave no active
        // subscription, so the purchase ended unpaid.
        AppHost.latestDialog().findViewById(R.id.btnPrimary).performClick();
        Dialog wait = AppHost.latestDialog();
        assertTrue(wait.isShowing());
        assertTrue(host.runUntil(() -> !wait.isShowing(), 10));
        assertNull(PaymentManager.getProvider().getActiveSubscription());
    }
}
