/*
 * Wraps an IJKVideoView in a FrameLayout with an inflated overlay that holds the cover image,
 * buffering indicator, network tip and playback controls. Touches on the frame toggle the control
 * layer, and a Handler hides that layer three seconds after it appears. Button clicks go through
 * onClick, which forwards full-screen, praise, light and clarity events to the player's
 * VideoViewCallback; screenChanged swaps the buttons that depend on orientation. Network changes
 * release the player and show a tip, and playback restarts when Wi-Fi returns after a loss of
 * connection. The hosting Context must be an Activity, and a FragmentActivity for cover loading.
 */
package com.galravo.video.play;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravo.lib.video.ijk.IJKVideoView;
import com.galravo.lib.video.ijk.IJKVideoView.VideoViewCallback;
import com.galravo.video.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.BasePopupWindow;
import unnamed.DisplayUtils;
import unnamed.ImageLoader;
import unnamed.NetworkUtils;

/**
 * 在网络视频播放器IJKVideoView外，包含一层封装，增加
 * 加载网络图片的封面图等
 */
public class VideoView extends FrameLayout implements View.OnClickListener {
    private ImageView mFullScreenBtn;
    private View mUnFullScreenBtn;
    private Button mPortVideoClarityBtn;
    private Button mLandVideoClarityBtn;
    private ImageView mVideoTurnOffBtn;
    private TextView mPlayContinueBtn;
    private View mPraiseLayout;
    private View mBufferingView;
    private View mCoverView;
    private TextView mLiveTimeTextView;
    private View mNetTipLayout;
    private IJKVideoView mIJKVideoView;

    /**
     * Light-off state, flipped on each click of the light button and passed to the callback's
     * turnOffOn.
     */
    private boolean mTurnOff = false;
    private static final int FADE_OUT = 1;
    public static final String TYPE_HIGH = "高清";
    public static final String TYPE_MEDIUM = "标准";
    public static final String TYPE_LOW = "流畅";
    /**
     * Selected clarity label, starting at the lowest of the three; it is shown on both clarity
     * buttons and left out of the popup's choices.
     */
    private String mCurrentType = TYPE_LOW;
    private List<String> mClarities;
    private LayoutInflater mInflater;
    private BasePopupWindow mClarityPopupWindow;
    /**
     * Set only when the connection was lost entirely, so that a later Wi-Fi event restarts
     * playback; a drop to mobile data does not set it.
     */
    private boolean isHandleByNoNet = false;

    public VideoView(Context context) {
        super(context);
        init(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);
        // The player is added first so that it sits at index 0, beneath the overlay added next.
        mIJKVideoView = new IJKVideoView(context);
        addView(mIJKVideoView);

        View view = LayoutInflater.from(context).inflate(R.layout.video_view_cover, null);
        addView(view);

        mCoverView = view.findViewById(R.id.video_controll_layout);
        // The control layer starts hidden and appears only when a touch toggles it.
        mCoverView.setVisibility(View.INVISIBLE);

        mBufferingView = view.findViewById(R.id.buffering_layout);
        mNetTipLayout = view.findViewById(R.id.tip_net_layout);
        mNetTipLayout.setVisibility(View.INVISIBLE);
        // Searched from this frame, so it finds the button inside the overlay that was just
        // attached.
        mPlayContinueBtn = findViewById(R.id.play_continue);
        mPlayContinueBtn.setOnClickListener(this);
        mInflater = LayoutInflater.from(context);

        initView();

        // Fixed order high, medium, low; the clarity popup keeps this order for the choices it
        // lists.
        mClarities = new ArrayList<>();
        mClarities.add(TYPE_HIGH);
        mClarities.add(TYPE_MEDIUM);
        mClarities.add(TYPE_LOW);
    }

    public void dismissBufferView() {
        if (mBufferingView != null)
            mBufferingView.setVisibility(View.GONE);
    }

    public void showBufferView() {
        if (mBufferingView != null)
            mBufferingView.setVisibility(View.VISIBLE);
    }

    public void setBufferText(String tip) {
        // Empty or null tips are ignored, so the previous buffering text stays.
        if (mBufferingView != null&&!TextUtils.isEmpty(tip)) {
            ((TextView)mBufferingView.findViewById(R.id.buffer_tip)).setText(tip);
        }
    }

    /**
     * 初始化界面控件
     */
    private void initView() {
        mCoverView.findViewById(R.id.video_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In landscape the back button only returns to portrait and swaps the controls; in
                // portrait it releases the player and closes the hosting Activity.
                if (((Activity) getContext()).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    ((Activity) getContext())
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    screenChanged();
                } else {
                    mIJKVideoView.release();
                    ((Activity) getContext())
                            .finish();
                }
            }
        });

        mLiveTimeTextView = mCoverView.findViewById(R.id.video_live_date);
        //全屏小屏点击处理
        mUnFullScreenBtn = mCoverView.findViewById(R.id.video_unfull_screen_btn);
        mUnFullScreenBtn.setOnClickListener(this);
        mFullScreenBtn = mCoverView.findViewById(R.id.video_full_screen_btn);
        mFullScreenBtn.setOnClickListener(this);
        mPraiseLayout = mCoverView.findViewById(R.id.layout_zan);
        mPraiseLayout.setOnClickListener(this);

        //视频清晰度
        mPortVideoClarityBtn = findViewById(R.id.video_clarity_btn);
        // Both clarity buttons start with the same label, and a selection in the popup updates
        // both, so they always match.
        mPortVideoClarityBtn.setText(mCurrentType);
        mPortVideoClarityBtn.setOnClickListener(this);
        mLandVideoClarityBtn = findViewById(R.id.video_clarity_land_btn);
        mLandVideoClarityBtn.setText(mCurrentType);
        mLandVideoClarityBtn.setOnClickListener(this);


        mVideoTurnOffBtn = findViewById(R.id.video_turn_off_btn);
        mVideoTurnOffBtn.setOnClickListener(this);
    }

    /**
     * 加载封面图
     */
    public void showCoverImg(String url) {
        ImageView coverImg = findViewById(R.id.video_cover_img);
        coverImg.setScaleType(ScaleType.CENTER_CROP);
        coverImg.setVisibility(View.VISIBLE);
        // Makes the cover consume taps so they don't reach the frame's touch toggle underneath.
        coverImg.setClickable(true);//防止点击封面穿透
        ViewGroup.LayoutParams params = getLayoutParams();
        // With layout params, the load is sized to this view's width and height; otherwise the
        // overload without a size is used.
        if (params != null) {
            ImageLoader.load((FragmentActivity) getContext(), coverImg,
                    new ColorDrawable(getContext().getResources().getColor(R.color.color_464965)), url,
                    params.width,params.height);
        } else {
            ImageLoader.load((FragmentActivity) getContext(), coverImg,
                    new ColorDrawable(getContext().getResources().getColor(R.color.color_464965)), url);
        }
    }

    /**
     * 取消封面
     */
    public void dismissCoverImg() {
        findViewById(R.id.video_cover_img).setVisibility(View.GONE);
    }


    /**
     * 全屏、非全屏处理，调整布局大小
     */
    public void resetSize(int screenWidth, int screenHeight) {
        if (mIJKVideoView != null) {
            // Assumes the view already has layout params from a parent; without them the field
            // writes below would throw.
            ViewGroup.LayoutParams params = getLayoutParams();

            if (
                    ((Activity) getContext()).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                params.width = screenWidth;
                // In landscape the container takes the full screen height, while the player, tip
                // and control layers below keep the given size, centred vertically inside it.
                params.height = DisplayUtils.getScreenHeight((Activity) getContext());
            } else {
                params.width = screenWidth;
                params.height = screenHeight;
            }
            setLayoutParams(params);
            LayoutParams videoParams = (LayoutParams) mIJKVideoView.getLayoutParams();
            videoParams.width = screenWidth;
            videoParams.height = screenHeight;
            videoParams.gravity = Gravity.CENTER_VERTICAL;
            mIJKVideoView.setLayoutParams(videoParams);


            //网络提示布局和控制层布局与视频相同
            mNetTipLayout.setLayoutParams(new LayoutParams(screenWidth, screenHeight, Gravity
                    .CENTER_VERTICAL));
            mCoverView.setLayoutParams(new LayoutParams(screenWidth, screenHeight, Gravity
                    .CENTER_VERTICAL));

            //设置IJKVideoView大小
            mIJKVideoView.setVideoSize(screenWidth, screenHeight);

        }
    }

    public IJKVideoView getVideoView() {
        return mIJKVideoView;
    }

    public boolean isShow() {
        // Reports only whether the control layer is visible, not whether video is playing.
        return mCoverView.getVisibility() == View.VISIBLE;
    }

    public void setOnVideoViewCallback(VideoViewCallback onVideoViewCallback) {
        if (mIJKVideoView != null) {
            mIJKVideoView.setOnVideoViewCallback(onVideoViewCallback);
        }
    }

    public void setLiveTime(int time) {
        // A value of zero or less hides the live label.
        if (time <= 0) {
            mLiveTimeTextView.setVisibility(GONE);
        } else {
            mLiveTimeTextView.setVisibility(VISIBLE);
            mLiveTimeTextView.setText("直播中：" + stringForTime(time));
        }
    }

    private String stringForTime(long timeMs) {
        // Treats the value as milliseconds and rounds to the nearest second; for example 3,725,400
        // ms gives 3725.4 + 0.5, which truncates to 3725 s and formats as 01:02:05.
        int totalSeconds = (int) ((timeMs / 1000.0) + 0.5);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        // Read on every click, so a callback set later through setOnVideoViewCallback takes effect
        // at once.
        final VideoViewCallback callback = mIJKVideoView.getOnVideoViewCallback();

        if (viewId == R.id.video_full_screen_btn || viewId == R.id.video_unfull_screen_btn) {
            // Without a callback, the full-screen buttons do nothing, and the controls are not
            // swapped either.
            if (null != callback) {
                callback.fullScreen();
                // Runs after the callback, so it reads whatever orientation the callback
                // requested.
                screenChanged();
            }
        } else if (viewId == R.id.layout_zan) {
            if (null != callback) {
                callback.anotherEvent(viewId);
            }
        } else if (viewId == R.id.video_clarity_btn) {//分辨率
            showClarityPopupWindow(false);
        } else if (viewId == R.id.video_clarity_land_btn) {//分辨率
            showClarityPopupWindow(true);
        } else if (viewId == R.id.video_turn_off_btn) {//关灯
            // The icon and the callback both follow the new state, even when no callback is set.
            mTurnOff = !mTurnOff;
            if (mTurnOff) {
                mVideoTurnOffBtn.setImageResource(R.drawable.icon_dengliang);
            } else {
                mVideoTurnOffBtn.setImageResource(R.drawable.icon_deng);
            }
            if (null != callback) {
                callback.turnOffOn(mTurnOff);
            }
        } else if (viewId == R.id.play_continue) {
            mNetTipLayout.setVisibility(INVISIBLE);
            // The continue button on the non-Wi-Fi tip restarts playback from the path the player
            // already holds.
            reStartPlayer(mIJKVideoView.getVideoPath());
        }
    }

    public void playOverHandler() {
        if (mIJKVideoView != null) {
            // Exceptions from pause, release or hiding are swallowed, so the player view may stay
            // visible if one of them throws.
            try {
                mIJKVideoView.pause();
                mIJKVideoView.release();
                mIJKVideoView.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }
    }

    public void setVideoPath(String path) {
        if (mIJKVideoView != null) {
            mIJKVideoView.setVideoPath(path);
        }
    }

    public void release() {
        if (mIJKVideoView != null) {
            mIJKVideoView.release();
        }
    }

    /**
     * 打开视频
     */
    public void initVideoPlayer() {
        if (mIJKVideoView != null) {
            mIJKVideoView.openVideo();
        }
    }

    /**
     * 视频暂停
     */
    public void pause() {
        if (mIJKVideoView != null) {
            mIJKVideoView.pause();
        }
    }

    public void startPlayer(String videoPath) {
        // An empty path or a missing player makes this call do nothing; the buffering view is not
        // shown.
        if (!TextUtils.isEmpty(videoPath) && mIJKVideoView != null) {
            mIJKVideoView.setVideoPath(videoPath);
            //显示缓冲布局
            mBufferingView.setVisibility(View.VISIBLE);
            // After the queued messages run, the player is detached and re-added at index 0 so it
            // stays under the overlay; start is called before this re-attach happens.
            mBufferingView.post(new Runnable() {
                @Override
                public void run() {
                    removeView(mIJKVideoView);
                    addView(mIJKVideoView, 0);
                }
            });
            mIJKVideoView.start();
        }
    }

    public void reStartPlayer(String videoPath) {
        if (!TextUtils.isEmpty(videoPath)) {
            mBufferingView.setVisibility(View.VISIBLE);

            mBufferingView.post(new Runnable() {
                @Override
                public void run() {
                    removeView(mIJKVideoView);
                    addView(mIJKVideoView,0);
                }
            });
            // Opens the player first, then sets the path and starts it, all with the buffering
            // view shown.
            initVideoPlayer();
            mIJKVideoView.setVideoPath(videoPath);
            mIJKVideoView.start();
        }
    }

    /**
     * 根据横竖屏切换控件显示
     */
    public void screenChanged() {

        // Landscape shows the exit-full-screen button, praise and the landscape clarity button and
        // hides the light button; portrait shows the opposite set, so exactly one of each button
        // pair is visible.
        if (
                ((Activity) getContext()).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            findViewById(R.id.video_turn_off_btn).setVisibility(View.INVISIBLE);
            mUnFullScreenBtn.setVisibility(View.VISIBLE);
            mFullScreenBtn.setVisibility(View.INVISIBLE);
            mPraiseLayout.setVisibility(View.VISIBLE);

            mLandVideoClarityBtn.setVisibility(View.VISIBLE);
            mPortVideoClarityBtn.setVisibility(View.INVISIBLE);

        } else {
            findViewById(R.id.video_turn_off_btn).setVisibility(View.VISIBLE);
            mUnFullScreenBtn.setVisibility(View.INVISIBLE);
            mFullScreenBtn.setVisibility(View.VISIBLE);
            mPraiseLayout.setVisibility(View.INVISIBLE);

            mLandVideoClarityBtn.setVisibility(View.INVISIBLE);
            mPortVideoClarityBtn.setVisibility(View.VISIBLE);
        }
    }

    public void networkChanged() {
        // Three cases: with no network the player is released and a tip without the continue
        // button is shown; with mobile data it is released and the continue button is offered;
        // with Wi-Fi the tip is hidden and playback restarts only if a disconnection stopped it.
        if (!NetworkUtils.isNetworkConnected()) {
            mNetTipLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.video_nonet_tip)).setText("无网络，请检查设置");
            isHandleByNoNet = true;
            mIJKVideoView.release();
            mPlayContinueBtn.setVisibility(GONE);
        } else if (!NetworkUtils.isWifi()) {  //如果不是wifi,释放播放器并显示流量提示
            mIJKVideoView.release();
            notWifiHandler();
        } else { //如果是wifi,之前因无网络中断则重新播放,隐藏网络tips
            if (isHandleByNoNet) {
                reStartPlayer(mIJKVideoView.getVideoPath());
            }
            // Cleared after any restart, so a second Wi-Fi event does not restart the video again.
            isHandleByNoNet = false;
            mNetTipLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void notWifiHandler() {
        if (mIJKVideoView == null) {
            mNetTipLayout.setVisibility(View.INVISIBLE);
        } else {
            ((View)mNetTipLayout.getParent()).setVisibility(VISIBLE);
            mNetTipLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.video_nonet_tip)).setText("您正在使用非wifi网络，播放将产生流量费用");
            mPlayContinueBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismisses the popup when the view leaves the window and drops it, so the next show
        // builds a new one.
        if (mClarityPopupWindow != null) {
            mClarityPopupWindow.dismiss();
            mClarityPopupWindow = null;
        }
    }

    /**
     * 清晰度
     */
    private void showClarityPopupWindow(boolean isLand) {
        // Portrait and landscape use different item layouts and anchors; everything else is
        // shared.
        int itemLayoutId = R.layout.video_clarity_popu_port_item;
        Button anchorView = mPortVideoClarityBtn;
        if (isLand) {
            itemLayoutId = R.layout.video_clarity_popup_land_item;
            anchorView = mLandVideoClarityBtn;
        }
        ViewGroup contentView = (ViewGroup) mInflater.inflate(R.layout.video_clarity_popup, null);
        int popupHeight = 0;

        List<String> otherClarities = new ArrayList<>();
        otherClarities.addAll(mClarities);
        // Removes the selected clarity, so the popup offers only the other two, in the order of
        // mClarities.
        otherClarities.remove(mCurrentType);

        for (int i = 0; i < otherClarities.size(); i++) {
            final String type = otherClarities.get(i);
            // Inflating with a root attaches the item to the popup content and returns that root,
            // so child i is the button added in this iteration.
            ViewGroup clarityItemView = (ViewGroup) mInflater.inflate(itemLayoutId, contentView);
            // For example, with the low clarity selected, child 0 becomes high and child 1 medium.
            Button button = (Button) clarityItemView.getChildAt(i);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentType = type;
                    mPortVideoClarityBtn.setText(type);
                    mLandVideoClarityBtn.setText(type);
                    if (mClarityPopupWindow != null) {
                        mClarityPopupWindow.dismiss();
                    }
                    VideoViewCallback callback = mIJKVideoView.getOnVideoViewCallback();
                    if (null != callback) {
                        callback.claritySelect(
                                type);
                    }
                }
            });
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button
                    .getLayoutParams();
            // Adds each button's height and vertical margins to the total used for placing the
            // popup above the anchor.
            if (layoutParams != null) {
                popupHeight += layoutParams.height + layoutParams.topMargin + layoutParams
                        .bottomMargin;
            }
            button.setText(type);
        }
        // Cancels any pending auto-hide so the control layer stays visible while the popup is
        // open.
        mHandler.removeMessages(FADE_OUT);
        // The popup window is created once and reused; only its content is replaced on each show.
        if (mClarityPopupWindow == null) {
            mClarityPopupWindow = new BasePopupWindow(getContext());
            mClarityPopupWindow.setWidth(LayoutParams.WRAP_CONTENT);
            mClarityPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
            mClarityPopupWindow.setOutsideTouchable(true);
        }
        mClarityPopupWindow.setContentView(contentView);
        // A negative y offset equal to the popup height plus the anchor height moves the popup
        // from below the anchor to just above it.
        mClarityPopupWindow.showAsDropDown(anchorView, 0, -popupHeight - anchorView.getHeight());
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        toggleMediaControlsVisibility();
        // Returning false leaves the gesture unconsumed, so the framework stops sending this view
        // the rest of it and the toggle runs once per touch.
        return false;
    }

    /**
     * 切换控制层显示
     */
    private void toggleMediaControlsVisibility() {
        // Clears any earlier timer so a hide scheduled by a previous show cannot hide the control
        // layer early.
        mHandler.removeMessages(FADE_OUT);
        if (mCoverView.getVisibility() == View.VISIBLE) {
            mCoverView.setVisibility(View.GONE);
        } else {
            mCoverView.setVisibility(View.VISIBLE);
            //3S移除
            mHandler.sendEmptyMessageDelayed(FADE_OUT, 3000);
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FADE_OUT:
                    // Hides only the control layer; the popup and the tips are unaffected.
                    mCoverView.setVisibility(View.GONE);
                    break;
            }
        }
    };
}
