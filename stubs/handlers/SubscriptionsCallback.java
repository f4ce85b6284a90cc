/* Stand-in for the Xsolla web shop and sign-in SDK, which is not served here: no account, no plans. */
package handlers;

import com.xsolla.android.subscriptions.entity.response.ListSubscriptions;

public interface SubscriptionsCallback {
    void onError(Throwable throwable, String errorMessage);

    void onSubscriptions(ListSubscriptions subscriptions);
}
