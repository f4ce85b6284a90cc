/*
 * Shows a cancelable dialog as soon as it is built and closes it 3000 ms later through a Handler,
 * unless it was already dismissed. Any failure while showing is logged rather than thrown.
 */
package app.dialogs;

import android.app.Activity;
import android.os.Handler;

import app.support.AppUtils;

public class AutoDismissDialog extends BaseDialog {
    private Activity activity;
    private final Handler handler = new Handler();
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (isShowing())
                dismiss();
        }
    };

    public AutoDismissDialog(Activity activity) {
        super(activity, 2131558457);

        this.activity = activity;

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        try {
            show();
            handler.postDelayed(dismissRunnable, 3000);
        }
        catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }
}
