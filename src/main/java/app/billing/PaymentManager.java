/*
 * Routes purchases to one of two stores, fixed at init: a GooglePlayBilling instance when Play
 * services are present, otherwise the web shop. applyStoreLists can still force the web shop by
 * country. Both stores report to one shared storeListener, which updates the static paid flag and
 * then reaches the purchase listener and every status listener on the main thread. init must run
 * before any purchase or shop query, because it sets context and playBilling. Analytics events are
 * flattened into a Bundle and logged.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.support.Analytics;
import app.support.AppUtils;
import app.support.CrossPromoManager;
import app.support.PlayServicesChecker;
import ru.dalrira.KapukiKanuki.KKApplication;
import ru.dalrira.KapukiKanuki.utils.GooglePlayBilling;
import ru.dalrira.KapukiKanuki.utils.PurchaseHandler;
import ru.dalrira.KapukiKanuki.utils.Xsolla;
import ru.dalrira.KapukiKanuki.views.PurchaseDialog;

/**
 * The purchase hub: it picks the store (Google Play Billing where Google Play services are on the
 * device, else the web shop), starts purchases and restores there, keeps the paid state and tells
 * the screens, and sends analytics events.
 */
public class PaymentManager {

    public interface PurchaseListener {
        void onPurchaseStarted();

        void onPurchaseFinished();

        void onPurchaseResult(boolean success, String info);
    }

    public interface RestoreCallback {
        void onResult(boolean success);
    }

    public interface StatusListener {
        void onStatusChanged(boolean paid);
    }

    public interface Provider {
        String getSubscriptionLink(String sku);

        String getActiveSubscription();
    }

    // the store actions GooglePlayBilling.onEvent knows
    private static final String ACTION_PRICE = AppUtils.decode("icEJN9zT");
    private static final String ACTION_PURCHASE = AppUtils.decode("QoY36z");

    /**
     * Application context set by init; the Provider's link builder reads it, so it is null until
     * init has run.
     */
    private static Context context;
    /**
     * Null when Play services were missing at init. isShopActive is false only when this is set,
     * so code guarded by !isShopActive may use it.
     */
    private static GooglePlayBilling playBilling;
    private static boolean webShopForced;
    private static boolean adsOnly;
    /**
     * Last access state a store reported; when Play billing is the store, the restore check
     * answers from it.
     */
    private static boolean paid;
    /**
     * The option a dialog confirm of 0 falls back to; starts at 1.
     */
    private static int purchaseOption = 1;
    /**
     * Set by setPaid only while paid and null otherwise; getActiveSubscription hands it out.
     */
    private static String activeSku;
    /**
     * Weak, so a finished screen can be collected; activity() falls back to the application's own
     * reference when this one is empty.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static PurchaseListener purchaseListener;
    private static PurchaseHandler.PurchaseListener accessListener;
    /**
     * Copy-on-write, so a listener may add or remove itself while setPaid's posted loop iterates.
     */
    private static final List<StatusListener> statusListeners = new CopyOnWriteArrayList<>();
    /**
     * Brings callbacks to the UI thread; restore checks run on a background task and store reports
     * arrive from the stores' own callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The single listener both stores report to; it updates the paid state before any screen hears
     * the outcome.
     */
    private static final PurchaseHandler.PurchaseListener storeListener = new PurchaseHandler.PurchaseListener() {
        @Override
        public void onPriceChanged(String priceLabel) {
        }

        @Override
        public void onAccessChanged(boolean isActive, String error) {
            // setPaid runs first. The access listener is then called on the reporting thread, not
            // posted.
            setPaid(isActive, error);
            if (accessListener != null) {
                accessListener.onAccessChanged(isActive, error);
            }
        }

        @Override
        public void onSubscriptionChanged(boolean success, String error) {
            // A subscription result, success or failure, ends the purchase flow: the paid state
            // updates, then the purchase listener gets the result and onPurchaseFinished on the UI
            // thread.
            setPaid(success, error);
            mainHandler.post(() -> {
                // Read once inside the posted task, so one listener receives both calls even if
                // another is set in between.
                PurchaseListener listener = purchaseListener;
                if (listener != null) {
                    listener.onPurchaseResult(success, error);
                    listener.onPurchaseFinished();
                }
            });
        }
    };

    /**
     * Called off the UI thread at start.
     */
    public static void init(Context context) {
        // Keeps the application context so no activity is held in a static field.
        PaymentManager.context = context.getApplicationContext();
        // Play billing exists only if services were present at this moment; without it the web
        // shop stays the store for the rest of the process.
        if (isPlayServicesAvailable(context)) {
            playBilling = new GooglePlayBilling();
            playBilling.setListener(storeListener);
        }
        // The web shop is always wired, because applyStoreLists may switch to it later even when
        // Play billing exists.
        Xsolla.setListener(storeListener);
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return PlayServicesChecker.isPlayServicesAvailable(context);
    }

    /**
     * The web shop is the store where Google Play can't sell, or where the store lists say so.
     */
    public static boolean isShopActive() {
        // Example: with Play services present and the country not listed this is false, so Play
        // billing sells.
        return playBilling == null || webShopForced;
    }

    public static boolean isShopAvailable() {
        // The short-circuit keeps playBilling from being read while it is null.
        return isShopActive() || playBilling.isEnabled();
    }

    public static boolean isShopReady() {
        return isShopActive();
    }

    public static boolean isRestoreAvailable() {
        // Restoring is offered only where Play billing is the store.
        return !isShopActive();
    }

    /**
     * Comma-separated country codes from the config: where the web shop sells, and where the app
     * runs on ads alone.
     */
    public static void applyStoreLists(String webShopCountries, String adsOnlyCountries) {
        // Both flags are recomputed on every call, so an empty list turns a mode that was set
        // before back off.
        webShopForced = listsCountry(webShopCountries);
        adsOnly = listsCountry(adsOnlyCountries);
    }

    /**
     * Matches the app's country against the list, ignoring case and spaces. Example: " de ,RU"
     * with country "ru" gives true. An empty list or an unknown country gives false.
     */
    private static boolean listsCountry(String countries) {
        if (TextUtils.isEmpty(countries) || KKApplication.country == null) {
            return false;
        }
        for (String country : countries.split(",")) {
            if (country.trim().equalsIgnoreCase(KKApplication.country)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAdsOnlyMode() {
        return adsOnly;
    }

    /**
     * Seconds between ads, 0 when ads are off.
     */
    public static int getAdsLevel() {
        return CrossPromoManager.isEnabled() ? CrossPromoManager.getRefreshInterval() : 0;
    }

    public static int getPaymentLevel() {
        // Passes CrossPromoManager's repeat limit through unchanged.
        return CrossPromoManager.getRepeatLimit();
    }

    public static int getPurchaseOption() {
        return purchaseOption;
    }

    public static void setPurchaseOption(int option) {
        purchaseOption = option;
    }

    /**
     * The price labels of the three options; an option the store doesn't sell is null.
     */
    public static String[] getShopItemIds() {
        String[] labels = isShopActive() ? Xsolla.getPriceLabels() : playBilling.getItemNames();
        // Always exactly three entries. Example: two labels give {a, b, null}, a null array gives
        // three nulls, and a fourth label would be cut off, so callers can index 0..2.
        return Arrays.copyOf(labels == null ? new String[0] : labels, 3);
    }

    /**
     * The option (1..3) that the store doesn't sell, -1 when it sells all.
     */
    public static int getShopCount() {
        String[] ids = getShopItemIds();
        for (int i = 0; i < ids.length; i++) {
            // The first empty or null label wins. Example: labels {a, "", null} give 2.
            if (TextUtils.isEmpty(ids[i])) {
                return i + 1;
            }
        }
        return -1;
    }

    public static Provider getProvider() {
        // Each call builds a new Provider that reads context and activeSku when its methods run,
        // so it sees later changes.
        return new Provider() {
            @Override
            public String getSubscriptionLink(String sku) {
                // Builds the store's subscription page address with sku and package query
                // parameters; needs init to have set context.
                return Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon()
                        .appendQueryParameter("sku", sku)
                        .appendQueryParameter("package", context.getPackageName()).build().toString();
            }

            @Override
            public String getActiveSubscription() {
                return activeSku;
            }
        };
    }

    public static void showMessage(Activity activity, String link) {
        // Does nothing when either argument is missing; the link opens in whatever app handles
        // VIEW for it.
        if (activity != null && link != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }

    public static void setCurrentActivity(Activity activity) {
        // Replaces the reference on each call; passing null clears it, so activity() uses the
        // fallback.
        currentActivity = new WeakReference<>(activity);
    }

    public static void setPurchaseListener(PurchaseListener listener) {
        // One listener at a time: the last one set wins, and null stops purchase callbacks.
        purchaseListener = listener;
    }

    /**
     * The web shop's access results go to this listener too (the main screen's startup handling).
     */
    public static void setAccessListener(PurchaseHandler.PurchaseListener listener) {
        accessListener = listener;
    }

    public static void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public static void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    /**
     * Stores the state and SKU on every call but notifies status listeners only when paid flips.
     * Example: two positive reports in a row post one notification.
     */
    private static void setPaid(boolean value, String sku) {
        boolean changed = paid != value;
        paid = value;
        activeSku = value ? sku : null;
        if (!changed) {
            return;
        }
        mainHandler.post(() -> {
            for (StatusListener listener : statusListeners) {
                // Reads paid when the task runs, so listeners get the latest value even if it
                // changed again before the post ran.
                listener.onStatusChanged(paid);
            }
        });
    }

    /**
     * Prefers the activity set here, then the application's current one; null when neither is
     * alive.
     */
    private static Activity activity() {
        Activity activity = currentActivity.get();
        if (activity == null && KKApplication.currentActivity != null) {
            activity = KKApplication.currentActivity.get();
        }
        return activity;
    }

    /**
     * Buys option 1..3 in the current store; the result comes to the purchase listener.
     */
    public static void startPurchase(int option) {
        // onPurchaseStarted fires before the activity check, so every start still receives a
        // result and onPurchaseFinished through storeListener, even when no screen is available.
        final Activity activity = activity();
        if (purchaseListener != null) {
            purchaseListener.onPurchaseStarted();
        }
        if (activity == null) {
            storeListener.onSubscriptionChanged(false, "");
        } else if (isShopActive()) {
            // The web shop purchase runs on a background thread; its result returns through
            // storeListener.
            AsyncTask.execute(() -> Xsolla.purchase(activity, option));
        } else {
            // Play billing gets the option as the event argument and also answers through
            // storeListener.
            playBilling.onEvent(activity, ACTION_PURCHASE, option);
        }
    }

    /**
     * The purchase offer over the current screen; a choice starts that purchase.
     */
    public static void openDialog() {
        showPurchaseDialog(null);
    }

    public static void showDialog(boolean force) {
        showPurchaseDialog(null);
    }

    /**
     * With a callback this is the restore step: the current store says whether this user already
     * has access, and the answer comes to the callback on the UI thread. Without one it opens the offer.
     */
    public static void showPurchaseDialog(RestoreCallback callback) {
        // Without a live activity there is neither a restore check nor a dialog, and a restore
        // callback is never called.
        Activity activity = activity();
        if (activity == null) {
            return;
        }
        if (callback != null) {
            AsyncTask.execute(() -> {
                // The web shop's check runs here, off the UI thread. For Play billing the answer
                // is the cached paid flag.
                boolean access = isShopActive() ? Xsolla.checkAccess(activity) : paid;
                mainHandler.post(() -> callback.onResult(access));
            });
            return;
        }
        // Asks Play billing for its prices so the dialog can show them.
        if (playBilling != null && !isShopActive()) {
            playBilling.onEvent(activity, ACTION_PRICE, 0);
        }
        // Captured now, so cancelling finishes the listener that was set when the dialog opened,
        // even if another is set later.
        PurchaseListener previous = purchaseListener;
        PurchaseDialog dialog = new PurchaseDialog(activity);
        dialog.setListener(new PurchaseDialog.Listener() {
            @Override
            public void onCancel() {
                if (previous != null) {
                    previous.onPurchaseFinished();
                }
            }

            @Override
            public void onConfirm(int option) {
                // 0 means no specific choice, so the remembered purchaseOption is used. Example:
                // confirm(0) with option 2 stored buys option 2.
                startPurchase(option == 0 ? purchaseOption : option);
            }
        });
    }

    public static void reportEvent(String name) {
        // Logs an event with no parameters.
        reportEventWithPairs(name);
    }

    /**
     * name, then key and value pairs; a last value without a key goes under "value".
     */
    public static void reportEventWithPairs(String name, String... keyValues) {
        Bundle params = new Bundle();
        // Steps through the values two at a time. Example: ("buy", "sku", "a", "x") gives sku=a
        // and value=x.
        for (int i = 0; i < keyValues.length; i += 2) {
            if (i + 1 < keyValues.length) {
                params.putString(keyValues[i], keyValues[i + 1]);
            } else {
                params.putString("value", keyValues[i]);
            }
        }
        // Any failure during logging, even an Error, is caught and the event goes to the log
        // instead, so a caller never sees an exception from analytics.
        try {
            Analytics.logEvent(name, params);
        } catch (Throwable e) {
            AppUtils.logMessage("event " + name + " " + params);
        }
    }
}
