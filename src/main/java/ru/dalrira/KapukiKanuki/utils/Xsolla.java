/*
 * Wraps the login and subscription SDKs behind static methods that sign the device or an email
 * user in, fetch plans and the user's subscriptions, and launch the payment screen. Most calls
 * block the calling thread on a private lock until the SDK callback fires, so results come back as
 * return values, and UI work is posted back with runOnUiThread. init must run first: it opens the
 * preferences, initializes LoginApi and SubscriptionsApi, and fills the plan map that purchase and
 * getPriceLabels read. Account flags, the token, plans and subscriptions live in static fields
 * shared by every method, and results reach the single listener set by setListener.
 */
package ru.dalrira.KapukiKanuki.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.xsolla.android.login.entity.response.LinkEmailPasswordResponse;
import com.xsolla.android.payments.XPayments;
import com.xsolla.android.subscriptions.entity.request.PaystationSettings;
import com.xsolla.android.subscriptions.entity.request.SettingsRedirectPolicy;
import com.xsolla.android.subscriptions.entity.request.SettingsRedirectPolicyRedirectConditions;
import com.xsolla.android.subscriptions.entity.request.SettingsRedirectPolicyStatusForManualRedirection;
import com.xsolla.android.subscriptions.entity.request.SettingsUi;
import com.xsolla.android.subscriptions.entity.response.ListPlans;
import com.xsolla.android.subscriptions.entity.response.ListSubscriptions;
import com.xsolla.android.subscriptions.entity.response.PaymentLink;
import com.xsolla.android.subscriptions.entity.response.Period;
import com.xsolla.android.subscriptions.entity.response.PeriodUnit;
import com.xsolla.android.subscriptions.entity.response.Plan;
import com.xsolla.android.subscriptions.entity.response.PlanCharge;
import com.xsolla.android.subscriptions.entity.response.Subscription;

import io.ktor.utils.io.ByteReadChannel;

import app.support.AppUtils;
import app.support.Analytics;
import app.support.BaseActivity;
import app.billing.PaymentManager;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import login.LoginApi;
import login.SdkConfig;

import callbacks.ConfirmationCallback;
import callbacks.DeviceAuthCallback;
import callbacks.DeviceLinkCallback;
import callbacks.EmailStatusCallback;
import callbacks.LinkCallback;
import callbacks.LoginCallback;
import callbacks.RegisterCallback;

import network.ApiException;

import org.json.JSONObject;

import ru.dalrira.KapukiKanuki.views.MessageDialog;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import payment.PaymentToken;

import billing.SubscriptionsApi;

import handlers.PaymentLinkCallback;
import handlers.PlansCallback;
import handlers.PurchaseLinkCallback;
import handlers.SubscriptionsCallback;

public class Xsolla {

    /**
     * Outcome of a login or registration; toAuthResult maps server error codes onto these, and
     * Unknown covers every unmapped failure.
     */
    public enum AuthResult {
        Success,
        WrongPassword,
        WrongEmail,
        UserAlreadyExists,
        AccountNotConfirmed,
        WrongUsernameOrPassword,
        Unknown
    }

    public static final String planIdMonthly = AppUtils.unscramble("");
    public static final String planIdQuarterly = AppUtils.unscramble("");
    public static final String planIdYearly = AppUtils.unscramble("");
    /**
     * Persisted account flags, read from preferences in init and set to true by loadAccount and
     * the email status callbacks; nothing in this class sets them back to false.
     */
    private static boolean hasDeviceAccount = false;
    private static boolean hasEmailAccount = false;
    private static SharedPreferences prefs;

    private static final int kPaystationProjectId = 202461;

    /**
     * Subscriptions and plans keyed by the three plan id constants, chosen by period length (1, 3
     * or 12 months); entries are only ever put, never removed, so once any subscription is stored
     * hasSubscription stays true.
     */
    private static final Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();
    private static final Map<String, Plan> plans = new HashMap<String, Plan>();

    private static boolean trialAvailable = false;

    /**
     * Returns an empty string for a missing plan or when reading its charge throws, so callers
     * always get a label string.
     */
    private static String formatPlanPrice(Plan plan) {
        if (plan == null) return "";
        try {
            PlanCharge charge = plan.getCharge();
            return formatPrice(charge.getAmount(), charge.getCurrency());
        }
        catch (Throwable ignored) {}
        return "";
    }

    /**
     * Activity awaiting a payment result, held weakly so the payment flow does not keep it alive;
     * purchase sets it and checkPaymentResult reads it.
     */
    private static WeakReference<Activity> pendingActivity = new WeakReference<Activity>(null);

	public static boolean hasAccount() {
        // True only when both the device flag and the email flag are set.
        return hasDeviceAccount ? hasEmailAccount : false;
	}

	public static boolean hasSubscription() {
		// Counts any stored subscription, not one for a particular plan.
		return subscriptions.size() > 0;
	}

	public static void init(Context applicationContext) {

        // Restores the account flags saved by earlier runs before anything else reads them.
        prefs = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        hasDeviceAccount = prefs.getBoolean("DeviceIDAccountExists", false);
        hasEmailAccount = prefs.getBoolean("HasAccountEmail", false);

        LoginApi.init(
                applicationContext,
                new SdkConfig.Builder()
                        .setLocale("")
                        .setProjectId(2892)
                        .setAppId("login.example")
                        .setScheme("https")
                        .build()
        );
        SubscriptionsApi.init(kPaystationProjectId, false);

        // Blocks init until fetchPlans calls back with either plans or an error, so the plan map
        // is filled when init returns.
        final Object locker = new Object();

        SubscriptionsApi.fetchPlans(new PlansCallback() {
            @Override
            public void onError(Throwable throwable, String error_message) {
                synchronized (locker) {
                    locker.notify();
                }
            }

            @Override
            public void onPlans(ListPlans listPlans) {

                // Plans are classified by period alone: only month-based periods of 1, 3 or 12 are
                // kept, and a later plan with the same length replaces an earlier one.
                for (Plan plan : listPlans.getItems()) {
                    Period period = plan.getPeriod();
                    if (period.getUnit() == PeriodUnit.MONTH) {
                        switch (period.getValue()) {
                            case 1:
                                plans.put(planIdMonthly, plan);
                                // Only the monthly plan's trial period decides hasTrial.
                                if (plan.getTrialPeriod() != null && plan.getTrialPeriod() > 0)
                                    trialAvailable = true;
                                break;
                            case 3:
                                plans.put(planIdQuarterly, plan);
                                break;
                            case 12:
                                plans.put(planIdYearly, plan);
                                break;
                        }
                    }
                }

                // updatePriceDisplay does nothing when no listener has been set before init runs.
                updatePriceDisplay();

                synchronized (locker) {
                    locker.notify();
                }
            }
        }, null, null, null, null, null, locale);
        synchronized (locker) {
            try {
                locker.wait();
            }
            catch (InterruptedException e) {}
        }

		// A device account known from an earlier run is signed in again at once, which also blocks
		// init.
		if (hasDeviceAccount) {
			loadAccount();
		}

	}

	public static boolean hasToken() { 
		// The token is set by loadAccount or registerAccount; null and empty both count as absent.
		return !TextUtils.isEmpty(accessToken);
	}

	public static boolean hasTrial() {
		return trialAvailable;
	}

	public static int getInvalidId() {
        return -1;
	}

	private static void onAccessGranted(Activity activity) {
        // The dialog is shown only to users without a linked email.
        if (!hasEmailAccount)
            new MessageDialog(activity, 7);

		if (listener != null) 
			listener.onSubscriptionChanged(true,""	);
	}

	private static void onAccessDenied(Activity activity) {
		if (listener != null) 
			listener.onSubscriptionChanged(false, "");
		new MessageDialog(activity, 18);
	}

	private static void showSubscribe(Activity activity) {
		new MessageDialog(activity, 10);
	}

	private static void showManage(Activity activity) {
		new MessageDialog(activity, 11);
		if (listener != null) 
			listener.onAccessChanged(true,"");
	}

	/**
	 * These notify helpers dereference listener directly, so their callers check it for null
	 * before posting them.
	 */
	private static void notifyLoginFailed() {
		listener.onSubscriptionChanged(false, "");
	}

	private static void notifySubscriptionFailed() {
		listener.onSubscriptionChanged(false, "");
	}

	private static void notifyLoggedIn() {
		listener.onSubscriptionChanged(true, "");
	}

	private static void showPurchaseDone(final Activity activity) {
		new MessageDialog(activity, 6);
        if (listener != null) {
            activity.runOnUiThread(() -> notifyLoggedIn());
        }
	}

	private static void notifyPlanMissing() {
		listener.onSubscriptionChanged(false, "");
	}

	/**
	 * Blocks the calling thread until the login callback arrives and returns the mapped outcome.
	 */
	public static AuthResult loginWithEmail(Activity activity, String mail, String password) {
		final Object locker = new Object();
		// A single-element array lets the anonymous callback write the result that the waiting
		// thread returns.
		final AuthResult[] result = { AuthResult.Unknown };
		LoginApi.loginWithEmail(mail, password, mail, false, new LoginCallback() {
			@Override
			public void onError(Throwable throwable, String error_message) {
				result[0] = toAuthResult(throwable);
				synchronized (locker) {
					locker.notify();
				}
			}

			@Override
			public void onSuccess(LinkEmailPasswordResponse linkEmailPasswordResponse) {
				result[0] = AuthResult.Success;
				synchronized (locker) {
					locker.notify();
				}
			}
		});
		synchronized (locker) {
			try {
				locker.wait();
			}
			catch (InterruptedException e) {}
		}
		return result[0];
	}

	/**
	 * Registers, then links the new account and stores the access token if linking succeeds; the
	 * return value comes from registration alone, and the link step only decides whether
	 * accessToken is set.
	 */
	public static AuthResult registerAccount(Activity activity, String mail, String password) {
		final Object locker = new Object();
		final AuthResult[] result = { AuthResult.Unknown };

		LoginApi.registerWithEmail(mail, password, new RegisterCallback() {
			@Override
			public void onError(Throwable throwable, String error_message) {
				result[0] = toAuthResult(throwable);
				synchronized (locker) {
					locker.notify();
				}
			}

			@Override
			public void onSuccess() {
				result[0] = AuthResult.Success;
				synchronized (locker) {
					locker.notify();
				}
			}
		});

		synchronized (locker) {
			try {
				locker.wait();
			}
			catch (InterruptedException e) {}
		}

		// Linking runs only after a successful registration and reuses the same lock for a second
		// wait.
		if (result[0] == AuthResult.Success) {
			LoginApi.linkAccount(new LinkCallback() {
				@Override
				public void onError(Throwable throwable, String error_message) {
					synchronized (locker) {
						locker.notify();
					}
				}

				@Override
				public void onSuccess() {
					accessToken = LoginApi.getAccessToken();
					synchronized (locker) {
						locker.notify();
					}
				}
			});
			synchronized (locker) {
				try {
					locker.wait();
				} catch (InterruptedException e) {}
			}
		}
		return result[0];
	}


	/**
	 * Extracts the server's error code from an ApiException body; any other throwable, an unmapped
	 * code, or a failure while reading or parsing yields Unknown.
	 */
	private static AuthResult toAuthResult(Throwable throwable) {
		AuthResult result = AuthResult.Unknown;
		try {
			if (throwable instanceof ApiException == false) return result;
			ApiException e = (ApiException) throwable;
			ByteReadChannel bodyContentChannel = e.getResponse().getContent();
			// The buffer is sized to the bytes already available in the response channel, and both
			// the read's return value and its resumption are ignored.
			byte[] buffer = new byte[bodyContentChannel.getAvailableForRead()];
			bodyContentChannel.readAvailable(buffer, 0, buffer.length, new Continuation<Integer>() {
				@Override
				public CoroutineContext getContext() {
					return EmptyCoroutineContext.INSTANCE;
				}

				@Override
				public void resumeWith(Object o) {
				}
			});
			String responseBody = new String(buffer, StandardCharsets.UTF_8);
			JSONObject obj = new JSONObject(responseBody);
			if (obj.has("error")) {
				// Example: a body whose error.code is "003-003" or "003-004" gives
				// UserAlreadyExists; a body without an error key keeps Unknown.
				switch (obj.getJSONObject("error").optString("code")) {
					case "003-001":
						result = AuthResult.WrongUsernameOrPassword;
						break;
					case "0":
						result = AuthResult.WrongPassword;
						break;
					case "010-018":
						result = AuthResult.WrongEmail;
						break;
					case "003-003":
					case "003-004":
						result = AuthResult.UserAlreadyExists;
						break;
					case "003-007":
						result = AuthResult.AccountNotConfirmed;
						break;
				}
			}
		}
		catch (Throwable ex) {
			AppUtils.logError(ex);
			Analytics.logException(ex);
		}
		return result;
	}

	private static void updatePriceDisplay() {
		if (listener == null) 
			return;
		listener.onPriceChanged(formatPlanPrice(plans.get(planIdMonthly)));
	}

    /**
     * Set by loadAccount or registerAccount and handed to SubscriptionsApi before each
     * subscription fetch.
     */
    private static String accessToken;
    /**
     * Passed to fetchPlans and to both payment requests.
     */
    private static String locale = "";
	private static PurchaseHandler.PurchaseListener listener;

	private static void checkPaymentResult(boolean result) {
		// Returns when the activity is gone or none is pending; openPaymentPage clears the
		// reference and never sets it, so its results end here.
		Activity activity = pendingActivity.get();
		if (activity==null) return;
		// poll for the new subscription for up to ten seconds
		if (!result)
			for (int i=0;i<10;i++) {
				try {
					loadSubscriptions();
					if (hasSubscription()) {
						result = true;
						break;
					}
					Thread.sleep(1000);
				}
				catch (Throwable e) {
					break;
				}
			}
		if (result) {
			// Refetched on success so the map includes the subscription just bought.
			loadSubscriptions();
			activity.runOnUiThread(() -> onAccessGranted(activity));
		}
		else
			activity.runOnUiThread(() -> onAccessDenied(activity));
	}

	public static void requestEmailConfirmation(Activity activity, String email) {
		// Does not block; errors are shown as received, and success posts the confirmation dialog
		// to the UI thread.
		LoginApi.sendConfirmation(email, new ConfirmationCallback() {
			@Override
			public void onError(Throwable throwable, String error_message) {
				AppUtils.showError(error_message);
			}

			@Override
			public void onSuccess() {
				activity.runOnUiThread(() -> showConfirmation(activity));
			}

			private void showConfirmation(Activity activity) {
                new MessageDialog(activity, 21);
			}
		});
	}

	/**
	 * Ensures a token and loaded subscriptions and returns silently if either step fails, then
	 * shows the subscribe or the manage dialog depending on whether any subscription exists.
	 */
	public static void openSubscriptions(final Activity activity) {

		if (!hasToken()) {
			if (!loadAccount()) return;
		}

		if (!hasSubscription()) {
			if (!loadSubscriptions()) return;
		}

		if (!hasSubscription())
			activity.runOnUiThread(() -> showSubscribe(activity));
		else
			activity.runOnUiThread(() -> showManage(activity));
	}

	public static void setListener(PurchaseHandler.PurchaseListener listener) {
		Xsolla.listener = listener;
	}

	// access results reach this listener beside the store's own (PaymentManager's)
	public static void requestAccess(PurchaseHandler.PurchaseListener accessListener) {
		PaymentManager.setAccessListener(accessListener);
	}

	/**
	 * The item argument picks the plan: 1 is monthly, 2 quarterly, 3 yearly. Each failed step
	 * tells the listener and stops, and an already owned plan shows the done dialog instead of
	 * paying. Blocks while the account and subscriptions load.
	 */
	public static void purchase(final Activity activity, int item) {

		if (!hasToken()) {
			if (!loadAccount()) {
				if (listener != null) 
					activity.runOnUiThread(() -> notifyLoginFailed());
				return;
			}
		}

		// Subscriptions are fetched only when none are stored; a successful fetch that finds none
		// still continues to payment.
		if (!hasSubscription()) {
			if (!loadSubscriptions()) {
				if (listener != null) 
					activity.runOnUiThread(() -> notifySubscriptionFailed());
				return;
			}
		}

		String planId = planIdForOption(item);

		// Example: item 4 gives a null planId, which matches no subscription and no plan, so the
		// listener gets notifyPlanMissing.
		if (subscriptions.containsKey(planId)) {
			activity.runOnUiThread(() -> showPurchaseDone(activity));
			return;
		}

		Plan plan = plans.get(planId);

		if (plan == null)  {
			if (listener != null) 
				activity.runOnUiThread(() -> notifyPlanMissing());
			return;
		}

		// Settings for the hosted payment page: a dark theme, an app return URI and a redirect
		// policy accepting any condition and any status, passed positionally in the constructors'
		// parameter order.
		PaystationSettings paystationSettings = new PaystationSettings(
				true,
				new SettingsUi(null, "ps4-default-dark", null, null, null, null, null, null),
				null,
				null,
				null,
				null,
				"app://xpayment.ru.projectfirst.kapukikanuki",
				new SettingsRedirectPolicy(SettingsRedirectPolicyRedirectConditions.ANY, 15, SettingsRedirectPolicyStatusForManualRedirection.ANY, null));

		SubscriptionsApi.createPayment(new PurchaseLinkCallback() {
            @Override
            public void onError(Throwable throwable, String error_message) {

            }

            @Override
            public void onLink(PaymentLink paymentLink) {
                // The payment UI is opened with the access_token query parameter taken from the
                // returned link, not with the link itself.
                String paymentAccessToken = Uri.parse(paymentLink.getLink()).getQueryParameter("access_token");
                Intent payment = XPayments.createIntentBuilder(activity).accessToken(new PaymentToken(paymentAccessToken)).isSandbox(false).setRedirectUriHost("").setRedirectUriScheme("app").build();

                // Stored before launch so checkPaymentResult can find the activity when the proxy
                // reports back.
                pendingActivity = new WeakReference<Activity>(activity);
                // The payment intent travels inside the proxy's "intent" extra, and the proxy
                // starts it for a result.
                Intent intent = new Intent(activity, XPaymentsProxy.class);
                intent.putExtra("intent", payment);
                activity.startActivity(intent);
            }
        }, plan.getPlanExternalId(), paystationSettings, locale);

	}

    /**
     * Intermediate activity that launches the payment intent for a result, hands the outcome to
     * checkPaymentResult, then closes.
     */
    public static class XPaymentsProxy extends BaseActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            // onActivityResult does not check the request code, so any result returned here is
            // treated as the payment's.
            Intent paymentIntent=(Intent)getIntent().getParcelableExtra("intent");
            startActivityForResult(paymentIntent, 1);
        }

        private static void reportResult(boolean ok) {
            Xsolla.checkPaymentResult(ok);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            AppUtils.consumeResult(data);
            // Success means the payment result carries a non-empty invoice id; a null data intent
            // counts as failure.
            boolean ok=!TextUtils.isEmpty(data!=null?((XPayments.Result)data.getParcelableExtra("result")).getInvoiceId():null);
            // checkPaymentResult may poll and sleep for seconds, so it runs off the UI thread.
            AsyncTask.execute(() -> { reportResult(ok); });
            finish();
        }
    }

    /**
     * Opens the account-level payment page without a plan. Failures before launch, including an
     * error callback or an exception while building the intent, end without notifying anyone.
     * Clearing pendingActivity makes checkPaymentResult ignore the result of this flow.
     */
    public static void openPaymentPage(final Activity activity) {
        pendingActivity = new WeakReference<Activity>(null);

		if (!hasToken()) {
			if (!loadAccount()) return;
		}
		if (!hasSubscription()) {
			if (!loadSubscriptions()) return;
		}

		PaystationSettings paystationSettings = new PaystationSettings(
				true,
				new SettingsUi(null, "ps4-default-dark", null, null, null, null, null, null),
				null,
				null,
				null,
				null,
				null,
				null
		);

        SubscriptionsApi.createPaymentForAccount(new PaymentLinkCallback() {
            @Override
            public void onError(Throwable throwable, String error_message) {

            }

            @Override
            public void onLink(PaymentLink paymentLink) {
                try {
                    String paymentAccessToken = Uri.parse(paymentLink.getLink()).getQueryParameter("access_token");
                    Intent intent = XPayments.createIntentBuilder(activity)
                            .accessToken(new PaymentToken(paymentAccessToken))
                            .isSandbox(false)
                            .build();
                    Intent i = new Intent(activity,XPaymentsProxy.class);
                    i.putExtra("intent", intent);
                    activity.startActivity(i);
                } catch (Throwable ignored) {
                }
            }
        }, paystationSettings, locale);
	}

	/**
	 * Blocks until the email status arrives; a non-empty reply marks and persists the email
	 * account, while an error or an empty reply leaves the flag unchanged.
	 */
	public static void syncEmailStatus() {
		final Object locker = new Object();
		LoginApi.getEmailStatus(new EmailStatusCallback() {
			@Override
			public void onError(Throwable throwable, String error_message) {
				synchronized (locker) {
					locker.notify();
				}
			}

			@Override
			public void onSuccess(String s) {
				if (!TextUtils.isEmpty(s)) {
					hasEmailAccount = true;
					prefs.edit().putBoolean("HasAccountEmail", true).commit();
				}
				synchronized (locker) {
					locker.notify();
				}
			}
		});
		synchronized (locker) {
			try {
				locker.wait();
			}
			catch (InterruptedException e) {}
		}
	}

	/**
	 * Signs the device in, linking the device account first when LoginApi reports the device as
	 * linked, and waits for that chain to finish; returns whether a token is now held.
	 */
	private static boolean loadAccount() {

		try {
			final Object locker = new Object();
			LoginApi.authenticateDevice(new DeviceAuthCallback() {
				@Override
				public void onError(Throwable throwable, String error_message) {
					synchronized (locker) {
						locker.notify();
					}
				}

				@Override
				public void onSuccess() {
					if (LoginApi.isDeviceLinked()) {
						LoginApi.linkDeviceAccount(new DeviceLinkCallback() {
							@Override
							public void onError(Throwable throwable, String error_message) {
								synchronized (locker) {
									locker.notify();
								}
							}

							@Override
							public void onSuccess() {
								accessToken = LoginApi.getAccessToken();
								synchronized (locker) {
									locker.notify();
								}
							}
						});
					}
					else {
						accessToken = LoginApi.getAccessToken();
						synchronized (locker) {
							locker.notify();
						}
					}
				}
			});
			synchronized (locker) {
				try {
					locker.wait();
				} catch (InterruptedException e) {}
			}
			// The device flag is persisted only after a token was obtained, so init signs in again
			// on the next launch.
			if (!TextUtils.isEmpty(accessToken)) {
				hasDeviceAccount = true;

				prefs.edit()
						.putBoolean("DeviceIDAccountExists", true)
						.commit();
			}
		}
		catch (Throwable e) {
			AppUtils.logError(e);
			Analytics.logException(e);
		}

		// This email status check is not waited for, so hasEmailAccount may change after
		// loadAccount has returned.
		LoginApi.getEmailStatus(new EmailStatusCallback() {
			@Override
			public void onError(Throwable throwable, String error_message) {
			}

			@Override
			public void onSuccess(String s) {
				if (!TextUtils.isEmpty(s)) {
					hasEmailAccount = true;
					prefs.edit().putBoolean("HasAccountEmail", true).commit();
				}
			}
		});

		return hasToken();
	}

	/**
	 * Returns true only when the fetch succeeded, even if it found no subscriptions; it returns
	 * false when there is no token, when the fetch errors, or when the wait is interrupted.
	 */
	private static boolean loadSubscriptions() {
		if (!hasToken()) return false;
		final boolean[] result = {false};
		// The subscription API needs the current token set before fetching.
		SubscriptionsApi.setAccessToken(accessToken);

		final Object locker = new Object();
		SubscriptionsApi.fetchSubscriptions(new SubscriptionsCallback() {
			@Override
			public void onError(Throwable throwable, String error_message) {
				synchronized (locker) {
					locker.notify();
				}
			}

			@Override
			public void onSubscriptions(ListSubscriptions listSubscriptions) {
				for (Subscription subscription : listSubscriptions.getItems()) {
					Period period = subscription.getPeriod();
					if (period.getUnit() == PeriodUnit.MONTH) {
						switch (period.getValue()) {
							case 1:
								subscriptions.put(planIdMonthly, subscription);
								break;
							case 3:
								subscriptions.put(planIdQuarterly, subscription);
								break;
							case 12:
								subscriptions.put(planIdYearly, subscription);
								break;
						}
					}
				}
				synchronized (locker) {
					result[0] = true;
					locker.notify();
				}
			}
		});
		synchronized (locker) {
			try {
				locker.wait();
			}
			catch (InterruptedException e) {
			}
		}
		return result[0];
	}

	/**
	 * Returns true and reports access when a subscription is stored. Without any saved account
	 * flag, or when sign-in fails, it reports no access. When the subscription fetch itself fails,
	 * it returns false without calling the listener.
	 */
	public static boolean checkAccess(Activity activity) {

		if (!hasDeviceAccount && !hasEmailAccount) {
			if (listener != null)
				listener.onAccessChanged(false, "");
			return false;
		}

		if (!hasToken()) {
			if (!loadAccount()) {
				if (listener != null)
					listener.onAccessChanged(false, "");
				return false;
			}
		}

		if (!hasSubscription()) {
			if (loadSubscriptions())
				if (!hasSubscription()) {
					if (listener != null)
						listener.onAccessChanged(false, "");
					return false;
				}
		}

		if (hasSubscription()) {
			if (listener != null)
				listener.onAccessChanged(true, "");
			return true;
		}

		return false;
	}

    @SuppressLint("DefaultLocale")
    private static String formatPrice(double price, String currency) {
        // Truncates toward zero to test for a fractional part: 4.0 takes the whole-number branch
        // and 4.49 the decimal one.
        double v = (long)price;
        String c = currency.equals("") ? "" : currency;
        return (price-v)==0 ? String.format("", (long)price, c) : String.format("", price, c);
    }

	public static String[] getPriceLabels() {
		// The defaults stay in place for any plan that init did not fetch; the order is monthly,
		// quarterly, yearly.
		String[] result = {"$1.99", "$4.49", "$11.99"};
		Plan plan;
		if ((plan = plans.get(planIdMonthly)) != null)
			result[0] = formatPlanPrice(plan);
		if ((plan = plans.get(planIdQuarterly)) != null)
			result[1] = formatPlanPrice(plan);
		if ((plan = plans.get(planIdYearly)) != null)
			result[2] = formatPlanPrice(plan);
		return result;
	}

	/**
	 * Maps purchase options 1 to 3 onto the plan ids; any other value yields null.
	 */
	private static String planIdForOption(int option) {
		String planId = null;
		switch (option) {
			case 1:
				planId = planIdMonthly;
				break;
			case 2:
				planId = planIdQuarterly;
				break;
			case 3:
				planId = planIdYearly;
				break;
		}
		return planId;
	}

}
