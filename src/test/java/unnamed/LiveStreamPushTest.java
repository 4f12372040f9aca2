/*
 * Runs the live-stream push end to end under Robolectric. A manager is built, its camera preview
 * started on a plain surface view or on an OpenGL view, and streaming started; the tests then
 * check frame counters, encoder formats, camera controls and released resources. Setup registers
 * two cameras and a microphone source that paces its reads. Teardown stops any encoder looper and
 * clears TextureMovieEncoder's static fields so the next test starts without them. Helpers reach
 * private fields by reflection, and waitFor polls while idling the main looper. Other tests cover
 * frame-drop ratios, the audio, preview-resend and mix-decoder threads, and the EGL surface.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.netease.LSMediaCapture.lsSurfaceView;
import com.netease.livestreamingFilter.view.CameraSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Live-stream push over the capture SDK stand-in, with Robolectric's camera, audio, EGL and codec shadows as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "unnamed.NativeLibraryLoader") // the device has the SDK's native library
public class LiveStreamPushTest {
    /**
     * Used for both initLiveStream overloads; no assertion reads its parts.
     */
    private static final String URL = "rtmp://p1.live.test/live/room1?wsSecret=abc";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Other threads may add to this list while the test thread calls contains and toString on it,
     * so a copy-on-write list is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each message is stored as "what:obj". A byte array becomes "jpeg", so a snapshot is matched
     * without comparing image bytes, and a null obj gives "what:null", which the flash check below
     * depends on.
     */
    private final MessageHandler handler = (what, obj) -> events.add(what + ":" + (obj instanceof byte[] ? "jpeg" : obj));

    @Before
    public void device() {
        // Camera 0 faces back at 90 degrees and camera 1 faces front at 270; switchCamera later
        // has to open id 1.
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        // The microphone delivers a frame about every 20 ms, as a blocking read would.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Without the pause the read would return at once and the audio loop would
                    // spin. At 20 ms per read, three audio frames take about 60 ms.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see that it was
                    // asked to stop.
                    Thread.currentThread().interrupt();
                }
                // Fills exactly the requested range and reports it as fully read, so every read
                // hands back a full frame of the size asked for.
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
    }

    @After
    public void resetEncoder() throws InterruptedException {
        // encoderThread gives null when no encoder looper runs, so stopRecording is only sent to a
        // running encoder; the join gives it at most 5 s to end.
        Thread encoder = encoderThread();
        if (encoder != null) {
            TextureMovieEncoder.getInstance().stopRecording();
            encoder.join(5000);
        }
        // With both static fields cleared, getInstance returns null until TextureMovieEncoder.init
        // runs again, which is why the frame-rate test calls init itself.
        ReflectionHelpers.setStaticField(TextureMovieEncoder.class, "instance", null);
        ReflectionHelpers.setStaticField(TextureMovieEncoder.class, "drawer", null);
    }

    @Test
    public void surfaceViewPushCountsCameraAndMicrophoneAndObeysTheControls() throws Exception {
        LiveStreamManager m = new LiveStreamManager(handler, app, 640, 480);
        // Without a preview, the single-argument initLiveStream returns false.
        assertFalse("no preview yet", m.initLiveStream(URL));
        m.setTraceLevel(4);
        m.startVideoPreview(new lsSurfaceView(app), 0);
        Camera camera = camera(m);
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(m.initLiveStream(URL, params(m, 44100)));
        m.setWaterMarkPara(true, "wm.png", 10, 20);
        m.startLiveStreaming();
        LiveStreamManager.LiveStreamStats stats = ReflectionHelpers.getField(m, "streamStats");
        // The starting video bitrate is the params' maxBitrate of 800000, not the minBitrate of
        // 300000.
        assertEquals(800000, stats.videoBitrate);

        // One YUV 4:2:0 frame: 640×480 = 307200 luma bytes plus half as much chroma, 460800 bytes
        // in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        m.enableScreenShot();
        shadowOf(camera).invokePreviewCallback(frame);
        // The baseline is read after the frame that serves the screenshot, so the count below does
        // not depend on whether that frame was counted.
        int first = stats.videoFrames;
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(camera).invokePreviewCallback(frame);
        // Each further preview callback adds exactly one video frame.
        assertEquals(first + 2, stats.videoFrames);
        // Passing events.toString() as the message prints every recorded event if the snapshot
        // message is missing.
        assertTrue(events.toString(), events.contains(com.netease.LSMediaCapture.l.MSG_SNAPSHOT + ":jpeg"));
        m.stopVideoEncode();
        shadowOf(camera).invokePreviewCallback(frame);
        // Between stopVideoEncode and resumeVideoEncode, preview frames arrive but the counter
        // stays put.
        assertEquals("paused video is not encoded", first + 2, stats.videoFrames);
        m.resumeVideoEncode();
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(first + 3, stats.videoFrames);

        // Audio frames come from the capture's own thread at roughly 20 ms each, so the test polls
        // for them.
        waitFor(() -> stats.audioFrames >= 3);

        // Zoom support, a maximum zoom of 5 and two flash modes are set on the camera's parameters
        // before the manager reads them.
        Camera.Parameters p = camera.getParameters();
        p.set("zoom-supported", "true");
        p.set("max-zoom", "5");
        shadowOf(p).setSupportedFlashModes("off", "torch");
        m.setCameraZoomPara(true);
        m.setCameraZoomPara(true);
        // Two zoom requests leave the manager's value at 1, and the camera's own zoom agrees.
        assertEquals(1, m.getCameraZoomValue());
        assertEquals(1, camera.getParameters().getZoom());
        assertEquals(5, m.getCameraMaxZoomValue());
        m.setCameraFlashPara(true);
        // With torch supported, turning the flash on selects torch.
        assertEquals("torch", camera.getParameters().getFlashMode());
        shadowOf(p).setSupportedFlashModes("off");
        m.setCameraFlashPara(true);
        // With only "off" supported, turning the flash on posts MSG_FLASH_UNSUPPORTED with a null
        // obj, recorded as ":null".
        assertTrue(events.contains(com.netease.LSMediaCapture.l.MSG_FLASH_UNSUPPORTED + ":null"));

        // Switching releases camera 0, opens camera 1 and starts its preview; camera(m) now
        // returns the new camera.
        m.switchCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(camera(m)).isPreviewing());
        // The audio thread is fetched before the stop so it can still be joined once streaming has
        // ended.
        Thread audio = ReflectionHelpers.getField(ReflectionHelpers.getField(m, "mediaCapture"), "audio");
        m.stopLiveStreaming();
        audio.join(5000);
        assertFalse("audio stops", audio.isAlive());
        Camera second = camera(m);
        m.destroyVideoPreview();
        assertTrue(shadowOf(second).isReleased());
        // Across the whole run no MSG_ERROR was posted.
        assertFalse(events.toString(), events.toString().contains(com.netease.LSMediaCapture.l.MSG_ERROR + ":"));
    }

    @Test
    public void openGlPushStartsTheEncoderWithTheStreamSettingsAndStopsIt() throws Exception {
        // Receives each format the encoder is configured with. Configuring happens on the
        // encoder's thread, hence the copy-on-write list.
        List<MediaFormat> configured = new CopyOnWriteArrayList<>();
        // Registers an AVC encoder with 4096-byte buffers whose process step copies input to
        // output unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat f, Surface s, android.media.MediaCrypto c, int flags) {
                        configured.add(f);
                    }
                }));
        LiveStreamManager m = new LiveStreamManager(handler, app, 640, 480);
        CameraSurfaceView view = new CameraSurfaceView(app);
        m.startVideoPreviewOpenGL(view, 0);
        // The view's renderer is taken by reflection so the surface and GL callbacks can be driven
        // by hand.
        CameraRenderer renderer = ReflectionHelpers.getField(view, "renderer");
        // What the system and the GL thread do once the view's surface exists.
        renderer.surfaceCreated(view.getHolder());
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        // Runs work posted to the main looper, which the preview assertion below depends on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("camera previews into the texture", shadowOf(camera(m)).isPreviewing());

        m.setFilterType(1);
        LiveStreamManager.StreamParams p = params(m, 44100);
        p.flags.enabled = true;
        assertTrue(m.initLiveStream(URL, p));
        m.startLiveStreaming();
        // A stop before any frame has started the encoder must not prevent the next start from
        // working; configured still ends with a single entry.
        m.stopLiveStreaming(); // before any frame started the encoder
        m.startLiveStreaming();
        // The first drawn frame while streaming starts the encoder, which configures its codec on
        // its own thread.
        renderer.onDrawFrame(null);
        waitFor(() -> configured.size() == 1);
        MediaFormat f = configured.get(0);
        assertEquals(640, f.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(480, f.getInteger(MediaFormat.KEY_HEIGHT));
        // The codec gets the params' size, maxBitrate of 800000 and fps of 20.
        assertEquals(800000, f.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(20, f.getInteger(MediaFormat.KEY_FRAME_RATE));
        Thread encoder = encoderThread();
        assertTrue(encoder.isAlive());
        // Sends one frame with a 16-element matrix and a timestamp of 1 000 000 000 ns, which is
        // one second.
        TextureMovieEncoder.getInstance().frameAvailable(new float[16], 1_000_000_000L);
        // Stop once that frame is drawn. The stop waits for the codec's end of stream, which the codec
        // shadow never gives for Surface input: queue it as the device's codec would give it.
        java.util.concurrent.CountDownLatch drawn = new java.util.concurrent.CountDownLatch(1);
        // The handler runs its messages in order, so this runnable counts down only after the
        // frame message before it has been handled.
        ReflectionHelpers.<android.os.Handler>getField(TextureMovieEncoder.getInstance(), "handler").post(drawn::countDown);
        assertTrue(drawn.await(5, java.util.concurrent.TimeUnit.SECONDS));
        android.media.MediaCodec codec = ReflectionHelpers.getField(
                ReflectionHelpers.getField(TextureMovieEncoder.getInstance(), "videoEncoder"), "codec");
        // An empty input buffer carrying only the end-of-stream flag lets the stop's drain finish.
        codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM);

        m.stopLiveStreaming();
        encoder.join(5000);
        assertFalse(encoder.isAlive());
        // After the stop, the encoder has dropped its EGL core and its video encoder.
        assertNull("codec and EGL released", ReflectionHelpers.getField(TextureMovieEncoder.getInstance(), "eglCore"));
        assertNull(ReflectionHelpers.getField(TextureMovieEncoder.getInstance(), "videoEncoder"));
        m.destroyVideoPreview();
        assertFalse(events.toString(), events.toString().contains(com.netease.LSMediaCapture.l.MSG_ERROR + ":"));
    }

    @Test
    public void frameRateControlDropsTheOvershoot() {
        CameraCapture camera = new CameraCapture(0);
        camera.incomingFps = 30;
        // At 30 fps in and 20 wanted, 2 of every 3 frames are kept: 300 × 2/3 = 200, give or take
        // one.
        assertEquals("30 fps to 20 keeps two in three", 200, kept(() -> !camera.shouldDropFrame(20), 300), 1);
        camera.incomingFps = 50;
        // At 50 fps in, 20/50 = 2/5 are kept: 300 × 2/5 = 120.
        assertEquals("50 fps to 20 keeps two in five", 120, kept(() -> !camera.shouldDropFrame(20), 300), 1);
        // A target of 0 fps drops the frame.
        assertTrue(camera.shouldDropFrame(0));
        // init is needed because the teardown cleared the static instance.
        TextureMovieEncoder.init(new CameraSurfaceView(app));
        TextureMovieEncoder e = TextureMovieEncoder.getInstance();
        e.inFps = 30;
        assertEquals(200, kept(() -> !e.shouldDropFrame(20), 300), 1);
        e.inFps = 15;
        // When the input is already below the target, every one of the 300 frames is kept, with no
        // tolerance.
        assertEquals("below the target nothing is dropped", 300, kept(() -> !e.shouldDropFrame(20), 300), 0);
    }

    @Test
    public void audioThreadsAndPreviewResendReachTheirListeners() throws Exception {
        List<Integer> errors = new CopyOnWriteArrayList<>();
        AudioCaptureThread bad = new AudioCaptureThread(new AudioCaptureListener() {
            public void onAudioData(byte[] b, int n) { }
            public void onStopped(int frames) { errors.add(1000 + frames); }
            public void onError(int error) { errors.add(error); }
        });
        // With this sample rate the thread ends after reporting exactly one error, -2, and never
        // calls onStopped.
        bad.setSampleRate(12345);
        bad.start();
        bad.join(5000);
        assertEquals(Arrays.asList(-2), errors);

        List<Integer> silent = new CopyOnWriteArrayList<>();
        SilentAudioThread mute = new SilentAudioThread(new AudioDataListener() {
            // For a 4096-byte all-zero buffer the two hash terms cancel and the entry is 4096. Any
            // other length or any non-zero byte gives a different number.
            public void onAudioData(byte[] data, int length) { silent.add(length + Arrays.hashCode(data) - Arrays.hashCode(new byte[4096])); }
            public void onCaptureStopped() { silent.add(-1); }
        });
        mute.setRunning(true);
        mute.start();
        waitFor(() -> silent.size() >= 2);
        mute.setRunning(false);
        mute.join(5000);
        // The first chunk was 4096 bytes of silence.
        assertEquals(4096, (int) silent.get(0));
        // onCaptureStopped, recorded as -1, comes after the last chunk.
        assertEquals(-1, (int) silent.get(silent.size() - 1));

        List<Integer> status = new CopyOnWriteArrayList<>();
        CameraCapture camera = new CameraCapture(0, new RecordListener() {
            public void onReady() { }
            public void onStatus(int frame) { status.add(frame); }
            public void onError(int code) { status.add(-code); }
        });
        // Gives sendPreviewBuffer 64 bytes of data to hand on.
        camera.previewBuffer = new byte[64];
        VideoPreviewThread resend = new VideoPreviewThread(() -> status.add(0));
        resend.setCameraManager(camera);
        resend.setRunning(true);
        resend.start();
        waitFor(() -> status.size() >= 2);
        resend.setRunning(false);
        resend.join(5000);
        // onStatus reports frame numbers that rise by one from the first entry to the second, and
        // the thread's own listener adds the final 0.
        assertTrue(status.toString(), status.get(1) == status.get(0) + 1 && status.get(status.size() - 1) == 0);
        CameraCapture noListener = new CameraCapture(0); // as the OpenGL preview builds it
        noListener.previewBuffer = new byte[64];
        // A CameraCapture built without a listener must still be able to resend its buffer without
        // throwing.
        noListener.sendPreviewBuffer();

        byte[] pcm = new byte[10000];
        // Each byte holds its index mod 256, so any lost, repeated or reordered chunk changes the
        // output.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/mix.m4a"), aac, pcm);
        // This decoder copies input to output, so the decoded PCM equals the extractor's samples.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ByteArrayOutputStream mixed = new ByteArrayOutputStream();
        List<String> mix = new CopyOnWriteArrayList<>();
        MixCallback callback = new MixCallback() {
            public void onMixEnded() { mix.add("end"); }
            public void onMixChunk(byte[] chunk, int length, boolean isMix, int volume) {
                mixed.write(chunk, 0, length);
                mix.add("v" + volume);
            }
        };
        AudioDecoderThread decoder = new AudioDecoderThread(callback);
        decoder.setMixFilePath("/sdcard/mix.m4a");
        decoder.setMixVolume(5);
        decoder.start();
        decoder.join(10000);
        // The chunks handed to the mix callback put back the whole track byte for byte.
        assertArrayEquals(pcm, mixed.toByteArray());
        assertEquals("v5", mix.get(0));
        assertEquals("end", mix.get(mix.size() - 1));
        // Once the thread has ended, both the codec and the extractor fields are cleared.
        assertNull("codec released", decoder.decoder);
        assertNull("extractor released", decoder.extractor);
    }

    @Test
    public void eglSurfaceIsCreatedOnceUntilReleased() {
        // Creating the surface already makes one window surface, so a second create must throw
        // until release.
        EncoderSurface s = new EncoderSurface(new EglCore(null, 1), null, false);
        try {
            s.createWindowSurface(null);
            // Reached only if the second create did not throw.
            throw new AssertionError("second surface");
        } catch (IllegalStateException expected) {
        }
        s.makeCurrent();
        assertTrue(s.swapBuffers());
        s.release();
        // After release, a new window surface can be created again.
        s.createWindowSurface(null);
    }

    /**
     * Calls keep once per frame and counts the true results. shouldDropFrame keeps state between
     * calls, so it is called in sequence, never in isolation.
     */
    private static int kept(BooleanSupplier keep, int frames) {
        int n = 0;
        for (int i = 0; i < frames; i++) if (keep.getAsBoolean()) n++;
        return n;
    }

    /**
     * Reads the capture object and then its camera wrapper on every call, so after a switch it
     * returns the camera now in use.
     */
    private static Camera camera(LiveStreamManager m) {
        Object capture = ReflectionHelpers.getField(m, "mediaCapture");
        return ReflectionHelpers.<CameraCapture>getField(capture, "camera").getCamera();
    }

    private static LiveStreamManager.StreamParams params(LiveStreamManager m, int sampleRate) {
        // StreamParams and its parts are inner classes, so each is built from its outer instance
        // with the qualified new.
        LiveStreamManager.StreamParams p = m.new StreamParams();
        p.flags = p.new FlagParams();
        p.videoParams = p.new VideoEncodeParams();
        p.videoParams.width = 640;
        p.videoParams.height = 480;
        p.videoParams.minBitrate = 300000;
        p.videoParams.maxBitrate = 800000;
        p.videoParams.frameRate = p.videoParams.new FrameRate();
        p.videoParams.frameRate.fps = 20;
        p.audioParams = p.new AudioEncodeParams();
        p.audioParams.sampleRate = sampleRate;
        p.audioParams.audioBitrate = 64000;
        p.audioParams.channelCount = 1;
        return p;
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** The encoder's own looper thread, or null when none runs (run() clears the handler as its loop ends). */
    private static Thread encoderThread() {
        TextureMovieEncoder e = TextureMovieEncoder.getInstance();
        android.os.Handler h = e == null ? null : ReflectionHelpers.getField(e, "handler");
        // The handler's looper belongs to the encoder's own thread, which is what teardown joins.
        return h == null ? null : h.getLooper().getThread();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Gives the condition at most 10 s. Each pass idles the main looper so posted main-thread
        // work runs, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt while sleeping fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }
}
