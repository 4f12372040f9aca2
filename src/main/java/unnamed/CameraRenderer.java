/*
 * Draws the camera preview on the GL thread and, while recording, feeds each frame to the shared
 * TextureMovieEncoder. onSurfaceCreated builds the drawer, the external texture and the
 * SurfaceTexture, then hands the SurfaceTexture to the camera view's handler. onDrawFrame latches
 * the newest frame, applies any pending filter, draws, requests the next render and calls
 * renderToEncoder. Other threads only set values (recording, encoderConfig, filterType), and the
 * GL thread acts on them at its next frame. status records whether an encoder session has been
 * started.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.SurfaceHolder;

import com.netease.livestreamingFilter.gles.TextureProgram;
import com.netease.livestreamingFilter.view.CameraSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for camera view
 */
public class CameraRenderer implements GLSurfaceView.Renderer, SurfaceHolder.Callback {

    public final String TAG = "AcmeLiveStream";

    private CameraSurfaceView cameraView;
    private SurfaceTexture surfaceTexture;
    /**
     * Stays -1 until onSurfaceCreated creates the external texture.
     */
    private int textureId = -1;
    private int width;
    private int height;
    private int viewWidth;
    private int viewHeight;
    /**
     * Identity until the first frame. After that it holds the SurfaceTexture transform, and the
     * same array is passed to the encoder with each frame.
     */
    private final float[] matrix = new float[16];

    /**
     * 0 means no encoder session has been started and 1 means one has; renderToEncoder throws on
     * any other value.
     */
    private volatile int status = 0;
    private volatile boolean recording = false;
    /**
     * Set when the preview gets a new filter and cleared only on a recorded frame. A change made
     * while not recording therefore reaches the encoder on the first recorded frame.
     */
    private boolean filterChanged = false;
    private int filterType;
    private int frameCounter = 0;

    // Handler of the camera view
    private final CameraSurfaceView.CameraHandler handler;
    private TextureDrawer drawer;
    private int lastFilterType;
    public int logLevel;

    private volatile EncoderConfig encoderConfig;
    private TextureMovieEncoder encoder;

    public CameraRenderer(CameraSurfaceView cameraView) {
        this.cameraView = cameraView;
        handler = cameraView.getCameraHandler();
        filterType = 0;
        lastFilterType = 0;

        // TextureMovieEncoder.init must run before this constructor: getInstance returns null
        // until then, and the next line calls a method on the result.
        encoder = TextureMovieEncoder.getInstance();
        // logLevel is still 0 here; a later setLogLevel passes its level on as well.
        encoder.setLogLevel(logLevel);

        // Registering for surface callbacks makes surfaceCreated reopen the camera each time the
        // view's surface is created.
        cameraView.getHolder().addCallback(this);
    }

    public void setLogLevel(int level) {
        logLevel = level;
        encoder.setLogLevel(level);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // An already open camera device is closed first, so openCamera always starts from a closed
        // device.
        if (cameraView != null && cameraView.getCameraController().getCameraDevice().isOpened()) {
            cameraView.getCameraController().getCameraDevice().close();
        }

        cameraView.getCameraController().openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void setEncoderConfig(EncoderConfig config) {
        encoderConfig = config;
    }

    public void startRecording() {
        // Only sets the flag. The encoder starts on the GL thread at the next frame, and only once
        // encoderConfig is also non-null.
        recording = true;
    }

    public void stopRecording() {
        if (recording) {
            recording = false;
            // Before the first recorded frame renderToEncoder has not started the encoder yet.
            if (status == 1) {
                encoder.stopRecording();
            }
            status = 0;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Matrix.setIdentityM(matrix, 0);

        drawer = new TextureDrawer(new TextureProgram(TextureProgram.ProgramType.TEXTURE_EXT));
        textureId = drawer.createTextureObject();
        surfaceTexture = new SurfaceTexture(textureId);
        // Message 1001 hands the new SurfaceTexture to the camera view's handler.
        handler.sendMessage(handler.obtainMessage(1001, surfaceTexture));
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;

        // Passing a null gl only stores the size.
        if (gl != null) {
            gl.glViewport(0, 0, width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // latch the latest frame from the camera
        surfaceTexture.updateTexImage();

        // Filter changes are applied here on the GL thread because applyFilter works on the
        // drawer; setFilter only stores the number.
        if (filterType != lastFilterType) {
            FilterUtil.applyFilter(drawer, filterType);
            lastFilterType = filterType;
            filterChanged = true;
        }
        surfaceTexture.getTransformMatrix(matrix);
        drawer.draw(textureId, matrix);
        // Requests another draw after each frame, so onDrawFrame keeps running and keeps latching
        // new camera frames.
        cameraView.requestRender();

        renderToEncoder(textureId, matrix, surfaceTexture.getTimestamp());
    }

    private void renderToEncoder(int textureId, float[] matrix, long timestamp) {
        // When not recording, or when no config is set, a started session is stopped and status
        // returns to 0. Clearing encoderConfig mid-session therefore stops the encoder too.
        if (!recording || encoderConfig == null) {
            switch (status) {
                case 0:
                    break;
                case 1:
                    encoder.stopRecording();
                    status = 0;
                    break;
                default:
                    throw new RuntimeException("unknown status " + status);
            }
        } else {
            switch (status) {
                case 0:
                    // The context is read here because this runs on the GL thread, where the
                    // preview context is current.
                    encoderConfig.setEglContext(EGL14.eglGetCurrentContext());
                    // startRecording blocks until the encoder thread is running. Because of that,
                    // the texture id and frames sent next are not discarded by its running checks.
                    encoder.startRecording(encoderConfig);
                    encoder.sendTextureId(textureId);
                    // No break: case 0 falls into case 1, and the frame that started the session
                    // is also forwarded below.
                    status = 1;
                case 1:
                    break;
                default:
                    throw new RuntimeException("unknown status " + status);
            }
            if (filterChanged) {
                encoder.setFilter(lastFilterType);
                filterChanged = false;
            }
            encoder.frameAvailable(matrix, timestamp);
        }
    }

    public void release() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (drawer != null) {
            // Passing false drops the program reference without calling release on it.
            drawer.releaseProgram(false);
            drawer = null;
        }
    }

    public void setFilter(int filterType) {
        this.filterType = filterType;
    }

    public void setIntensity(int intensity) {
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

}
