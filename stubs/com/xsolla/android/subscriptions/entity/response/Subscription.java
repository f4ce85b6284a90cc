/* Stand-in for the Xsolla subscriptions SDK entity, which is not served here. */
package com.xsolla.android.subscriptions.entity.response;

public class Subscription {
    private Period period;

    public Period getPeriod() {
        return period;
    }
}
