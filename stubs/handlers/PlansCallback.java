/* Stand-in for the Xsolla web shop and sign-in SDK, which is not served here: no account, no plans. */
package handlers;

import com.xsolla.android.subscriptions.entity.response.ListPlans;

public interface PlansCallback {
    void onError(Throwable throwable, String errorMessage);

    void onPlans(ListPlans plans);
}
