/*
 * Loads cross-promo settings from Firebase Remote Config into the static fields of
 * CrossPromoManager. initialize must run first; it sets up the instance, a one-hour minimum fetch
 * interval and the bundled defaults. loadConfig starts a fetch and then blocks on lock until a
 * callback sets configDone: onFetchComplete activates on success, and onConfigFetched,
 * onActivateFailed or onActivateCanceled end the chain. Each ending path reports and logs the
 * config before it notifies, so the waiting thread only wakes after the fields are updated.
 */
package app.support;

import android.content.Context;
import android.text.TextUtils;

import app.billing.PaymentManager;

import com.google.android.gms.tasks.Task;

import ru.dalrira.KapukiKanuki.R;

import com.google.firebase.FirebaseApp;

public class RemoteConfigCrossPromo extends CrossPromoManager
{
    private static com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
    private static final Object lock = new Object();
    /**
     * Guarded by lock; loadConfig sets it false, and whichever callback ends the chain sets it
     * true.
     */
    private static boolean configDone;


    /**
     * Every outcome below must end with configDone set and lock.notify(), or loadConfig keeps
     * waiting.
     */
    private static void onConfigFetched(Task<?> task)
    {
        if (task.isSuccessful())
        {
            // The remote interval and timeout are in minutes and are stored in seconds, so a
            // remote value of 10 gives 600.
            refreshIntervalSeconds = (int)remoteConfig.getLong(Utils.decode("AwUDblATYY1HANxVWkFHYFxRYY1F")) * 60;
            repeatLimit = (int)remoteConfig.getLong(Utils.decode("wRLoEHOtwXRg1BVBhVQ8FAZxgTR8lH"));
            adsJson = remoteConfig.getString(Utils.decode("Q+LnvpofK9+Gurjzq/u2vrhPL8vGOo"));
            maxRequests = (int)remoteConfig.getLong(Utils.decode("wPrJybmoWN7RTfu0HOrRze2k3K7hye0YWJ6RTd"));
            skipOffsetSeconds = (int)remoteConfig.getLong(Utils.decode("4lCPxhWcM1AKFgUNkECXlBW"));
            timeoutSeconds = (int)remoteConfig.getLong(Utils.decode("UAXdEFFQ9QQI8kCIdBQPcEFL9gTR8lH")) * 60;

            String deviceId = remoteConfig.getString(Utils.decode("sjf9QnJ2lSbksWO9Njc"));

            // An empty remote device id keeps the earlier one; the local variable shadows the
            // inherited field, hence the qualified name.
            if (!TextUtils.isEmpty(deviceId)) RemoteConfigCrossPromo.deviceId = deviceId;

            // An empty remote ad config keeps the earlier ads.
            if (!TextUtils.isEmpty(adsJson)) ads = parseVastDocuments(adsJson);

            parseVersion(remoteConfig.getString(Utils.decode("VuNld7I3Z+MkADZ0OCcg")));

            enabled = remoteConfig.getBoolean(Utils.decode("9jr7nOPsx7q4uGesuDa4"));

            retryLimit = (int)remoteConfig.getLong(Utils.decode("2IELNRiV3EmPKhTWt4XIPBSS90EJWVjRkElAdNhU"));
            retryDelay = (int)remoteConfig.getLong(Utils.decode("wGvFAYJsnGMNRfSYmEnVieUsnEmZxfN4WH/pQWGgUC"));

            final String geoList = remoteConfig.getString(Utils.decode("g3ticoTfay8ONkPbr20uPpXPr8"));

            // Geo matching uses the remote switch and a JSON array of country codes.
            updateGeoMatch(remoteConfig.getBoolean(Utils.decode("Muhi3IwfauikvK9HOuo")), geoList);

            PaymentManager.applyStoreLists(
                    remoteConfig.getString(Utils.decode("MFIFxiXqQUMe1BeOc2EwFTQuYUF0hBdbgGMvFCY")),
                    remoteConfig.getString(Utils.decode("4WH4FxYXkHDjBSRzolLNxQabQHAzZBRlkUJKlTY+AXM"))
            );
        }
        else
        {
            // Also reached when activation completes unsuccessfully, because this method is the
            // completion listener of activate.
            PaymentManager.reportEventWithPairs(Utils.decode("gww+drfrb5ASfljro/dy/oE36ylqcq2PJ4BOuh035+"),
                                                Utils.decode("2Q0KZtiT"),
                                                getErrorMessage(task.getException()));
        }

        logConfig();

        synchronized (lock)
        {
            configDone = true;
            // notify wakes the single thread that waits in loadConfig.
            lock.notify();
        }
    }


    private static void onActivateFailed(Exception e)
    {
        PaymentManager.reportEventWithPairs(Utils.decode("gsA/a3vqclwTY5Tqvjtz40029uVrb2GOOkxPp9E2+i"),
                                            Utils.decode("iA1PN9jW"),
                                            getErrorMessage(e));
        logConfig();

        synchronized (lock)
        {
            configDone = true;
            lock.notify();
        }
    }


    private static void onActivateCanceled()
    {
        PaymentManager.reportEvent(Utils.decode("APn5rJ9VafqMjb2vassRD77IG+hpbY56+NrN/qy4G9t"));
        logConfig();

        synchronized (lock)
        {
            configDone = true;
            lock.notify();
        }
    }


    private static void onFetchComplete(Task<?> task)
    {
        if (task.isSuccessful())
        {
            // Fetched values only take effect after activate, and the chain continues in its
            // listeners.
            remoteConfig.activate()
                        .addOnCompleteListener(task1 -> onConfigFetched(task1))
                        .addOnFailureListener(e -> onActivateFailed(e))
                        .addOnCanceledListener(() -> onActivateCanceled());
        }
        else
        {
            PaymentManager.reportEventWithPairs(Utils.decode("AuKX61lC8n3TJ4FOOvbLL16Wttpz4/eyfmrLI5"),
                                                Utils.decode("Kj71lets"),
                                                getErrorMessage(task.getException()));
            logConfig();

            synchronized (lock)
            {
                configDone = true;
                lock.notify();
            }
        }
    }


    // Blocks until the fetch/activate chain has finished
    @Override
    public void loadConfig()
    {
        // Reset before the fetch so that a flag left by an earlier run does not end this wait.
        configDone = false;
        try
        {
            // Values cached for less than 3600 seconds are reused. Task listeners added without an
            // executor run on the main thread, so a call from the main thread would block them and
            // never return.
            remoteConfig.fetch(3600L).addOnCompleteListener(task -> onFetchComplete(task));
        }
        catch (Throwable e)
        {
            Utils.logError(e);
            // If starting the fetch throws, no callback will arrive, so the flag is set here to
            // skip the wait.
            configDone = true;
        }

        synchronized (lock)
        {
            // The loop rechecks the flag, so a callback that finished before this wait began is
            // not missed; an interrupt ends the wait early.
            try
            {
                while (!configDone) lock.wait();
            }
            catch (InterruptedException ignored)
            {

            }
        }
    }


    @Override
    public void initialize(Context context)
    {
        FirebaseApp.initializeApp(context);

        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings configSettings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600L).build();

        // Settings and defaults are applied asynchronously; the defaults come from the bundled XML
        // resource.
        remoteConfig.setConfigSettingsAsync(configSettings);

        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }
}
