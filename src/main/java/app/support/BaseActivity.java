/*
 * Base activity that keeps its subclasses fullscreen and landscape in the language from
 * AppUtils.getLanguage, and routes touches to KKApplication.currentActivity while its own window
 * lacks focus. attachBaseContext and onCreate both call LocaleContextWrapper.setAppLocale, which
 * records the chosen Locale in a static field that onConfigurationChanged applies again later. The
 * focused flag, kept by onWindowFocusChanged, decides where dispatchTouchEvent sends each event.
 */
package app.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import ru.dalrira.KapukiKanuki.KKApplication;

public class BaseActivity extends AppCompatActivity {
	/**
	 * Static and shared by all subclasses; only setAppLocale sets it, and while it is null
	 * onConfigurationChanged leaves the configuration as it is.
	 */
	private static Locale locale;
	private boolean focused = false;

	/**
	 * Entry point for touches forwarded from an unfocused BaseActivity; any throwable from normal
	 * dispatch is swallowed and the event is reported as consumed.
	 */
	public boolean dispatchTouchEventSafely(MotionEvent event) {
		try {
			return super.dispatchTouchEvent(event);
		} catch (Throwable throwable) {
			return true;
		}
	}

	// Immersive sticky fullscreen with hidden navigation and status bars
	void hideSystemUi() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase, AppUtils.getLanguage(newBase)));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!focused) {
			// Without focus, touches are forwarded to the current activity instead
			if (KKApplication.currentActivity == null) return true;
			Activity activity = KKApplication.currentActivity.get();
			// The identity check stops an activity from forwarding to itself; either way the event
			// counts as consumed, even when no activity received it.
			if (activity instanceof BaseActivity && activity != this) ((BaseActivity) activity).dispatchTouchEventSafely(event);
			return true;
		}
		try {
			return super.dispatchTouchEvent(event);
		} catch (Throwable throwable) {
			return true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs after super so that the stored app language overrides the locale carried by the new
		// configuration, for example after a system language change.
		if (locale != null) {
			newConfig.locale = locale;
			Locale.setDefault(locale);
			getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
		}
	}

	/**
	 * Routes the persistable variant to the one-argument onCreate, so the same setup runs and the
	 * persistable bundle is ignored.
	 */
	@Override
	public void onCreate(Bundle bundle, PersistableBundle persistableBundle) {
		onCreate(bundle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		hideSystemUi();
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		this.focused = hasFocus;
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) hideSystemUi();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(1);
		// Done before super.onCreate, because requestWindowFeature must come before any content is
		// added.
		hideSystemUi();
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		Context ctx = getBaseContext();
		String language = AppUtils.getLanguage(ctx);
		LocaleContextWrapper.setAppLocale(ctx, language);

	}

	public static class LocaleContextWrapper extends ContextWrapper {
		public LocaleContextWrapper(Context base) {
			super(base);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public static Locale getLocaleApi24(Configuration config) {
			return config.getLocales().get(0);
		}

		public static Locale getLocaleLegacy(Configuration config) {
			return config.locale;
		}

		public static void setAppLocale(Context context, String language) {
			Resources res = context.getResources();
			Configuration config = res.getConfiguration();
			Locale currentLocale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getLocaleApi24(config) : getLocaleLegacy(config));

			// Only the language part is compared, so "en" against a current en_US locale returns
			// here and leaves the static locale unchanged; an empty language also changes nothing.
			if (language.equals("") || currentLocale.getLanguage().equals(language)) return;

			// onConfigurationChanged relies on this static write to keep the choice.
			locale = new Locale(language);
			Locale.setDefault(locale);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				setLocaleApi24(config, locale);
			} else {
				setLocaleLegacy(config, locale);
			}

			context.getResources().updateConfiguration(config, res.getDisplayMetrics());
		}

		@TargetApi(Build.VERSION_CODES.N)
		public static void setLocaleApi24(Configuration config, Locale locale) {
			config.setLocale(locale);
		}

		public static void setLocaleLegacy(Configuration config, Locale locale) {
			config.locale = locale;
		}

		public static ContextWrapper wrap(Context context, String language) {
			setAppLocale(context, language);
			return new LocaleContextWrapper(context);
		}
	}
}
