/* Stand-in for the Xsolla subscriptions SDK, which is not served here: the shop lists no plans and no
 * subscriptions, and gives no payment link. Answers come on a thread of their own. */
package billing;

import com.xsolla.android.subscriptions.entity.request.PaystationSettings;
import com.xsolla.android.subscriptions.entity.response.ListPlans;
import com.xsolla.android.subscriptions.entity.response.ListSubscriptions;

import java.util.Collections;

import handlers.PaymentLinkCallback;
import handlers.PlansCallback;
import handlers.PurchaseLinkCallback;
import handlers.SubscriptionsCallback;

public class SubscriptionsApi {

    private static void later(Runnable answer) {
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            answer.run();
        }).start();
    }

    public static void init(int projectId, boolean sandbox) {
    }

    public static void setAccessToken(String token) {
    }

    public static void fetchPlans(PlansCallback callback, Object planId, Object planExternalId, Object limit,
                                  Object offset, Object country, String locale) {
        later(() -> callback.onPlans(new ListPlans(Collections.emptyList())));
    }

    public static void fetchSubscriptions(SubscriptionsCallback callback) {
        later(() -> callback.onSubscriptions(new ListSubscriptions(Collections.emptyList())));
    }

    public static void createPayment(PurchaseLinkCallback callback, String planExternalId, PaystationSettings settings, String locale) {
        later(() -> callback.onError(new IllegalStateException("no plan"), "The shop is not available"));
    }

    public static void createPaymentForAccount(PaymentLinkCallback callback, PaystationSettings settings, String locale) {
        later(() -> callback.onError(new IllegalStateException("no account"), "The shop is not available"));
    }
}
