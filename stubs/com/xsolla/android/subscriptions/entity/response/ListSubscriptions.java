/* Stand-in for the Xsolla subscriptions SDK entity, which is not served here. */
package com.xsolla.android.subscriptions.entity.response;

import java.util.List;

public class ListSubscriptions {
    private final List<Subscription> items;

    public ListSubscriptions(List<Subscription> items) {
        this.items = items;
    }

    public List<Subscription> getItems() {
        return items;
    }
}
