/*
 * Measures the view as a square, whatever the drawable's aspect.
 */
package com.galravo.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Square ImageView: its height always equals its measured width (grid cells).
 */
public class WEqaulsHImageView extends ImageView {

    public WEqaulsHImageView(Context context) {
        super(context);
    }

    public WEqaulsHImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec lets the superclass measure a square;
        // setMeasuredDimension then forces the height to equal the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
