/*
 * A PIN gate dialog that appears as soon as it is constructed. It shows three random digits
 * through a formatted string, and the user taps digit buttons. Each button can be used only once
 * per attempt, because tapped buttons stay selected. After the third tap the entered number is
 * compared with the target. A match closes the dialog, notifies the listener, and then runs
 * successAction or opens SettingsActivity. A mismatch plays the shake animation, and when it ends
 * newCode starts a fresh attempt.
 */
package ru.dalrira.KapukiKanuki.views;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import app.support.AppUtils;

import app.dialogs.BaseDialog;

import ru.dalrira.KapukiKanuki.R;

public class PinCodeDialog extends BaseDialog implements View.OnClickListener {

	private Context context;
	
	private UnlockListener listener;

	private TextView codeText;
	private int targetCode;
	private int enteredCode;
	private int digitCount;
	
	private int[] buttonIds = new int[] {
		R.id.digit_0,
		R.id.digit_1,
		R.id.digit_2,
		R.id.digit_3,
		R.id.digit_4,
		R.id.digit_5,
		R.id.digit_6,
		R.id.digit_7,
		R.id.digit_8,
		R.id.digit_9	
	};

	/**
	 * Static, so it is loaded once and shared. Each constructor replaces its listener, so the
	 * animation's end reaches the most recently created dialog.
	 */
	private static Animation shakeAnimation;

	private Runnable successAction;
	
	public PinCodeDialog(Context context, UnlockListener listener, Runnable successAction) {
		super(context, R.layout.dialog_pincode);
        this.context = context;
        this.listener = listener;
        this.successAction = successAction;
        if(shakeAnimation == null){
    		shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
    		this.context.getResources();
        }
		shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {newCode();}
			@Override	public void onAnimationRepeat(Animation animation) {}
            @Override	public void onAnimationStart(Animation animation) {}
		});
		this.setCancelable(true);
		for (int id : buttonIds) {
			findViewById(id).setOnClickListener(this);
		}
		codeText = findViewById(R.id.code);
    	newCode();
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
        try {
        	show();
        } catch (Throwable t) {
        	AppUtils.logError(t);
        }
	}
	
	private void newCode(){
		targetCode = 0;
		String[] digits = getContext().getResources().getStringArray(R.array.digits);
		for(int id : buttonIds)
			findViewById(id).setSelected(false);
		int a, b, c;
		// first digit is never zero; all three digits are distinct
    	for(a = 0; a == 0; a = (int)(Math.random() * 9));
    	// b and c start equal to a, so the loop body runs at least once. Both are redrawn until
    	// all three digits differ.
    	for(b = a, c = a; b == c || b == a || c == a; b = (int)(Math.random() * 9), c = (int)(Math.random() * 9));
    	codeText.setText(String.format(getContext().getString(R.string.pincode), digits[a], digits[b], digits[c]));
    	// For example, a=3, b=0, c=7 gives 307.
    	targetCode = a * 100 + b * 10 + c;
    	digitCount = 0;
    	enteredCode = 0;
	}
	
	@Override
	public void onClick(View view) {
		// Ignoring selected buttons prevents entering a digit twice, which fits the target's
		// distinct digits. newCode clears the selection.
		if(view.isSelected())
			return;
		int digit = 0;
		switch(view.getId()){
		case R.id.digit_0: digit = 0; break;
		case R.id.digit_1: digit = 1; break;
		case R.id.digit_2: digit = 2; break;
		case R.id.digit_3: digit = 3; break;
		case R.id.digit_4: digit = 4; break;
		case R.id.digit_5: digit = 5; break;
		case R.id.digit_6: digit = 6; break;
		case R.id.digit_7: digit = 7; break;
		case R.id.digit_8: digit = 8; break;
		case R.id.digit_9: digit = 9; break;
		}
		view.setSelected(true);
		digitCount++;
        // For example, taps 3, 0, 7 build 3, then 30, then 307.
        if(digitCount == 1)
            enteredCode = digit;
        else
            enteredCode = enteredCode * 10 + digit;
		if(digitCount == 3){
			if(targetCode == enteredCode){
				this.dismiss();
                if (listener != null)
                    listener.onOpen();
                if(successAction != null){
                	successAction.run();
                } else {
		            // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity. SINGLE_TOP
		            // reuses the settings screen if it is already on top.
		            Intent intent = new Intent (context, SettingsActivity.class);
		            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            context.startActivity(intent);
                }
			} else {
				this.findViewById(android.R.id.content).startAnimation(shakeAnimation);
			}
		}
	}
	
	public interface UnlockListener {
        void onOpen();
	}
}
