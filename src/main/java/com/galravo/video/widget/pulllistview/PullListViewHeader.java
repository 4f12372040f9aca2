/*
 * Wraps an inflated header layout whose height a pull-to-refresh list sets to the distance pulled;
 * setState swaps the hint text and shows the spinner only while refreshing.
 */
package com.galravo.video.widget.pulllistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravo.video.R;

/**
 * Pull-to-refresh header: a container whose height is the pulled distance, showing the hint for
 * the state: 0 pull, 1 release, 2 refreshing (with spinner), 3 refreshed.
 */
public class PullListViewHeader extends LinearLayout {
    private static final String[] HINTS = {"下拉刷新", "松开刷新", "正在刷新...", "刷新完成"};
    private final View mContainer;
    private final TextView mHint;
    private final View mProgress;
    private int mState = 0;

    public PullListViewHeader(Context context) {
        this(context, null);
    }

    public PullListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContainer = LayoutInflater.from(context).inflate(R.layout.pull_list_header, null);
        // Starts at height 0, so the header stays hidden until setVisibleHeight gives it a
        // positive height. getVisibleHeight reads this same params height, which stays a pixel
        // value because only 0 or clamped heights are set here.
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        mHint = findViewById(R.id.xlistview_header_hint_textview);
        mProgress = findViewById(R.id.xlistview_header_progressbar);
    }

    public void setState(int state) {
        mState = state;
        // Indexed by state, so only 0 to 3 are valid.
        mHint.setText(HINTS[state]);
        mProgress.setVisibility(state == 2 ? VISIBLE : GONE);
    }

    public int getState() {
        return mState;
    }

    public void setVisibleHeight(int height) {
        LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
        lp.height = Math.max(height, 0);
        mContainer.setLayoutParams(lp);
    }

    public int getVisibleHeight() {
        return mContainer.getLayoutParams().height;
    }
}
