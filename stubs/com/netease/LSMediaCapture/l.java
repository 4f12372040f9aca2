// Stand-in for the capture SDK's core class (com.netease.LSMediaCapture.l, named as the callers name it): own code.
// It keeps the settings it is given, drives the app's CameraCapture, CameraSurfaceView and AudioCaptureThread,
// counts what they produce into the LiveStreamStats and reports events to the MessageHandler; nothing is sent.
package com.netease.LSMediaCapture;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.netease.livestreamingFilter.view.CameraSurfaceView;

import java.io.File;
import java.nio.ByteBuffer;

import unnamed.AudioCaptureListener;
import unnamed.AudioCaptureThread;
import unnamed.CameraCapture;
import unnamed.LiveStreamManager;
import unnamed.MessageHandler;
import unnamed.RecordListener;
import unnamed.TextureMovieEncoder;

public class l implements CaptureParams, RecordListener, AudioCaptureListener {

    /** MessageHandler codes; the obj is an Integer error code, JPEG bytes, the report's name or the new URL. */
    public static final int MSG_ERROR = 1;
    public static final int MSG_SNAPSHOT = 2;
    public static final int MSG_FLASH_UNSUPPORTED = 3;
    public static final int MSG_SERVER_STOP = 4;
    public static final int MSG_REPORT_FAILED = 5;
    public static final int MSG_URL_CHANGED = 6;

    private final MessageHandler handler;
    private final CameraCapture camera;
    private final WindowManager windowManager;
    private lsSurfaceView surfaceView;
    private CameraSurfaceView view;
    private boolean hardware;
    private int previewWidth = 640;
    private int previewHeight = 480;
    private int width = 640;
    private int height = 480;
    private int bitrate = 600000;
    private int fps = 20;
    private LiveStreamManager.StreamParams.AudioEncodeParams audioParams;
    private LiveStreamManager.LiveStreamStats stats;
    private AudioCaptureThread audio;

    /**
     * Preview through a SurfaceView with preview callbacks.
     */
    public l(lsSurfaceView surfaceView, MessageHandler handler, int cameraId, WindowManager windowManager,
             SensorManager sensorManager, WifiManager wifiManager, TelephonyManager telephonyManager,
             ConnectivityManager connectivityManager, PackageManager packageManager, String packageName,
             File externalFilesDir, Context context) {
        this.surfaceView = surfaceView;
        this.handler = handler;
        this.windowManager = windowManager;
        camera = new CameraCapture(cameraId, this);
        camera.setMediaCapture(this);
    }

    /**
     * Preview through a CameraSurfaceView (a(CameraSurfaceView)), encoded by MediaCodec.
     */
    public l(MessageHandler handler, CameraCapture camera, WindowManager windowManager, SensorManager sensorManager,
             WifiManager wifiManager, TelephonyManager telephonyManager, ConnectivityManager connectivityManager,
             PackageManager packageManager, String packageName, File externalFilesDir, Context context) {
        this.handler = handler;
        this.camera = camera;
        this.windowManager = windowManager;
        camera.setMediaCapture(this);
    }

    private void post(int what, Object obj) {
        if (handler != null) {
            handler.handleMessage(what, obj);
        }
    }

    private void startPreview() {
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (surfaceView != null) {
            camera.startPreview(surfaceView.getHolder(), previewWidth, previewHeight, rotation, fps);
        } else {
            camera.startPreviewTexture(previewWidth, previewHeight, rotation, fps);
        }
    }

    public void a(CameraSurfaceView view) {
        this.view = view;
        view.setCamera(camera, previewWidth, previewHeight);
        TextureMovieEncoder.getInstance().setMediaCapture(this);
    }

    /** Hardware (MediaCodec) encoding on or off. */
    public void b(boolean hardware) {
        this.hardware = hardware;
    }

    public void a(int previewWidth, int previewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        if (view != null) {
            view.setCamera(camera, previewWidth, previewHeight);
        }
    }

    /** Opens the camera and starts the SurfaceView preview. */
    public void h() {
        camera.openCamera();
        startPreview();
    }

    public void u() {
        startPreview();
    }

    public void v() {
        camera.stopPreview();
    }

    public void D() {
        camera.releaseCamera();
    }

    public void B() {
        l();
        D();
        stats = null;
    }

    public void b() {
        l();
        stats = null;
    }

    public void i() {
        camera.switchCamera();
        startPreview();
    }

    public void j(int logLevel) {
        camera.setLogLevel(logLevel);
    }

    public String ac() {
        return "1.0";
    }

    /** Takes the push URL; true when there is one. */
    public boolean a(String url) {
        // Only checks that a URL was given and keeps none of it, while the real SDK pushes the
        // stream to that URL.
        return url != null && url.length() > 0;
    }

    public boolean a(String url, LiveStreamManager.StreamParams.VideoEncodeParams video) {
        width = video.width;
        height = video.height;
        bitrate = video.maxBitrate;
        if (video.frameRate != null) {
            fps = video.frameRate.fps;
        }
        return a(url);
    }

    public boolean a(String url, LiveStreamManager.StreamParams params) {
        audioParams = params.audioParams;
        return a(url, params.videoParams);
    }

    /** Starts streaming video and audio, counting into stats. */
    public void b(LiveStreamManager.LiveStreamStats stats) {
        this.stats = stats;
        stats.width = width;
        stats.height = height;
        stats.fps = fps;
        stats.videoBitrate = bitrate;
        m();
        o();
    }

    public void l() {
        n();
        p();
    }

    public void m() {
        if (hardware) {
            view.startRecording(width, height, fps);
        } else {
            camera.setVideoEncodeParams(width, height, bitrate, fps);
            camera.startFrameCapture();
        }
    }

    public void n() {
        if (hardware) {
            view.stopRecording();
        } else {
            camera.pauseCapture();
        }
    }

    public void o() {
        p();
        audio = new AudioCaptureThread(this);
        audio.setMediaCapture(this);
        audio.setFrameIndex(0);
        if (audioParams != null) {
            audio.setAudioParams(audioParams.audioBitrate, audioParams.sampleRate, audioParams.channelCount == 2
                    ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 0);
        }
        audio.setRecordEnabled(true);
        audio.start();
    }

    public void p() {
        if (audio != null) {
            audio.interrupt();
            audio = null;
        }
    }

    public void q() {
        p();
    }

    public void aa() {
        if (audio != null) {
            audio.setRecordEnabled(true);
        }
    }

    public void ab() {
        if (audio != null) {
            audio.setRecordEnabled(false);
        }
    }

    public void Y() {
        camera.resumeCapture();
    }

    public void Z() {
        camera.pauseCapture();
    }

    public void a(boolean waterMarkOn, String pngFileName, int x, int y) {
        camera.setWaterMark(waterMarkOn, pngFileName, x, y);
    }

    public void c(boolean zoomIn) {
        camera.adjustZoom(zoomIn);
    }

    public int ad() {
        return camera.getZoomIndex();
    }

    public int ae() {
        return camera.getMaxZoom();
    }

    public void d(boolean flashOn) {
        camera.setTorch(flashOn);
    }

    public void e(boolean mirror) {
        camera.setVideoMirror(mirror);
    }

    /** The next frame comes back through a(byte[]) as a JPEG. */
    public void k() {
        camera.requestSnapshot();
    }

    // Events from the capture, encoder and reporter classes.

    public void a(int error) {
        post(MSG_ERROR, error);
    }

    public void g(int error) {
        post(MSG_ERROR, error);
    }

    public void a(byte[] jpeg) {
        post(MSG_SNAPSHOT, jpeg);
    }

    public void J() {
        post(MSG_FLASH_UNSUPPORTED, null);
    }

    /** Server configuration: the QoS values go to the camera's encoder settings. */
    public void a(boolean ipCenterSchedule, int qosInterval, int threshold1, int step1, int threshold2, int step2,
                  int threshold3, int step3, int threshold4, int qosType) {
        camera.setQosParams(qosInterval, threshold1, step1, threshold2, step2, threshold3, step3, threshold4, qosType);
    }

    public void P() {
        post(MSG_REPORT_FAILED, "config");
    }

    /** A new push URL from HTTP DNS. */
    public void e(String newUrl) {
        post(MSG_URL_CHANGED, newUrl);
    }

    public void O() {
        post(MSG_REPORT_FAILED, "dns");
    }

    /** Stats report done (sent or nothing to send). */
    public void a(boolean sent) {
    }

    public void K() {
        post(MSG_REPORT_FAILED, "stats");
    }

    /** The server changed the report interval; the stand-in schedules no reports. */
    public void h(int interval) {
    }

    public void N() {
    }

    public void L() {
        post(MSG_REPORT_FAILED, "heartbeat");
    }

    /** The server asks the stream to stop. */
    public void M() {
        l();
        post(MSG_SERVER_STOP, null);
    }

    public void Q() {
    }

    public void R() {
        post(MSG_REPORT_FAILED, "close");
    }

    @Override
    public void onEncodedVideo(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (stats != null) {
            stats.frameCount++;
            stats.encodedBytes += info.size;
        }
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onStatus(int frameNum) {
        if (stats != null) {
            stats.videoFrames = frameNum;
        }
    }

    @Override
    public void onError(int code) {
        post(MSG_ERROR, code);
    }

    @Override
    public void onAudioData(byte[] buffer, int length) {
        if (stats != null) {
            stats.audioFrames++;
            stats.audioBytes += length;
        }
    }

    @Override
    public void onStopped(int frameCount) {
    }
}
