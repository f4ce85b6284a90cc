/*
 * Checks the app's dialogs one by one. Each test works on a SettingsActivity started directly
 * after host.startApp has loaded the sample catalog, so PlaylistManager already holds it and the
 * cache is filled. Dialogs are either built in the test or opened through the settings screen's
 * own handlers, then driven by clicks. Their effects are read back from the Settings preferences,
 * the cache, the files or the started intents.
 */
package ru.dalrira.KapukiKanuki.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.billing.PlaylistManager;
import app.billing.Video;
import network.JsonRequest;
import ru.dalrira.KapukiKanuki.AppHost;
import ru.dalrira.KapukiKanuki.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The keypads, the message timing, the purchase choice, the language restart and the favourites.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {
    private AppHost host;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The returned intent is unused; the call is made for its effects of consent, age and the
        // loaded catalog.
        host.startApp(null);
        settings = host.start(SettingsActivity.class, new Intent(host.app, SettingsActivity.class)).get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void ageKeypadCapsErasesAndSaves() {
        AgeDialog dialog = new AgeDialog(settings);
        TextView age = dialog.findViewById(R.id.textViewAge);
        // With no age entered, the primary button leaves the dialog open.
        dialog.findViewById(R.id.btnPrimary).performClick();
        assertTrue(dialog.isShowing());
        // The keys 4, 5 and 7 would make 457, but the field shows 99, the cap.
        for (int id : new int[]{R.id.btn4, R.id.btn5, R.id.btn7}) {
            dialog.findViewById(id).performClick();
        }
        assertEquals("99", age.getText().toString());
        // Erase and then 6 saves 6, so erase leaves no earlier digit in front of the new one.
        dialog.findViewById(R.id.btnErase).performClick();
        dialog.findViewById(R.id.btn6).performClick();
        dialog.findViewById(R.id.btnPrimary).performClick();
        assertEquals(6, host.app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("age", -1));
    }

    @Test
    public void messagesCloseOnTheirTimerAndStayAtLeastThreeSeconds() {
        // With 1, the dialog still shows after nine seconds of looper time and closes on its own
        // within the next two.
        MessageDialog timed = new MessageDialog(settings, 1);
        host.runUntil(() -> false, 9);
        assertTrue(timed.isShowing());
        host.runUntil(() -> !timed.isShowing(), 2);
        assertFalse(timed.isShowing());

        // With 8, a dismiss right after opening is held back. The dialog still shows after two
        // seconds and is gone by four.
        MessageDialog asked = new MessageDialog(settings, 8);
        asked.dismiss();
        host.runUntil(() -> false, 2);
        assertTrue(asked.isShowing());
        host.runUntil(() -> !asked.isShowing(), 2);
        assertFalse(asked.isShowing());

        MessageDialog declined = new MessageDialog(settings, 8);
        // Cancel leaves the dialog unconfirmed.
        declined.findViewById(R.id.cancel).performClick();
        assertFalse(declined.isConfirmed());
    }

    @Test
    public void updateNoticeWithoutAStoreAppStaysOpen() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // no store app is found. It is turned off again at the end.
        org.robolectric.Shadows.shadowOf(host.app).checkActivities(true);
        app.dialogs.NewVersionDialog notice = new app.dialogs.NewVersionDialog(settings, true);
        notice.findViewById(R.id.yesButton).performClick();
        assertTrue(notice.isShowing());
        org.robolectric.Shadows.shadowOf(host.app).checkActivities(false);
    }

    @Test
    public void purchaseDialogHandsOnTheChosenOption() {
        int[] chosen = {0};
        // the settings screen offered the purchase on its start; one offer shows at a time
        for (Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            shown.dismiss();
        }
        // One second lets the dismissed offer clear its flag before a new PurchaseDialog is built.
        host.runUntil(() -> false, 1);
        PurchaseDialog dialog = new PurchaseDialog(settings);
        dialog.setListener(new PurchaseDialog.Listener() {
            @Override
            public void onCancel() {
                chosen[0] = -1;
            }

            @Override
            public void onConfirm(int type) {
                chosen[0] = type;
            }
        });
        assertEquals("$4.49", ((TextView) dialog.findViewById(R.id.textView2Price)).getText().toString());
        // Picking this option and confirming hands type 1 to the listener.
        dialog.findViewById(R.id.rectWidthOption).performClick();
        dialog.findViewById(R.id.btnPrimary).performClick();
        assertEquals(1, chosen[0]);
    }

    @Test
    public void languageChangeClearsTheCacheAndRestarts() {
        // The cache holds data before the switch and is empty after it.
        assertTrue(JsonRequest.loadCached(host.app, false).length() > 0);
        settings.switchLanguage(null);
        Dialog languages = AppHost.latestDialog();
        languages.findViewById(R.id.languageRu).performClick();
        languages.findViewById(R.id.yesButton).performClick();
        // Choosing a language opens a MessageDialog, and the change is applied only after its
        // confirm button.
        MessageDialog confirm = (MessageDialog) AppHost.latestDialog();
        confirm.findViewById(R.id.confirm).performClick();
        host.runUntil(() -> false, 1);
        assertEquals("ru", host.app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("language", ""));
        assertEquals("", JsonRequest.loadCached(host.app, false));
        Intent restart = host.nextStartedActivity();
        // Other started activities are skipped until the ProcessPhoenix restart intent is found.
        while (restart != null && !ProcessPhoenix.class.getName().equals(restart.getComponent().getClassName())) {
            restart = host.nextStartedActivity();
        }
        assertTrue(restart != null);
    }

    @Test
    public void signInIsRefusedWithTheLoginError() {
        settings.openLogin(null);
        Dialog account = AppHost.latestDialog();
        ((TextView) account.findViewById(R.id.emailField)).setText("parent@example.com");
        ((TextView) account.findViewById(R.id.passwordField)).setText("secret1");
        account.findViewById(R.id.save_button).performClick();
        // Waits up to 10 s for the refusal to come back as a MessageDialog.
        host.runUntil(() -> AppHost.latestDialog() instanceof MessageDialog, 10);
        TextView message = AppHost.latestDialog().findViewById(R.id.message_text);
        assertEquals(settings.getString(R.string.music_service_not_found), message.getText().toString());
    }

    @Test
    public void deleteAllRemovesTheDownloads() throws Exception {
        java.io.File video = new java.io.File(SplashActivity.videoPath, "ID_x.mp4");
        // createNewFile fails if the file already exists, so the test starts from a folder without
        // it.
        assertTrue(video.createNewFile());
        settings.deleteAll(settings.findViewById(R.id.deleteAll));
        AppHost.latestDialog().findViewById(R.id.yesButton).performClick();
        // Deletion is awaited through the looper for up to 5 s rather than expected at once.
        host.runUntil(() -> !video.exists(), 5);
        assertFalse(video.exists());
    }

    @Test
    public void favouritesAreSavedAndRestoredWithAnOfflineCatalog() {
        PlaylistManager manager = PlaylistManager.getInstance();
        Video video = manager.getCatalog().getPlaylists().get(1).getVideos().get(2);
        video.setFavorite(true);
        // The third item of the second playlist is marked and stored before the catalog is
        // reloaded.
        manager.saveAllFavorites(host.app);
        boolean[] answer = new boolean[2];
        org.robolectric.Shadows.shadowOf(host.app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        // answer[1] records that the callback ran, and answer[0] that it reported offline with no
        // error.
        manager.load(host.app, (online, error) -> {
            answer[0] = !online && error == null;
            answer[1] = true;
        });
        // Checked right after load() with no looper time, so offline the callback has already run
        // before load returns.
        assertTrue(answer[1] && answer[0]);
        // The stored favourite is restored onto the reloaded catalog, and its neighbour stays
        // unmarked.
        assertTrue(manager.getCatalog().getPlaylists().get(1).getVideos().get(2).isFavorite());
        assertFalse(manager.getCatalog().getPlaylists().get(1).getVideos().get(1).isFavorite());
    }
}
