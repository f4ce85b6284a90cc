/* Stand-in for the Xsolla subscriptions SDK entity, which is not served here. */
package com.xsolla.android.subscriptions.entity.request;

public class SettingsRedirectPolicy {
    /**
     * Drops every argument; the SDK's entity keeps them.
     */
    public SettingsRedirectPolicy(SettingsRedirectPolicyRedirectConditions conditions, int delay,
                                  SettingsRedirectPolicyStatusForManualRedirection manualStatus, Object buttonText) {
    }
}
