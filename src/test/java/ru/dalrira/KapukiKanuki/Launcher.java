/*
 * Walks the app from a home-screen start through up to six screens or dialogs, printing each one's
 * texts and saving it as a 1280 × 720 PNG. Each step waits up to 20 s for a newly started
 * activity, which it starts and shows, or a newly shown dialog, which it records and dismisses. A
 * step with neither ends the walk. If the walk stops on MainActivity, it also visits the first
 * playlist and the settings.
 */
package ru.dalrira.KapukiKanuki;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ru.dalrira.KapukiKanuki.views.MainActivity;
import ru.dalrira.KapukiKanuki.views.PlayListActivity;
import ru.dalrira.KapukiKanuki.views.SettingsActivity;
import ru.dalrira.KapukiKanuki.views.SplashActivity;

/**
 * The app's start under Robolectric (README: the start command). It starts SplashActivity as Android would,
 * lets the app run its own flow against the sample catalog, and prints the screens and dialogs it reaches;
 * screenshots go to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent a home screen sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, SplashActivity.class.getName());
        Activity activity = host.start(SplashActivity.class, launch).get();
        show(activity, "splash");
        for (int step = 0; step < 6; step++) {
            // The latest dialog before the step is remembered because a dismissed dialog stays
            // "latest". Without this, it would end every later wait at once.
            Dialog before = AppHost.latestDialog();
            Intent[] next = new Intent[1];
            host.runUntil(() -> (next[0] = host.nextStartedActivity()) != null
                    || (AppHost.latestDialog() != null && AppHost.latestDialog() != before && AppHost.latestDialog().isShowing()), 20);
            Dialog dialog = AppHost.latestDialog();
            if (next[0] != null) {
                // Builds the activity class from the intent's component name. asSubclass throws if
                // that class is not an Activity.
                Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
                activity = host.start(type, next[0]).get();
                host.runUntil(() -> false, 2);
                show(activity, "screen" + step);
            } else if (dialog != null && dialog.isShowing()) {
                System.out.println("DIALOG " + dialog.getClass().getSimpleName() + ": " + AppHost.texts(dialog.getWindow().getDecorView()));
                AppHost.screenshot(dialog.getWindow().getDecorView(), new File("target/screenshots/dialog" + step + ".png"));
                // Dismissed so the next step sees only a new dialog as progress.
                dialog.dismiss();
            } else {
                break;
            }
        }
        if (activity instanceof MainActivity) {
            // then, as a parent would: open the first playlist, and the settings behind the pin code
            ((ViewGroup) activity.findViewById(R.id.box1)).getChildAt(0).performClick();
            Intent playlist = host.nextStartedActivity();
            host.runUntil(() -> false, 2);
            show(host.start(PlayListActivity.class, playlist).get(), "playlist");
            ((MainActivity) activity).openSetting(null);
            // The pin dialog is the latest one, and the right digits start SettingsActivity at
            // once.
            AppHost.answerPinCode(AppHost.latestDialog());
            Intent settings = host.nextStartedActivity();
            Activity screen = host.start(SettingsActivity.class, settings).get();
            host.runUntil(() -> false, 2);
            show(screen, "settings");
        }
        // Only the server is stopped; dialogs still open are left as they are.
        host.server.stop();
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("ACTIVITY " + activity.getClass().getSimpleName() + ": " + AppHost.texts(activity.getWindow().getDecorView()));
        AppHost.screenshot(activity.getWindow().getDecorView(), new File("target/screenshots/" + name + ".png"));
    }
}
