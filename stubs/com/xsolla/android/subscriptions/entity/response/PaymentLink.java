/* Stand-in for the Xsolla subscriptions SDK entity, which is not served here. */
package com.xsolla.android.subscriptions.entity.response;

public class PaymentLink {
    private String link;

    public String getLink() {
        return link;
    }
}
