/*
 * Extends ListView with a pull-down header that starts a refresh and a footer that loads more
 * pages, by tap, by release past a threshold, or automatically when scrolling stops at either end.
 * Touch moves near the top grow the header through updateHeaderHeight. On release,
 * resetHeaderHeight or resetHeaderHeightToInvisible start a Scroller animation, which
 * computeScroll advances each frame; if the animation lands on the full header height,
 * computeScroll fires onListViewRefresh. mPullLoading blocks repeat loads until stopLoadMore,
 * while mPullRefreshing and header state 2 hold a refresh until stopRefresh. The view registers
 * itself as its own scroll listener and relays scroll events to the user, interceptor and custom
 * listeners.
 */
package com.galravo.video.widget.pulllistview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.galravo.video.R;

import unnamed.AppInstallUtils;
import unnamed.CustomScrollStateListener;
import unnamed.DisplayUtils;
import unnamed.Logger;
import unnamed.PullListViewListener;
import unnamed.PullListViewScrollingListener;
import unnamed.XScrollListener;

public class PullListView extends ListView implements
        AbsListView.OnScrollListener {

    /**
     * Milliseconds for the header to collapse to zero height, used after a release below the
     * threshold or after stopRefresh.
     */
    private static final int SCROLL_DURATION_TO_INVISIBLE = 600;
    private static final int SCROLL_DURATION = 400;	// scroll back duration
    /**
     * Footer bottom margin, in pixels, that must be exceeded at release before a next-page load
     * starts.
     */
    private static final int PULL_LOAD_MORE_DELTA = 50;
    private static final float OFFSET_RATIO = 1.3f;	// divides the pull distance
    /**
     * Values of mScrollBack, telling computeScroll whether the running Scroller animation drives
     * the header height or the footer margin.
     */
    private static final int SCROLLBACK_HEADER = 0;
    private static final int SCROLLBACK_FOOTER = 1;
    public static final int count_per_page = 10;
    /**
     * Page arguments for startLoadMore and onListViewLoadMore; only MORE_NEXT_PAGE puts the footer
     * into its loading state.
     */
    public static final int MORE_NEXT_PAGE = 0;
    public static final int MORE_PREVIOUS_PAGE = 1;

    private Context mContext;
    /**
     * Item count from the last onScroll, including header and footer rows; the touch code compares
     * the last visible position to it to detect the end of the list.
     */
    private int mTotalItemCount;
    private RelativeLayout mHeaderViewContent;
    private TextView mHeaderHintView;
    private GestureDetector mGestureDetector;
    /**
     * Stays 0 until the first layout pass measures the header content, so until then any pulled
     * height counts as past the threshold.
     */
    private int mHeaderViewHeight;	// header view content height
    /**
     * -1 means no previous Y is known; the next touch event seeds it before any delta is taken.
     */
    private float mLastY = -1;	// save event y
    private int mScrollBack;
    private Scroller mScroller; // used for scroll back
    protected AbsListView.OnScrollListener mScrollListener; // user's scroll listener
    protected AbsListView.OnScrollListener mInterceptorScrollListener;
    public CustomScrollStateListener mCustomScrollListener;

    // the interface to trigger refresh and load more.
    protected PullListViewListener mListViewListener;

    // -- header view
    public PullListViewHeader mHeaderView;

    // -- footer view
    public PullListViewFooter mFooterView;
    /**
     * True from startLoadMore until stopLoadMore, or until setPullLoadEnable(true); while set, no
     * second load can start.
     */
    public boolean mPullLoading;
    private boolean mIsFooterReady = false;

    /**
     * Opt-in flags: automatic next-page and previous-page loads when scrolling stops at an end,
     * keeping the header height on stopRefresh, and keeping the footer attached when no more pages
     * are announced.
     */
    private boolean supportAutoLoad = false;
    private boolean supportAutoLoadPre = false;
    private boolean showHeadRefresh = false;
    private boolean supportFootHitRefresh = false;

    /**
     * Positions from the last onScroll, used by onScrollStateChanged to decide automatic loads.
     */
    private int visibleLastIndex;
    private int visibleFirstIndex;
    private boolean enableInterceptTouch = false;

    public boolean isMoveToRefreshing = false;
    /**
     * Target height of the current header animation; -1 after initLoading, so computeScroll's end
     * checks match neither the refresh case nor the collapse case until the next reset.
     */
    private int finalHeight = -1;
    /**
     * False while the list is scrolling or flinging, true once it is idle; callers read it through
     * getIsCanLoadImage.
     */
    private boolean isCanLoadImage = true;
    private View vSearchDivide;
    protected PullListViewScrollingListener mScrollingListener;

    public PullListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public PullListView(Context context) {
        super(context);
        initWithContext(context);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        try {
            // Any exception from restoring saved state is logged and dropped, so a mismatched
            // state leaves the list as it is instead of throwing.
            super.onRestoreInstanceState(state);

        } catch (Exception e) {
            Logger.e("###", "PullListView Error=" + e.fillInStackTrace().toString() + ",state=" + state);
        }
    }

    @SuppressLint("NewApi")
    void initWithContext(Context context) {

        mContext = context;

        mScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
        // PullListView needs the scroll event, and it will dispatch the event to
        // user's listener (as a proxy).
        super.setOnScrollListener(this);

        // init header view
        mHeaderView = new PullListViewHeader(context);
        // The header content, not the header wrapper, is what gets hidden when pull refresh is
        // disabled and whose measured height sets the refresh threshold.
        mHeaderViewContent = mHeaderView
                .findViewById(R.id.xlistview_header_content);
        // The header occupies list position 0, which is why the touch code tests
        // getFirstVisiblePosition() == 0 to know the top is reached.
        addHeaderView(mHeaderView);


        // init footer view
        mFooterView = new PullListViewFooter(context);

        // init header height
        mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Reads the header content height once after layout and then unregisters, so later
                // layouts do not change the threshold.
                mHeaderViewHeight = mHeaderViewContent.getHeight();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // The detector's ScrollGestureListener reports flings to mScrollingListener and, in
        // onInterceptTouchEvent, whether a scroll is mostly vertical.
        mGestureDetector = new GestureDetector(context,
                new ScrollGestureListener());
        this.isInEditMode();

        this.setHeaderDividersEnabled(false);
        if (AppInstallUtils.getAndroidSDKVersion() >= Build.VERSION_CODES.GINGERBREAD) {

            this.setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }


    @Override
    public void setAdapter(ListAdapter adapter) {

        super.setAdapter(adapter);
    }

    /**
     * enable or disable pull refresh.
     *
     **/
    private boolean mEnablePullRefresh = true;
    public boolean mPullRefreshing = false;

    public void supportAutoLoad(boolean isAutoLoad) {
        this.supportAutoLoad = isAutoLoad;
    }

    public void supportAutoLoadPrePage(boolean isAutoLoadPre) {
        this.supportAutoLoadPre = isAutoLoadPre;
    }

    public void supportFootHitRefresh(boolean supportFootHitRefresh) {
        this.supportFootHitRefresh = supportFootHitRefresh;
    }

    /**
     * Marks a refresh as running without animating the header; stopRefresh will then clear the
     * flag but leave the header height in place.
     */
    public void showHeadRefresh() {
        this.showHeadRefresh = true;
        mPullRefreshing = true;
        Logger.e("", "showHeadRefresh showHeadRefresh=" + showHeadRefresh);
    }

    public void hideHeadRefresh() {
        this.showHeadRefresh = false;
        Logger.e("", "hideHeadRefresh showHeadRefresh=" + showHeadRefresh);
    }

    /**
     * When disabled, only the header content is hidden, and onTouchEvent skips all pull handling.
     */
    public void setPullRefreshEnable(boolean enable) {

        mEnablePullRefresh = enable;

        if (!mEnablePullRefresh) { // disable, hide the content
            mHeaderViewContent.setVisibility(View.INVISIBLE);
        } else {

            mHeaderViewContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * enable or disable pull load more feature.
     */
    private boolean mEnablePullLoad = true;

    /**
     * Enabling clears mPullLoading so a new load can start, and wires a footer tap to the same
     * next-page load that a pull-up triggers.
     */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;

        if (!mEnablePullLoad) {
            mFooterView.hide();
            mFooterView.setOnClickListener(null);
        } else {
            mPullLoading = false;
            mFooterView.show();
            mFooterView.setState(0);
            // both "pull up" and "click" will invoke load more.
            mFooterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    startLoadMore(MORE_NEXT_PAGE);
                }
            });
        }
    }

    /**
     * stop refresh, reset header view.
     */
    public void stopRefresh() {

        if (mPullRefreshing == true) {
            // The flag must be cleared before collapsing. Otherwise the early return in
            // resetHeaderHeightToInvisible() would skip a header at or below full height. With
            // showHeadRefresh set, the header keeps its height.
            mPullRefreshing = false;

            if (!showHeadRefresh) {

                resetHeaderHeightToInvisible();
            }

            // Runs whether or not the header collapsed, so with showHeadRefresh set the header
            // stays visible in state 3.
            mHeaderView.setState(3);
        }
    }

    /**
     * stop load more, reset footer view.
     */
    public void stopLoadMore() {
        // Does nothing if no load is running, so repeated calls change nothing.
        if (mPullLoading == true) {
            mPullLoading = false;
            mFooterView.setState(0);
        }
    }

    public void stopLoadMore(int state) {
        if (mPullLoading == true) {
            mPullLoading = false;

            // State 4 also drops the tap listener and disables the footer, so taps no longer start
            // loads.
            if (state == 4) {

                mFooterView.setOnClickListener(null);
                mFooterView.setEnabled(false);
            }

            mFooterView.setState(state);
        }
    }

    public void setRefreshTime(String time) {
    }

    protected void invokeOnScrolling() {
        // Only listeners implementing XScrollListener receive this extra callback; others get just
        // the standard scroll events.
        if (mScrollListener instanceof XScrollListener) {
            XScrollListener l = (XScrollListener) mScrollListener;
            l.onXScrolling(this);
        }
    }

    public void enableInterceptTouch(boolean enable) {

        enableInterceptTouch = enable;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void initLoading() {

        // Shows the header at 60dp in state 2 without calling onListViewRefresh; only stopRefresh
        // later clears mPullRefreshing.
        finalHeight = -1;
        mHeaderView.setVisibleHeight(DisplayUtils.dip2px(60));
        mPullRefreshing = true;
        mHeaderView.setState(2);
    }

    public void notifyLoadMore(boolean showLoadMore) {

        // mIsFooterReady tracks attachment, so the footer is added or removed at most once per
        // change; nothing happens until an adapter is set.
        if (getAdapter() != null) {
            if (mEnablePullLoad && showLoadMore) {

                if (!mIsFooterReady) {
                    mIsFooterReady = true;
                    addFooterView(mFooterView);
                }

            } else {

                if (!supportFootHitRefresh) {

                    if (mIsFooterReady) {
                        mIsFooterReady = false;
                        removeFooterView(mFooterView);
                    }

                } else {

                    // With supportFootHitRefresh, the footer stays attached in state 3 instead of
                    // being removed.
                    if (!mIsFooterReady) {

                        mIsFooterReady = true;
                        addFooterView(mFooterView);
                    }

                    mFooterView.setState(3);
                }
            }
        }
    }

    protected void updateHeaderHeight(float delta) {
        // Adds delta to the current visible height; a negative delta from an upward move shrinks
        // the header.
        mHeaderView.setVisibleHeight((int) delta
                + mHeaderView.getVisibleHeight());

        if (mScrollListener != null && mScrollListener instanceof XScrollListener) {
            XScrollListener l = (XScrollListener) mScrollListener;
            l.onHeadHeightUpdate(mHeaderView.getVisibleHeight());
        }

        // While a refresh runs the state is left alone, so pulling cannot switch the header back
        // to 0 or 1. Example: with a 100px threshold, 99px gives state 0 and 100px gives state 1.
        if (mEnablePullRefresh && !mPullRefreshing) {

            finalHeight = mHeaderViewHeight;

            if (mHeaderView.getVisibleHeight() >= mHeaderViewHeight) {
                mHeaderView.setState(1);
            } else {
                mHeaderView.setState(0);
            }
        }
        // Keeps the list pinned at its first row while the header grows, so the drag enlarges the
        // header instead of scrolling content.
        setSelection(0); // scroll to top each time
    }

    /**
     * reset header view's height.
     */
    protected void resetHeaderHeight() {


        int height = mHeaderView.getVisibleHeight();

        // Nothing to animate at zero height; during a refresh, a header at or below the threshold
        // is left where it is.
        if (height == 0 || (mPullRefreshing && height <= mHeaderViewHeight)) {
            return;
        }

        finalHeight = mHeaderViewHeight;


        if (mPullRefreshing && height > mHeaderViewHeight) {
            finalHeight = mHeaderViewHeight;
        }

        // trigger computeScroll
        mScrollBack = SCROLLBACK_HEADER;
        // Animates from the current height to the threshold. Example: released at 180px with a
        // 100px threshold, it moves by -80 over 400ms, and computeScroll fires the refresh when it
        // lands on 100.
        mScroller.startScroll(0, height, 0, finalHeight - height,
                SCROLL_DURATION);
        invalidate();
    }


    protected void resetHeaderHeightToInvisible() {

        int height = mHeaderView.getVisibleHeight();

        if (height == 0 || (mPullRefreshing && height <= mHeaderViewHeight)) {
            return;
        }

        // Outside a refresh the header collapses fully; during a refresh only the overshoot above
        // the threshold is removed.
        if (mPullRefreshing && height > mHeaderViewHeight) {

            finalHeight = mHeaderViewHeight;
        } else {
            finalHeight = 0; // default: scroll back to dismiss header.
        }


        if (mPullRefreshing && height > mHeaderViewHeight) {
            finalHeight = mHeaderViewHeight;
        }

        // trigger computeScroll
        mScrollBack = SCROLLBACK_HEADER;
        mScroller.startScroll(0, height, 0, finalHeight - height,
                SCROLL_DURATION_TO_INVISIBLE);
        invalidate();
    }

    protected void resetFooterHeight() {
        int bottomMargin = mFooterView.getBottomMargin();
        // A zero or negative margin needs no animation; otherwise the margin shrinks to 0 and
        // computeScroll applies each step to the footer.
        if (bottomMargin > 0) {
            mScrollBack = SCROLLBACK_FOOTER;
            mScroller.startScroll(0, bottomMargin, 0, -bottomMargin,
                    SCROLL_DURATION);
            invalidate();
        }
    }

    public void startLoadMore(int page) {
        // A no-op while a load is running, whichever page is asked for; the flag is set before the
        // listener is called, so a re-entrant call also returns at once.
        if (mPullLoading == false) {
            mPullLoading = true;
            if(page == MORE_NEXT_PAGE)
                mFooterView.setState(2);
            if (mListViewListener != null) {
                mListViewListener.onListViewLoadMore(page);
            }
        }
    }

    @SuppressLint("Override")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean result = false;

        if (mEnablePullRefresh == false) {
            result = super.onTouchEvent(ev);
        } else {
            // Every event goes to the gesture detector, so fling callbacks reach
            // mScrollingListener even when pull tracking is paused.
            mGestureDetector.onTouchEvent(ev);

            if (mLastY == -1) {
                mLastY = ev.getRawY();
            }

            // While the header is in state 2, or an enabled footer is loading, pull tracking stops
            // and events go straight to ListView.
            boolean headerNotRefreshing = mHeaderView.getState() != 2;
            boolean footerNotLoading = !mEnablePullLoad || mFooterView.getState() != 2;

            if (headerNotRefreshing && footerNotLoading) {

                // ACTION_MOVE still matches its own case although it is written after default, so
                // default handles UP, CANCEL and every other action as a release.
                switch (ev.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        mLastY = ev.getRawY();
                        break;

                    default:

                        isMoveToRefreshing = false;

                        // Clearing mLastY makes the next gesture start from a fresh position
                        // instead of the last finger position.
                        mLastY = -1; // reset

                        // Release at the top: past the threshold it commits to a refresh and
                        // settles at the threshold; otherwise the header collapses.
                        if (getFirstVisiblePosition() == 0) {
                            // invoke refresh

                            if (mEnablePullRefresh && mHeaderView.getVisibleHeight() > mHeaderViewHeight) {
                                //实现下拉至刷新,先使mPullRefreshing=true,再resetHeaderHeight()
                                if (!mPullRefreshing) {
                                    // Setting the flag before the animation means further drags no
                                    // longer change the header state, and the header stays up
                                    // until stopRefresh.
                                    mPullRefreshing = true;
                                }
                                resetHeaderHeight();

                            } else {
                                resetHeaderHeightToInvisible();
                            }

                        } else if (getLastVisiblePosition() == mTotalItemCount - 1) {

                            // invoke load more.
                            if (mEnablePullLoad && mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
                                // A load starts only if the footer was pulled more than 50px; the
                                // footer then springs back either way.
                                startLoadMore(MORE_NEXT_PAGE);
                            }

                            resetFooterHeight();
                        }

                        break;

                    case MotionEvent.ACTION_MOVE:

                        // Positive deltaY means the finger moved down. The header grows by the
                        // distance divided by OFFSET_RATIO, so a 130px drag adds 100px of header.
                        final float deltaY = ev.getRawY() - mLastY;
                        // mLastY moves with every event, so each delta covers one move event, not
                        // the whole gesture.
                        mLastY = ev.getRawY();

                        // The header grows when it is already showing or the finger moves down; an
                        // upward move with the header open shrinks it.
                        if (getFirstVisiblePosition() == 0 && (mHeaderView.getVisibleHeight() > 0 || deltaY > 0)) {
                            // the first item is showing, header has shown or pull down.
                            isMoveToRefreshing = true;
                            updateHeaderHeight(deltaY / OFFSET_RATIO);
                            invokeOnScrolling();

                        } else if (getLastVisiblePosition() == mTotalItemCount - 1 && (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
                            // last item, already pulled up or want to pull up.

                            if (mFooterView.getState() == 3) {
                            } else {
                            }

                        }

                        break;
                }

                try {
                    // Exceptions from ListView's own touch handling are caught, and the result
                    // then stays false.
                    result = super.onTouchEvent(ev);
                } catch (Exception e) {
                }
            } else {

                result = false;
                try {
                    result = super.onTouchEvent(ev);
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When enabled, the list intercepts only if ListView would and the detector's onScroll
        // reports vertical movement at least as large as horizontal.
        if (!enableInterceptTouch) {
            return super.onInterceptTouchEvent(event);
        } else {
            return super.onInterceptTouchEvent(event) && mGestureDetector.onTouchEvent(event);
        }

    }

    @Override
    public void computeScroll() {


        // computeScrollOffset is true while the Scroller runs; postInvalidate schedules another
        // draw, which calls computeScroll again, giving one step per frame.
        if (mScroller.computeScrollOffset()) {
            if (mScrollBack == SCROLLBACK_HEADER) {
                mHeaderView.setVisibleHeight(mScroller.getCurrY());

                if (mScrollListener != null && mScrollListener instanceof XScrollListener) {
                    XScrollListener l = (XScrollListener) mScrollListener;
                    l.onHeadHeightUpdate(mScroller.getCurrY());
                }

            } else {
                mFooterView.setBottomMargin(mScroller.getCurrY());
            }
            postInvalidate();
            invokeOnScrolling();
        } else {

            if (mScrollBack == SCROLLBACK_HEADER) {

                // After the animation ends on the threshold, the refresh fires once; the state 2
                // check stops repeat calls on later computeScroll passes.
                if (finalHeight == mHeaderViewHeight) {
                    if (mScroller.getCurrY() == finalHeight) {
                        if (mListViewListener != null && mHeaderView.getState() != 2) {
                            mListViewListener.onListViewRefresh();
                            mHeaderView.setState(2);
                        }
                    }
                } else if (finalHeight == 0 && mScroller.getCurrY() == finalHeight) {

                    // A fully collapsed header returns to state 0.
                    mHeaderView.setState(0);
                }
            }
        }
        super.computeScroll();
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // Stores the caller's listener instead of replacing this view as the ListView scroll
        // listener, so the pull logic keeps receiving events.
        mScrollListener = l;
    }

    public void setOnInterceptorScrollListener(AbsListView.OnScrollListener l) {
        mInterceptorScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }

        if (mInterceptorScrollListener != null) {
            mInterceptorScrollListener.onScrollStateChanged(view, scrollState);
        }

        // 这里加入自定义的监听回调
        if (mCustomScrollListener != null) {
            mCustomScrollListener.onScrollStateChanged(view, scrollState);
        }

        // Automatic loads run only when scrolling stops. If the first and last rows are both
        // visible, the else-if lets only the previous-page branch run. The last-row branch also
        // waits for any refresh to finish.
        if (visibleFirstIndex == 0 && getAdapter() != null && getAdapter().getCount() > 0 && mPullLoading == false && scrollState == SCROLL_STATE_IDLE) {//firstItem
            if (supportAutoLoadPre) {
                startLoadMore(MORE_PREVIOUS_PAGE);
            }

        } else if (visibleLastIndex != 0 && getAdapter() != null && visibleLastIndex == getAdapter().getCount() - 1 && mPullRefreshing == false && mPullLoading == false && scrollState == SCROLL_STATE_IDLE) {//last
            if (supportAutoLoad) {
                startLoadMore(MORE_NEXT_PAGE);
            }

        }

        // Going idle turns isCanLoadImage back on and asks a BaseAdapter to redraw its rows; any
        // other state turns it off.
        if (scrollState == SCROLL_STATE_IDLE) {
            isCanLoadImage = true;
            if (getAdapter() != null && getAdapter() instanceof BaseAdapter) {
                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            }
        } else {
            isCanLoadImage = false;
        }
    }

    public boolean getIsCanLoadImage() {
        return isCanLoadImage;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        visibleFirstIndex = firstVisibleItem;
        // Example: first visible 3 with 5 visible rows gives a last index of 7; positions count
        // the header row.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
        mTotalItemCount = totalItemCount;

        if (mCustomScrollListener != null) {
            mCustomScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        if (mInterceptorScrollListener != null) {
            mInterceptorScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public void setPullListViewListener(PullListViewListener l) {
        mListViewListener = l;
    }

    @Override
    public void addHeaderView(View v) {
        super.addHeaderView(v);
    }


    public void setHeadViewTextColor(int textColor) {
        // The hint text view is looked up on first use and cached for later calls.
        if (mHeaderHintView == null)
            mHeaderHintView = mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderHintView.setTextColor(textColor);
    }


    public void setOnCustomScrollListener(CustomScrollStateListener l) {
        mCustomScrollListener = l;
    }

    /**
     * Feeds two gesture signals: flings reported to mScrollingListener by direction, and a
     * vertical-or-not answer for scrolls that onInterceptTouchEvent uses.
     */
    public class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (e1 != null && e2 != null) {

                // A fling ending more than 10px below its start calls onIdle; one ending more than
                // 10px above calls onScrolling. Example: from y=200 to y=150 is upward, so
                // onScrolling.
                if (e2.getY() - e1.getY() > 10.0F) {
                    if (mScrollingListener != null) {
                        mScrollingListener.onIdle();
                    }

                } else if (e1.getY() - e2.getY() > 10.0F) {
                    if (mScrollingListener != null) {
                        mScrollingListener.onScrolling();
                    }
                }

            } else {
                return false;
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // True for vertical-dominant movement, such as a 3px sideways and 8px vertical step;
            // onInterceptTouchEvent relies on this return.
            return Math.abs(distanceY) >= Math.abs(distanceX);
        }

    }

    public void setPullListViewScrollingListener(PullListViewScrollingListener l) {
        mScrollingListener = l;
    }


    public int getVisibleLastIndex() {
        return visibleLastIndex;
    }

    public void setFooterViewBackgroundColor(int color) {
        mFooterView.setBackgroundColor(color);
    }
}
