/*
 * A process-wide singleton that redraws camera texture frames on its own looper thread into a
 * video encoder's input surface. startRecording spawns that thread, waits until its handler
 * exists, then posts messages. Message 0 carries the EncoderConfig and builds the encoder, EGL
 * core, input surface and drawer. Message 2 sets the texture id. Message 1 carries each frame's
 * transform and split timestamp, and is sent only when shouldDropFrame lets the frame through to
 * hold targetFps. stopRecording posts 3, which quits the looper so run can end the stream, drain
 * and release; lock guards running and threadRunning between caller and encoder threads.
 */
package unnamed;

import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.netease.LSMediaCapture.CaptureParams;
import com.netease.livestreamingFilter.gles.TextureProgram;
import com.netease.livestreamingFilter.view.CameraSurfaceView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class TextureMovieEncoder implements Runnable {

    /**
     * The handler logs each message only when this is above 4.
     */
    public static int logLevel;

    /**
     * Volatile so the unlocked first check in init sees a fully built instance.
     */
    private static volatile TextureMovieEncoder instance;
    private static TextureDrawer drawer;
    private int textureId;
    private EglCore eglCore;
    private EncoderSurface inputSurface;
    private VideoEncoderCore videoEncoder;

    private volatile EncoderHandler handler;

    /**
     * Written by callers and read on the encoder thread; lastFilter is the filter the encoder's
     * drawer currently has.
     */
    private volatile int filter = 0;
    private int lastFilter = 0;

    private final Object lock = new Object();
    /**
     * True from handler creation until run has released everything. setFilter, frameAvailable and
     * sendTextureId do nothing while it is false.
     */
    private boolean running;
    /**
     * Set by startRecording, so a second call while the thread lives only logs a warning.
     */
    private boolean threadRunning = false;

    private int framesEncoded = 0;
    private CaptureParams mediaCapture;
    /**
     * framesInWindow and fps give an average over 2-second windows.
     */
    private int framesInWindow = 0;
    private long currentTime = 0;
    private long windowStartTime = 0;
    private int fps = 0;
    private int targetFps = 20;
    /**
     * In seconds; passed to the video encoder only when a session is prepared, so it must be set
     * before message 0 is handled.
     */
    private int iFrameInterval = 0;
    /**
     * Per-second incoming and outgoing rate counters, plus the carry, skip and counter state
     * shouldDropFrame keeps between frames.
     */
    int outFrameCount = 0;
    int inFrameCount = 0;
    long inLastTime = 0;
    int inFps = 0;
    int dropCarry = 0;
    int skipCount = 0;
    int dropCounter = 0;
    long outLastTime = 0;
    int outFps = 0;

    private CameraSurfaceView cameraView;

    private volatile boolean stopRequested;

    /**
     * Creates an instance of TextureMovieEncoder
     */
    private TextureMovieEncoder(CameraSurfaceView cameraView) {
        this.cameraView = cameraView;
        this.stopRequested = false;
    }

    public static void init(CameraSurfaceView cameraView) {
        // Double-checked locking: only the first call creates the instance, and later calls ignore
        // their cameraView.
        if (instance == null) {
            synchronized (TextureMovieEncoder.class) {
                if (instance == null) {
                    instance = new TextureMovieEncoder(cameraView);
                }
            }
        }
    }

    public static TextureMovieEncoder getInstance() {
        return instance;
    }

    public CameraSurfaceView getCameraView() {
        return cameraView;
    }

    public void setMediaCapture(CaptureParams mediaCapture) {
        this.mediaCapture = mediaCapture;
    }

    public CaptureParams getMediaCapture() {
        return mediaCapture;
    }

    public void startRecording(EncoderConfig config) {
        synchronized (lock) {
            // The new config is not sent in this case, so the running session keeps its settings.
            if (threadRunning) {
                Log.w("TextureMovieEncoder", "Encoder thread already running");
                return;
            }
            threadRunning = true;

            new Thread(this, "TextureMovieEncoder").start();
            // The loop guards against spurious wakeups, and interrupts are ignored. run sets
            // running and calls notify under this lock.
            while (!running) {
                try {
                    lock.wait();
                }
                catch (InterruptedException e) {
                }
            }
        }
        // lower target frame rate on the Redmi Note 2
        if (Build.MODEL.equals("Redmi Note 2")) {
            targetFps = 5;
        }
        // Cleared before the start message so a stop flag left from an earlier session cannot end
        // this one at its first frame.
        stopRequested = false;
        handler.sendMessage(handler.obtainMessage(0, config));
    }

    public void stopRecording() {
        synchronized (lock) {
            stopRequested = true;
        }

        // Pending frame messages are removed, so message 3 quits the looper next; run then
        // finishes the stop.
        handler.removeMessages(1);
        handler.sendMessage(handler.obtainMessage(3));
    }

    public void setFilter(int filter) {
        synchronized (lock) {
            if (!running) {
                return;
            }
        }
        this.filter = filter;
    }

    /**
     * Counts frames and recomputes inFps once at least 1000 ms have passed. For example, 25 frames
     * over 1000 ms gives 25. The first call divides by the whole clock value, which yields 0 and
     * starts the window.
     */
    void countIncoming() {
        long now = System.currentTimeMillis();
        inFrameCount++;
        if (now - inLastTime >= 1000) {
            inFps = (int)((inFrameCount*1000)/(now-inLastTime));
            inLastTime = now;
            inFrameCount = 0;
        }
    }

    /**
     * Returns whether to drop this frame so the forwarded rate approaches targetFramerate. A
     * target of 0 drops every frame, and an incoming rate at or below the target never drops.
     */
    Boolean shouldDropFrame(int targetFramerate) {
        Boolean drop = false;
        // inFps is already an int, so adding 0.5 and truncating gives inFps back.
        int incomingframe_rate = (int)(inFps + 0.5);
        if (targetFramerate == 0) {
            drop = true;
        }
        else if (incomingframe_rate > targetFramerate) {
            // Excess frames per second plus any carry from earlier decisions; a negative carry is
            // clamped to 0.
            int overshoot =  dropCarry + (incomingframe_rate - targetFramerate);
            if (overshoot < 0) {
                overshoot = 0;
                dropCarry = 0;
            }
            // A small overshoot, under half the incoming rate, drops one frame in every dropVar.
            // For incoming 30 and target 20, overshoot is 10 and dropVar is 30/10 = 3. The counter
            // then drops every third frame, leaving 20.
            if (overshoot != 0 && overshoot*2 < incomingframe_rate) {
                // A skip run left over from the other branch is ended with one more drop.
                if (skipCount != 0) {
                    skipCount = 0;
                    drop = true;
                }
                else {
                    int dropVar = incomingframe_rate / overshoot;
                    if (dropCounter >= dropVar) {
                        drop = true;
                        // A negative carry of a third of the remainder delays the next drop; the
                        // check above clamps an overshoot it makes negative.
                        dropCarry = -(incomingframe_rate % overshoot) / 3;
                        dropCounter = 1;
                    } else {
                        dropCounter++;
                    }
                }
            } else {
                dropCounter = 0;
                // number of consecutive frames to drop
                int durationFramesNrCompensated = overshoot / targetFramerate;
                if (skipCount < durationFramesNrCompensated) {
                    drop = true;
                    skipCount++;
                } else {
                    dropCarry = overshoot % targetFramerate;
                    drop = false;
                    skipCount = 0;
                }
            }
        }
        return drop;
    }

    void countOutgoing() {
        long now = System.currentTimeMillis();
        this.outFrameCount++;
        if (now - outLastTime >= 1000) {
            outFps = (int)((outFrameCount * 1000) / (now - outLastTime));
            outLastTime = now;
            outFrameCount = 0;
        }
    }

    public void frameAvailable(float[] transform, long timestamp) {
        synchronized (lock) {
            if (!running) {
                return;
            }
        }

        // A zero timestamp is treated as not a real camera frame and is skipped before any
        // counting.
        if (timestamp == 0) {
            Log.w("TextureMovieEncoder", "HEY: got SurfaceTexture with timestamp of zero");
            return;
        }

        framesInWindow++;
        currentTime = System.currentTimeMillis();
        if (currentTime - windowStartTime >= 2000) {
            // The frames of a 2000 ms window halved give frames per second.
            fps = framesInWindow / 2;
            windowStartTime = currentTime;
            framesInWindow = 0;
        }

        countIncoming();
        if (!shouldDropFrame(targetFps)) {
            // the 64-bit timestamp is split into two int arguments
            handler.sendMessage(handler.obtainMessage(1,
                    (int) (timestamp >> 32), (int) timestamp, transform));
            countOutgoing();
        }
        // Counts every accepted frame, including the ones dropped above.
        framesEncoded++;
    }

    public void sendTextureId(int textureId) {
        synchronized (lock) {
            if (!running) {
                return;
            }
        }
        // The id travels in arg1; the handler stores it for later draws.
        handler.sendMessage(handler.obtainMessage(2, textureId, 0, null));
    }

    @Override
    public void run() {
        // Looper.prepare must come before creating the handler, which binds to this thread's
        // looper.
        Looper.prepare();
        synchronized (lock) {
            handler = new EncoderHandler(this);
            running = true;
            lock.notify();
        }

        // Blocks until message 3 quits the looper.
        Looper.loop();

        // A stop that no frame completed ends here: end of stream, final drain, then release.
        if (videoEncoder != null) {
            videoEncoder.signalEndOfStream();
            videoEncoder.drain(true);
        }
        // Also runs when handleFrame already released, since releaseEncoder skips fields that are
        // already null.
        releaseEncoder();

        synchronized (lock) {
            threadRunning = false;
            running = false;
            handler = null;
        }
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    private void startEncoding(EncoderConfig config) {
        prepareEncoder(config.sharedContext, config.width, config.height, config.bitRate, config.frameRate);
    }

    private void handleFrame(float[] transform, long timestampNanos) {
        if (videoEncoder != null) {
            // Pending encoder output is drained before a new frame is submitted.
            videoEncoder.drain(false);
        }
        if (lastFilter != filter) {
            FilterUtil.applyFilter(drawer, filter);
            lastFilter = filter;
        }
        if (drawer != null) {
            drawer.draw(textureId, transform);
        }
        if (inputSurface != null) {
            // The presentation time is set before swapBuffers submits the drawn frame to the
            // encoder.
            inputSurface.setPresentationTime(timestampNanos);
            inputSurface.swapBuffers();
        }

        // A stop that reaches a frame being handled finishes here, and then run finds videoEncoder
        // null and skips the end of stream.
        if (stopRequested && videoEncoder != null) {
            videoEncoder.signalEndOfStream();
            videoEncoder.drain(true);
            threadRunning = false;
            stopRequested = false;
            releaseEncoder();
        }
    }

    private void setTextureId(int id) {
        textureId = id;
    }

    public void setKeyFrameInterval(int seconds) {
        iFrameInterval = seconds;
    }

    public void applyEncodeParams(int[] params) {
        // Only applied while an encoder exists, between handling message 0 and release; otherwise
        // the params are dropped.
        if (videoEncoder != null) {
            videoEncoder.setEncodeParams(params);
        }
    }

    private void prepareEncoder(EGLContext sharedContext, int width, int height, int bitRate, int frameRate) {
        try {
            videoEncoder = new VideoEncoderCore(this, width, height, bitRate, frameRate);
        }
        catch (IOException ioe) {
            // Encoder creation failure is rethrown unchecked on the encoder thread.
            throw new RuntimeException(ioe);
        }
        if (videoEncoder != null) {
            videoEncoder.setIFrameInterval(iFrameInterval);
        }
        // Built from the context CameraRenderer captured on its GL thread.
        eglCore = new EglCore(sharedContext, 1);
        inputSurface = new EncoderSurface(eglCore, videoEncoder.getInputSurface(), true);
        // The input surface is made current before the drawer is built, so its program is created
        // in the encoder's context.
        inputSurface.makeCurrent();

        drawer = new TextureDrawer(new TextureProgram(TextureProgram.ProgramType.TEXTURE_EXT));
    }

    /**
     * Releases the video encoder, input surface, drawer and EGL core in that order, nulling each
     * so a second call does nothing.
     */
    private void releaseEncoder() {
        if (videoEncoder != null) {
            videoEncoder.release();
            videoEncoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (drawer != null) {
            drawer.releaseProgram(false);
            drawer = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    static class EncoderHandler extends Handler {

        /**
         * The weak reference keeps the handler from holding the encoder alive; messages arriving
         * after it is collected are logged and ignored.
         */
        private WeakReference<TextureMovieEncoder> encoderRef;

        /**
         * Creates an instance of EncoderHandler
         */
        public EncoderHandler(TextureMovieEncoder encoder) {
            encoderRef = new WeakReference<TextureMovieEncoder>(encoder);
        }

        /**
         * Handles the messages sent to the encoder thread
         */
        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Object obj = inputMessage.obj;

            TextureMovieEncoder encoder = encoderRef.get();
            if (encoder == null) {
                Log.w("TextureMovieEncoder", "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case 0:
                    if (logLevel > 4) {
                        Log.i("TextureMovieEncoder", "acme livestreaming:info: in handleMessage, MSG_START_RECORDING");
                    }
                    encoder.startEncoding((EncoderConfig)obj);
                    break;
                case 1:
                    if (logLevel > 4) {
                        Log.i("TextureMovieEncoder", "acme livestreaming:info: in handleMessage, MSG_FRAME_AVAILABLE");
                    }
                    // Rejoins the timestamp split in frameAvailable; masking arg2 stops a negative
                    // low word from sign-extending over the high 32 bits.
                    long timestamp = (((long)inputMessage.arg1) << 32) | (((long)inputMessage.arg2) & 0xffffffffL);
                    encoder.handleFrame((float[])obj, timestamp);
                    break;
                case 2:
                    if (logLevel > 4) {
                        Log.i("TextureMovieEncoder", "acme livestreaming:info: in handleMessage, MSG_SET_TEXTURE_ID");
                    }
                    encoder.setTextureId(inputMessage.arg1);
                    break;
                case 3:
                    if (logLevel > 4) {
                        Log.i("TextureMovieEncoder", "acme livestreaming:info: in handleMessage, MSG_QUIT");
                    }
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                default:
                    // Only codes 0 to 3 are handled; any other code throws on the encoder thread.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }

    }

}
