/*
 * Links the app to Play subscriptions, the sales of the first three tiers and any earlier id that
 * counts as the first tier. Each onEvent call builds a billing client and, once setup succeeds,
 * runs one of three action branches: load prices, query owned subscriptions, or launch a purchase.
 * Product details, the last accepted purchase and trial eligibility are static, so they persist
 * across events and instances. A purchase launch needs product details already loaded by an
 * earlier price event. Results go to the listener inherited from PurchaseHandler.
 */
package ru.dalrira.KapukiKanuki.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import app.billing.PaymentManager;

import app.support.Analytics;
import app.support.AppUtils;
import app.support.SignatureVerifier;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

/**
 * Implements PurchasesUpdatedListener so that the client built in onEvent, which registers this
 * object, delivers purchase-flow results to onPurchasesUpdated.
 */
public class GooglePlayBilling extends PurchaseHandler implements PurchasesUpdatedListener {
    /**
     * Public key that isValidPurchase checks purchase signatures against when server verification
     * is disabled.
     */
    private static final String publicKey = AppUtils.decode("jFCYxAHN9pgZtcWJBdQddMFHThjC9ZxU0cHWigFP7NwWjoUG7NEAa9mC/s0JedmLMd2AidyQyRgcxQgcHxweIFnIh9iT/s1LqpRVvQQMcNHPXs1a88nGOxQV7k3IVxhRpRycyAVC8owXIEWVGUHTGUFFjFAQpohIJ0FON1XKn5iWDcjRXMnCL5TWQYEcFoSf+sWLchWORRSHTlQTaYXJzhBVH8EAKFgMRNSEER3NwdzQasWGMBybedTU/YnHndRd00EHlAhc2EWDFdiEg8gXqFAVa01BEdibckFHs1lGtclAHRgMEwjV8kmKbUHHsgWEoNAZM8mJrFhWQ8TSgYELWZQVkBCdCYkfxEGLU5BKkxBWAgkew8nJWgFaZ4yQot1biU1P5FBe1snL75gOVFjH4hCcBNDcoYGVQg1deMFeL0jcWESFFlCRvxVEXFCYRtjXdIVZc0kCstVI5Ngdf41GKtASDQ2JlxSZokWUAEkANxQTL40HexBLbJWJMdyT+UlMw5zfVwlHX5xU");
    // Older product id, still counted as the first tier
    private static final String skuLegacy = AppUtils.decode("+3o/bi/m6XKy9Sduc7q3");
    /**
     * Codes 1, 2 and 3 map to these ids in getItemName, and getDefaultCode maps them back.
     */
    public static final String skuOne = AppUtils.decode("goulbZ5AOOgh770m+soHXbx");
    public static final String skuTwo = AppUtils.decode("geh2mOhxjZ9QKuk");
    public static final String skuThree = AppUtils.decode("wWFksnFjpwZCAHA");
    /**
     * Keyed by the product id Play returns; filled only by onSkuDetailsLoaded.
     */
    private static final Map<String, ProductDetails> skuDetails = new HashMap<>();
    /**
     * The last accepted subscription; its token becomes the old token when switching tiers, and
     * null makes getDefaultCode return -1.
     */
    private static Purchase lastPurchase;
    /**
     * Only ever set to true, once any loaded product's first pricing phase costs zero micros;
     * isActive returns it.
     */
    private static boolean introEligible = false;
    private BillingClient billingClient;
    Activity activity;
    /**
     * While true, onPurchasesUpdated ignores callbacks; it is set after each handled outcome and
     * cleared just before a purchase flow starts.
     */
    boolean purchaseInProgress = false;

    /**
     * Only the first tier's price is sent; it is an empty string if those details are not cached.
     */
    private void reportPrice() {
        if (listener == null) return;
        listener.onPriceChanged(extractPrice(skuDetails.get(skuOne)));
    }

    // Retries with a growing delay while the server gives no definite answer
    private boolean verifyPurchaseOnServer(final String purchaseToken) {
        // Blocks the caller: up to five posts, each waiting up to 15 s in postJson, with sleeps of
        // 200, 400, 600, 800 and 1000 ms between inconclusive tries.
        for (int i = 0; i < 5; i++) {
            final String result = postJson(AppUtils.decode("QRcFQGApVAZS0DW0MFPTRzGuxhMGVzRugEPfpDU/0UPTMmArR0aRJiUmIlO"), purchaseToken);
            // An empty result comes back when the outer wait in postJson failed or a 200 reply had
            // no body; both are retried.
            if (result.isEmpty()) {
                SystemClock.sleep(200 * (i + 1));
                continue;
            }

            try
            {
                final JSONObject jsonObject = new JSONObject(result);
                final int responseCode = jsonObject.getJSONObject(AppUtils.decode("jZQdbQHB3JBY")).getInt(AppUtils.decode("AsDbrwjeNp"));

                // -100 is the starting responseCode that postJson reports when a request failed
                // before any status arrived, so it is retried; any other code is final, with only
                // 200 accepted.
                if (responseCode != -100) return responseCode == 200;

                SystemClock.sleep(200 * (i + 1));
            }
            catch (final Exception ex)
            {
                AppUtils.handleError(ex);
                // A reply that cannot be parsed stops the retries and falls through to rejection.
                break;
            }
        }

        return false;
    }

    /**
     * The code chooses the tier (1 to 3); details come only from the static cache, so prices must
     * have been loaded first.
     */
    private void launchPurchase(final int code) {
        if (billingClient == null) return;

        final String sku = getItemName(code);

        if (sku == null)
        {
            PaymentManager.reportEventWithPairs(AppUtils.decode("c1ITxgfRMWE0tCTis0JLJCQ"), String.valueOf(code));
            return;
        }

        // -1 means no stored purchase and a plain purchase; a code equal to the requested one
        // means the user already holds that tier, which is reported and stops here.
        int currentCode = getDefaultCode();

        if (currentCode == code)
        {
            PaymentManager.reportEventWithPairs(AppUtils.decode("gLypaPhrn56OGttYHb3xitu"), String.valueOf(code));
            return;
        }

        final ProductDetails details = skuDetails.get(sku);

        if (details == null)
        {
            PaymentManager.reportEventWithPairs(AppUtils.decode("sEOIdRZKgnCvBzV5AFPQlzW"), sku);
            return;
        }

        // Clears the guard so that onPurchasesUpdated handles the result of this flow.
        purchaseInProgress = false;

        try
        {
            // Uses the first offer of the product; a null or empty offer list throws and is logged
            // by the catch below.
            final List<BillingFlowParams.ProductDetailsParams> params = Arrays.asList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details)
                            .setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build()
            );

            // An existing subscription is replaced instead of bought alongside
            final BillingFlowParams flowParams = currentCode == -1 ? BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(params)
                    .build()
                    :
                    BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(params)
                            .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(lastPurchase.getPurchaseToken())
                                    .setReplaceProrationMode(1)
                                    .build())
                            .build();

            if (billingClient != null)
            {
                final BillingResult response = billingClient.launchBillingFlow(activity, flowParams);
                // 0 is the client's OK code; only launch failures are reported here, and the
                // user's choice arrives later in onPurchasesUpdated.
                if (response.getResponseCode() != 0)
                {
                    PaymentManager.reportEventWithPairs(AppUtils.decode("QHtJDQv01LKVhccUXG1xhf"), String.format("response: %d, message: '%s'", response.getResponseCode(), response.getDebugMessage()));
                }
            }
        }
        catch (final Throwable e)
        {
            Analytics.logException(e);
        }
    }

    /**
     * Takes the last pricing phase of the first offer, so phases [free trial, $4.49] yield
     * "$4.49". Returns "" for null details, no offers or any exception.
     */
    private String extractPrice(final ProductDetails sku) {
        if (sku == null) return "";

        try
        {
            if (sku.getSubscriptionOfferDetails() != null)
                return sku.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(sku.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().size() - 1).getFormattedPrice();
        } catch (final Throwable e) {
            return "";
        }

        return "";
    }

    private boolean isValidPurchase(final Purchase purchase) {
        // State 1 is a completed purchase; pending or unknown states are rejected at once.
        if (purchase.getPurchaseState() != 1) return false;

        // With server verification on, the local signature check is skipped and the server must
        // accept; with it off, the signature alone decides. The original purchase JSON, not the
        // token, is the body posted.
        final boolean playServices = AppUtils.isServerVerificationEnabled(activity);
        final boolean signatureValid = playServices || SignatureVerifier.verifyWithKeyString(publicKey, purchase.getOriginalJson(), purchase.getSignature());
        return signatureValid && (!playServices || verifyPurchaseOnServer(purchase.getOriginalJson()));
    }

    private void reportFailure() {
        // Runs on the UI thread when posted from onPurchasesQueried.
        listener.onAccessChanged(false, "");
    }

    private void onPurchasesQueried(final BillingResult result, final List<Purchase> purchases) {
        // The first purchase that is valid and whose first product is one of the four known ids
        // wins; its JSON is reported on the callback thread. The check may block on network calls.
        if (result.getResponseCode() == 0) {
            for (final Purchase p : purchases) {
                if (isValidPurchase(p) && org.apache.commons.lang3.ArrayUtils.contains(new String[]{skuLegacy, skuOne, skuTwo, skuThree}, p.getProducts().get(0))) {
                    lastPurchase = p;
                    listener.onAccessChanged(true, p.getOriginalJson());
                    return;
                }
            }
        }

        // Reached on an error response, an empty list or no match; the failure is posted to the UI
        // thread.
        activity.runOnUiThread(this::reportFailure);
    }

    private void onSkuDetailsLoaded(BillingResult result, final List<ProductDetails> skuDetailsList) {
        if (result.getResponseCode() == 0) {
            for (final ProductDetails details : skuDetailsList)
            {
                // Cached before the trial check, so a product with unreadable offers is still
                // stored.
                skuDetails.put(details.getProductId(), details);

                try
                {
                    // A missing or empty offer or phase list throws and is ignored, leaving the
                    // flag unchanged.
                    introEligible |= details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() == 0;
                }
                catch (final Throwable ignored) {}
            }

            // A price is reported only after at least one product is cached.
            if (!skuDetails.isEmpty()) reportPrice();
        }
    }

    private String postJson(final String baseUrl, final String json) {
        // A one-element array lets the anonymous task write the result that this method returns.
        final String[] output = new String[]{ "" };

        // The request runs on a background thread, but get() blocks the caller for up to 15 s; a
        // timeout or interruption is logged and leaves whatever output holds at that moment.
        try {
            new AsyncTask<Object, Void, Void>() {
                @Override
                protected Void doInBackground(Object[] params) {
                    int responseCode = -100;
                    try {
                        URL url = new URL(baseUrl);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                        if (urlConnection instanceof HttpsURLConnection) {
                            SSLContext sslcontext = SSLContext.getInstance("TLS");
                            // Null key and trust managers make the context use the platform
                            // defaults.
                            sslcontext.init(null, null, new SecureRandom());
                            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslcontext.getSocketFactory());
                        }

                        // Each of these limits is 10 s, measured separately from the 15 s outer
                        // wait.
                        urlConnection.setReadTimeout(10000);
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

                        byte[] outputBytes = json.getBytes("UTF-8");
                        urlConnection.getOutputStream().write(outputBytes);
                        responseCode = urlConnection.getResponseCode();

                        // Only a 200 body is read, with its lines joined without separators.
                        if (responseCode == 200) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            for (;;)
                            {
                                String line = reader.readLine();
                                if (line == null) break;
                                output[0] += line;
                            }
                        } else output[0] = "{\"" + AppUtils.decode("Dael7TJ5XKPg") + "\": {\"" + AppUtils.decode("Ai77o+b+On") + "\":" + responseCode + "}}";
                    } catch (Exception e) {
                        // If the failure came before a status arrived, responseCode is still -100.
                        output[0] = "{\"" + AppUtils.decode("Mmum0v56Y2/j") + "\": {\"" + AppUtils.decode("wnsnZ7Mi/i") + "\":" + responseCode + "}}";
                    }

                    return null;
                }
            }.execute().get(15, TimeUnit.SECONDS);
        } catch (final Throwable e) {
            Analytics.logException(e);
        }

        return output[0];
    }

    private void queryPurchases() {
        // Only subscriptions are queried; the result goes to onPurchasesQueried.
        if (billingClient == null) return;

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build(),
                GooglePlayBilling.this::onPurchasesQueried);
    }

    private void querySubscriptionDetails() {
        if (billingClient == null) return;

        // The earlier id is not queried, so no price or details exist for it.
        final List<QueryProductDetailsParams.Product> skuProductList = Arrays.asList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuOne)
                        .setProductType("subs")
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuTwo)
                        .setProductType("subs")
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuThree)
                        .setProductType("subs")
                        .build()
        );

        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                .setProductList(skuProductList)
                .build(),
                GooglePlayBilling.this::onSkuDetailsLoaded);
    }

    @Override
    public void onStart() {
        // Ends the connection only if it is ready, and drops the client either way, so the query
        // and launch methods return early until onEvent builds a new client.
        if (billingClient == null) return;

        if (billingClient.isReady()) billingClient.endConnection();
        billingClient = null;
    }

    @Override
    public void onEvent(final Activity activity, final String action, final int code) {
        // Kept for launching flows, verification checks and UI-thread posts in later callbacks.
        this.activity = activity;

        try {
            billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    if (result.getResponseCode() == 0) {
                        if (action.equals(AppUtils.decode("icEJN9zT"))) {
                            // Cached details are reused instead of queried again.
                            if (!skuDetails.isEmpty()) reportPrice();
                            else querySubscriptionDetails();
                        } else if (action.equals(AppUtils.decode("gXHvBAdHIGE"))) {
                            queryPurchases();
                        } else if (action.equals(AppUtils.decode("QoY36z"))) {
                            launchPurchase(code);
                        }
                    } else {
                        // A failed setup is reported; query and purchase actions then receive a
                        // negative result, while the price action receives nothing.
                        PaymentManager.reportEventWithPairs(AppUtils.decode("AntLLwv29rKXp8cWfm1zp/"),
                                String.format("response: %d, message: '%s'", result.getResponseCode(), result.getDebugMessage()));
                        if (action.equals(AppUtils.decode("gXHvBAdHIGE"))) {
                            listener.onAccessChanged(false, "");
                        } else if (action.equals(AppUtils.decode("QoY36z"))) {
                            listener.onSubscriptionChanged(false, "");
                        }
                    }
                }

                // A disconnect is not handled here; the next onEvent builds a fresh client.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (final Throwable e) {
            Analytics.logException(e);
        }
    }

    @Override
    public String[] getItemNames() {
        // Fallback strings until details load; index i holds the price of code i + 1. Loaded
        // details whose price cannot be read replace the fallback with "".
        final String[] list = new String[]{"$1.99", "$4.49", "$11.99"};

        ProductDetails details;
        details = skuDetails.get(skuOne);
        if (details != null) list[0] = extractPrice(details);
        details = skuDetails.get(skuTwo);
        if (details != null) list[1] = extractPrice(details);
        details = skuDetails.get(skuThree);
        if (details != null) list[2] = extractPrice(details);

        return list;
    }

    @Override
    public String getItemName(final int code) {
        // Any other code returns null, which launchPurchase reports before returning.
        switch (code) {
            case 1:
                return skuOne;
            case 2:
                return skuTwo;
            case 3:
                return skuThree;
        }

        return null;
    }

    @Override
    public int getDefaultCode() {
        // The id is compared ignoring case, and the earlier id counts as tier 1; an unknown id
        // gives -1, like no purchase.
        if (lastPurchase == null) return -1;

        final String sku = lastPurchase.getProducts().get(0);

        if (sku.equalsIgnoreCase(skuLegacy) || sku.equalsIgnoreCase(skuOne)) return 1;
        if (sku.equalsIgnoreCase(skuTwo)) return 2;
        if (sku.equalsIgnoreCase(skuThree)) return 3;

        return -1;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isActive() {
        return introEligible;
    }

    @Override
    public void onAction(final Activity activity, final String pkg) {
        try {
            // Opens the Play subscriptions page with sku and package parameters; failures such as
            // no activity to handle the intent are logged.
            final Uri base = Uri.parse("https://play.google.com/store/account/subscriptions");
            final Uri url = base.buildUpon().appendQueryParameter("sku", pkg).appendQueryParameter("package", activity.getPackageName()).build();
            activity.startActivity(new Intent("android.intent.action.VIEW", url));
        } catch (final Throwable e) {
            Analytics.logException(e);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // After one outcome is handled, later callbacks are dropped until launchPurchase clears
        // the flag.
        if (purchaseInProgress) return;

        if (result.getResponseCode() == 0) {
            // An OK result with no list falls back to a purchase query, whose answer goes through
            // onAccessChanged instead of onSubscriptionChanged.
            if (purchases == null)
            {
                queryPurchases();
                purchaseInProgress = true;
                return;
            }

            for (final Purchase p : purchases) {
                if (!isValidPurchase(p)) continue;

                // Acknowledgement is asynchronous: a failure later reports a negative subscription
                // change with this purchase's JSON, and success syncs purchases with Qonversion.
                // The positive report below may arrive first.
                if (!p.isAcknowledged()) {
                    final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(p.getPurchaseToken())
                            .build();

                    if (billingClient != null)
                        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (billingResult.getResponseCode() != 0) listener.onSubscriptionChanged(false, p.getOriginalJson());
                                else com.qonversion.android.sdk.Qonversion.getSharedInstance().syncPurchases();
                            }
                        });
                }

                // The first valid purchase of a known id is stored and reported; other valid
                // purchases are acknowledged but otherwise skipped.
                if (org.apache.commons.lang3.ArrayUtils.contains(new String[]{skuLegacy, skuOne, skuTwo, skuThree}, p.getProducts().get(0))) {
                    lastPurchase = p;
                    listener.onSubscriptionChanged(true, p.getOriginalJson());
                    purchaseInProgress = true;
                    return;
                }
            }
        } else
            PaymentManager.reportEventWithPairs(AppUtils.decode("wYWk0OUZCVx4WCn5gYOcWB"), String.format("response: %d, message: '%s'", result.getResponseCode(), result.getDebugMessage()));

        // Reached on an error code or when no purchase in the list is both valid and known.
        listener.onSubscriptionChanged(false, "");
        purchaseInProgress = true;
    }
}
