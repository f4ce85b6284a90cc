/*
 * Static Play Services checks: the availability check asks GoogleApiAvailability and treats a null
 * context or any thrown error as unavailable, while the skip check always returns false.
 */
package app.support;

import android.content.Context;

public class PlayServicesChecker
{
    public static boolean isPlayServicesAvailable(Context context)
    {
        try {
            // A result of 0 means Play Services are available
            return context != null && com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
        } catch(Throwable t) { AppUtils.logError(t); }
        return false;
    }

    public static boolean isPlayServicesSkipped(Context context)
    {
        return false;
    }
}
