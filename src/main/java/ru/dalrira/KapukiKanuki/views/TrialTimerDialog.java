/*
 * Shows an access dialog for a video or book item and compares an elapsed value with the item's
 * duration to decide whether the confirm action is allowed. Both buttons dismiss and notify the
 * ActionListener when one is set. Only confirm can also run the given runnable, and only while
 * confirmEnabled stays true. Header, icon and visible rows depend on purchase state, book type and
 * tablet versus phone.
 */
package ru.dalrira.KapukiKanuki.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.billing.Playlist;
import app.billing.Video;
import app.dialogs.BaseDialog;
import app.support.AppUtils;
import app.support.FileDownloader;

import ru.dalrira.KapukiKanuki.R;

public class TrialTimerDialog extends BaseDialog {

    private Context context;
    private ActionListener listener;
    private Video purchaseInfo;
    /**
     * Starts true and is turned off for an unpurchased item whose elapsed value is below its
     * duration, and for any unpurchased item on a phone.
     */
    private boolean confirmEnabled = true;

    public TrialTimerDialog(Context context, Video purchaseInfo, boolean isPurchased, Runnable runnable) {
        super(context, 2131558445);
        this.context = context;
        this.purchaseInfo = purchaseInfo;
        setCancelable(true);
        // An exception during setup is logged and the dialog is not shown.
        try {
            TextView header = findViewById(R.id.dialogHeader);
            ImageView icon = findViewById(com.qonversion.android.sdk.R.id.icon);
            TextView infoText = findViewById(R.id.textView1);
            TextView priceText = findViewById(R.id.textView2);
            TextView timerText = findViewById(R.id.textView3);

            // The close button also dismisses and calls onProceed, but never runs the runnable.
            findViewById(2131361947).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (listener != null) {
                        listener.onProceed();
                    }
                }
            });

            View confirmButton = findViewById(R.id.btnPrimary);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (listener != null) {
                        listener.onProceed();
                    }
                    // onProceed is called before the runnable, and both after dismiss.
                    if (confirmEnabled) {
                        runnable.run();
                    }
                }
            });

            // Current time minus FileDownloader.getTotalSize(), floored at 0, shown as a duration
            // in timerText.
            long downloadDate = AppUtils.getCurrentTime() - FileDownloader.getTotalSize();
            if (downloadDate < 0) {
                downloadDate = 0;
            }

            // Books and purchased items hide the first text line and its suffix; other items show
            // the support text.
            if ((purchaseInfo.getType() == Playlist.PlaylistType.BOOK) || isPurchased) {
                findViewById(R.id.textView1suffix).setVisibility(View.GONE);
                findViewById(R.id.textView1).setVisibility(View.GONE);
            } else {
                infoText.setText(AppUtils.getSupportText(context));
            }
            priceText.setText(AppUtils.formatDuration(context, purchaseInfo.getDuration()));
            timerText.setText(AppUtils.formatDuration(context, downloadDate));

            // Example: duration 600 and elapsed 300 for an unpurchased item give blue timer texts
            // and a disabled confirm button; elapsed 600 or more, or a purchased item, enables it.
            if (!isPurchased && downloadDate < purchaseInfo.getDuration()) {
                int color = context.getResources().getColor(R.color.text_blue_color);
                timerText.setTextColor(color);
                ((TextView) findViewById(R.id.textView4)).setTextColor(color);
                confirmEnabled = false;
                setButtonEnabled(confirmButton, false);
            } else {
                setButtonEnabled(confirmButton, true);
            }

            if (isPurchased) {
                if (purchaseInfo.getType() != Playlist.PlaylistType.BOOK) {
                    header.setText(getContext().getString(R.string.labelVideoPurchasedDialogTitle));
                } else {
                    header.setText(getContext().getString(R.string.labelBookPurchasedDialogTitle));
                }
                icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.confirm_icon_48dp));
            } else {
                if (purchaseInfo.getType() == Playlist.PlaylistType.BOOK) {
                    header.setText(getContext().getString(R.string.labelBookNoAccessDialogTitle));
                } else {
                    header.setText(getContext().getString(R.string.labelVideoNoAccessDialogTitle));
                }
                icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.age_icon_48dp));
                // On phones an unpurchased item gets a short title at medium size, hides the info
                // and timer rows, and never runs the runnable even if the button is enabled.
                if (!AppUtils.isTablet()) {
                    header.setText(this.context.getText(R.string.labelVideoNoAccessShort));
                    // getDimensionPixelSize returns pixels, hence COMPLEX_UNIT_PX.
                    header.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimensionPixelSize(R.dimen.textSizeMedium));
                    ((View) infoText.getParent()).setVisibility(View.GONE);
                    ((View) timerText.getParent()).setVisibility(View.GONE);
                    confirmEnabled = false;
                }

            }

            show();
        } catch (Exception err) {
            AppUtils.logError(err);
        }
    }

    private void setButtonEnabled(View button, Boolean isEnabled) {
        button.setEnabled(isEnabled);
    }

    /**
     * Must be set for either button to notify anyone; the dialog is already showing once the
     * constructor returns.
     */
    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
        void onProceed();
    }
}
