/*
 * Static pass-throughs: each method hands its argument unchanged to the matching AppUtils method
 * and adds no logic of its own.
 */
package app.support;

/**
 * The cross-promo and mail code's name for AppUtils' hidden-string and log helpers.
 */
public final class Utils {

    private Utils() {
    }

    public static String decode(String value) {
        return AppUtils.decode(value);
    }

    public static void log(String message) {
        AppUtils.logMessage(message);
    }

    public static void logError(Throwable error) {
        AppUtils.logError(error);
    }
}
