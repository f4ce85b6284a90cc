/*
 * A brief status dialog that shows "connected" or "disconnected" according to the flag passed to
 * its constructor. It closes itself three seconds later, or earlier on a touch outside it. The
 * constructor does all the work by calling showMessage. Nothing appears while the app is not
 * visible.
 */
package ru.dalrira.KapukiKanuki.views;

import android.app.Activity;
import android.os.Handler;
import android.widget.TextView;

import app.support.AppUtils;

import app.dialogs.BaseDialog;

import ru.dalrira.KapukiKanuki.KKApplication;
import ru.dalrira.KapukiKanuki.R;

class ToastDialog extends BaseDialog {

    private Activity activity;
    private TextView messageText;

    private final Handler handler = new Handler();
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked because an outside touch may already have closed it, or the activity's
            // window may be gone.
            if(isShowing() && !activity.isDestroyed())
                dismiss();
        }
    };

    ToastDialog(Activity activity, boolean online) {
        super(activity, R.layout.dialog_toast);
        this.activity = activity;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        messageText = findViewById(R.id.text);
        showMessage(online);
    }

    private void showMessage(boolean online) {
		// When the app is not visible, the dialog is built but never shown, and no auto-close is
		// scheduled.
		if (!KKApplication.visible)
			return;
        if (online)
            messageText.setText(activity.getString(R.string.connected));
        else
            messageText.setText(activity.getString(R.string.disconnected));
        try {
            show();
            // If show() throws, the error is logged and the auto-close is not posted.
            handler.postDelayed(dismissRunnable, 3 * 1000);
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

}
