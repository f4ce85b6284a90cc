/*
 * Shows a cancelable yes/close dialog on construction. Yes runs the onAccept callback and then
 * dismisses, close only dismisses, and errors from show() are logged.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import app.support.AppUtils;

import ru.dalrira.KapukiKanuki.R;

public class ConfirmActionDialog extends BaseDialog {

    public ConfirmActionDialog(Context context, Runnable onAccept) {
        super(context, 2131558458);

        setCancelable(true);
        findViewById(R.id.yesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onAccept runs before dismiss, so the callback executes while the dialog is still
                // on screen.
                onAccept.run();
                ConfirmActionDialog.this.dismiss();
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmActionDialog.this.dismiss();
            }
        });

        try {
            show();
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }
}
