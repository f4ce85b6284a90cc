/*
 * Pre-checks the radio button of the current language. On yes, it saves the checked one and calls
 * the listener with its index. LANGUAGES and BUTTONS are parallel arrays, so one index names the
 * same language in both.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;

import ru.dalrira.KapukiKanuki.R;

/**
 * The app's languages; a choice is saved as the "language" setting and handed to the listener.
 */
public class LanguageDialog extends BaseDialog {

    /**
     * Same codes and order as AppUtils.LANGUAGES; the listener's which argument indexes this
     * array.
     */
    private static final String[] LANGUAGES = {"en", "ru", "de", "es"};
    private static final int[] BUTTONS = {R.id.languageEn, R.id.languageRu, R.id.languageDe, R.id.languageEs};

    public LanguageDialog(Context context, DialogInterface.OnClickListener listener) {
        this(context, listener, true);
    }

    public LanguageDialog(Context context, DialogInterface.OnClickListener listener, boolean cancelable) {
        super(context, R.layout.dialog_language);
        setCancelable(cancelable);
        RadioGroup group = findViewById(R.id.languages);
        String current = app.support.AppUtils.getLanguage(context);
        for (int i = 0; i < LANGUAGES.length; i++) {
            // A current language outside this list leaves nothing checked.
            if (LANGUAGES[i].equals(current)) {
                group.check(BUTTONS[i]);
            }
        }
        findViewById(R.id.yesButton).setOnClickListener((View v) -> {
            for (int i = 0; i < BUTTONS.length; i++) {
                // With nothing checked no branch matches, so yes does nothing and the dialog stays
                // open.
                if (group.getCheckedRadioButtonId() == BUTTONS[i]) {
                    context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                            .putString("language", LANGUAGES[i]).commit();
                    dismiss();
                    listener.onClick(this, i);
                }
            }
        });
        show();
    }
}
