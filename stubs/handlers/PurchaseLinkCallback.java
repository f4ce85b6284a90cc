/* Stand-in for the Xsolla web shop and sign-in SDK, which is not served here: no account, no plans. */
package handlers;

import com.xsolla.android.subscriptions.entity.response.PaymentLink;

public interface PurchaseLinkCallback {
    void onError(Throwable throwable, String errorMessage);

    void onLink(PaymentLink link);
}
