/*
 * Widens this ImageView to keep its background bitmap's aspect ratio at the height it is given.
 */
package ru.dalrira.KapukiKanuki.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BackGroundView extends ImageView {

    public BackGroundView(Context context) {
        super(context);
    }
    public BackGroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public BackGroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);

        BitmapDrawable bmp = (BitmapDrawable)this.getBackground();
        if (bmp != null) {
            // Width is the height times the bitmap's width-to-height ratio; for example, an
            // offered height of 1000 with a 2000×500 bitmap gives a measured width of 4000.
            setMeasuredDimension((int)(height * ((float) bmp.getBitmap().getWidth() / bmp.getBitmap().getHeight())), height);
        } else {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
