/*
 * Keeps the clear drawable in a field and shows or hides it by putting it in or taking it out of
 * the right compound-drawable slot. Text and focus changes decide whether it is visible. Touch
 * handling treats a filled slot as a visible button.
 */
package com.galravo.video.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear button at its right end, shown while it has focus and text; a tap on the
 * button empties the field.
 */
public class WithClearEditText extends EditText {
    private Drawable mClearDrawable;

    public WithClearEditText(Context context) {
        super(context);
        init();
    }

    public WithClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A right drawable set in XML is reused as the button; otherwise the system clear icon is
        // used, sized to 1.2 times the text size (48px for 40px text).
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
            int size = (int) (getTextSize() * 1.2f);
            mClearDrawable.setBounds(0, 0, size, size);
        }
        // Starts hidden, even when a right drawable was set in XML.
        setClearBtnVisible(false);
    }

    public void setClearBtnGone() {
        setClearBtnVisible(false);
    }

    private void setClearBtnVisible(boolean visible) {
        // Covers calls made before init has set the field, such as text callbacks during the
        // superclass constructor.
        if (mClearDrawable == null)
            return;
        Drawable[] ds = getCompoundDrawables();
        // The left, top and bottom drawables are kept; only the right slot changes.
        setCompoundDrawables(ds[0], ds[1], visible ? mClearDrawable : null, ds[3]);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        setClearBtnVisible(hasFocus() && text.length() > 0);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setClearBtnVisible(focused && getText().length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit test uses X only: any release within the button's width of the right padding
        // edge clears the field. When the button is hidden the slot is null, so touches there
        // reach the normal EditText handling.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - mClearDrawable.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
