/*
 * Reads the "only_wifi" flag from the "Settings" preferences; when it was never set, mobile data
 * is allowed.
 */
package app.billing;

import android.content.Context;

public class NetworkSettings {

    /**
     * Off only in the "only Wi-Fi" mode.
     */
    public static boolean isMobileDataAllowed(Context context) {
        return !context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("only_wifi", false);
    }
}
