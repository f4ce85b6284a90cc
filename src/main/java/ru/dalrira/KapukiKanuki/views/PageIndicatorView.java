/*
 * A horizontal radio group that shows one button per page of a ViewPager and moves the pager when
 * a button is checked. setPageIndicator rebuilds the buttons for a page count and checks the first
 * one. setCurrentPageIndicator mirrors the pager's position, and setViewPager links the pager that
 * checked buttons scroll to. Until that link is set, checking a button moves nothing.
 */
package ru.dalrira.KapukiKanuki.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.viewpager.widget.ViewPager;

import ru.dalrira.KapukiKanuki.R;

public class PageIndicatorView extends RadioGroup {

    /**
     * Number of buttons currently built; setCurrentPageIndicator walks exactly this many children.
     */
    int pageCount;
    Context context;
    ViewPager viewPager;

    public PageIndicatorView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        setOrientation(HORIZONTAL);
        viewPager = null;
    }

    private RadioButton createButton(int index) {
        RadioButton rb = new AppCompatRadioButton(getContext());
        int marginH = getResources().getDimensionPixelSize(R.dimen.page_indicator_button_h);
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(marginH, 0, marginH, 0);
        rb.setLayoutParams(lp);
        rb.setButtonDrawable(getResources().getDrawable(R.drawable.page_indicator_button_bg));
        // The tag holds the page index that the listener reads back when this button is checked.
        rb.setTag(index);

        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the newly checked button acts; the button being unchecked fires with false
                // and is ignored.
                if(isChecked && viewPager!=null) {
                    int index = (Integer) buttonView.getTag();
                    // Scrolls smoothly to that page. If the pager's page listener then calls
                    // setCurrentPageIndicator, the already checked button is set again and no
                    // further callback fires.
                    viewPager.setCurrentItem(index, true);
                }
            }
        });
        return rb;
    }

    public void setCurrentPageIndicator(int page) {
        for(int i=0; i<pageCount; i++) {
            RadioButton rb = (RadioButton) getChildAt(i);
            // Checks only the matching button: page 2 of 4 leaves indices 0, 1 and 3 unchecked,
            // and a page outside 0 to pageCount-1 unchecks them all.
            rb.setChecked(i==page);
        }
    }
    public void setPageIndicator(int count) {
        // Old buttons are removed first, so the child count is zero and the check below passes for
        // any positive count.
        removeAllViews();
        this.pageCount = count;
        if(getChildCount()<pageCount) {
            for(int i=0; i<pageCount; i++) {
                addView(createButton(i));
            }
            ((RadioButton)getChildAt(0)).setChecked(true);
        }
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }
}
