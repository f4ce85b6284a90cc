/*
 * Collects an email and password and records which button closed the dialog, so the caller can
 * read getResult, getEmail and getPassword after dismissal. Save and pay both run
 * validatePassword, which calls validateEmail, so each click stores the current field text before
 * checking it. The forget button validates only the email, then opens a MessageDialog; a confirmed
 * dismissal of that dialog requests email confirmation for the stored email.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.billing.PaymentManager;

import ru.dalrira.KapukiKanuki.R;
import ru.dalrira.KapukiKanuki.utils.Xsolla;
import ru.dalrira.KapukiKanuki.views.MessageDialog;

public class AccountDialog extends BaseDialog {

    private String email;
    private String password;

    /**
     * Stays -1 unless save or pay passed validation; in those cases it holds that button's view
     * id.
     */
    private int result = -1;

    private final EditText emailField;
    private final EditText passwordField;

    public AccountDialog(Context context) {
        super(context, 2131558447);

        View view = findViewById(R.id.close);
        if (view != null) {
            view.setOnClickListener(v -> onCancelClick(v));
        }

        view = findViewById(R.id.save_button);
        if (view != null) {
            view.setOnClickListener(v -> onSaveClick(v));
        }

        view = findViewById(R.id.pay_button);
        if (view != null) {
            // The pay button is hidden when the shop is inactive and restore is available.
            // Otherwise it is disabled unless Xsolla reports a token and a subscription but no
            // account, and only that case gets a click handler.
            if (!PaymentManager.isShopActive() && PaymentManager.isRestoreAvailable()) {
                view.setVisibility(View.GONE);
            } else if (!Xsolla.hasToken() || !Xsolla.hasSubscription() || Xsolla.hasAccount()) {
                view.setEnabled(false);
            } else {
                view.setOnClickListener(v -> onPayClick(v));
            }
        }

        view = findViewById(R.id.forget_button);
        if (view != null) {
            view.setOnClickListener(v -> showConfirmation(context, v));
        }

        emailField = findViewById(R.id.emailField);
        passwordField = findViewById(R.id.passwordField);

        show();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onSaveClick(View view) {
        if (!validatePassword()) {
            return;
        }
        result = R.id.save_button;
        dismiss();
    }

    private void onPayClick(View view) {
        if (!validatePassword()) {
            return;
        }
        result = R.id.pay_button;
        dismiss();
    }

    private void onPaymentDismissed(MessageDialog dialog, DialogInterface dialogInterface) {
        // Any other dismissal of the message dialog leaves this dialog open.
        if (dialog.isConfirmed() && dialog.getClickedButtonId() == R.id.confirm) {
            Xsolla.requestEmailConfirmation(findActivity(getContext()), email);
            dismiss();
        }
    }

    private void showConfirmation(Context context, View v) {
        if (!validateEmail())
            return;
        // The fromHtml overload that takes a mode flag exists only from API 24 (N), so older
        // versions use the single-argument form.
        Spanned message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(context.getString(2131820860, email), Html.FROM_HTML_MODE_COMPACT)
                : Html.fromHtml(context.getString(2131820860, email));
        MessageDialog dialog = new MessageDialog(context, message);
        dialog.setOnDismissListener(dlgIfc -> onPaymentDismissed(dialog, dlgIfc));
    }

    private boolean validatePassword() {
        password = passwordField.getText().toString();

        if (!validateEmail()) {
            return false;
        }
        // For example, "abcde" (5 chars) fails and shows the password toast, while "abcdef"
        // passes.
        if (!TextUtils.isEmpty(password) && password.length() >= 6) {
            return true;
        }
        Toast.makeText(getContext(), 2131820853, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Each failure shows its own toast, and email keeps the typed text even when it is invalid.
     */
    private boolean validateEmail() {
        email = emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getContext(), 2131820852, Toast.LENGTH_LONG).show();
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getContext(), 2131820866, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public int getResult() {
        return result;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

}
