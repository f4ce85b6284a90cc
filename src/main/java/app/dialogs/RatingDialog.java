/*
 * Shown from its constructor. Yes stores the isRating flag before trying to open the store, so the
 * flag is saved even when no activity is found.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;

import app.support.AppUtils;
import ru.dalrira.KapukiKanuki.R;

/**
 * Asks for a rating: yes opens the store page and is remembered ("isRating"), close only closes.
 */
public class RatingDialog extends BaseDialog {

    public RatingDialog(Context context) {
        super(context, R.layout.dialog_rating);
        findViewById(R.id.yesButton).setOnClickListener(v -> {
            context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("isRating", true).apply();
            // The store page can open only from an Activity; findActivity unwraps a wrapped
            // context to reach it.
            Activity activity = findActivity(context);
            if (activity != null) {
                AppUtils.openStorePage(activity);
            }
            dismiss();
        });
        findViewById(R.id.close).setOnClickListener(v -> dismiss());
        show();
    }
}
