// Stand-in for the filter SDK's camera preview view (com.netease.livestreamingFilter.view.CameraSurfaceView):
// own code; a GLSurfaceView drawing the camera through the app's CameraRenderer and recording via TextureMovieEncoder.
package com.netease.livestreamingFilter.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.WindowManager;

import unnamed.CameraCapture;
import unnamed.CameraRenderer;
import unnamed.EncoderConfig;
import unnamed.TextureMovieEncoder;

public class CameraSurfaceView extends GLSurfaceView {

    private final CameraHandler handler = new CameraHandler();
    private final CameraController controller = new CameraController();
    private final CameraRenderer renderer;
    private CameraCapture camera;
    private WindowManager windowManager;
    private int previewWidth = 640;
    private int previewHeight = 480;
    private int maxBitrate;

    public CameraSurfaceView(Context context) {
        this(context, null);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        TextureMovieEncoder.init(this);
        renderer = new CameraRenderer(this);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * The camera this view previews, at the given preview size.
     */
    public void setCamera(CameraCapture camera, int width, int height) {
        this.camera = camera;
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * Bit rate range of the filtered stream; the hardware encoder runs at its top.
     */
    public void a(int minBitrate, int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public void a(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    /**
     * Filter type as FilterUtil reads it.
     */
    public void a(int filterType) {
        renderer.setFilter(filterType);
    }

    public void startRecording(int width, int height, int frameRate) {
        renderer.setEncoderConfig(new EncoderConfig(width, height, maxBitrate, frameRate));
        renderer.startRecording();
    }

    public void stopRecording() {
        renderer.stopRecording();
    }

    /**
     * Ends filtering: stops recording and frees the renderer's GL objects on the GL thread.
     */
    public void k() {
        renderer.stopRecording();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.release();
            }
        });
    }

    public CameraHandler getCameraHandler() {
        return handler;
    }

    public CameraController getCameraController() {
        return controller;
    }

    /**
     * Main-thread handler; message 1001 carries the renderer's SurfaceTexture and starts the camera preview into it.
     */
    public class CameraHandler extends Handler {

        CameraHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1001 && camera != null) {
                camera.setSurfaceTexture((SurfaceTexture) msg.obj);
                int rotation = windowManager == null ? 0 : windowManager.getDefaultDisplay().getRotation();
                camera.startPreviewTexture(previewWidth, previewHeight, rotation, 20);
            }
        }
    }

    public class CameraController {

        private final CameraDevice device = new CameraDevice();

        public CameraDevice getCameraDevice() {
            return device;
        }

        public void openCamera() {
            if (camera != null) {
                camera.openCamera();
            }
        }
    }

    public class CameraDevice {

        public boolean isOpened() {
            return camera != null && !camera.isCameraClosed();
        }

        public void close() {
            camera.releaseCamera();
        }
    }
}
