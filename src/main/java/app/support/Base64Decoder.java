/*
 * Wraps the platform Base64 decoder so that every bad input comes out as the checked
 * DataException.
 */
package app.support;

import android.util.Base64;

public final class Base64Decoder {

    private Base64Decoder() {
    }

    /**
     * Decodes standard Base64; null or malformed input throws DataException.
     */
    public static byte[] decode(String value) throws DataException {
        if (value == null) {
            throw new DataException("no Base64 data");
        }
        try {
            // The DEFAULT flag selects the standard alphabet; input that cannot be decoded makes
            // the platform throw IllegalArgumentException.
            return Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Only the cause's message is copied into the new exception's text; the original
            // exception is not attached to it.
            throw new DataException("bad Base64: " + e.getMessage());
        }
    }
}
