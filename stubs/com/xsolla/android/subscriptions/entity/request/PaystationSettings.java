/* Stand-in for the Xsolla subscriptions SDK entity, which is not served here. */
package com.xsolla.android.subscriptions.entity.request;

public class PaystationSettings {
    /**
     * Drops every argument; the SDK's entity keeps them.
     */
    public PaystationSettings(Boolean sandbox, SettingsUi ui, Object currency, Object externalId, Object language,
                              Object paymentMethod, String returnUrl, SettingsRedirectPolicy redirectPolicy) {
    }
}
