/*
 * Base class the app's dialogs extend. The constructor applies the dialog theme, removes the
 * title, sets the layout and clears the window background. A static helper finds the Activity
 * behind a Context.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import ru.dalrira.KapukiKanuki.R;

/**
 * A dialog without title or frame whose content is the given layout.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int layoutId) {
        super(context, R.style.DialogTheme);
        // The title feature has to be requested before setContentView; Android throws if it comes
        // after.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        if (getWindow() != null) {
            // Transparent, so only the layout's own shapes show, without the theme's frame.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * The activity behind a context, through its wrappers; null when there is none.
     */
    public static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers, for example a theme wrapper around an activity; a base
        // context that is not a wrapper ends the loop with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
