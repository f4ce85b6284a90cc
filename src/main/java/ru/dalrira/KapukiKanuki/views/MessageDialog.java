/*
 * A non-cancelable message dialog built in two steps. The private constructor inflates the layout,
 * hides the dismiss, confirm and cancel views, and wires each one to close at once. The confirm
 * and cancel buttons also record which was clicked. The public constructors then fill in the text
 * and buttons and show the dialog. The int-code constructor can also schedule hideRunnable as an
 * auto-close timer. The overridden dismiss() enforces a minimum display time by deferring to that
 * same runnable. Button clicks bypass the minimum by calling super.dismiss() directly. Callers
 * read isConfirmed and getClickedButtonId after the dialog closes.
 */
package ru.dalrira.KapukiKanuki.views;

import android.content.Context;
import android.os.Handler;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.support.AppUtils;

import app.dialogs.BaseDialog;

import ru.dalrira.KapukiKanuki.R;

public class MessageDialog extends BaseDialog {

	private final Handler handler = new Handler();
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            MessageDialog.super.dismiss();
        }
    };
    private long startTime;
    private final TextView messageText;
    private final View dismissView;
    private final Button confirmButton;
    private final Button cancelButton;
    private boolean confirmed = false;
    private int clickedButtonId = -1;

	/**
	 * The code chooses the text, the buttons and the timeout. A timeout of 0 means no auto-close.
	 * Any exception during setup is logged and not rethrown, so the dialog may simply not appear.
	 */
	public MessageDialog(Context context, int code) {
        this(context);
        try {
            // Cases 3 and 22 keep this 5000 ms default. Cases 1 and 2 raise it to 10000 ms. Every
            // other case, including the default branch, sets 0.
            int timeout = 5 * 1000;
            switch (code) {
            case 1:
                messageText.setText(R.string.cant_start_activity);
                timeout = 10 * 1000;
                break;
			case 2:
				messageText.setText(R.string.memory_card_file_not_found);
                timeout = 10 * 1000;
				break;
            case 3:
                messageText.setText(R.string.empty);
                break;
            case 4:
                messageText.setText(R.string.message_deleted);
                // Case 4 makes the confirm button visible without setting its text, so it keeps
                // the layout's label. Because the timeout is 0, the dismiss view is made visible
                // here explicitly.
                dismissView.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                timeout = 0;
                break;
            case 5:
                messageText.setText(R.string.purchase_success);
                confirmButton.setText(R.string.ok);
                confirmButton.setVisibility(View.VISIBLE);
                timeout = 0;
                break;
            case 6:
                messageText.setText(R.string.purchase_canceled);
                confirmButton.setText(R.string.ok);
                confirmButton.setVisibility(View.VISIBLE);
                timeout = 0;
                break;
            case 7:
                messageText.setText(R.string.purchase_failed);
                confirmButton.setText(R.string.ok);
                confirmButton.setVisibility(View.VISIBLE);
                timeout = 0;
                break;
            // Cases 9 to 21 share one pattern: a message, a single OK button, and no timer. Cases
            // 18 and 19 show the same string.
            case 8:
                messageText.setText(R.string.reset_purchase);
                confirmButton.setText(R.string.yes);
                confirmButton.setVisibility(View.VISIBLE);
                cancelButton.setText(R.string.no);
                cancelButton.setVisibility(View.VISIBLE);
                timeout = 0;
                break;
			case 9:
				messageText.setText(R.string.goods_not_consumed);
				confirmButton.setText(R.string.ok);
				confirmButton.setVisibility(View.VISIBLE);
				timeout = 0;
				break;
			case 10:
				messageText.setText(R.string.file_not_found);
				confirmButton.setText(R.string.ok);
				confirmButton.setVisibility(View.VISIBLE);
				timeout = 0;
				break;
			case 11:
				messageText.setText(R.string.libraries_not_found);
				confirmButton.setText(R.string.ok);
				confirmButton.setVisibility(View.VISIBLE);
				timeout = 0;
				break;
			case 12:
				messageText.setText(R.string.music_service_not_found);
				confirmButton.setText(R.string.ok);
				confirmButton.setVisibility(View.VISIBLE);
				timeout = 0;
				break;
			case 13:
				messageText.setText(R.string.db_not_found);
				confirmButton.setText(R.string.ok);
				confirmButton.setVisibility(View.VISIBLE);
				timeout = 0;
				break;
			case 14:
				messageText.setText(R.string.sound_die);
				confirmButton.setText(R.string.ok);
				confirmButton.setVisibility(View.VISIBLE);
				timeout = 0;
				break;
			case 15:
				messageText.setText(R.string.mp3_package_not_found);
				confirmButton.setText(R.string.ok);
				confirmButton.setVisibility(View.VISIBLE);
				timeout = 0;
				break;
			case 16:
				messageText.setText(R.string.image_cant_load);
				confirmButton.setText(R.string.ok);
				confirmButton.setVisibility(View.VISIBLE);
				timeout = 0;
				break;
			case 17:
				messageText.setText(R.string.transition_failed);
				confirmButton.setText(R.string.ok);
				confirmButton.setVisibility(View.VISIBLE);
				timeout = 0;
				break;
			case 18:
				messageText.setText(R.string.no_internet_no_cash);
				confirmButton.setText(R.string.ok);
				confirmButton.setVisibility(View.VISIBLE);
				timeout = 0;
				break;
			case 19:
				messageText.setText(R.string.no_internet_no_cash);
				confirmButton.setText(R.string.ok);
				confirmButton.setVisibility(View.VISIBLE);
				timeout = 0;
				break;
			case 20:
				messageText.setText(R.string.access_denied);
				confirmButton.setText(R.string.ok);
				confirmButton.setVisibility(View.VISIBLE);
				timeout = 0;
				break;
			case 21:
				messageText.setText(R.string.screenshot_fail);
				confirmButton.setText(R.string.ok);
				confirmButton.setVisibility(View.VISIBLE);
				timeout = 0;
				break;
			case 22:
				messageText.setText(R.string.cant_start_slideshow);
				break;
            default:
                messageText.setText(R.string.unknown_error);
                timeout = 0;
            }
            // startTime is the reference for dismiss(). If an exception is thrown before this
            // line, or the Spanned constructor is used, startTime stays 0. Elapsed time is then
            // the whole clock value, so dismiss() closes at once.
            startTime = System.currentTimeMillis();
            // With a positive timeout the dismiss view doubles as a close control. With timeout 0
            // the dialog stays until a visible button is clicked or dismiss() is called.
            if (timeout > 0) {
                dismissView.setVisibility(View.VISIBLE);
                handler.postDelayed(hideRunnable, timeout);
            }
            this.show();
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    // keeps the dialog on screen for at least 3 seconds after it was shown
    @Override
    public void dismiss() {
        // For example, dismiss() called 1200 ms after showing posts hideRunnable 1800 ms later.
        // hideRunnable calls super.dismiss(), so it does not loop back through this check.
        long elapsedTime = System.currentTimeMillis() - startTime;
        if (elapsedTime < 3000) {
            handler.postDelayed(hideRunnable, 3000 - elapsedTime);
        } else {
            super.dismiss();
        }
    }

    /**
     * Stays -1 until confirm or cancel is clicked. Closing through the dismiss view or a timer
     * leaves it unchanged.
     */
    public int getClickedButtonId() {
        return clickedButtonId;
    }

    /**
     * False both before any click and after cancel. Use getClickedButtonId to tell these cases
     * apart.
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Yes/no question with both buttons visible and no timer. startTime is never set, so dismiss()
     * is not delayed.
     */
    public MessageDialog(Context context, Spanned spanned) {
        this(context);
        messageText.setText(spanned);
        confirmButton.setText(R.string.yes);
        confirmButton.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.no);
        cancelButton.setVisibility(View.VISIBLE);
        this.show();
    }

    private MessageDialog(Context context) {
        super(context, R.layout.dialog_message);
        // Back and outside touches are ignored, so closing happens only through the views, the
        // timer or dismiss().
        setCancelable(false);

        messageText = findViewById(R.id.message_text);
        dismissView = findViewById(R.id.dismiss);

        dismissView.setVisibility(View.GONE);
        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A still-pending auto-close is removed so it does not run after the dialog is
                // already closed.
                handler.removeCallbacks(hideRunnable);
                MessageDialog.super.dismiss();
            }
        });

        confirmButton = findViewById(R.id.confirm);
        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is recorded before closing, so code that reacts to the close can read
                // it.
                confirmed = true;
                clickedButtonId = R.id.confirm;
                handler.removeCallbacks(hideRunnable);
                MessageDialog.super.dismiss();
            }
        });

        cancelButton = findViewById(R.id.cancel);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = false;
                clickedButtonId = R.id.cancel;
                handler.removeCallbacks(hideRunnable);
                MessageDialog.super.dismiss();
            }
        });


	}
}
