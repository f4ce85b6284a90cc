/* Stand-in for the Xsolla subscriptions SDK entity, which is not served here. */
package com.xsolla.android.subscriptions.entity.request;

public class SettingsUi {
    /**
     * Drops every argument; the SDK's entity keeps them.
     */
    public SettingsUi(Object size, String theme, Object version, Object desktop, Object mobile, Object mode,
                      Object userAccount, Object components) {
    }
}
