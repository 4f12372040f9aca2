/*
 * Plays one live course stream, with its chat room, a question overlay and a running live clock.
 * Each onResume that follows creation or an onStop builds a fresh player, then loads the user info
 * (from cache or server) and then the course info, which picks a stream URL and starts the
 * one-second clock. Player errors and stream ends lead to throttled retries that rebuild the
 * player and reload the course info. onStop tears down the player, the timer and the shared
 * helpers, and announces leaving the room. The fullScreen flag, set on orientation change, steers
 * hearts, overlays, layouts and the back key.
 */
package com.galravo.video.play;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.galravo.lib.http.HttpException;
import com.galravo.lib.video.ijk.IJKVideoView.VideoViewCallback;
import com.galravo.video.BaseActivity;
import com.galravo.video.BaseApplication;
import com.galravo.video.R;
import com.galravo.video.request.model.LoginUserInfo;
import com.galravo.video.request.model.VideoCourseModel;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import unnamed.AppManager;
import unnamed.HttpCallback;
import unnamed.NetworkUtils;
import unnamed.ProblemOverlay;
import unnamed.ServerApi;
import unnamed.VideoDisplayHelper;
import unnamed.Logger;
import unnamed.PreferenceHelper;

public class VideoPlayActivity extends BaseActivity {

    /**
     * Only ever holds one of the VideoView type constants, starting at low; loadCourseInfo matches
     * it against those constants to choose the stream URL.
     */
    private String clarity = VideoView.TYPE_LOW;
    /**
     * True only while the last configuration change reported landscape; praise, the chat and
     * answer callbacks, and the back key read it.
     */
    private boolean fullScreen = false;

    /**
     * Message 1 is the live clock: each tick adds 1000 to liveTime, pushes it to the view and
     * reposts itself. With liveTime at 60000, three ticks later the view shows 63000. The chain
     * stops only when loadCourseInfo or onStop removes the message.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                liveTime = liveTime + 1000;
                videoView.setLiveTime(liveTime);
                timerHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };
    public VideoView videoView;
    private VideoCourseModel courseModel;
    private PeriscopeLayout periscopeLayout;
    private ImageView praiseButton;

    private String playUrl;
    private String chatRoomId;
    private String title;
    private String coverImageUrl;
    private long currentTime;
    private long beginTime;
    /**
     * Elapsed live time, set from the server's current time minus the begin time; the cast to int
     * drops any high bits of the long difference.
     */
    private int liveTime;
    private int courseId;
    private int productId;
    /**
     * Starts at zero, so the first retry is never throttled.
     */
    private long lastRetryTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video);
        initViews();
        // -1 is the default when the extra is missing. In that case the activity finishes without
        // loading the player libraries, and onDestroy checks the same value.
        courseId = this.getIntent().getIntExtra("course_ID", -1);
        productId = this.getIntent().getIntExtra("product_ID", -1);
        if (courseId == -1) {
            finish();
        } else {
            // Loaded here, before any onResume builds a player with initVideoPlayer.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        }
    }

    /**
     * Any failure reading or parsing the cached JSON leaves infoModel null and falls back to the
     * server. A fetched model is stored in the application and the cache before the course info is
     * loaded. Both paths pass isFirst=true, so each resume re-registers the chat and overlay
     * callbacks that onStop destroyed.
     */
    private void loadUserInfo() {
        LoginUserInfo infoModel = null;
        try {
            String infoStr = PreferenceHelper.getString("LOGINUSERINFO");
            infoModel = JSON.parseObject(infoStr, LoginUserInfo.class);
        } catch (Exception e) {

        }
        if (infoModel == null) {
            ServerApi.getUserInfo(new HttpCallback<LoginUserInfo>() {
                @Override
                public void onError(HttpException cause) {
                    videoView.setBufferText("数据请求异常");
                }

                @Override
                public void onResponse(LoginUserInfo model) {
                    BaseApplication.getInstance().loginUserInfo = model;
                    PreferenceHelper.insertString("LOGINUSERINFO", JSON.toJSONString(model));
                    loadCourseInfo(true);
                }
            });
        } else {
            loadCourseInfo(true);
        }
    }

    /**
     * isFirst is true when called from loadUserInfo and false from retryPlay. A retry therefore
     * refreshes only the stream and the clock, not the chat and answer callbacks.
     */
    private void loadCourseInfo(final boolean isFirst) {
        ServerApi.videoCourseInfo(courseId, new HttpCallback<VideoCourseModel>() {
            @Override
            public void onError(HttpException cause) {
                videoView.setBufferText("数据请求异常");
            }

            @Override
            public void onResponse(VideoCourseModel model) {
                courseModel = model;
                chatRoomId = model.chatRoomId;
                title = model.title;
                coverImageUrl = model.coverImageUrl;
                currentTime = model.currentTimeNum;
                beginTime = model.beginTimeNum;
                // Because the clock adds 1000 per second, this difference is treated in the same
                // unit as milliseconds.
                liveTime = (int) (currentTime - beginTime);
                if (isFirst) {
                    initIMCallbacks();
                    initAnswerCallback();
                }
                // Status 1 ends playback: the clock stops, the cover image replaces the stream and
                // the over state goes into the application cache.
                if (model.playStatus == 1) {
                    //已下播
                    timerHandler.removeMessages(1);
                    videoView.playOverHandler();
                    videoView.showCoverImg(coverImageUrl);
                    videoView.dismissBufferView();
                    BaseApplication.getInstance().putCache("play_status", "play_status_over");
                } else {
                    //正常播放
                    if (TextUtils.isEmpty(model.playUrlMedium) && TextUtils.isEmpty(model.playUrlLow) && TextUtils.isEmpty(model.playUrlHight)) {
                        videoView.setBufferText("数据请求异常");
                    } else {
                        if (clarity == VideoView.TYPE_LOW) {
                            playUrl = model.playUrlLow;
                        } else if (clarity == VideoView.TYPE_MEDIUM) {
                            playUrl = model.playUrlMedium;
                        } else if (clarity == VideoView.TYPE_HIGH) {
                            playUrl = model.playUrlHight;
                        }
                        // A clarity without a stream falls back to one that has a URL.
                        if (TextUtils.isEmpty(playUrl)) {
                            // For example, if high is chosen with only the medium URL set, low is
                            // empty, so medium is used.
                            playUrl = !TextUtils.isEmpty(model.playUrlLow) ? model.playUrlLow
                                    : !TextUtils.isEmpty(model.playUrlMedium) ? model.playUrlMedium : model.playUrlHight;
                        }
                        videoView.startPlayer(playUrl);
                        // Removing the message first keeps a reload from starting a second tick
                        // chain, which would make the clock run at double speed.
                        timerHandler.removeMessages(1);
                        timerHandler.sendEmptyMessageDelayed(1, 1000);
                        findViewById(R.id.im_input).clearFocus();
                    }
                }

            }
        });
    }

    /**
     * Sends the like to the server, floats a heart sized for the current orientation and tells the
     * chat helper. It is reached from the praise button and from the video view's layout_zan
     * event.
     */
    private void praise() {
        //点赞
        ServerApi.likeCourse(courseId, productId);
        periscopeLayout.addHeart(fullScreen);
        VideoIMViewHelper.getInstance().clickPraise();
    }

    private void initViews() {
        praiseButton = findViewById(R.id.btn_zan);
        periscopeLayout = findViewById(R.id.periscope);
        praiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPlayActivity.this.praise();
            }
        });
        //视频播放器组件
        videoView = findViewById(R.id.video_view);
        videoView.setOnVideoViewCallback(videoCallback);
        // Deferred with post, so the display reset runs after onCreate returns rather than during
        // view setup.
        videoView.post(new Runnable() {
            @Override
            public void run() {
                VideoDisplayHelper.getInstance().resetDisplay(videoView);
            }
        });
    }

    /**
     * Needs chatRoomId and title, so it runs only after the course info has arrived. In landscape,
     * an incoming question or answer first switches the video to its landscape-with-problem
     * layout, then opens the overlay.
     */
    private void initIMCallbacks() {
        //聊天室组件
        VideoIMViewHelper.getInstance().init(mContext, chatRoomId, title);
        VideoIMViewHelper.getInstance().setOnVideoIMCallback(new VideoIMViewHelper.OnVideoIMCallback() {
            @Override
            public void praiseHandler() {
                //喜欢-点赞
                periscopeLayout.addHeart(fullScreen);
            }

            @Override
            public void topicHandler(ProblemModel model) {
                //问题
                if (fullScreen) {
                    VideoDisplayHelper.getInstance().resetDisplay4ProblemLand(videoView);
                }
                ProblemOverlay.getInstance().initProblem(mContext, fullScreen, courseId, model);

            }

            @Override
            public void answerHandler(ProblemModel model) {
                //回答
                if (fullScreen) {
                    VideoDisplayHelper.getInstance().resetDisplay4ProblemLand(videoView);
                }
                ProblemOverlay.getInstance().initAnswer(mContext, fullScreen, model);
            }
        });
    }

    /**
     * After a screen change inside the overlay, the video layout follows fullScreen. When the
     * answer time ends in landscape, the plain landscape layout comes back.
     */
    private void initAnswerCallback() {
        ProblemOverlay.getInstance().setOnAnswerCallback(new ProblemOverlay.AnswerCallback() {
            @Override
            public void screenChangeHandler() {
                if (fullScreen) {
                    VideoDisplayHelper.getInstance().resetDisplay4ProblemLand(videoView);
                } else {
                    VideoDisplayHelper.getInstance().resetDisplay(videoView);
                }
            }

            @Override
            public void endTimeHandler() {
                if (fullScreen) {
                    VideoDisplayHelper.getInstance().resetDisplay4Land(videoView);
                }
            }
        });
    }

    private VideoViewCallback videoCallback = new VideoViewCallback() {
        @Override
        public void fullScreen() {
            // Only requests the new orientation; fullScreen and the layouts change later in
            // onConfigurationChanged.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        @Override
        public void currentPosition(int position) {

        }

        @Override
        public void turnOffOn(boolean isOff) {
            VideoIMViewHelper.getInstance().lightChange(isOff);
        }

        @Override
        public void anotherEvent(int id) {
            switch (id) {
                case R.id.layout_zan:
                    //点赞
                    VideoPlayActivity.this.praise();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void videoError() {
            // A playback error and the end of the stream both go through the same throttled retry.
            retryPlay();
        }

        @Override
        public void videoOver() {
            retryPlay();
        }

        // Reads URLs from courseModel, so it depends on a course load having completed. An
        // unmatched clarity leaves both clarity and playUrl unchanged and restarts the previous
        // URL.
        @Override
        public void claritySelect(String clarity) {
            if (VideoView.TYPE_LOW.equals(clarity)) {
                VideoPlayActivity.this.clarity = VideoView.TYPE_LOW;
                playUrl = courseModel.playUrlLow;
            } else if (VideoView.TYPE_MEDIUM.equals(clarity)) {
                VideoPlayActivity.this.clarity = VideoView.TYPE_MEDIUM;
                playUrl = courseModel.playUrlMedium;
            } else if (VideoView.TYPE_HIGH.equals(clarity)) {
                VideoPlayActivity.this.clarity = VideoView.TYPE_HIGH;
                playUrl = courseModel.playUrlHight;
            }
            videoView.reStartPlayer(playUrl);
        }

        @Override
        public void videoBuffer(boolean start) {
            if (start) {
                videoView.showBufferView();
            } else {
                videoView.dismissBufferView();
            }
        }

        @Override
        public void videoStart() {
            videoView.dismissBufferView();
        }
    };

    // Reloads the course info into a new player when connected, at most once every 5 seconds
    private void retryPlay() {
        if (NetworkUtils.isNetworkConnected()) {
            videoView.showBufferView();
            Logger.e("VideoPlayActivity", " videoOver ....");
            // Offline, nothing happens. Online, the buffer view always shows, but a rebuild
            // happens only if more than 5000 ms have passed since the last one. Failures at t and
            // t+3000 rebuild once; another at t+6000 rebuilds again.
            if (System.currentTimeMillis() - lastRetryTime > 5000) {
                videoView.initVideoPlayer();
                loadCourseInfo(false);
                lastRetryTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * True at creation and after each onStop, so only those resumes rebuild the session. A pause
     * without a stop resumes the running player untouched.
     */
    private boolean needResume = true;

    @Override
    protected void onStop() {
        super.onStop();
        needResume = true;
        if (this.timerHandler != null) {
            // A null token clears every pending clock tick, so no tick touches the released
            // player.
            this.timerHandler.removeCallbacksAndMessages(null);
        }
        // These helpers are shared instances; the next onResume rebuilds their callbacks through
        // loadCourseInfo(true).
        VideoIMViewHelper.getInstance().onDestroy();
        ProblemOverlay.getInstance().onDestroy();
        VideoDisplayHelper.getInstance().onDestroy();
        videoView.release();
        //离开直播间
        ServerApi.outLiveVideo(courseId, productId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needResume) {
            needResume = false;
            ServerApi.joinLiveVideo(courseId, productId);
            videoView.showBufferView();
            loadUserInfo();
            // Creates the player here; loadCourseInfo later starts it once a URL is known.
            videoView.initVideoPlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The libraries are loaded in onCreate only when a course id is present.
        if (courseId != -1) {
            IjkMediaPlayer.native_profileEnd();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any exception from the view lookups is only printed. The overlay is still told the new
        // mode below, because that call sits outside the try.
        try {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                fullScreen = true;
                VideoDisplayHelper.getInstance().resetDisplay4Land(videoView);
                VideoIMViewHelper.getInstance().screenChange(true);
                findViewById(R.id.video_input).setVisibility(View.GONE);
                findViewById(R.id.video_im_list).setVisibility(View.GONE);
                findViewById(R.id.video_im_list_land).setVisibility(View.VISIBLE);
                AppManager.fullScreen(mContext);
            } else {
                fullScreen = false;
                VideoIMViewHelper.getInstance().screenChange(false);
                VideoDisplayHelper.getInstance().resetDisplay(videoView);
                findViewById(R.id.video_input).setVisibility(View.VISIBLE);
                findViewById(R.id.video_im_list).setVisibility(View.VISIBLE);
                findViewById(R.id.video_im_list_land).setVisibility(View.GONE);
                AppManager.unFullScreen(mContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //问题界面是否全屏
        ProblemOverlay.getInstance().screenChange(fullScreen);
    }

    @Override
    public void connectivityChanged() {
        super.connectivityChanged();
        // Lets the video view react to connectivity changes reported by the base activity.
        videoView.networkChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In landscape, back returns to portrait and consumes the key instead of closing the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && fullScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            videoView.screenChanged();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void anotherDeviceLoginHandler() {
        // When the same account logs in elsewhere, playback pauses and the display helper handles
        // the notice.
        videoView.pause();
        VideoDisplayHelper.getInstance().anotherDeviceLoginHandler(mContext);
    }

}
