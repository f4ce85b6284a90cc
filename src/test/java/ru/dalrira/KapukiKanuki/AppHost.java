/*
 * Sets up the app's surroundings under Robolectric and offers helpers that the tests and the
 * launcher share. The constructor must run first. It creates the content server over
 * src/test/catalog and writes the server's base URL into the "Settings" preferences. It also makes
 * ShadowMediaPlayer report durations and registers MusicService's binder for bindService. The
 * other helpers drive the app by idling the main looper in short steps while the app's own threads
 * work. They read started activities and shown dialogs back from Robolectric's shadows, collect
 * visible texts, and draw a view tree to a PNG. stop() ends a run.
 */
package ru.dalrira.KapukiKanuki;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.dalrira.KapukiKanuki.utils.MusicService;
import server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, shared by the launcher and the tests: the content server on
 * 127.0.0.1 with the sample catalog, the app's server setting pointed at it, media info for
 * MediaPlayer, running the main looper while the app's threads work, and reading the screen.
 */
public class AppHost {
    /**
     * Created once per host. Its base URL goes into the preferences, and stop() ends it.
     */
    public final ContentServer server;
    /**
     * The Robolectric application of the current test. Every preference, shadow and
     * started-activity record below goes through this one instance.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * A service built directly rather than through binding, so that one instance and its binder
     * serve every bindService call.
     */
    public final MusicService music;

    public AppHost() throws IOException {
        server = new ContentServer(new File("src/test/catalog"));
        // commit() writes synchronously, so the URL is stored before anything the app starts reads
        // the setting.
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.getBaseUrl()).commit();
        // The first sound the app plays is the intro, which ends; the looping music after it plays on.
        java.util.concurrent.atomic.AtomicBoolean introGiven = new java.util.concurrent.atomic.AtomicBoolean();
        // MediaInfo takes a duration and a preparation delay in milliseconds. The first source
        // asked about gets 300 ms and every later one gets 3,600,000 ms (one hour), all with no
        // delay. The flag is shared by all players, so whichever source is set first is the short
        // one.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) ->
                new ShadowMediaPlayer.MediaInfo(introGiven.getAndSet(true) ? 3_600_000 : 300, 0));
        // Android hands bound activities the service's binder; Robolectric needs it given.
        music = Robolectric.buildService(MusicService.class).create().get();
        // The binder handed out is the one the already-created service returns, so every bound
        // activity talks to the same MusicService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), music.onBind(null));
    }

    /**
     * Runs the main looper in steps of 100 ms until the condition holds, at most for seconds.
     */
    public boolean runUntil(BooleanSupplier condition, int seconds) {
        // The loop runs seconds × 10 rounds of 100 ms of looper time. For example, 20 gives 200
        // rounds, or 20 s of simulated time. The condition is first checked after one idle, never
        // before.
        for (int i = 0; i < seconds * 10; i++) {
            // idleFor advances the looper clock and runs every message and delayed post due by
            // then, so the app's timers fire in simulated time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            // A short real sleep gives work running off the main thread wall-clock time to post
            // its results back before the next round.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and reports the condition as unmet.
                return false;
            }
        }
        // Reached when no round met the condition. Callers that pass () -> false use this only to
        // let time pass.
        return false;
    }

    /**
     * The answers a parent gave on an earlier start: consent, and the child's age.
     */
    public void giveConsentAndAge() {
        // Sets both the stored preference and the in-memory KKApplication.consentStatus, so code
        // reading either one finds consent already given and an age of 5.
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putInt("consent_status", 1).putInt("age", 5).commit();
        KKApplication.consentStatus = KKApplication.ConsentStatus.EXPLICIT_YES;
    }

    /**
     * Starts the app as Android does (consent and age already given) and waits for the screen it opens next.
     */
    public Intent startApp(android.net.Uri data) {
        giveConsentAndAge();
        // ACTION_VIEW carries the deep link in its data. With null, the splash starts without one.
        Intent launch = new Intent(Intent.ACTION_VIEW, data).setClassName(app, ru.dalrira.KapukiKanuki.views.SplashActivity.class.getName());
        start(ru.dalrira.KapukiKanuki.views.SplashActivity.class, launch);
        // A one-element array lets the lambda keep the intent it found. The first started activity
        // ends the wait, and null is returned if none arrives within 20 s.
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = nextStartedActivity()) != null, 20);
        return next[0];
    }

    /**
     * Runs FileDownloader on an item as its preview does: a download (1 when all of it arrived, else 0) or,
     * with download false, a size probe (the bytes it reports).
     */
    public long download(app.billing.Playlist playlist, app.billing.Video item, boolean download) {
        // Long.MIN_VALUE marks "no answer yet", because the size probe and the 0/1 outcome share
        // one slot. If neither callback fires within 20 s, the caller gets Long.MIN_VALUE back.
        long[] result = {Long.MIN_VALUE};
        app.support.FileDownloader downloader = new app.support.FileDownloader(app, item, playlist);
        downloader.setListener(new app.support.FileDownloader.DownloadListener() {
            @Override
            public void onProgress(String downloadedSize, String totalSize, double progress) {
            }

            @Override
            public void onFinished(boolean success) {
                result[0] = success ? 1 : 0;
            }

            @Override
            public void onSizeKnown(long totalBytes) {
                result[0] = totalBytes;
            }
        });
        downloader.start(download);
        runUntil(() -> result[0] != Long.MIN_VALUE, 20);
        return result[0];
    }

    public <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    public Intent nextStartedActivity() {
        // Takes the oldest recorded activity intent off Robolectric's queue, or null if there is
        // none. Each intent comes back only once, which is why callers loop to drain it.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Answers the pin-code question as a parent would: the three digits it names in words.
     */
    public static void answerPinCode(Dialog pin) {
        // The digits to press are the words after the question's first colon, separated by single
        // spaces.
        String asked = ((TextView) pin.findViewById(R.id.code)).getText().toString();
        // A word's position in the digits array picks the matching button from digit_0 to digit_9.
        // A word not in the array gives index -1, and the array access throws.
        List<String> words = java.util.Arrays.asList(pin.getContext().getResources().getStringArray(R.array.digits));
        int[] digits = {R.id.digit_0, R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4,
                R.id.digit_5, R.id.digit_6, R.id.digit_7, R.id.digit_8, R.id.digit_9};
        for (String word : asked.substring(asked.indexOf(':') + 1).trim().split(" ")) {
            pin.findViewById(digits[words.indexOf(word)]).performClick();
        }
    }

    /**
     * The first view of the given type under root that shows the text.
     */
    public static <T extends View> T viewShowing(View root, Class<T> type, String text) {
        // A depth-first, pre-order search: the root is checked before its children, and the text
        // must match a whole visible text exactly.
        if (type.isInstance(root) && texts(root).contains(text)) {
            return type.cast(root);
        }
        // A non-ViewGroup ends the loop at once. Among children, the first match in child order
        // wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = viewShowing(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Closes the dialogs a test left open (the purchase offer shows one at a time, and its flag clears
     * on the looper) and stops the content server.
     */
    public void stop() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // One second of looper time lets work posted by the dismissals run, such as the offer's
        // flag clearing, before the server goes down.
        runUntil(() -> false, 1);
        server.stop();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        // Only visible, non-empty TextViews (buttons included) count. Visibility is checked on
        // each TextView itself, so texts under a hidden ViewGroup are still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    public static void screenshot(View root, File file) throws IOException {
        // Always measured and laid out at exactly 1280 × 720 px, whatever the configured screen,
        // so every picture has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/screenshots or any other parent folder. FileOutputStream replaces an
        // existing file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
