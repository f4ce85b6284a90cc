/*
 * Shows a non-cancelable notice in one of two modes. With fromMarket it offers an update button
 * that opens the store page and hides close. Otherwise it shows a close button and schedules an
 * automatic dismissal after 15 s. Both the timed runnable and the close button call the base
 * dismiss directly, while the overridden dismiss enforces a 3 s minimum display time measured from
 * shownAt.
 */
package app.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.billing.PaymentManager;

import app.support.AppUtils;

import ru.dalrira.KapukiKanuki.R;

public class NewVersionDialog extends BaseDialog {
    private TextView messageView;
    private long shownAt;
    private final Handler handler = new Handler();
    /**
     * Calls BaseDialog.dismiss, bypassing the minimum-time check in the override.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            NewVersionDialog.super.dismiss();
        }
    };


    public NewVersionDialog(Context context, boolean fromMarket) {
        super(context, 2131558451);

        try {
            int delay = 0;
            setCancelable(false);
            messageView = findViewById(R.id.text);
            View closeBtn = findViewById(R.id.close);

            if (fromMarket) {
                View updateBtn = findViewById(R.id.yesButton);
                updateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=ru.dalrira.KapukiKanuki"));
                        // If no app handles the market intent, the error is only logged and the
                        // dialog stays open.
                        try {
                            getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AppUtils.logError(e);
                        }
                    }
                });
                updateBtn.setVisibility(View.VISIBLE);
                closeBtn.setVisibility(View.INVISIBLE);
                ImageView picture = findViewById(R.id.picture);
                picture.setImageResource(2131231130);
                messageView.setText(2131820732);

            } else {
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the pending 15 s auto-dismiss so it cannot fire after the user
                        // has already closed the dialog.
                        handler.removeCallbacks(dismissRunnable);
                        NewVersionDialog.super.dismiss();
                    }
                });
                closeBtn.setVisibility(View.VISIBLE);
                messageView.setText(2131820733);
                delay = 15000;
            }

            // shownAt is set just before show(). If construction throws earlier, shownAt stays 0
            // and the override dismisses at once.
            shownAt = System.currentTimeMillis();
            if (delay > 0)
                handler.postDelayed(dismissRunnable, delay);

            PaymentManager.reportEvent("new_version_dialog_created");
            show();
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    // keeps the dialog on screen for at least 3 seconds after creation
    @Override
    public void dismiss() {
        long now = System.currentTimeMillis();
        long delta = now - shownAt;
        // For example, a dismiss 1200 ms after creation posts the runnable to run 1800 ms later;
        // at 3000 ms or more it closes immediately.
        if (delta < 3000)
            handler.postDelayed(dismissRunnable, 3000-delta);
        else
            super.dismiss();
    }
}
