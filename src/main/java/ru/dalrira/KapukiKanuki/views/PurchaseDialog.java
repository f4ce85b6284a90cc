/*
 * Builds a three-option purchase dialog. It fills price and title labels from the shop item ids,
 * then preselects and disables options by shop count. It rewrites the footer's links into in-app
 * actions and shows itself. The chosen option number, 1 to 3, is kept in selectedOption and given
 * to the Listener on confirm. Close, back press or any other dismiss without a button reports
 * onCancel through the actionTaken flag. A static flag keeps a second instance from setting up
 * while one is showing.
 */
package ru.dalrira.KapukiKanuki.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.billing.PaymentManager;
import app.dialogs.BaseDialog;
import app.support.Analytics;
import app.support.AppUtils;
import app.support.CrossPromoManager;

import ru.dalrira.KapukiKanuki.R;

public class PurchaseDialog extends BaseDialog {
    Context context;
    private Listener listener;

    /**
     * Set by the confirm and close buttons before they dismiss, so onDismissed can tell a button
     * dismiss from a back press.
     */
    private boolean actionTaken;
    private int selectedOption;
    /**
     * Option containers in display order; index i is option number i + 1.
     */
    private final View[] optionViews = new View[3];
    private static boolean dialogShowing = false;

    public PurchaseDialog(Context context) {
        super(context, 2131558468);

        // Check for small screen
        View dialogView = findViewById(R.id.dialogLayout);
        // Measured without constraints, so h is the layout's natural height; a layout taller than
        // the screen is scaled to 90%.
        dialogView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int h = dialogView.getMeasuredHeight();
        int sh = AppUtils.getScreenHeight();
        if (h > sh) {
            dialogView.setScaleX(0.9f);
            dialogView.setScaleY(0.9f);
        }

        // This check comes after the scaling step, so a duplicate instance is scaled but left
        // unwired and unshown.
        if (dialogShowing) {
            return;
        }

        this.context = context;

        dialogShowing = true;
        actionTaken = false;

        setCancelable(true);
        setCanceledOnTouchOutside(false);

        Button subscribeButton = findViewById(R.id.btnPrimary);
        subscribeButton.setAllCaps(false);
        subscribeButton.setOnClickListener(this::onConfirmClick);

        // This label is replaced again further down when the shop count is 1 to 3.
        if (CrossPromoManager.getRetryDelay() == 2) {
            subscribeButton.setText(R.string.labelFreeTrial);
        }

        findViewById(2131361918).setOnClickListener(this::onCloseClick);

        // Format prices
        String[] itemIds = PaymentManager.getShopItemIds();
        // Five entries per option: price view, price format, title view, title format and option
        // container; option i reads indices i*5 to i*5+4, so the second option (i = 1) uses 5 to
        // 9.
        int[] priceLabelIds = new int[]{
                R.id.textViewPrice, R.string.labelPrice, R.id.textViewTitle, R.string.labelTitle, R.id.rectWidthOption,
                R.id.textView2Price, R.string.label2Price, R.id.textView2Title, R.string.label2Title, R.id.rect2WidthOption,
                R.id.textView3Price, R.string.label3Price, R.id.textView3Title, R.string.label3Title, R.id.rect3WidthOption
        };
        // Needs at least three item ids; a null id is shown as an empty string.
        for (int i = 0; i < 3; i += 1) {
            String itemId = itemIds[i];
            if (itemId == null) {
                itemId = "";
            }

            ((TextView) findViewById(priceLabelIds[i * 5 + 0])).setText(getContext().getString(priceLabelIds[i * 5 + 1], formatPrice(itemId)));
            ((TextView) findViewById(priceLabelIds[i * 5 + 2])).setText(getContext().getString(priceLabelIds[i * 5 + 3], formatPrice(itemId)));
            optionViews[i] = findViewById(priceLabelIds[i * 5 + 4]);
            optionViews[i].setOnClickListener(optionClickListener);
        }

        // Select options
        int shopCount = PaymentManager.getShopCount();
        // Count 1 selects option 3 and disables 1, count 2 selects 3 and disables 2, count 3
        // selects 2 and disables 3, and any other count selects 3 with none disabled.
        switch (shopCount) {
            case 1: {
                optionViews[2].setSelected(true);
                optionViews[0].setEnabled(false);
                selectedOption = 3;
                break;
            }
            case 2: {
                optionViews[2].setSelected(true);
                optionViews[1].setEnabled(false);
                selectedOption = 3;
                break;
            }
            case 3: {
                optionViews[1].setSelected(true);
                optionViews[2].setEnabled(false);
                selectedOption = 2;
                break;
            }
            default:
                optionViews[2].setSelected(true);
                selectedOption = 3;
                break;
        }

        if (shopCount >= 1 && shopCount <= 3) {
            subscribeButton.setText(R.string.labelSubscribe);
        }

        setOnDismissListener(this::onDismissed);

        try {
            TextView link = findViewById(R.id.textViewFooter);

            // A count of -1 keeps the layout's footer text and padding; any other count swaps in
            // the purchase description with spaceSmall extra padding above and below.
            if (shopCount != -1) {
                link.setText(R.string.labelPurchaseDescription);

                // Add padding
                Resources r = context.getResources();
                float height = r.getDimensionPixelSize(R.dimen.spaceSmall);
                link.setPadding(0, (int) (link.getPaddingTop() + height), 0, (int) (link.getPaddingBottom() + height));
            }

            // The cast needs styled text; plain text throws here, the error is logged below, and
            // the footer links stay as they were.
            SpannedString s = (SpannedString) link.getText();
            SpannableString spannable = new SpannableString(s);
            URLSpan[] urls = spannable.getSpans(0, spannable.length(), URLSpan.class);
            // Each URLSpan is replaced by a MyUrlSpan over the same range, so taps run MyUrlSpan's
            // actions instead of opening the URL.
            for (URLSpan span : urls) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                spannable.removeSpan(span);
                MyUrlSpan urlSpan = new MyUrlSpan(span.getURL(), findActivity(context));
                spannable.setSpan(urlSpan, start, end, 0);
            }
            link.setText(spannable);

            link.setMovementMethod(LinkMovementMethod.getInstance());
            link.setLinksClickable(true);
        } catch (Throwable err) {
            Analytics.logException(err);
        }

        // Hide left icon when the shop is unavailable
        try {
            View icon = findViewById(R.id.dialogLeftIcon);
            // A layout without the icon view is skipped.
            if (icon != null && !PaymentManager.isShopAvailable()) {
                icon.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable err) {
            Analytics.logException(err);
        }

        try {
            show();
        } catch (Exception err) {
            AppUtils.logError(err);
            // Resetting the flag lets a later instance show after this one failed.
            dialogShowing = false;
        }
    }

    private void onConfirmClick(View view) {
        actionTaken = true;
        dismiss();

        if (listener != null) {
            listener.onConfirm(selectedOption);
        }
    }

    private void onCloseClick(View view) {
        actionTaken = true;
        dismiss();

        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Runs on every dismiss, including the button ones; only a dismiss without a button press,
     * such as back, reports a cancel.
     */
    private void onDismissed(DialogInterface dialogInterface) {
        dialogShowing = false;

        if (!actionTaken) {
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    /**
     * Strips a zero fraction: "4,00 €" becomes "4 €" and "$4.00" becomes "$4"; a comma is checked
     * before a dot, and "$4.99" is unchanged.
     */
    static String formatPrice(String value) {
        if (value.contains(",")) {
            return value.replace(",00", "");
        } else if (value.contains(".")) {
            return value.replace(".00", "");
        }
        return value;
    }

    /**
     * Field initializers run after super() returns and before the rest of the constructor body, so
     * this is set when the option loop attaches it.
     */
    private final View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Leaves only the clicked container selected and stores its 1-based number; the middle
            // container gives 2.
            for (int i = 0; i < 3; i += 1) {
                if (view == optionViews[i]) {
                    view.setSelected(true);
                    selectedOption = i + 1;
                } else {
                    optionViews[i].setSelected(false);
                }
            }
        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onCancel();

        void onConfirm(int type);
    }

    /**
     * Handles the "help" and "cancel_sub" targets; onClick does not call the URLSpan version, so
     * any other URL does nothing.
     */
    public static class MyUrlSpan extends URLSpan {

        Activity activity;

        public MyUrlSpan(String url, Activity activity) {
            super(url);
            this.activity = activity;
        }

        @Override
        public void onClick(View widget) {
            String url = getURL();
            if (url.equals("help")) {
                if (activity != null) {
                    AppUtils.openHelp(activity);
                }
            } else if (url.equals("cancel_sub")) {
                // Asks the payment provider for the link of its active subscription and shows it
                // in a message.
                String link = PaymentManager.getProvider().getSubscriptionLink(PaymentManager.getProvider().getActiveSubscription());
                PaymentManager.showMessage(activity, link);
            }
        }
    }
}
