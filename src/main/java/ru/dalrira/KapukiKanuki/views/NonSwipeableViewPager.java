/*
 * A ViewPager whose swipe paging is off by default and which turns single taps into clicks. While
 * a parent view is set, every touch goes to that parent's onTouchEvent instead. Otherwise a
 * GestureDetector sees each touch, so confirmed single taps reach the listener stored by
 * setOnClickListener. The ViewPager's own paging only runs after setIsTouchDisabled(false) is
 * called.
 */
package ru.dalrira.KapukiKanuki.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.support.AppUtils;

public class NonSwipeableViewPager extends ViewPager {

    /**
     * Starts true, so a new pager never intercepts touches or pages on swipes until this is
     * cleared.
     */
    private boolean touchDisabled = true;
    private GestureDetector gestureDetector;
    private View.OnClickListener clickListener;
    private View parent = null;

    public NonSwipeableViewPager(Context context) {
        this(context, null);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new TapListener(this));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returns the parent's result, so the parent decides whether this pager takes over the
        // gesture.
        if (parent != null) return parent.onTouchEvent(event);

        if (!touchDisabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (parent != null) return parent.onTouchEvent(event);

        // The detector is fed before the paging check, so taps are detected whether or not paging
        // is enabled.
        gestureDetector.onTouchEvent(event);

        if (!touchDisabled) {
            try {
                return super.onTouchEvent(event);
            } catch (Throwable t) {
                AppUtils.logException(t);
            }
            return true;
        }

        return true;
    }

    public void setIsTouchDisabled(boolean b) {
        touchDisabled = b;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The listener is not passed to super, so the view's own click handling is bypassed;
        // TapListener calls it on confirmed single taps.
        clickListener = l;
    }

    public void setParent(View parent) {
        this.parent = parent;
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {

        private final View view;

        public TapListener(View view) {
            super();

            this.view = view;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (clickListener != null) {
                clickListener.onClick(view);
            }

            return true;
        }
    }

}
