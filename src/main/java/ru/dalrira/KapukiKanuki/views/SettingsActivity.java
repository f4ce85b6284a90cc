/*
 * Runs the settings screen: sound and music toggles, video quality, cache clearing, language
 * change, policy and support links, and the premium status with its purchase and account flows.
 * The premium flag is recomputed in onCreate and onStart by comparing a value from a reflectively
 * looked-up static method with a decoded string from the "Settings" preferences. Purchases go
 * through PaymentManager and Xsolla accounts when PaymentManager.isShopActive(); otherwise they go
 * through a PurchaseHandler whose listener writes values to those preferences and sets premium.
 * Network and account calls run via AsyncTask.execute and post UI work back with runOnUiThread. A
 * MusicService is bound in onStart and unbound in onStop.
 */
package ru.dalrira.KapukiKanuki.views;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.billing.PaymentManager;
import billing.SoundPreferences;
import app.dialogs.AccountDialog;
import app.dialogs.AppPromoDialog;
import app.dialogs.AutoDismissDialog;
import app.dialogs.BaseDialog;
import app.dialogs.CacheClearDialog;
import app.dialogs.ConsentDialog;
import app.dialogs.LanguageDialog;
import app.dialogs.RatingDialog;
import app.dialogs.StreamQualityDialog;
import network.JsonRequest;
import app.support.AppUtils;
import app.support.BaseActivity;
import app.support.ConnectivityMonitor;
import app.support.MainApplication;
import app.support.PlayServicesChecker;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalrira.KapukiKanuki.KKApplication;
import com.jakewharton.processphoenix.ProcessPhoenix;
import ru.dalrira.KapukiKanuki.R;
import ru.dalrira.KapukiKanuki.utils.GooglePlayBilling;
import ru.dalrira.KapukiKanuki.utils.MusicService;
import ru.dalrira.KapukiKanuki.utils.PurchaseHandler;
import ru.dalrira.KapukiKanuki.utils.Xsolla;

public class SettingsActivity extends BaseActivity
{
    /**
     * Holds only the newest ToastDialog made by the connectivity listener. Earlier ones are
     * overwritten, and onDestroy dismisses just this one.
     */
    private ToastDialog startupDialog = null;
    /**
     * Set by openRating so that onDestroy can dismiss a rating dialog that is still open.
     */
    Dialog ratingDialog = null;

    /**
     * Non-null exactly while the progress dialog is showing. showPurchaseDialog also reads it as a
     * "purchase flow already running" guard.
     */
    private Dialog progressDialog;
    /**
     * Created in onCreate only when the shop is inactive and Play Services is either skipped or
     * available; otherwise it stays null. onDestroy clears it.
     */
    private PurchaseHandler billingHelper;
    /**
     * Written in onCreate and onStart from the stored-value comparison, set true by the payment
     * listeners, and set to the outcome of a shop purchase.
     */
    private boolean premium;
    /**
     * Mirrors SoundPreferences. onServiceConnected reads it to decide whether to resume music as
     * soon as the service binds.
     */
    private boolean soundOn;
    private ImageView soundIcon;
    private SharedPreferences settingsPrefs;
    private TextView loginText;
    private TextView purchaseText;
    private TextView statusText;

    /**
     * Null until onServiceConnected runs, so every use checks it first.
     */
    MusicService musicService;

    /**
     * Built in initMusicService. onStart binds with it and onDestroy stops the service with it.
     */
    Intent musicIntent;

    /**
     * Set true in onServiceConnected and false only in onServiceDisconnected. soundButton and the
     * language restart check it together with musicService.
     */
    boolean musicBound = false;

    ServiceConnection musicConnection;

    /**
     * Set by back navigation and helpButton, and never cleared. While true, onStart does not open
     * the purchase dialog by itself.
     */
    boolean leaving = false;

    /**
     * Called at the start of most click handlers. It does nothing until the service has connected.
     */
    private void pauseMusic()
    {
        if(musicService != null)
        {
            musicService.playSound();
        }
    }

    /**
     * Idempotent in both directions. Two show calls create one dialog, and hiding nulls the field
     * so the next show builds a new one.
     */
    private void showProgress(boolean show) {
        if (show){
            if(progressDialog == null) {
                progressDialog = new BaseDialog(this, 2131558460);
                progressDialog.show();
            }
        }
        else{
            if(progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    private void showAlreadyExistsDialog() {
        new MessageDialog(this, 15);
    }

    private void showRegisterErrorDialog() {
        new MessageDialog(this, 17);
    }

    /**
     * Runs on a background thread, queued by handleRegisterDialogDismiss, and calls
     * Xsolla.registerAccount. Every outcome is posted back with runOnUiThread because the dialogs
     * it opens are created on the UI thread.
     */
    private void registerAccount(AccountDialog dialog) {
        // Blocks on the network. That is why it is only reached through AsyncTask.execute and
        // never on the UI thread.
        Xsolla.AuthResult result = Xsolla.registerAccount(
            this,
            dialog.getEmail(),
            dialog.getPassword()
        );
        if (result == Xsolla.AuthResult.Success) {
            runOnUiThread(() -> onRegisterSuccess());
        } else if (result == Xsolla.AuthResult.WrongEmail) {
            runOnUiThread(() -> showWrongEmailDialog());
        } else if (result == Xsolla.AuthResult.UserAlreadyExists) {
            runOnUiThread(() -> showAlreadyExistsDialog());
        } else {
            runOnUiThread(() -> showRegisterErrorDialog());
        }
    }

    /**
     * Called after the confirmation dialog closes. Only the confirm button starts registration;
     * any other button or a plain dismissal does nothing.
     */
    private void handleRegisterDialogDismiss(
        MessageDialog dialog,
        AccountDialog registerDialog,
        DialogInterface intf
    ) {
        if (dialog.getClickedButtonId() == R.id.confirm) {
            // Hands the AccountDialog itself to the background task so it can read the email and
            // password after the dialog has closed.
            AsyncTask.execute(() -> registerAccount(registerDialog));
        }
    }

    /**
     * save_button queues loginUser in the background. pay_button first shows the entered email
     * and password for confirmation. Any other result does nothing.
     */
    private void handleLoginDialogDismiss(AccountDialog dialog, DialogInterface intf) {
        // getResult is read after dismissal and holds the id of the button that closed the account
        // dialog.
        int result = dialog.getResult();
        if (result == R.id.save_button) {
            AsyncTask.execute(() -> loginUser(dialog));
        } else if (result == R.id.pay_button) {
            // Builds the confirmation text by putting the entered email and password into a string
            // resource and rendering it as HTML.
            MessageDialog confirm = new MessageDialog(
                this,
                Html.fromHtml(getString(
                    R.string.confirm_account_data,
                    dialog.getEmail(),
                    dialog.getPassword()
                ))
            );
            // Confirming this dialog runs registration with the credentials from the original
            // AccountDialog, not from the confirmation dialog.
            confirm.setOnDismissListener(
                    di -> handleRegisterDialogDismiss(confirm, dialog, di));
        }
    }

    private void showAccountNotConfirmed() {
        new MessageDialog(this, 13);
    }

    private void showLoginError() {
        new MessageDialog(this, 12);
    }

    /**
     * Runs on a background thread and calls Xsolla.loginWithEmail.
     */
    private void loginUser(AccountDialog dialog) {
        // Runs on the AsyncTask thread. The calls to setListener and openSubscriptions below
        // therefore also run off the UI thread, and only updateLoginVisibility is posted back.
        Xsolla.AuthResult result = Xsolla.loginWithEmail(
            this,
            dialog.getEmail(),
            dialog.getPassword()
        );
        if (result == Xsolla.AuthResult.Success) {
            // The listener is installed before the subscription page opens, so access and
            // subscription callbacks from Xsolla reach xsollaListener.
            Xsolla.setListener(xsollaListener);
            Xsolla.openSubscriptions(this);
            runOnUiThread(() -> updateLoginVisibility());
        } else if (result == Xsolla.AuthResult.AccountNotConfirmed) {
            runOnUiThread(() -> showAccountNotConfirmed());
        } else {
            runOnUiThread(() -> showLoginError());
        }
    }

    /**
     * Reached through runOnUiThread after a successful registration. It shows the result and
     * refreshes the login and restore buttons.
     */
    private void onRegisterSuccess() {
        new MessageDialog(this, 16);
        updateLoginVisibility();
    }

    private void showWrongEmailDialog() {
        new MessageDialog(this, 14);
    }

    /**
     * Attached to GooglePlayBilling in onCreate. Unlike the other two listeners, it also queries a
     * server with the userId and stores the encoded answer.
     */
    PurchaseHandler.PurchaseListener secondaryPaymentListener =
    new PurchaseHandler.PurchaseListener()
    {
        @Override
        public void onSubscriptionChanged(boolean active, String userId)
        {
            // Both values start empty, so a failed lookup or request still writes an encoded empty
            // value under its key.
            String lookupValue = "";
            String responseValue = "";
            if(active)
            {
                PaymentManager.reportEvent(AppUtils.decode("AcDAXF2VBYTwUKatzUwI0NHhRdAkGBhNxY"));
                PaymentManager.reportEventWithPairs(
                    AppUtils.decode("gRockLatDW3sFBhNgaYsHCq9Bb"),
                    AppUtils.decode("Aed4HD5ZRZ"), AppUtils.decode("kcFMedzQ3IVI"));

                // Reassigns the shared field to the same private "Settings" file before editing
                // it.
                settingsPrefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor settingsPrefsEditor = settingsPrefs.edit();
                try
                {
                    // Looks up a static method taking (ContentResolver, String) by reflection. Any
                    // failure is swallowed and lookupValue stays empty, yet the key below is still
                    // written.
                    Class<?> lookupClass = Class.forName(
                        AppUtils.decode("jZAdBI2BUB3AkpwYXMmBVtXCshQYXgnC6RFMZZDRg40L"));
                    Method lookupMethod = lookupClass.getMethod(
                        AppUtils.decode("g5B+uh0D40nKcp"),
                        ContentResolver.class, String.class);
                    lookupValue = AppUtils.encode((String)lookupMethod.invoke(
                        null, getContentResolver(), AppUtils.decode("QL05augrTo9Syfn")));
                }
                catch(Throwable e)
                {
                }
                settingsPrefsEditor.putString(AppUtils.decode("MVPYNDXocHF6NAc"), lookupValue);

                // up to five attempts, waiting longer after each empty or pending answer
                for(int i=0;i<5;i++)
                {
                    try
                    {
                        // A null result would throw at isEmpty and reach the outer catch, which
                        // ends the loop. An empty result sleeps and retries.
                        String result =
                            AppUtils.postRequest(
                                AppUtils.decode("o9vLrqznusqcPvl63p8dqf1gKN/Iufigbo8RSvnxP48d3KzlqYpfyOnozJ9"),
                                userId);
                        if(result.isEmpty())
                        {
                            // The waits grow by 200 ms per attempt: 200, 400, 600, 800, 1000 ms,
                            // so at most 3 s of sleeping across the five attempts.
                            SystemClock.sleep(200*(i+1));
                            continue;
                        }

                        try
                        {
                            JSONObject response = new JSONObject(result);
                            JSONObject status = response.getJSONObject(AppUtils.decode("mNAceEXAydRZ"));
                            int code = status.getInt(AppUtils.decode("APPpjTvsFK"));
                            // A -100 code is treated like an empty answer: back off and retry.
                            if (code == -100)
                            {
                                SystemClock.sleep(200 * (i + 1));
                                continue;
                            }

                            // Only a 200 code takes the value and stops retrying. Any other code
                            // falls through and retries at once, with no sleep.
                            if (code == 200)
                            {
                                responseValue = status.optString(AppUtils.decode("gSmo0I3NheWcXA"));
                                break;
                            }
                        }
                        catch(JSONException e)
                        {
                            // A malformed body is logged and the loop moves straight to the next
                            // attempt without waiting.
                            AppUtils.logError(e);
                        }
                    }
                    catch(Throwable e)
                    {
                        // Any non-JSON failure, including a network error, abandons the remaining
                        // attempts and keeps responseValue as it is.
                        break;
                    }
                }
                // Written even when every attempt failed, so the key always gets a value after an
                // active subscription.
                settingsPrefsEditor.putString(AppUtils.decode("Qn8jY6NKdsfba1"),
                                              AppUtils.encode(responseValue));

                // commit writes synchronously on the calling thread, so both keys are on disk
                // before premium is set.
                settingsPrefsEditor.commit();

                premium = true;
                statusText.setText(R.string.premium);
            }
            // Runs whether the subscription is active or not, so the progress dialog opened by
            // showPurchaseDialog always closes here.
            showProgress(false);
        }

        // Same steps as onSubscriptionChanged, except that the server query runs only when
        // AppUtils.isLanguageSelectable is true. An inactive result shows an AutoDismissDialog,
        // and this method never calls showProgress(false).
        @Override
        public void onAccessChanged(boolean active, String userId)
        {
            String responseValue = "";
            if(active)
            {
                PaymentManager.reportEvent(AppUtils.decode("ZoWG89BfJoXJAJTXpo1PNJxfKMmDrlRa"));

                settingsPrefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor settingsPrefsEditor = settingsPrefs.edit();
                String lookupValue = "";
                try
                {
                    Class<?> lookupClass = Class.forName(
                        AppUtils.decode("OtSWs8kK51lLJdiT640K4ZFJBVCT6U1JXlXH0tRaNMmA"));
                    Method lookupMethod = lookupClass.getMethod(
                        AppUtils.decode("wPYZzXtklC+tBf"),
                        ContentResolver.class, String.class);
                    lookupValue = AppUtils.encode((String) lookupMethod.invoke(
                        null, getContentResolver(), AppUtils.decode("QJ8ZasoLTq1yydv")));
                }
                catch (Throwable e)
                {
                }
                settingsPrefsEditor.putString(AppUtils.decode("QuivT46fC8oNT7x"), lookupValue);

                if(AppUtils.isLanguageSelectable(SettingsActivity.this))
                {
                    // Same five-attempt back-off as above: 200 to 1000 ms, stopping on a 200 code
                    // or on any non-JSON exception.
                    for (int i = 0; i < 5; i++)
                    {
                        try
                        {
                            String result =
                                AppUtils.postRequest(
                                    AppUtils.decode("446f6vmz/p/IeqwumspJ7ag0bIqc/a30KtpFDqyle9pJmPmx7d8LjLy8iMo"),
                                    userId);
                            if (result.isEmpty())
                            {
                                SystemClock.sleep(200 * (i + 1));
                                continue;
                            }

                            try
                            {
                                JSONObject response = new JSONObject(result);
                                JSONObject status = response.getJSONObject(AppUtils.decode("1A1INJiUhQkN"));
                                int code = status.getInt(AppUtils.decode("QUic1ICZTR"));
                                if (code == -100)
                                {
                                    SystemClock.sleep(200 * (i + 1));
                                    continue;
                                }

                                if (code == 200)
                                {
                                    responseValue = status.optString(AppUtils.decode("Qjh3I5wSdvRDrx"));
                                    break;
                                }
                            }
                            catch (JSONException e)
                            {
                                AppUtils.logError(e);
                            }
                        }
                        catch (Throwable e)
                        {
                            break;
                        }
                    }
                    // Written only inside the isLanguageSelectable branch, so without it this key
                    // is left untouched.
                    settingsPrefsEditor.putString(AppUtils.decode("woCb71zy+jhj56"),
                                                  AppUtils.encode(responseValue));
                }

                settingsPrefsEditor.commit();

                premium = true;
                statusText.setText(R.string.premium);
            }
            else
            {
                // On inactive access, the event is reported and an AutoDismissDialog is shown, and
                // the preferences are not touched.
                PaymentManager.reportEvent(AppUtils.decode("ALeFzQxQ1CuxxcHQXEjxTUk0EIFdzR"));
                new AutoDismissDialog(SettingsActivity.this);
            }
        }

        // Left empty, so price updates from the helper are not shown on this screen.
        @Override
        public void onPriceChanged(String formattedPrice)
        {
        }
    };

    /**
     * Attached to the MainApplication helper when Play Services is skipped. It stores only the
     * reflected lookup value, with no server request.
     */
    PurchaseHandler.PurchaseListener primaryPaymentListener =
    new PurchaseHandler.PurchaseListener()
    {
        @Override
        public void onAccessChanged(boolean active, String userId)
        {
            if(active)
            {
                PaymentManager.reportEvent(AppUtils.decode("ZoWG89BfJoXJAJTXpo1PNJxfKMmDrlRa"));

                settingsPrefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor settingsPrefsEditor = settingsPrefs.edit();
                String lookupValue = "";
                try
                {
                    Class<?> lookupClass = Class.forName(
                        AppUtils.decode("OtSWs8kK51lLJdiT640K4ZFJBVCT6U1JXlXH0tRaNMmA"));
                    Method lookupMethod = lookupClass.getMethod(
                        AppUtils.decode("wPYZzXtklC+tBf"),
                        ContentResolver.class, String.class);
                    lookupValue = AppUtils.encode((String) lookupMethod.invoke(
                        null, getContentResolver(), AppUtils.decode("QJ8ZasoLTq1yydv")));
                }
                catch (Throwable e)
                {
                }
                settingsPrefsEditor.putString(AppUtils.decode("QuivT46fC8oNT7x"), lookupValue);
                settingsPrefsEditor.commit();

                premium = true;
                statusText.setText(R.string.premium);
            }
            else
            {
                PaymentManager.reportEvent(AppUtils.decode("ALeFzQxQ1CuxxcHQXEjxTUk0EIFdzR"));
                new AutoDismissDialog(SettingsActivity.this);
            }
        }

        // Stores the subscription-side lookup value and, like the secondary listener, always hides
        // the progress dialog afterwards.
        @Override
        public void onSubscriptionChanged(boolean active, String userId)
        {
            if(active)
            {
                PaymentManager.reportEvent(AppUtils.decode("AcDAXF2VBYTwUKatzUwI0NHhRdAkGBhNxY"));
                PaymentManager.reportEventWithPairs(
                    AppUtils.decode("gRockLatDW3sFBhNgaYsHCq9Bb"),
                    AppUtils.decode("Aed4HD5ZRZ"), AppUtils.decode("kcFMedzQ3IVI"));

                settingsPrefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor settingsPrefsEditor = settingsPrefs.edit();
                String lookupValue = "";
                try
                {
                    Class<?> lookupClass = Class.forName(
                        AppUtils.decode("jZAdBI2BUB3AkpwYXMmBVtXCshQYXgnC6RFMZZDRg40L"));
                    Method lookupMethod = lookupClass.getMethod(
                        AppUtils.decode("g5B+uh0D40nKcp"),
                        ContentResolver.class, String.class);
                    lookupValue = AppUtils.encode((String) lookupMethod.invoke(
                        null, getContentResolver(), AppUtils.decode("QL05augrTo9Syfn")));
                }
                catch (Throwable e)
                {
                }
                settingsPrefsEditor.putString(AppUtils.decode("MVPYNDXocHF6NAc"), lookupValue);
                settingsPrefsEditor.commit();

                premium = true;
                statusText.setText(R.string.premium);
            }
            showProgress(false);
        }

        @Override
        public void onPriceChanged(String formattedPrice)
        {
        }
    };

    /**
     * Installed by loginUser and finishXsollaSignIn. Its method bodies are the same as those of
     * primaryPaymentListener.
     */
    PurchaseHandler.PurchaseListener xsollaListener =
    new PurchaseHandler.PurchaseListener()
    {
        @Override
        public void onAccessChanged(boolean active, String userId)
        {
            if(active)
            {
                PaymentManager.reportEvent(AppUtils.decode("ZoWG89BfJoXJAJTXpo1PNJxfKMmDrlRa"));

                settingsPrefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor settingsPrefsEditor = settingsPrefs.edit();
                String lookupValue = "";
                try
                {
                    Class<?> lookupClass = Class.forName(
                        AppUtils.decode("OtSWs8kK51lLJdiT640K4ZFJBVCT6U1JXlXH0tRaNMmA"));
                    Method lookupMethod = lookupClass.getMethod(
                        AppUtils.decode("wPYZzXtklC+tBf"),
                        ContentResolver.class, String.class);
                    lookupValue = AppUtils.encode((String) lookupMethod.invoke(
                        null, getContentResolver(), AppUtils.decode("QJ8ZasoLTq1yydv")));
                }
                catch (Throwable e)
                {
                }
                settingsPrefsEditor.putString(AppUtils.decode("QuivT46fC8oNT7x"), lookupValue);
                settingsPrefsEditor.commit();

                premium = true;
                statusText.setText(R.string.premium);
            }
            else
            {
                PaymentManager.reportEvent(AppUtils.decode("ALeFzQxQ1CuxxcHQXEjxTUk0EIFdzR"));
                new AutoDismissDialog(SettingsActivity.this);
            }
        }

        @Override
        public void onSubscriptionChanged(boolean active, String userId)
        {
            if(active)
            {
                PaymentManager.reportEvent(AppUtils.decode("AcDAXF2VBYTwUKatzUwI0NHhRdAkGBhNxY"));
                PaymentManager.reportEventWithPairs(
                    AppUtils.decode("gRockLatDW3sFBhNgaYsHCq9Bb"),
                    AppUtils.decode("Aed4HD5ZRZ"), AppUtils.decode("kcFMedzQ3IVI"));

                settingsPrefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor settingsPrefsEditor = settingsPrefs.edit();
                String lookupValue = "";
                try
                {
                    Class<?> lookupClass = Class.forName(
                        AppUtils.decode("jZAdBI2BUB3AkpwYXMmBVtXCshQYXgnC6RFMZZDRg40L"));
                    Method lookupMethod = lookupClass.getMethod(
                        AppUtils.decode("g5B+uh0D40nKcp"),
                        ContentResolver.class, String.class);
                    lookupValue = AppUtils.encode((String) lookupMethod.invoke(
                        null, getContentResolver(), AppUtils.decode("QL05augrTo9Syfn")));
                }
                catch (Throwable e)
                {
                }
                settingsPrefsEditor.putString(AppUtils.decode("MVPYNDXocHF6NAc"), lookupValue);
                settingsPrefsEditor.commit();

                premium = true;
                statusText.setText(R.string.premium);
            }
            showProgress(false);
        }

        @Override
        public void onPriceChanged(String formattedPrice)
        {
        }
    };

    /**
     * Kept in a field so that onConfirm can dismiss the dialog that triggered it.
     */
    PurchaseDialog purchaseDialog = null;


    private void showPurchaseDialog()
    {
        // Non-premium users in ads-only mode get no purchase dialog at all.
        if (!premium && PaymentManager.isAdsOnlyMode())
        {
            return;
        }

        // With the shop inactive and no billing helper created in onCreate, there is no way to
        // pay, so nothing opens.
        if(!PaymentManager.isShopActive()
           && billingHelper == null)
        {
            return;
        }

        // An open progress dialog means a purchase flow is already running. This stops onStart and
        // openPurchase from opening a second one.
        if(progressDialog != null)
        {
            return;
        }

        // Progress is shown before the dialog and is hidden by onCancel, by the shop's purchase
        // result, or by a helper listener's onSubscriptionChanged.
        showProgress(true);

        purchaseDialog =
            new PurchaseDialog(this);
        purchaseDialog.setListener(
            new PurchaseDialog.Listener()
            {
                @Override
                public void onCancel()
                {
                    // Cancelling hides the progress dialog and opens the store page.
                    showProgress(false);
                    AppUtils.openStorePage(SettingsActivity.this);
                }

                @Override
                public void onConfirm(int slot)
                {
                    pauseMusic();
                    purchaseDialog.dismiss();
                    // In this branch the guard in showPurchaseDialog required billingHelper to
                    // exist when the dialog opened, and the chosen slot is passed on.
                    if(!PaymentManager.isShopActive())
                    {
                        billingHelper.onEvent(
                            SettingsActivity.this,
                            AppUtils.decode("A2hStt"),
                            slot);
                    }
                    else
                    {
                        // The result listener and the current activity are registered before
                        // startPurchase, so the outcome of this purchase is delivered here.
                        PaymentManager.setPurchaseListener(
                            new PaymentManager.PurchaseListener()
                            {
                                @Override
                                public void onPurchaseResult(boolean success, String code)
                                {
                                    if(success)
                                    {
                                        statusText.setText(R.string.premium);
                                    }
                                    // A failed purchase sets premium to false even if it was true
                                    // before.
                                    premium = success;
                                    showProgress(false);
                                }

                                @Override
                                public void onPurchaseStarted()
                                {
                                    pauseMusic();
                                }

                                @Override
                                public void onPurchaseFinished()
                                {
                                }
                            }
                        );

                        PaymentManager.setCurrentActivity(SettingsActivity.this);
                        PaymentManager.startPurchase(slot);
                    }
                }
            }
        );
    }

    /**
     * With the shop inactive, both account buttons are hidden. Otherwise the Xsolla email status
     * is synced in the background, and the buttons are then enabled from PaymentManager state on
     * the UI thread.
     */
    private void updateLoginVisibility()
    {
        if(!PaymentManager.isShopActive())
        {
            purchaseText.setVisibility(View.GONE);
            loginText.setVisibility(View.GONE);
        }
        else
        {
            AsyncTask.execute(() -> refreshLoginState());
        }
    }

    /**
     * Reuses openLogin and passes loginText as the clicked view.
     */
    private void openLoginFromDialog(DialogInterface v) {
        openLogin(loginText);
    }

    /**
     * Runs on the AsyncTask thread, like loginUser's success path, without asking for credentials.
     */
    private void finishXsollaSignIn() {
        Xsolla.setListener(xsollaListener);
        Xsolla.openSubscriptions(this);
        runOnUiThread(() -> updateLoginVisibility());
    }

    private void restoreXsollaPurchases() {
        Xsolla.openPaymentPage(this);
    }

    /**
     * Confirm shows a hint and then the login dialog. Cancel opens the subscription page without
     * logging in. Closing the dialog without either button does nothing.
     */
    private void handleRestoreDialog(MessageDialog dialog, DialogInterface intf) {
        int choice = dialog.getClickedButtonId();
        if (choice == R.id.confirm) {
            MessageDialog hint = new MessageDialog(this, 9);
            hint.setOnDismissListener(di -> openLoginFromDialog(di));
        } else if (choice == R.id.cancel) {
            AsyncTask.execute(() -> finishXsollaSignIn());
        }
    }

    private void updateButtonsEnabled() {
        purchaseText.setEnabled(PaymentManager.isRestoreAvailable());
        loginText.setEnabled(PaymentManager.isShopReady());
    }

    private void refreshLoginState() {
        Xsolla.syncEmailStatus();
        runOnUiThread(() -> updateButtonsEnabled());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);

        // Must be loaded before the premium comparison below, which reads it.
        settingsPrefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);

        // premium is true only when the reflected method's string equals the decoded stored value.
        // Any exception leaves premium unchanged, which is false on a fresh activity.
        try
        {
            Class<?> lookupClass = Class.forName(
                AppUtils.decode("0H54WWPkDfOlz3J9ASfkCzun7/p9A+entP8pOH603mNu"));
            Method lookupMethod = lookupClass.getMethod(
                AppUtils.decode("g5B+uh0D40nKcp"),
                ContentResolver.class, String.class);
            String lookupValue = (String)lookupMethod.invoke(
                null,
                getContentResolver(),
                AppUtils.decode("ohfXgELFpCW8I1M"));

            premium =
                lookupValue.equals(
                    AppUtils.decode(settingsPrefs.getString(
                        AppUtils.decode("8Y4E+Og0vKym+Nr"), "")));
        }
        catch(Throwable e)
        {
        }

        soundIcon = findViewById(R.id.btnSound);

        // The sound icon is set from the stored preference before the service binds, so it is
        // correct even if binding fails.
        soundOn = SoundPreferences.isSoundOn(this);
        if(soundOn)
        {
            soundIcon.setImageResource(R.drawable.sound);
        }
        else
        {
            soundIcon.setImageResource(R.drawable.mute);
        }

        // Must run before onStart, because bindService there uses musicIntent and musicConnection.
        initMusicService();

        ConnectivityMonitor.getInstance(this).setListener(
            new ConnectivityMonitor.ConnectivityListener(){
                @Override
                public void onConnectionChanged(boolean connected)
                {
                    // Each connectivity change shows a new ToastDialog and overwrites the previous
                    // reference.
                    startupDialog = new ToastDialog(SettingsActivity.this, connected);
                }
            }
        );

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final TextView tv = findViewById(R.id.version);
            // The label is the "version" string, a space, and the package's versionName. A missing
            // package is only logged.
            String version = getResources().getString(R.string.version) + " " + pInfo.versionName;
            tv.setText(version);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // These views must be found before updateLoginVisibility, because it changes their
        // visibility and enabled state.
        statusText = findViewById(R.id.premiumStatus);
        loginText = findViewById(R.id.login);
        purchaseText = findViewById(R.id.restorePurchases);
        updateLoginVisibility();

        // Without Play Services, and unless the user skipped that check, the restore-period view
        // is hidden and the status area shrinks to fit its content.
        if(!PaymentManager.isPlayServicesAvailable(this)
           && !PlayServicesChecker.isPlayServicesSkipped(this))
        {
            findViewById(R.id.restorePeriod).setVisibility(View.GONE);
            findViewById(R.id.statusArea).getLayoutParams().width =
                ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if(!premium)
        {
            if(PaymentManager.isAdsOnlyMode())
            {
                statusText.setVisibility(View.GONE);
            }
        }
        else
        {
            statusText.setText(R.string.premium);
        }

        // The clear-cache entry is hidden when the video and book files together take zero bytes.
        if(AppUtils.fileSize(new File(SplashActivity.videoPath))
            + AppUtils.fileSize(new File(SplashActivity.bookPath)) == 0L)
        {
            findViewById(R.id.deleteAll).setVisibility(View.GONE);
        }

        TextView t = findViewById(R.id.support);
        t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        t = findViewById(R.id.btnToAgreement);
        t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The listener is attached before setChecked. If the stored value differs from the layout
        // default, setChecked fires it, and it writes the same value back.
        CheckBox musicBox = findViewById(R.id.checkBoxMusic);
        musicBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SoundPreferences.setMusicOn(SettingsActivity.this, isChecked);
            }
        });

        musicBox.setChecked(SoundPreferences.isMusicOn(this));


        // Helper choice: skipped Play Services gives MainApplication with the primary listener,
        // available Play Services gives GooglePlayBilling with the secondary listener, and
        // otherwise there is no helper.
        if(!PaymentManager.isShopActive())
        {
            if(PlayServicesChecker.isPlayServicesSkipped(this))
            {
                billingHelper = new MainApplication();
                billingHelper.setListener(primaryPaymentListener);
            }
            else
            {
                if(PlayServicesChecker.isPlayServicesAvailable(this))
                {
                    billingHelper = new GooglePlayBilling();
                    billingHelper.setListener(secondaryPaymentListener);
                }
            }

            if(billingHelper != null)
            {
                // Sends the helper its initial event with slot 0, so its listener can report the
                // current access or subscription state.
                billingHelper.onEvent(this, AppUtils.decode("b7b30ast"), 0);
            }
        }

        final TextView description = findViewById(R.id.description);

        String text = description.getText().toString();
        // A description without a line break is limited to one line.
        if(!text.contains("\n"))
        {
            description.setMaxLines(1);
        }

        // After every layout pass, the description's measured pixel size is copied to the six
        // listed text views, so they match it.
        description.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
            @Override
            public void onLayoutChange( View view, int left, int top, int right, int bottom,
                                        int leftWas, int topWas, int rightWas, int bottomWas)
            {
                float size = ((TextView)view).getTextSize();
                int ids[] =
                    {R.id.login, R.id.restorePurchases, 2131362182,
                     R.id.crossPromoLabel, R.id.textViewLanguage, R.id.deleteAll};
                for(int i=0;i<ids.length;i++)
                {
                    ((TextView)findViewById(ids[i])).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Dismisses the dialogs that are still referenced, so they do not outlive the activity.
        if(startupDialog != null)
        {
            startupDialog.dismiss();
        }

        if(ratingDialog != null)
        {
            ratingDialog.dismiss();
        }

        super.onDestroy();
        if(billingHelper != null)
        {
            // The helper is called through onStart and then released, so later callbacks are not
            // routed to this activity.
            billingHelper.onStart();
        }
        billingHelper = null;

        if(musicIntent != null)
        {
            // Stops the music service after teardown. This is separate from the unbind done in
            // onStop.
            stopService(musicIntent);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Recomputes premium each time the screen becomes visible, using the same reflected value
        // and stored-string comparison as onCreate.
        try
        {
            Class<?> lookupClass = Class.forName(
                AppUtils.decode("q8UPItiTdkjStMkKepyTcIDQlEEKeFzQz0ReQ8XDpdgZ"));
            Method lookupMethod = lookupClass.getMethod(
                AppUtils.decode("wecI3Gp1hT68FO"),
                ContentResolver.class, String.class);
            String lookupValue = (String)lookupMethod.invoke(
                null,
                getContentResolver(),
                AppUtils.decode("gCTlonH3hhaOAWA"));

            premium =
                lookupValue.equals(
                    AppUtils.decode(settingsPrefs.getString(
                        AppUtils.decode("8Y4E+Og0vKym+Nr"), "")));
        }
        catch(Throwable e)
        {
        }

        // Opens the purchase dialog by itself only when the user is not leaving, is not premium,
        // the app is visible, and ads-only mode is off.
        if(!leaving)
        {
            if(!premium && KKApplication.visible)
            {
                if(!PaymentManager.isAdsOnlyMode())
                {
                    showPurchaseDialog();
                }
            }
        }

        // Binds on every start; onStop unbinds. BIND_AUTO_CREATE starts the service if it is not
        // running.
        bindService(musicIntent, musicConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Checked because initMusicService swallows exceptions and may leave the connection null.
        if(musicConnection != null)
        {
            unbindService(musicConnection);
        }
    }

    @Override
    public void onBackPressed()
    {
        // leaving is set before finish so that a late onStart does not open the purchase dialog.
        leaving = true;
        finish();
    }

    public void initMusicService()
    {
        try
        {
            musicIntent = new Intent(this, MusicService.class);

            // When the service connects, the binder yields the service, and music resumes at once
            // if sound is on.
            musicConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    MusicService.LocalBinder binder = (MusicService.LocalBinder)service;
                    musicService = binder.getService();
                    if(soundOn)
                    {
                        musicService.resumeMusic();
                    }
                    musicBound = true;
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    musicBound = false;
                }
            };
        }
        catch(Throwable e)
        {
        }
    }

    public void clickWifi(View v)
    {
        pauseMusic();
    }

    public void openVideoQuality(View v)
    {
        pauseMusic();
        new StreamQualityDialog(this);
    }

    /**
     * The Runnable given to CacheClearDialog hides the delete entry when it runs.
     */
    public void deleteAll(final View v)
    {
        pauseMusic();
        new CacheClearDialog(
            this,
            new Runnable()
            {
                @Override
                public void run()
                {
                    v.setVisibility(View.GONE);
                }
            }
        );
    }

    public void backButton(View v)
    {
        pauseMusic();
        leaving = true;
        finish();
    }

    public void clickAdsData(View v)
    {
        pauseMusic();
        // Passes the settings background drawable, and null for the second argument.
        new ConsentDialog(this, null, getResources().getDrawable(R.drawable.settings_bg));
    }

    public void clickPrivacyPolicy(View v)
    {
        pauseMusic();
        Uri url = Uri.parse(getString(R.string.urlPrivacyPolicy));
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        startActivity(intent);
    }

    public void openCrosspromo(View v)
    {
        pauseMusic();
        new AppPromoDialog(this);
    }

    public void openPurchase(View v)
    {
        pauseMusic();
        // Premium users with the shop active go to the Xsolla payment page in the background.
        // Everyone else goes through showPurchaseDialog and its guards.
        if (premium) {
            if (PaymentManager.isShopActive()) {
                AsyncTask.execute(() -> restoreXsollaPurchases());
            } else {
                showPurchaseDialog();
            }
        } else {
            showPurchaseDialog();
        }
    }

    /**
     * Does nothing when the shop is inactive. Otherwise the result is handled when the account
     * dialog is dismissed.
     */
    public void openLogin(View v)
    {
        if (PaymentManager.isShopActive()) {
            AccountDialog dialog = new AccountDialog(this);
            dialog.setOnDismissListener(di -> handleLoginDialogDismiss(dialog, di));
        }
    }

    public void openRestore(View v)
    {
        MessageDialog dialog = new MessageDialog(this, 8);
        dialog.setOnDismissListener(di -> handleRestoreDialog(dialog, di));
    }

    public void openAgreement(View v)
    {
        pauseMusic();
        Uri url = Uri.parse(getString(R.string.urlAGreement));
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        startActivity(intent);
    }

    public void openSupport(View v)
    {
        pauseMusic();
        // A mailto chooser, pre-filled with a subject and the app version, device model, OS
        // version and device name for the support request.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"appsupport@studio.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Обращение в техническую поддержку Капуки Кануки");
        emailIntent.putExtra(Intent.EXTRA_TEXT, " - Версия приложения: " + AppUtils.getAppVersion(this)
                + "\n - Модель устройства: " + Build.MODEL
                + "\n - Версия ОС: " + AppUtils.getOsVersion()
                + "\n\n\n\nОтправлено с " + Build.DEVICE);
        startActivity(Intent.createChooser(emailIntent, "Отправка письма..."));
    }

    public void switchLanguage(View v)
    {
        pauseMusic();
        if(AppUtils.isLanguageSelectable(this))
        {
            // The current language is captured before the dialog opens, so onClick can tell
            // whether a choice actually changed it.
            final String language = AppUtils.getLanguage(this);
            new LanguageDialog(this, new DialogInterface.OnClickListener()
            {
                private void onLanguageDialogDismiss(MessageDialog messageDialog, DialogInterface intf)
                {
                    // Only a confirmed change reports the event, clears the JSON cache, pauses
                    // music and restarts the whole process so the new language takes effect.
                    if(messageDialog.isConfirmed())
                    {
                        PaymentManager.reportEventWithPairs(
                            "language_changed",
                            "language",
                            AppUtils.getLanguage(SettingsActivity.this));

                        JsonRequest.clearCache(SettingsActivity.this, "", "");

                        if(musicBound && musicService != null)
                        {
                            musicService.pauseAll();
                        }
                        ProcessPhoenix.triggerRebirth(SettingsActivity.this);
                    }
                }

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if(!language.equals(AppUtils.getLanguage(
                        SettingsActivity.this)))
                    {
                        MessageDialog messageDialog = new MessageDialog(SettingsActivity.this, 5);
                        messageDialog.setOnDismissListener(
                            di -> onLanguageDialogDismiss(messageDialog, di));
                    }
                }
            });
        }
        else
        {
            // When the language cannot be selected, a ToastDialog is shown with false instead.
            new ToastDialog(this, false);
        }
    }

    public void helpButton(View v)
    {
        pauseMusic();
        // Set because help opens another screen. When the user comes back, onStart will not open
        // the purchase dialog.
        leaving = true;
        AppUtils.openHelp(this);
    }

    public void openRating(View v)
    {
        pauseMusic();
        ratingDialog = new RatingDialog(this);
    }

    public void soundButton(View v)
    {
        // pauseMusic runs before the toggle. The new state is then saved before the icon and the
        // bound service are updated.
        pauseMusic();
        soundOn = !soundOn;
        SoundPreferences.setSoundOn(this, soundOn);
        if(soundOn)
        {
            soundIcon.setImageResource(R.drawable.sound);
            if(musicBound && musicService != null)
            {
                musicService.resumeMusic();
            }
        }
        else
        {
            soundIcon.setImageResource(R.drawable.mute);
            if(musicBound && musicService != null)
            {
                musicService.pauseAll();
            }
        }
    }
}
