// Stand-in for ijkplayer's player (tv.danmaku.ijk.media.player): keeps the player state and calls back on the
// main looper as the real one does; nothing is loaded or decoded, so the video size stays 0x0.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int IJK_LOG_DEBUG = 3;
    public static final int OPT_CATEGORY_FORMAT = 1, OPT_CATEGORY_CODEC = 2, OPT_CATEGORY_PLAYER = 4;
    public static final int SDL_FCC_RV32 = 0x32335652;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> playerOptions = new HashMap<>();
    private OnPreparedListener onPrepared;
    private OnInfoListener onInfo;
    private SurfaceHolder holder;
    private Uri dataSource;
    private boolean screenOnWhilePlaying, prepared, playing, renderingStarted, released;

    private static boolean librariesLoaded;

    /** A new player loads the libraries itself, as the real one does. */
    public IjkMediaPlayer() {
        loadLibrariesOnce(null);
    }

    /** No native library exists here: loading only marks it loaded; a native call before that fails as it would. */
    public static void loadLibrariesOnce(Object libLoader) {
        librariesLoaded = true;
    }

    public static void native_profileBegin(String libName) {
        linked();
    }

    public static void native_profileEnd() {
        linked();
    }

    public static void native_setLogLevel(int level) {
        linked();
    }

    private static void linked() {
        if (!librariesLoaded) throw new UnsatisfiedLinkError("ijkplayer's native library is not loaded");
    }

    /** Only the player option "start-on-prepared" has an effect here. */
    public void setOption(int category, String name, long value) {
        if (category == OPT_CATEGORY_PLAYER) playerOptions.put(name, value);
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        if (released || prepared) throw new IllegalStateException("setDataSource in wrong state");
        dataSource = uri;
    }

    public void setAudioStreamType(int streamType) {
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        this.holder = holder;
        updateScreenOn();
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        screenOnWhilePlaying = screenOn;
        updateScreenOn();
    }

    public void prepareAsync() {
        if (released || dataSource == null) throw new IllegalStateException("prepareAsync in wrong state");
        handler.post(new Runnable() {
            @Override
            public void run() {
                prepared = true;
                if (onPrepared != null) onPrepared.onPrepared(IjkMediaPlayer.this);
                Long auto = playerOptions.get("start-on-prepared");
                if ((auto == null || auto != 0) && !playing) start();
            }
        });
    }

    /** Ignored before prepare finishes; the first start reports MEDIA_INFO_VIDEO_RENDERING_START. */
    public void start() {
        if (!prepared || released) return;
        playing = true;
        updateScreenOn();
        if (!renderingStarted) {
            renderingStarted = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onInfo != null) onInfo.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            });
        }
    }

    public void pause() {
        playing = false;
        updateScreenOn();
    }

    public void stop() {
        playing = prepared = renderingStarted = false;
        updateScreenOn();
        handler.removeCallbacksAndMessages(null);
    }

    public void release() {
        stop();
        released = true;
        holder = null;
        onPrepared = null;
        onInfo = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPrepared = l;
    }

    /** Nothing is decoded, so playback never completes or fails: these listeners are never called. */
    public void setOnCompletionListener(OnCompletionListener l) {
    }

    public void setOnErrorListener(OnErrorListener l) {
    }

    public void setOnInfoListener(OnInfoListener l) {
        onInfo = l;
    }

    private void updateScreenOn() {
        if (holder != null) holder.setKeepScreenOn(screenOnWhilePlaying && playing);
    }
}
