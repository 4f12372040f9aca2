/*
 * Wraps an inflated footer layout whose margin and visibility a pull-to-load list drives.
 * setBottomMargin grows the pulled-up gap, setState swaps the hint text and the spinner, and hide
 * or show collapse the content to zero height or restore its wrapped height.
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
 * Load-more footer; its bottom margin is the pulled-up distance. States: 0 normal, 1 release to
 * load, 2 loading (with spinner), 3 tap to refresh, 4 everything loaded.
 */
public class PullListViewFooter extends LinearLayout {
    /**
     * Indexed by state, so setState accepts only 0 to 4; any other value sets mState and then
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] HINTS = {"查看更多", "松开载入更多", "正在加载...", "点击刷新", "没有更多了"};
    private final View mContent;
    private final TextView mHint;
    private final View mProgress;
    private int mState = 0;

    public PullListViewFooter(Context context) {
        this(context, null);
    }

    public PullListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated without a root and then added with explicit params. Its params
        // are therefore this LinearLayout's type, which the casts in the margin and height methods
        // depend on.
        mContent = LayoutInflater.from(context).inflate(R.layout.pull_list_footer, null);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mHint = findViewById(R.id.pull_list_footer_hint);
        mProgress = findViewById(R.id.pull_list_footer_progressbar);
    }

    public void setState(int state) {
        mState = state;
        mHint.setText(HINTS[state]);
        mProgress.setVisibility(state == 2 ? VISIBLE : GONE);
    }

    public int getState() {
        return mState;
    }

    public void setBottomMargin(int height) {
        LayoutParams lp = (LayoutParams) mContent.getLayoutParams();
        // Negative distances are clamped to 0.
        lp.bottomMargin = Math.max(height, 0);
        mContent.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        return ((LayoutParams) mContent.getLayoutParams()).bottomMargin;
    }

    public void hide() {
        LayoutParams lp = (LayoutParams) mContent.getLayoutParams();
        lp.height = 0;
        mContent.setLayoutParams(lp);
        mContent.setVisibility(GONE);
    }

    public void show() {
        LayoutParams lp = (LayoutParams) mContent.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        mContent.setLayoutParams(lp);
        mContent.setVisibility(VISIBLE);
    }
}
