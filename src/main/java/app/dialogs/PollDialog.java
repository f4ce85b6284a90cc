/*
 * Shows a non-cancelable poll built into pollContainer by AppUtils.fillContainer. On submit, every
 * child group becomes a block of text. The text is logged and, if at least one item was answered,
 * sent through MailSenderTask with "poll" as its second argument. appendGroupText walks each group
 * after its title or subtitle, writing the chosen radio text, the checked checkbox text or the
 * entered text, and "---" for unanswered items. Close dismisses without sending anything.
 */
package app.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.support.AppUtils;

import app.support.MailSenderTask;

import ru.dalrira.KapukiKanuki.R;

public class PollDialog extends BaseDialog {

    private ViewGroup container;

    public PollDialog(Context context) {
        super(context, 2131558469);
        try {
            setCancelable(false);
            final Button submitBtn = findViewById(R.id.yesButton);
            View close = findViewById(R.id.close);

            if (close != null) {
                close.setOnClickListener(btn -> onCloseClick(btn));
            }

            container = findViewById(R.id.pollContainer);
            AppUtils.fillContainer(getContext(), 2132017154, container);

            if (submitBtn != null) {
                submitBtn.setOnClickListener(btn -> onSubmitClick(btn));
            }

            show();
        } catch (Throwable t) {
            AppUtils.logException(t);
        }
    }

    // appends the group's title and answers to strb, returns the number of answered items
    private int appendGroupText(ViewGroup group, StringBuilder strb) {
        int startIndex = 0;
        int answerCount = 0;
        View tv = group.findViewWithTag("title");
        if (tv != null) {
            startIndex = group.indexOfChild(tv) + 1;
            strb.append(((TextView) tv).getText()).append("\n");
        }
        // When both tags exist, answers start after the subtitle, so views between the title and
        // subtitle are skipped; this relies on the subtitle coming after the title.
        tv = group.findViewWithTag("subtitle");
        if (tv != null) {
            startIndex = group.indexOfChild(tv) + 1;
            strb.append(((TextView) tv).getText()).append("\n");
        }
        // Children of any other kind still produce an indented empty line.
        for(int b = startIndex; b < group.getChildCount(); b++) {
            View v = group.getChildAt(b);
            strb.append("  ");
            // CheckBox is tested before TextView because CheckBox is a TextView subclass. With the
            // order reversed, an unchecked checkbox's label would count as an answer.
            if (v instanceof RadioGroup) {
                RadioGroup rg = (RadioGroup) v;
                int id = rg.getCheckedRadioButtonId();
                // -1 means no radio button in the group is checked.
                if (id == -1)
                    strb.append("---");
                else {
                    TextView txtv = rg.findViewById(id);
                    strb.append(txtv.getText());
                    answerCount++;
                }
            } else if (v instanceof CheckBox) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked() == false) {
                    strb.append("---");
                }
                else {
                    strb.append(cb.getText());
                    answerCount++;
                }
            } else if (v instanceof TextView) {
                String text = ((TextView)v).getText().toString();
                if (TextUtils.isEmpty(text) == false) {
                    strb.append(text);
                    answerCount++;
                } else {
                    strb.append("---");
                }
            }
            strb.append("\n");
        }
        strb.append("\n");
        return answerCount;
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onSubmitClick(View view) {
        submitPoll();
        dismiss();
    }

    private void submitPoll() {
        StringBuilder strb = new StringBuilder();
        int groupCount = container.getChildCount();
        int answerCount = 0;
        for(int a = 0; a < groupCount; a++){
            // Every direct child of the container must be a ViewGroup, or the cast throws.
            ViewGroup group = (ViewGroup)container.getChildAt(a);
            answerCount += appendGroupText(group, strb);
        }
        String result = strb.toString();

        AppUtils.logMessage(result);
        // For example, a poll where nothing is picked or typed gives answerCount 0, so the report
        // is only logged.
        if (answerCount > 0)
            new MailSenderTask(result, "poll").execute();
    }
}
