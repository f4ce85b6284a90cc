/*
 * Sends analytics events and non-fatal errors to Firebase through static calls; init turns on
 * crash collection, stores the analytics instance and turns analytics collection off when the
 * recorded consent is an explicit no.
 */
package app.support;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.dalrira.KapukiKanuki.KKApplication;

public class Analytics {
    private static FirebaseAnalytics analytics;

    public static void init(Context context) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        analytics = FirebaseAnalytics.getInstance(context);
        if (KKApplication.consentStatus == KKApplication.ConsentStatus.EXPLICIT_NO)
            analytics.setAnalyticsCollectionEnabled(false);
    }

    /**
     * Needs init to run first, since analytics stays null until init stores it.
     */
    public static void logEvent(String name, Bundle params) {
        analytics.logEvent(name, params);
    }

    public static void logException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

}
