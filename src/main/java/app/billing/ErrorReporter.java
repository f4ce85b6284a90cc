/*
 * Turns one flat string array into an analytics event: the first element is the name and the rest
 * go to PaymentManager as pairs.
 */
package app.billing;

import java.util.Arrays;

public class ErrorReporter {

    /**
     * The event's name, then key and value pairs.
     */
    public static void report(String... fields) {
        PaymentManager.reportEventWithPairs(fields[0], Arrays.copyOfRange(fields, 1, fields.length));
    }
}
