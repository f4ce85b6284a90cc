/*
 * Shows a non-cancelable keypad dialog where the user types an age of at most two digits and saves
 * it under "age" in the "Settings" preferences. All digit and erase buttons share one click
 * handler, which tells them apart by their tag. The primary button saves the age and dismisses
 * only when the age is positive; otherwise it shakes the content view.
 */
package ru.dalrira.KapukiKanuki.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import app.billing.PaymentManager;
import app.dialogs.BaseDialog;
import app.support.AppUtils;

import ru.dalrira.KapukiKanuki.R;

public class AgeDialog extends BaseDialog implements View.OnClickListener {

    private TextView ageView;
    /**
     * Entered value, always kept in 0..99; 0 shows an empty field.
     */
    private int age;
    /**
     * Taps since the last erase; the first tap replaces the age instead of extending it.
     */
    private int digitCount;
    private Animation shakeAnimation;

    AgeDialog(Context context) {
        super(context, 2131558444);

        // Any failure while wiring or showing is logged and swallowed, so the dialog may stay
        // hidden.
        try {
            setCancelable(false);

            View submitButton = findViewById(R.id.btnPrimary);
            ageView = findViewById(R.id.textViewAge);

            submitButton.setOnClickListener(this::onSaveAgeClick);

            int[] buttons = new int[]{
                R.id.btn0, R.id.btn1, R.id.btn2,
                    R.id.btn3, R.id.btn4, R.id.btn5,
                    R.id.btn6, R.id.btn7, R.id.btn8,
                    R.id.btn9, R.id.btnErase
            };

            // Each tag is the button's index, so tags 0 to 9 equal the digit and the erase button
            // gets 10, which onClick treats as erase.
            for (int i = 0; i < buttons.length; i++) {
                View view = findViewById(buttons[i]);
                view.setOnClickListener(this);
                view.setTag(i);
            }

            shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);

            PaymentManager.reportEvent("age_dialog_created");

            // The dialog shows itself on construction, so callers attach their dismiss listener
            // afterwards.
            show();
        } catch (Throwable err) {
            AppUtils.logError(err);
        }
    }

    private void onSaveAgeClick(View view) {
        // A zero age, from no taps or only zeros, is rejected; SplashActivity.checkAgeGate later
        // accepts stored ages 1 to 99.
        if (age > 0) {
            SharedPreferences sp = getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
            sp.edit().putInt("age", age).apply();

            dismiss();
        } else {
            findViewById(android.R.id.content).startAnimation(shakeAnimation);
        }
    }

    @Override
    public void onClick(View v) {
        int num = (Integer) v.getTag();
        if (num < 10) {
            digitCount += 1;
            if (digitCount == 1) {
                age = num;
            } else {
                // Example: taps 1, 2, 3 give 1, then 12, then 123 capped to 99; a leading 0 keeps
                // age at 0, so a following 5 gives 5.
                age = age * 10 + num;
            }
            if (age > 99) {
                age = 99;
            }
            if (age != 0) {
                ageView.setText(String.valueOf(age));
            } else {
                ageView.setText("");
            }
        } else {
            // Erase clears the whole value, not only the last digit.
            digitCount = 0;
            age = 0;
            ageView.setText("");
        }
    }
}
