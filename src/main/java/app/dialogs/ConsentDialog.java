/*
 * Shows a non-cancelable consent dialog whose body is a transparent WebView. The WebView renders a
 * string resource inside an HTML template with a bundled font, alongside revoke and terms texts
 * with clickable links. Accepting records explicit consent in KKApplication and in the "Settings"
 * preferences, runs the optional action, then dismisses. A failure during setup is logged and the
 * dialog is not shown.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.qonversion.android.sdk.R;

import app.billing.PaymentManager;

import app.support.AppUtils;

import ru.dalrira.KapukiKanuki.KKApplication;

public class ConsentDialog  extends BaseDialog {


    public ConsentDialog(Context context, Runnable action, Drawable backDrawable) {
        super(context, 2131558446);
        try {
            // With cancel disabled, back presses cannot close the dialog; accept is the only exit
            // wired here.
            setCancelable(false);
            final Button acceptBtn = findViewById(ru.dalrira.KapukiKanuki.R.id.accept);
            WebView text = findViewById(R.id.text);
            Resources res = getContext().getResources();
            text.getSettings().setDefaultFontSize(res.getInteger(2131427332));
            text.setBackgroundColor(0x0);
            // The base URL points at the app's font resources so the relative @font-face source
            // resolves. The %% in text-indent is an escape for String.format and becomes 5% in the
            // output. %s receives the string resource as raw HTML.
            text.loadDataWithBaseURL("file:///android_res/font/",
                    String.format("<html>\n" +
                            "<head>\n" +
                            "<style type=\"text/css\">\n" +
                            "  @font-face {\n" +
                            "      font-family: font;\n" +
                            "      src: url(\"neuron_extra_bold.otf\");\n" +
                            "   }\n" +
                            "  body {\n" +
                            "    font-family: font;\n" +
                            "    color: white;\n" +
                            "  }\n" +
                            "  b {\n" +
                            "    color: black;\n" +
                            "  }\n" +
                            "  p { text-indent: 5%%; margin: 0;}\n" +
                            "</style>\n" +
                            "</head>\n" +
                            "<body>\n" +
                            "%s\n" +
                            "</body>\n" +
                            "</html>", getContext().getString(2131820628)),
                    "text/html", "UTF-8", null);

            // The background drawable goes on the accept button's parent, which must be a
            // ViewGroup, or the cast throws and is logged.
            ViewGroup btnWrapper = (ViewGroup)acceptBtn.getParent();
            if (backDrawable != null) {
                btnWrapper.setBackground(backDrawable);
            }

            acceptBtn.setOnClickListener(btn -> acceptConsent(action, btn));

            TextView revoke = findViewById(ru.dalrira.KapukiKanuki.R.id.revoke);
            revoke.setMovementMethod(LinkMovementMethod.getInstance());
            TextView terms = findViewById(ru.dalrira.KapukiKanuki.R.id.terms);
            terms.setMovementMethod(LinkMovementMethod.getInstance());

            PaymentManager.reportEvent("consent_dialog_created");
            show();
        } catch (Throwable t) {
            AppUtils.logException(t);
        }

    }

    private void acceptConsent(Runnable action, View acceptBtn) {
        KKApplication.consentStatus = KKApplication.ConsentStatus.EXPLICIT_YES;
        SharedPreferences prefs = getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the value is stored before action runs. The stored
        // value is the enum ordinal, so reordering ConsentStatus changes what saved values mean.
        prefs.edit().putInt("consent_status", KKApplication.consentStatus.ordinal()).commit();

        if (action != null) {
            action.run();
        }
        this.dismiss();
    }
}
