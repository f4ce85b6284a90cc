/*
 * Reads and writes two boolean flags in the private "Settings" preferences file; a key that was
 * never written reads as true, so both switches start on.
 */
package billing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The music and click-sound switches, both on until turned off.
 */
public class SoundPreferences {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    public static boolean isMusicOn(Context context) {
        return prefs(context).getBoolean("music", true);
    }

    public static void setMusicOn(Context context, boolean on) {
        // apply() writes to disk in the background, but the in-memory value changes at once, so an
        // immediate isMusicOn call already sees the new value.
        prefs(context).edit().putBoolean("music", on).apply();
    }

    public static boolean isSoundOn(Context context) {
        return prefs(context).getBoolean("sound", true);
    }

    public static void setSoundOn(Context context, boolean on) {
        prefs(context).edit().putBoolean("sound", on).apply();
    }
}
