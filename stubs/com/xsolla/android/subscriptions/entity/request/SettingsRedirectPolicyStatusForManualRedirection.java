/* Stand-in for the Xsolla subscriptions SDK entity, which is not served here. */
package com.xsolla.android.subscriptions.entity.request;

public enum SettingsRedirectPolicyStatusForManualRedirection {
    NONE,
    SUCCESSFUL,
    ANY
}
