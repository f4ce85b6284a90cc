/*
 * Shows a non-cancelable offer dialog with a purchase button and a close button that fades in
 * late, and reports the choice to a PurchaseDialog.Listener. A static flag stops a second instance
 * from setting itself up while one is showing. The flag is cleared on dismiss, or when showing
 * fails.
 */
package ru.dalrira.KapukiKanuki.views;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import app.billing.PaymentManager;
import app.dialogs.BaseDialog;
import app.support.AppUtils;

import ru.dalrira.KapukiKanuki.R;

public class DiscountDialog extends BaseDialog {

    /**
     * Shared by all instances; an instance built while it is true returns early and is never
     * shown.
     */
    private static boolean shown = false;

    private final int startDelay = 3000;

    public DiscountDialog(Context context, PurchaseDialog.Listener listener) {
        super(context, 2131558450);

        if (shown) {
            return;
        }

        shown = true;

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        View closeButton = findViewById(2131361947);
        Button purchaseButton = findViewById(R.id.btnPrimary);

        closeButton.setOnClickListener(view -> onCloseClick(listener, view));
        purchaseButton.setOnClickListener(view -> onPurchaseClick(listener, view));

        setOnDismissListener(DiscountDialog::onDialogDismissed);

        PaymentManager.reportEvent("discount_dialog_created");

        try {
            show();
            // The close button fades in after a delay
            closeButton.setAlpha(0);
            closeButton.setVisibility(View.VISIBLE);
            // Fades from 0 to 1 over 300 ms after the 3000 ms delay, so the close button becomes
            // usable after about 3.3 seconds.
            closeButton.animate().alpha(1).setDuration(300).setStartDelay(startDelay);
        } catch (Exception err) {
            AppUtils.logError(err);
            shown = false;
        }
    }

    private void onCloseClick(PurchaseDialog.Listener listener, View view) {
        // Dismissing first means the static flag is already cleared when the listener runs.
        dismiss();
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void onPurchaseClick(PurchaseDialog.Listener listener, View view) {
        dismiss();
        if (listener != null) {
            // Passes the same value PurchaseDialog sends when its third option is selected.
            listener.onConfirm(3);
        }
    }

    private static void onDialogDismissed(DialogInterface dialog) {
        shown = false;
    }
}
