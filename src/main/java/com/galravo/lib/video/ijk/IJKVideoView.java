/*
 * Plays a single video path through an IjkMediaPlayer drawn on this surface-backed view, and
 * reports playback events to one VideoViewCallback. When the render surface is created, openVideo
 * builds and configures a player if none exists, and the surface is bound to it. setVideoPath
 * followed by start() attaches the data source and listeners and begins asynchronous preparation;
 * onPrepared then sizes the surface to the video and starts playback. pause and startByPause
 * toggle the current player, and release tears it down and gives back the audio focus that
 * openVideo took.
 */
package com.galravo.lib.video.ijk;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import unnamed.RenderView;

/**
 * IJKPlayer 版Video View
 */
public class IJKVideoView extends SurfaceRenderView implements RenderView.RenderCallback, IMediaPlayer.OnPreparedListener {
    /**
     * Null until openVideo runs and null again after release; pause, startByPause, release and the
     * surface callbacks check it for null before using it.
     */
    private IjkMediaPlayer mMediaplayer;
    /**
     * Kept only when setVideoPath gets a non-empty string, so a null or empty path leaves the
     * previous path in place.
     */
    private String mVideoPath;
    /**
     * Holder of this view's own surface; onPrepared resizes its buffer to the video's dimensions.
     */
    private SurfaceHolder mSurfaceHolder;
    private static final String TAG = "IJKVideoView";
    /**
     * The single receiver of playback events; it may be null, and every call site checks it first.
     */
    private VideoViewCallback mOnVideoViewCallback;

    public IJKVideoView(Context context) {
        super(context);
        init();
    }

    /**
     * Registers this view for its own surface lifecycle events, which is how onSurfaceCreated
     * later creates the player and binds it to the surface.
     */
    private void init() {
        addRenderCallback(this);
        mSurfaceHolder = getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public void setVideoPath(String path) {
        if (!TextUtils.isEmpty(path))
            this.mVideoPath = path;
    }

    /**
     * 初始化播放器参数
     */
    public void openVideo() {
        // 重新请求的过程中需要释放旧的MediaPlayer
        release();
        // Focus is requested with a null listener, so this view gets no notice when focus moves
        // elsewhere; release abandons it with the same null listener.
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // The new player has no data source yet, so nothing plays until start() runs
        // prepareVideo.
        this.mMediaplayer = new IjkMediaPlayer();
        // A static call, so it sets the native log level for every player, not just this instance.
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);
        //硬件解码
        this.mMediaplayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
        // These options only take effect because they are set before prepareAsync, which runs
        // later in prepareVideo.
        this.mMediaplayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0);
        this.mMediaplayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        this.mMediaplayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        this.mMediaplayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        // With start-on-prepared at 0 the player waits once preparation is done, so onPrepared has
        // to call start() itself.
        this.mMediaplayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        this.mMediaplayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
        this.mMediaplayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
        this.mMediaplayer.setScreenOnWhilePlaying(true);
    }

    /**
     * Called only from start(). It attaches the parsed path as the data source, installs the
     * prepared, error, completion and info listeners, and then calls prepareAsync so that
     * preparation finishes later in onPrepared. An exception from any of these steps lands in the
     * catch block, which prints it.
     */
    private void prepareVideo() {
        try {
            Uri uri = Uri.parse(this.mVideoPath);
            Log.d(TAG, "video url = " + this.mVideoPath);
            this.mMediaplayer.setOnPreparedListener(this);
            this.mMediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mMediaplayer.setDataSource(getContext(), uri, null);

            mMediaplayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                // 播放失败的回调
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    // Every player error maps to videoError, whatever the what and extra codes
                    // are.
                    if (mOnVideoViewCallback != null)
                        mOnVideoViewCallback.videoError();
                    return false;
                }
            });

            mMediaplayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                // 播放完成的回调
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    if (mOnVideoViewCallback != null) {
                        mOnVideoViewCallback.videoOver();
                    }
                }
            });

            mMediaplayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                    // Only rendering start and buffering start and end reach the callback; the
                    // other listed codes are only logged, and codes not listed fall through the
                    // switch silently.
                    switch (what) {
                        case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                            Log.d(TAG, "MEDIA_INFO_NOT_SEEKABLE:");
                            break;
                        case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START://当开始播放，调用一次
                            Log.d(TAG, "MEDIA_INFO_VIDEO_RENDERING_START:");
                            if (mOnVideoViewCallback != null) {
                                mOnVideoViewCallback.videoStart();
                            }
                            break;

                        case IMediaPlayer.MEDIA_INFO_BUFFERING_START://缓冲开始，缓冲不结束，用户无操作
                            Log.d(TAG, "MEDIA_INFO_BUFFERING_START:");
                            if (mOnVideoViewCallback != null) {
                                mOnVideoViewCallback.videoBuffer(true);
                            }
                            break;

                        case IMediaPlayer.MEDIA_INFO_BUFFERING_END://缓冲结束，播放前调用一次
                            Log.d(TAG, "MEDIA_INFO_BUFFERING_END:");
                            if (mOnVideoViewCallback != null) {
                                mOnVideoViewCallback.videoBuffer(false);
                            }
                            break;

                        case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                            Log.d(TAG, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
                            break;

                        case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                            Log.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                            break;

                        case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                            Log.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING:");
                            break;

                        case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                            Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE:");
                            break;

                        case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                            Log.d(TAG, "MEDIA_INFO_AUDIO_RENDERING_START:");
                            break;

                        case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                            Log.d(TAG, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                            break;

                        case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                            Log.d(TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                            break;

                        case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                            Log.d(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                            break;
                    }
                    // Returns true for every info code, including the ones the switch does not
                    // list.
                    return true;
                }
            });
            // Returns at once; success arrives through onPrepared and failure through the error
            // listener.
            this.mMediaplayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A player that cannot take the source reports it as a playback error.
            if (mMediaplayer != null && mOnVideoViewCallback != null)
                mOnVideoViewCallback.videoError();
        }
    }

    /**
     * Prepares from the stored path and plays once preparation is done; with no path set it does
     * nothing. It needs the player that openVideo creates, which onSurfaceCreated does when the
     * surface appears.
     */
    public void start() {
        if (!TextUtils.isEmpty(mVideoPath))// 请求视频时赋值的路径
            prepareVideo();
    }

    /**
     * 暂停之后调用的播放方法
     */
    public void startByPause() {
        // Resumes the existing player without preparing it again, unlike start(). It has no effect
        // when there is no player or the player is already playing.
        if (mMediaplayer != null) {
            if (!mMediaplayer.isPlaying()) {
                mMediaplayer.start();
            }
        }
    }

    /**
     * Pauses only while playing, so calling it twice or with no player has no effect.
     */
    public void pause() {
        if (mMediaplayer != null) {
            if (mMediaplayer.isPlaying()) {
                mMediaplayer.pause();
            }
        }
    }

    /**
     * Stops and frees the native player, then nulls the field so the next surface creation or
     * openVideo builds a fresh one. Audio focus is abandoned even when there was no player.
     */
    public void release() {
        if (mMediaplayer != null) {
            mMediaplayer.stop();
            mMediaplayer.release();
            mMediaplayer = null;
        }
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
    }

    @Override
    public void onSurfaceCreated(RenderView.RenderSurfaceHolder holder, int width, int height) {
        // With no player, this creates and configures one first; playback still waits for start().
        if (mMediaplayer == null)
            this.openVideo();
        // Binding after the openVideo check means a new player gets the new surface, and an
        // existing player is rebound after its surface was recreated.
        bindSurfaceHolder(mMediaplayer, holder);
    }

    @Override
    public void onSurfaceChanged(RenderView.RenderSurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void onSurfaceDestroyed(RenderView.RenderSurfaceHolder holder) {
        // Detaches the display so the player stops drawing into the destroyed surface; the player
        // is not released, and onSurfaceCreated rebinds it later.
        if (mMediaplayer != null) {
            mMediaplayer.setDisplay(null);
        }
    }

    /**
     * A null player means there is nothing to bind. A null holder clears the display. Otherwise
     * the render holder attaches its surface to the player.
     */
    private void bindSurfaceHolder(IMediaPlayer mp, RenderView.RenderSurfaceHolder holder) {
        if (mp == null)
            return;

        if (holder == null) {
            mp.setDisplay(null);
        } else {
            holder.bindToMediaPlayer(mp);
        }
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        // Fills the parent and then sets the surface buffer to the video size before starting
        // playback. For example, a 1280x720 video gets a 1280x720 buffer, which is scaled to the
        // view's area.
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mSurfaceHolder.setFixedSize(mp.getVideoWidth(), mp.getVideoHeight());//按视频尺寸设置Surface大小
        mMediaplayer.start();
    }

    public void setOnVideoViewCallback(VideoViewCallback videoViewCallback) {
        mOnVideoViewCallback = videoViewCallback;
    }

    public VideoViewCallback getOnVideoViewCallback() {
        return mOnVideoViewCallback;
    }

    /**
     * The four abstract methods are called by this view from the player listeners; the other
     * methods have empty bodies, so a subclass overrides only the ones it needs.
     */
    public static abstract class VideoViewCallback {

        public abstract void videoStart();
        public abstract void videoOver();
        public abstract void videoBuffer(boolean buffer);
        public abstract void videoError();
        public void fullScreen() {
        }
        public void turnOffOn(boolean isOff) {
        }
        public void anotherEvent(int viewID) {
        }
        /**
         * 视频切换清晰度
         */
        public void claritySelect(String clarity){

        }
        public void currentPosition(int position) {
        }

    }
}
