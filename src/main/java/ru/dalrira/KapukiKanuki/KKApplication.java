/*
 * Sets up app-wide state once per process in onCreate and follows activities through the lifecycle
 * callbacks it registers on itself. Static fields share the stored consent choice, whether any
 * activity is started, the last resumed activity and the default locale's country with other code.
 * Config loading and shop setup run on their own threads, so onCreate returns without waiting for
 * them.
 */
package ru.dalrira.KapukiKanuki;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Locale;

import app.support.Analytics;
import app.support.AppUtils;
import app.support.ConnectivityMonitor;
import app.support.CrossPromoManager;
import app.support.RemoteConfigCrossPromo;
import network.ApiClient;
import ru.dalrira.KapukiKanuki.utils.Xsolla;

/**
 * The app's Application: it keeps the consent status, the activity in front and the country, and
 * starts analytics, the content server address, the cross-promo config and the web shop.
 */
public class KKApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public enum ConsentStatus {
        UNKNOWN,
        EXPLICIT_YES,
        EXPLICIT_NO
    }

    public static ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    public static boolean visible;
    public static WeakReference<Activity> currentActivity;
    public static String country;

    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        int consent = getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("consent_status", 0);
        // The stored int is an ordinal, with 0 for UNKNOWN, 1 for EXPLICIT_YES and 2 for
        // EXPLICIT_NO, so reordering the enum changes what saved values mean.
        consentStatus = ConsentStatus.values()[consent];
        country = Locale.getDefault().getCountry();
        registerActivityLifecycleCallbacks(this);

        Analytics.init(this);
        // ApiClient must get its context here, before any catalog request builds a URL.
        ApiClient.getInstance().init(this);

        final CrossPromoManager crossPromo = new RemoteConfigCrossPromo();
        crossPromo.initialize(this);
        CrossPromoManager.setLocale(AppUtils.getLanguage(this));
        CrossPromoManager.setDeviceId(AppUtils.getDeviceId(this));
        CrossPromoManager.setInstalledApps(getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0));
        new Thread(crossPromo::loadConfig).start();

        new Thread(() -> Xsolla.init(this)).start();
        ConnectivityMonitor.getInstance(this);
    }

    @Override
    public void onTerminate() {
        ConnectivityMonitor.unregister();
        super.onTerminate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A counter rather than a flag: when one activity replaces another, the next activity
        // starts before the previous one stops, so visible stays true.
        startedActivities++;
        visible = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        // For example, with two activities started, one stop leaves a count of 1 and visible stays
        // true; the last stop gives 0 and false.
        visible = startedActivities > 0;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity != null && currentActivity.get() == activity) {
            // The field is cleared only when the destroyed activity is the recorded one; an
            // activity that resumed since then is kept.
            currentActivity = null;
        }
    }
}
