/*
 * Builds a dialog that can be cancelled with back but not by touching outside it. Its yes and
 * close buttons both run the same action and neither dismisses. The constructor never calls
 * show(), so showing and closing the dialog are left to the caller.
 */
package app.dialogs;

import android.app.Activity;
import android.view.View;

import ru.dalrira.KapukiKanuki.R;

public class ConfirmDialog extends BaseDialog {
    public ConfirmDialog(Activity activity, Runnable action) {
        super(activity, 2131558455);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        View yesButton = findViewById(R.id.yesButton);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });

        View close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
    }
}
