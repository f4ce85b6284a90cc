/* Stand-in for the Xsolla subscriptions SDK entity, which is not served here. */
package com.xsolla.android.subscriptions.entity.response;

public class Period {
    private PeriodUnit unit;
    private int value;

    public PeriodUnit getUnit() {
        return unit;
    }

    public int getValue() {
        return value;
    }
}
