package com.galravo.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * "Get code" button: play() disables it and counts 60 seconds down, showing the seconds left;
 * at zero, or on stop(), it is enabled again to request a new code.
 */
public class CountDownTextView extends TextView {
    private static final int SECONDS = 60;
    private int mLeft;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (--mLeft <= 0) {
                stop();
            } else {
                showLeft();
                postDelayed(this, 1000);
            }
        }
    };

    public CountDownTextView(Context context) {
        super(context);
    }

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void play() {
        removeCallbacks(mTick);
        mLeft = SECONDS;
        setEnabled(false);
        showLeft();
        postDelayed(mTick, 1000);
    }

    public void stop() {
        removeCallbacks(mTick);
        setEnabled(true);
        setText("重新获取");
    }

    private void showLeft() {
        setText(mLeft + "秒后重新获取");
    }
}
