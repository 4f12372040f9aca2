/*
 * Wraps one l instance. The constructor gathers Android system services, the package name and the
 * external files directory, and calls NativeLibraryLoader with "livestreaming". A preview start
 * method then builds the l instance from those values, and the other methods forward to it. Calls
 * depend on order: a preview start sets previewStarted, initLiveStream requires it and stores the
 * l result in streamStarted, and startLiveStreaming acts only when streamStarted is true. Each
 * method that uses the l instance checks it for null and otherwise does nothing or returns null or
 * 0. filterEnabled, set by the StreamParams overload, decides whether destroy releases the surface
 * view and whether the video encode calls run.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.netease.LSMediaCapture.l;
import com.netease.LSMediaCapture.lsSurfaceView;
import com.netease.livestreamingFilter.view.CameraSurfaceView;

import java.io.File;

/**
 * The nested classes are inner, not static, so they are created through an instance of this class,
 * e.g. manager.new StreamParams().
 */
public class LiveStreamManager {
    private Context context; // 上下文
    private int previewWidth; // 视频预览宽度
    private int previewHeight; // 视频预览高度

    private SensorManager sensorManager; // 传感器管理器
    private WindowManager windowManager; // 窗口管理器
    private WifiManager wifiManager; // WiFi管理器
    private TelephonyManager telephonyManager; // 电话管理器
    private ConnectivityManager connectivityManager; // 连接管理器
    private PackageManager packageManager; // 包管理器
    private String packageName; // 包名
    private File externalFilesDir; // 外部存储目录
    private MessageHandler messageHandler; // 直播消息处理器
    /**
     * Set by the preview start methods; stopVideoPreview and destroyVideoPreview leave it
     * unchanged.
     */
    private boolean previewStarted = false; // 视频预览是否已启动
    /**
     * Holds the result of the most recent initLiveStream that reached the l instance;
     * startLiveStreaming requires it to be true.
     */
    private boolean streamStarted = false; // 视频流是否已启动
    /**
     * Replaced by each preview start and set to null by destroyVideoPreview.
     */
    private l mediaCapture; // 媒体捕获核心
    private LiveStreamStats streamStats = null; // 直播统计信息
    private CameraSurfaceView surfaceView; // 摄像头预览视图
    /**
     * Written only by the StreamParams overload of initLiveStream, so it stays false until that
     * overload runs.
     */
    private boolean filterEnabled; // 滤镜是否启用

    // 初始化直播流
    public boolean initLiveStream(String liveStreamingURL) {
        boolean ret;
        // Returns false without contacting l when there is no l instance or no preview has
        // started; otherwise the l result is also stored in streamStarted, so a failed init blocks
        // startLiveStreaming.
        if (mediaCapture == null || !previewStarted) {
            if (!previewStarted) {
                ret = false;
            }
            ret = false;
        } else {
            ret = mediaCapture.a(liveStreamingURL);
            streamStarted = ret;
        }
        return ret;
    }

    // 初始化直播流
    public boolean initLiveStream(String liveStreamingURL, StreamParams.VideoEncodeParams videoParams) {
        boolean ret;
        // Uses the same checks as the URL-only overload; only the arguments passed to a differ.
        if (mediaCapture == null || !previewStarted) {
            if (!previewStarted) {
                ret = false;
            }
            ret = false;
        } else {
            ret = mediaCapture.a(liveStreamingURL, videoParams);
            streamStarted = ret;
        }
        return ret;
    }

    // 初始化直播流
    public boolean initLiveStream(String liveStreamingURL, StreamParams params) {
        // params, flags and videoParams are read without null checks, so a null among them throws
        // NullPointerException to the caller; filterEnabled is recorded even when the init below
        // then fails.
        filterEnabled = params.flags.enabled;
        if (filterEnabled) {
            if (surfaceView != null) {
                // The bitrate bounds reach the surface view only after startVideoPreviewOpenGL has
                // stored one; with the plain preview surfaceView stays null and this step is
                // skipped.
                surfaceView.a(params.videoParams.minBitrate, params.videoParams.maxBitrate);
            }
        }
        boolean ret;
        // Same checks as the other overloads; here the whole params object is passed to a.
        if (mediaCapture == null || !previewStarted) {
            if (!previewStarted) {
                ret = false;
            }
            ret = false;
        } else {
            ret = mediaCapture.a(liveStreamingURL, params);
            streamStarted = ret;
        }
        return ret;
    }

    // 开始视频预览（SurfaceView）
    public void startVideoPreview(lsSurfaceView videoView, int cameraPosition) {
        // Each call builds a new l instance from the constructor-gathered services and replaces
        // the field.
        mediaCapture = new l(videoView, messageHandler, cameraPosition, windowManager, sensorManager, wifiManager, telephonyManager, connectivityManager, packageManager, packageName, externalFilesDir, context);
        if (mediaCapture != null) {
            // The sequence is b(false), the preview size from the constructor, then h; the OpenGL
            // path passes true to b and does not call h.
            mediaCapture.b(false);
            mediaCapture.a(previewWidth, previewHeight);
            mediaCapture.h();
            previewStarted = true;
            return;
        }
        previewStarted = false;
    }

    // 开始视频预览（OpenGL 版本）
    public void startVideoPreviewOpenGL(CameraSurfaceView cameraSurfaceView, int cameraPosition) {
        // Stored first, so setFilterType and the StreamParams overload can later reach the view; a
        // null argument makes both skip it.
        surfaceView = cameraSurfaceView;
        // This constructor takes a new CameraCapture for the camera position in place of a view.
        mediaCapture = new l(this.messageHandler, new CameraCapture(cameraPosition), this.windowManager, this.sensorManager, this.wifiManager, this.telephonyManager, this.connectivityManager, this.packageManager, this.packageName, this.externalFilesDir, this.context);
        if (mediaCapture != null) {
            // The surface view is attached before the b(true) call and the size call.
            mediaCapture.a(cameraSurfaceView);
            mediaCapture.b(true);
            mediaCapture.a(this.previewWidth, this.previewHeight);
            previewStarted = true;
        } else {
            previewStarted = false;
        }
        // The check covers a null cameraSurfaceView argument.
        if (surfaceView != null) {
            surfaceView.a(windowManager);
        }

    }


    // 暂停视频预览
    public void pauseVideoPreview() {
        // Like the other forwarding methods below, this calls l only when an instance exists, so a
        // call before a preview start or after destroy is silently ignored.
        if (mediaCapture != null)
            mediaCapture.v();
    }

    // 恢复视频预览
    public void resumeVideoPreview() {
        if (mediaCapture != null)
            mediaCapture.u();
    }

    // 停止视频预览
    public void stopVideoPreview() {
        if (mediaCapture != null)
            mediaCapture.D();
    }

    // 销毁视频预览
    public void destroyVideoPreview() {
        // The surface view is released only if the last StreamParams init enabled the filter; the
        // l instance is then released with B and dropped.
        if (filterEnabled) {
            if (surfaceView != null) {
                surfaceView.k();
            }
        }
        if (mediaCapture != null) {
            mediaCapture.B();
            // With the field null, initLiveStream fails until the next preview start, even though
            // previewStarted stays true.
            mediaCapture = null;
        }
    }

    // 启动直播流
    public void startLiveStreaming() {
        // Each start creates a new LiveStreamStats and passes it to l; streamStats keeps only the
        // latest one.
        if (mediaCapture != null && streamStarted) {
            this.streamStats = new LiveStreamStats();
            mediaCapture.b(this.streamStats);
        }
    }

    // 停止直播流
    public void stopLiveStreaming() {
        if (mediaCapture != null)
            mediaCapture.l();
    }

    // 开始视频直播流
    public void startVideoLiveStream() {
        if (mediaCapture != null) {
            mediaCapture.m();
        }
    }

    // 停止视频直播流
    public void stopVideoLiveStream() {
        if (mediaCapture != null)
            mediaCapture.n();
    }

    // 开始音频直播流
    public void startAudioLiveStream() {
        if (mediaCapture != null)
            mediaCapture.o();
    }

    // 停止音频直播流
    public void stopAudioLiveStream() {
        if (mediaCapture != null)
            mediaCapture.p();
    }

    // 释放 Capture 对象
    public void releaseCapture() {
        // Unlike destroyVideoPreview, this keeps the field set, so later calls still reach the
        // same l instance.
        if (mediaCapture != null)
            mediaCapture.b();
    }

    // 切换摄像头
    public void switchCamera() {
        if (mediaCapture != null)
            mediaCapture.i();
    }

    // 设置log等级
    public void setTraceLevel(int logLevel) {
        // The level is not stored here, so a call made before a preview start has no effect.
        if (mediaCapture != null)
            mediaCapture.j(logLevel);
    }

    // 获取sdk版本号
    public String getSDKVersion() {
        // Returns null when no l instance exists.
        String sdkVersion = null;
        if (mediaCapture != null) {
            sdkVersion = mediaCapture.ac();
        }
        return sdkVersion;
    }

    // 恢复视频编码
    public void resumeVideoEncode() {
        // Video encode resume and stop are skipped entirely once a StreamParams init has enabled
        // the filter.
        if (!filterEnabled) {
            if (mediaCapture != null) {
                mediaCapture.Y();
            }
        }
    }

    // 停止视频编码
    public void stopVideoEncode() {
        // Same filter check as resumeVideoEncode.
        if (!filterEnabled) {
            if (mediaCapture != null) {
                mediaCapture.Z();
            }
        }

    }

    // 停止音频录制
    public void stopAudioRecord() {
        if (mediaCapture != null) {
            mediaCapture.q();
        }
    }

    // 恢复音频编码
    public void resumeAudioEncode() {
        if (mediaCapture != null) {

            mediaCapture.aa();
        }
    }

    // 停止音频编码
    public void stopAudioEncode() {
        if (mediaCapture != null) {

            mediaCapture.ab();
        }
    }

    // 设置水印参数
    public void setWaterMarkPara(boolean waterMarkOn, String pngFileName, int waterMarkPosX, int waterMarkPosY) {
        if (mediaCapture != null) {

            mediaCapture.a(waterMarkOn, pngFileName, waterMarkPosX, waterMarkPosY);
        }
    }

    // 设置摄像头变倍参数
    public void setCameraZoomPara(boolean zoomDir) {
        if (mediaCapture != null) {

            mediaCapture.c(zoomDir);
        }
    }

    //获取摄像头变倍值
    public int getCameraZoomValue() {
        // Returns 0 without an l instance, which callers cannot tell apart from a zoom value of 0.
        int ret = 0;
        if (mediaCapture != null) {
            ret = mediaCapture.ad();
        }
        return ret;

    }

    //获取摄像头最大变倍值
    public int getCameraMaxZoomValue() {
        // Also returns 0 when no l instance exists.
        int ret = 0;
        if (mediaCapture != null) {
            ret = mediaCapture.ae();

        }
        return ret;

    }

    //设置摄像头开关闪光灯
    public void setCameraFlashPara(boolean onFlash) {
        if (mediaCapture != null) {
            mediaCapture.d(onFlash);
        }
    }

    //////滤镜
    //设置滤镜类型
    public void setFilterType(int filterType){
        // Goes through surfaceView rather than l, so it has an effect only after
        // startVideoPreviewOpenGL with a non-null view; it does not consult filterEnabled.
        if(surfaceView != null){
            surfaceView.a(filterType);
        }
    }

    //设置镜像
    public void setVideoMirror(boolean onVideoMirror){

        if(mediaCapture != null){
            mediaCapture.e(onVideoMirror);
        }
    }

    // 截图画面
    public void enableScreenShot() {
        if (mediaCapture != null) {
            mediaCapture.k();
        }
    }


    // 直播流管理器的内部类，用于存储直播流的参数。
    public class StreamParams {

        // 视频编码参数。
        public VideoEncodeParams videoParams;
        // 音频编码参数。
        public AudioEncodeParams audioParams;
        // 直播流的方向。
        public Orientation orientation;
        // 直播流的模式。
        public CaptureMode mode;
        // 直播流的标志。
        public FlagParams flags;

        // 视频编码参数内部类
        public class VideoEncodeParams {
            // 视频帧宽度。
            public int width;
            // 视频帧高度。
            public int height;
            // 视频的最小码率。
            public int minBitrate;
            // 视频的最大码率。
            public int maxBitrate;
            // 视频的帧率。
            public FrameRate frameRate;
            // 视频的码率范围。
            public BitrateRange bitrateRange;

            // 视频的码率内部类。
            public class BitrateRange {
                // 视频的码率。
                public int bitrate;
            }

            // 视频的帧率内部类。
            public class FrameRate {
                // 视频的帧率。
                public int fps;
            }
        }

        // 音频编码参数内部类。
        public class AudioEncodeParams {
            // 音频的采样率。
            public int sampleRate;
            // 音频的码率。
            public int audioBitrate;
            // 音频的声道数。
            public int channelCount;
            // 音频的声道布局。
            public ChannelLayout layout;

            // 音频的声道布局内部类。
            public class ChannelLayout {
                // 音频的声道布局ID。
                public int layoutId;
            }
        }

        // Orientation 类用于表示直播的方向。
        // 方向的角度。
        public class Orientation {
            public int degrees;
        }

        // CaptureMode 类用于表示直播的捕获模式。
        // 捕获模式的值。
        public class CaptureMode {
            public int modeValue;
        }

        // StreamParams.FlagParams 类用于表示直播的标志参数。
        // 直播的标志是否启用。
        public class FlagParams {
            /**
             * This value is copied into filterEnabled by the StreamParams overload of
             * initLiveStream.
             */
            public boolean enabled;
        }
    }

    // LiveStreamStats 类表示直播流的统计信息。
    public class LiveStreamStats {
        // 音频流中的音频帧数。
        public int audioFrames;
        // 音频的码率。
        public int audioBitrate;
        // 音频的采样率。
        public int sampleRate;
        // 音频的声道数。
        public int channelCount;
        // 视频帧的高度。
        public int height;
        // 视频帧的宽度。
        public int width;
        // 视频流中的视频帧数。
        public int videoFrames;
        // 视频流的帧率。
        public int fps;
        // 视频的码率。
        public int videoBitrate;
        // 视频流的总帧数。
        public int frameCount;
        // 视频流中丢弃的帧数。
        public int droppedFrames;
        // 视频流的总字节数。
        public int encodedBytes;
        // 音频流的总字节数。
        public int audioBytes;
        // 发送队列的大小。
        public int sendQueueSize;
        // 丢失的包数。
        public int lostPackets;
        // 视频的网络速度。
        public int networkSpeed;
        // 视频的延迟。
        public int latency;
        // 视频的丢包率。
        public int packetLoss;
        // 视频的重连次数。
        public int reconnectCount;
        // 视频的运行时间。
        public int uptime;
    }


    /**
     * These handles are the arguments later passed to both l constructors. ctx must not be null,
     * and getExternalFilesDir(null) returns null when shared storage is unavailable, in which case
     * null is passed along.
     */
    public LiveStreamManager(MessageHandler messageHandler, Context ctx, int videoPreviewWidth, int videoPreviewHeight) {
        this.previewWidth = videoPreviewWidth;
        this.previewHeight = videoPreviewHeight;
        this.sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        this.windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        this.wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        this.telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        this.connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.packageManager = ctx.getPackageManager();
        this.packageName = ctx.getPackageName();
        this.externalFilesDir = ctx.getExternalFilesDir(null);
        this.messageHandler = messageHandler;
        this.context = ctx;
        // Runs in the constructor, so the library request happens before any preview start can
        // build an l instance.
        NativeLibraryLoader.loadLibrary(ctx, "livestreaming");

    }

}
