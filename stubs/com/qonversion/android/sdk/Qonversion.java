/* Stand-in for the Qonversion SDK, which is not served here: there is no store account to sync with. */
package com.qonversion.android.sdk;

public class Qonversion {
    private static final Qonversion instance = new Qonversion();

    public static Qonversion getSharedInstance() {
        return instance;
    }

    /**
     * Empty, unlike the SDK's purchase sync.
     */
    public void syncPurchases() {
    }
}
