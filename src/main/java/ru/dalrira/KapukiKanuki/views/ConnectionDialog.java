/*
 * Shows a "disconnected" notice that closes itself six seconds after showIfDisconnected opens it,
 * and separately reports connectivity changes to a listener. The constructor starts a background
 * thread that checks connectivity once a second and compares it with the shared offline flag. On a
 * change, the thread posts an empty message to networkHandler, which queries connectivity again
 * and passes the current result to the listener. The thread stops when cancelled is true, when the
 * activity is finishing or destroyed, or when it is interrupted.
 */
package ru.dalrira.KapukiKanuki.views;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import app.support.AppUtils;

import app.dialogs.BaseDialog;

import ru.dalrira.KapukiKanuki.KKApplication;
import ru.dalrira.KapukiKanuki.R;

public class ConnectionDialog extends BaseDialog {

	private final Handler handler = new Handler();
	private boolean offline = true;
	private Handler networkHandler = null;
	private ConnectionListener listener;
	private TextView statusText;
	private boolean cancelled = false;
	private Activity activity;

	private final Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			if(isShowing())
				try {
					dismiss();
				} catch (Throwable t) {
					// игнорируем
				}
		}
	};

	public ConnectionDialog(Activity activity) {
		super(activity, R.layout.dialog_connection);
		this.activity = activity;
		setCancelable(true);
        setCanceledOnTouchOutside(true);
		statusText = findViewById(R.id.text);
        offline = !AppUtils.isOnline(this.activity);
        networkHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive while the app is not visible are dropped, so the listener
				// misses that change. It receives a fresh isOnline value, not the value the poll
				// saw.
				if (!KKApplication.visible)
					return;
				if (listener != null)
					listener.onConnectionChanged(AppUtils.isOnline(ConnectionDialog.this.activity));
			}
		};
		View confirmButton = findViewById(R.id.confirm);
		View closeButton = findViewById(R.id.dismiss);

		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Removes the pending auto-close so it does not fire after a manual close.
					handler.removeCallbacks(dismissRunnable);
					dismiss();
				} catch (Throwable t) {
					// игнорим
				}
			}
		};
		closeButton.setOnClickListener(buttonListener);
		confirmButton.setOnClickListener(buttonListener);

		// polls the connection state every second and reports changes
		Thread myThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						if (cancelled)
							return;
						// Equality here means the state has flipped. For example, offline is true
						// and isOnline now returns true: a message is posted and offline becomes
						// false. The flag still flips when the activity is finishing and no
						// message is sent.
						if (offline == AppUtils.isOnline(ConnectionDialog.this.activity)) {
							if (!ConnectionDialog.this.activity.isFinishing())
								networkHandler.sendEmptyMessage(0);
							offline = !offline;
						}
						Thread.sleep(1000);
						if (ConnectionDialog.this.activity.isFinishing() || ConnectionDialog.this.activity.isDestroyed())
							return;
					}
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		});
		myThread.start();

	}

	public interface ConnectionListener {
		void onConnectionChanged(boolean online);
	}

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

    public void showIfDisconnected(boolean doShow) {
        // The dialog is shown only when doShow is false and it is not already on screen.
        if (doShow || isShowing())
            return;
        statusText.setText(activity.getString(R.string.disconnected));
        try {
        	if(!activity.isFinishing()){
        		show();
        		// dismissRunnable checks isShowing first, so it does nothing if a button already
        		// closed the dialog.
        		handler.postDelayed(dismissRunnable, 6 * 1000);
        	}
        } catch (Throwable t) {
        	AppUtils.logError(t);
        }
    }
}
