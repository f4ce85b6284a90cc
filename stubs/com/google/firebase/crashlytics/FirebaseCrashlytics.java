/* Stand-in for Firebase Crashlytics, which does not resolve here: reports go to the log. */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private boolean enabled;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Logs only once enabled; Crashlytics' collection starts enabled.
     */
    public void recordException(Throwable throwable) {
        if (enabled) {
            Log.e("Crashlytics", "recorded", throwable);
        }
    }
}
