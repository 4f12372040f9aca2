/*
 * Tests a set of standalone helpers under Robolectric, one test per group. The groups are hex and
 * Base64 codecs, MD5, crash and file logging, a weighted percentile window, pooled byte buffers
 * and streams, cache keys, a priority handler thread with trace and clock helpers, a player
 * control adapter, candle chart buffers, and an HTTP download from the in-process ApiServer. Tests
 * whose results arrive from another thread poll with waitFor, which also drains the main looper so
 * that posted callbacks get to run.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.galravo.video.widget.mychart.lib.data.CandleEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTrace;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import apiserver.ApiServer;

/** The utilities no screen calls yet, each through its public calls. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void hexFormatsAndParses() {
        // toHex(byte[]) writes bytes in pairs, puts a space after each group and ends the row with
        // a newline: 01 and 02 make "0102 ", the lone 03 makes "03 ", then "\n".
        assertEquals("0102 03 \n", HexUtil.toHex(new byte[]{1, 2, 3}));
        // The primitive overloads give fixed-width lowercase two's-complement hex: byte -1 gives
        // "ff", and long -128 gives all sixteen digits.
        assertEquals("ff", HexUtil.toHex((byte) -1));
        assertEquals("1234", HexUtil.toHex((short) 0x1234));
        assertEquals("cafebabe", HexUtil.toHex(0xCAFEBABE));
        assertEquals("ffffffffffffff80", HexUtil.toHex(-128L));
        byte[] ten = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Two groups per row means four bytes per row, so ten bytes fill two full rows and leave
        // 08 09 alone on a third.
        assertEquals("0001 0203 \n0405 0607 \n0809 \n", HexUtil.toHexRows(ten, 2));
        // Four groups per row holds eight bytes per row, and the prefix starts every row, the
        // short last one included.
        assertEquals("> 0001 0203 0405 0607 \n> 0809 \n", HexUtil.toHexRowsPrefixed(ten, 4, "> "));
        // formatHex takes text that is already hex: four characters form one group, and with one
        // group per row each group is wrapped in the given prefix and suffix.
        assertEquals("[abcd ]\n[efgh ]\n", HexUtil.formatHex("abcdefgh", 1, "[", "]\n"));
        // Two bytes from offset 2, written with no spaces or newline.
        assertEquals("0203", HexUtil.toHexRange(ten, 2, 2));
        // Upper- and lowercase digits both parse.
        assertArrayEquals(new byte[]{10, -1}, HexUtil.fromHex("0aFF"));
        // An odd-length input drops the trailing nibble, so "abc" yields the single byte 0xab.
        assertArrayEquals(new byte[]{(byte) 0xab}, HexUtil.fromHex("abc"));
        // A character outside 0-9a-f gives null, not an exception.
        assertNull(HexUtil.fromHex("0g"));
    }

    @Test
    public void base64MatchesTheStandardAndRejectsBrokenInput() {
        // The fixed seed makes the inputs repeatable, and lengths 0 to 39 cover every remainder
        // mod 3, so each padding form is compared with java.util.Base64.
        Random random = new Random(1);
        for (int n = 0; n < 40; n++) {
            byte[] b = new byte[n];
            random.nextBytes(b);
            String encoded = Base64Codec.encode(b);
            assertEquals(Base64.getEncoder().encodeToString(b), encoded);
            assertArrayEquals(b, Base64Codec.decode(encoded));
        }
        // The newline inside the text is skipped during decoding.
        assertEquals("hello", new String(Base64Codec.decode("aGVs\nbG8="), StandardCharsets.UTF_8));
        // Three characters do not make a whole four-character group, and the result is null.
        assertNull(Base64Codec.decode("abc"));
        // Padding in the middle of a group is rejected.
        assertNull(Base64Codec.decode("ab=c"));
        // A character outside the alphabet gives null rather than garbage bytes.
        assertNull(Base64Codec.decode("aGVs!G8="));
    }

    @Test
    public void desDecryptWithoutAKeyGivesNothing() throws Exception {
        // Sixteen zero bytes, Base64-encoded, return an empty string in both modes 0 and 1, and
        // neither call throws.
        assertEquals("", DesCrypto.desDecrypt(Base64Codec.encode(new byte[16]), 0));
        assertEquals("", DesCrypto.desDecrypt(Base64Codec.encode(new byte[16]), 1));
    }

    @Test
    public void md5OfStringsBytesAndFiles() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.getStringMD5("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5Hex("abc".getBytes(StandardCharsets.UTF_8)));
        // A whitespace-only string gives null instead of a digest.
        assertNull(Md5Util.getStringMD5("  "));
        File f = File.createTempFile("md5", ".txt");
        byte[] big = new byte[10000];
        Arrays.fill(big, (byte) 'a');
        Files.write(f.toPath(), big);
        // The expected value comes straight from the JDK MessageDigest, so fileMd5 must hash the
        // whole 10000-byte file.
        assertEquals(toHex(MessageDigest.getInstance("MD5").digest(big)), Md5Util.fileMd5(f.getPath()));
        // A missing file yields null rather than an exception.
        assertNull(Md5Util.fileMd5(f.getPath() + ".none"));
    }

    @Test
    public void crashLogIsOnDiskWhenTheDefaultHandlerRunsAndReadsBackWhole() throws Exception {
        // The thread throws at once, so the handler installed below runs on that thread.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.setUncaughtExceptionHandler(CrashHandler.getInstance());
        crashing.start();
        crashing.join(); // the default handler has run: on a device the process is gone now
        File[] logs = new File(Environment.getExternalStorageDirectory(), "crazyteachervideo/crashlogs").listFiles();
        // Exactly one log file is expected, so the crash log folder must start empty.
        assertEquals(1, logs.length);
        String log = FileUtils.read(logs[0]);
        // Matching "\n\tat " checks that stack frames were written, not just the message.
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom\n\tat "));
        FileUtils.write(logs[0].getParent(), "notes.txt", "first\n\nthird\n", false);
        // The empty middle line survives the round trip, so read keeps line breaks as they are.
        assertEquals("first\n\nthird\n", FileUtils.read(new File(logs[0].getParent(), "notes.txt")));
    }

    @Test
    public void logFacadeWritesTheDailyFileAtItsLevelAndLogcatAlways() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logs");
        // At DEBUG level, verbose calls reach logcat but not the file, as the checks below
        // confirm.
        LogFacade.configure(dir.getPath(), Log.DEBUG);
        LogFacade.verbose("Net", "verbose only in logcat");
        LogFacade.debug("Net", "connected");
        LogFacade.warn("Net", new IOException("reset"));
        LogFacade.pipelineInfo("Mux", "start");
        LogFacade.error("Net", "gone");
        File file = new File(dir, LogFacade.logFileName(""));
        // Polls until the last call's message is in the file, because the write can finish after
        // the logging calls return.
        waitFor(() -> file.exists() && read(file).contains("gone"));
        String text = read(file);
        // Each file line ends in "<tag>: <message>". pipelineInfo logs under the tag "Pipeline"
        // with its own tag at the front of the message, and warn with an exception writes the
        // exception's class and message.
        assertTrue(text, text.contains(": Net: connected\n") && text.contains(": Pipeline: Mux start\n")
                && text.contains("java.io.IOException: reset"));
        assertFalse(text.contains("verbose only"));
        assertTrue(ShadowLog.getLogsForTag("Net").stream().anyMatch(l -> l.msg.contains("verbose only in logcat")));
        // The file name is eight digits plus ".log", and logFileName("crash") puts ".crash" before
        // ".log".
        assertTrue(file.getName().matches("\\d{8}\\.log") && LogFacade.logFileName("crash").matches("\\d{8}\\.crash\\.log"));

        // Only the listed tags are enabled; setEnableAllTags(true) then enables every tag,
        // including unlisted ones.
        LogTags.setEnabledTags("Net", "Mux");
        assertTrue(LogTags.isTagEnabled("Mux"));
        assertFalse(LogTags.isTagEnabled("Ui"));
        LogTags.setEnableAllTags(true);
        assertTrue(LogTags.isTagEnabled("Ui") && LogTags.areAllTagsEnabled());
    }

    @Test
    public void weightedPercentilesOverTheWindow() {
        // Capacity 10 is a limit on total weight, not on sample count; addSample takes weight
        // first, then value.
        WeightedPercentileTracker t = new WeightedPercentileTracker(10);
        // With no samples, any percentile is NaN.
        assertTrue(Float.isNaN(t.getPercentile(0.5f)));
        t.addSample(4, 1f);
        t.addSample(5, 2f);
        t.addSample(3, 3f);
        // 12 > 10: the oldest sample keeps weight 2.
        assertEquals(1f, t.getPercentile(0.2f), 0f);
        assertEquals(2f, t.getPercentile(0.21f), 0f);
        assertEquals(3f, t.getPercentile(1f), 0f);
        t.addSample(1, 0.5f);
        // 11 > 10: the oldest (value 1) is cut to weight 1.
        assertEquals(0.5f, t.getPercentile(0.1f), 0f);
        assertEquals(1f, t.getPercentile(0.2f), 0f);
        assertEquals(2f, t.getPercentile(0.21f), 0f);
        t.addSample(10, 9f);
        // A weight of 10 fills the window on its own, so every earlier sample is dropped and even
        // the 0th percentile is 9.
        assertEquals(9f, t.getPercentile(0f), 0f);
    }

    @Test
    public void pooledBuffersAndStreams() throws IOException {
        ByteArrayPool pool = ByteArrayPool.get();
        // Emptying the pool first makes the counts below independent of earlier use.
        pool.clear();
        byte[] bytes = pool.getBytes();
        assertEquals(65536, bytes.length);
        assertTrue(pool.releaseBytes(bytes));
        // A released buffer is handed back as the same array by the next getBytes.
        assertSame(bytes, pool.getBytes());
        // Only 65536-byte arrays are accepted.
        assertFalse(pool.releaseBytes(new byte[10]));
        // The earlier getBytes left the pool empty, so 32 full-size releases all succeed.
        for (int i = 0; i < 32; i++) assertTrue(pool.releaseBytes(new byte[65536]));
        assertFalse("the pool holds 32", pool.releaseBytes(new byte[65536]));
        pool.clear();

        IOException broken = new IOException("broken");
        // The wrapped stream fails on every read.
        PooledInputStream in = PooledInputStream.obtain(new InputStream() {
            @Override
            public int read() throws IOException {
                throw broken;
            }
        });
        // read swallows the IOException, returns -1 and keeps the exception for getException.
        assertEquals(-1, in.read());
        assertSame(broken, in.getException());
        in.release();
        PooledInputStream again = PooledInputStream.obtain(new ByteArrayInputStream("ok".getBytes()));
        // release returns the wrapper for reuse: the next obtain hands back the same object, bound
        // to the new stream with the stored exception cleared.
        assertSame(in, again);
        assertNull(again.getException());
        assertEquals('o', again.read());

        LimitedInputStream limited = new LimitedInputStream(new ByteArrayInputStream("abcdef".getBytes()));
        // mark(3) caps reading at three bytes: a ten-byte read returns 3, after which available is
        // 0 and read returns -1.
        limited.mark(3);
        byte[] buf = new byte[10];
        assertEquals(3, limited.read(buf, 0, 10));
        assertEquals(0, limited.available());
        assertEquals(-1, limited.read());
        limited.reset();
        // After reset, the cap is gone and all six bytes are read again from the start.
        assertEquals(6, limited.read(buf, 0, 10));
    }

    @Test
    public void keysMatchByValue() throws Exception {
        Map<Object, String> cache = new HashMap<>();
        // Keys compare by their classes and the order of those classes.
        cache.put(new MultiClassKey(String.class, Integer.class), "decoder");
        MultiClassKey probe = new MultiClassKey();
        // set makes the probe reusable for lookups without creating a new key each time.
        probe.set(String.class, Integer.class);
        assertEquals("decoder", cache.get(probe));
        // The same classes in swapped order are a different key.
        probe.set(Integer.class, String.class);
        assertNull(cache.get(probe));

        // SignatureKey compares by its string.
        cache.put(new SignatureKey("v1"), "image");
        assertEquals("image", cache.get(new SignatureKey("v1")));
        assertNull(cache.get(new SignatureKey("v2")));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        new SignatureKey("v1").updateDiskCacheKey(digest);
        // The digest equals hashing the bytes of "v1" alone, so updateDiskCacheKey feeds nothing
        // else into it.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("v1".getBytes()), digest.digest());
    }

    @Test
    public void threadsClocksTraceAndListeners() throws Exception {
        PriorityHandlerThread thread = new PriorityHandlerThread("decoder", Process.THREAD_PRIORITY_AUDIO);
        thread.start();
        List<Object> seen = new CopyOnWriteArrayList<>();
        // Records the message code together with the priority of the thread that handles it.
        MessageListener listener = msg -> seen.add(msg.what + "@" + Process.getThreadPriority(Process.myTid()));
        Handler handler = new Handler(thread.getLooper(), msg -> {
            listener.onMessage(msg);
            return true;
        });
        handler.sendEmptyMessage(7);
        waitFor(() -> seen.size() == 1);
        // The handler ran at the audio priority, so the thread applies that priority before its
        // looper processes messages.
        assertEquals("7@" + Process.THREAD_PRIORITY_AUDIO, seen.get(0));
        thread.quit();

        TraceUtil.beginSection("push");
        // beginSection pushes a named section onto Trace, and endSection pops it.
        assertEquals("push", ShadowTrace.getCurrentSections().peek());
        TraceUtil.endSection();
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());

        ElapsedClock clock = new RealtimeClock();
        long start = clock.elapsedRealtime();
        // Under Robolectric, SystemClock only advances when the looper is idled, so the clock can
        // be compared exactly.
        assertEquals(SystemClock.elapsedRealtime(), start);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Idling the main looper for 5 seconds moves the clock forward by exactly 5000 ms.
        assertEquals(start + 5000, clock.elapsedRealtime());

        Evaluator<String> nonEmpty = s -> !s.isEmpty();
        assertTrue(nonEmpty.evaluate("a") && !nonEmpty.evaluate(""));
        CompatInterpolator squared = in -> in * in;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 100f).setDuration(1000);
        // A CompatInterpolator plugs straight into ValueAnimator. At 500 of 1000 ms the fraction
        // is 0.5, squared to 0.25, which gives 25 of the 0 to 100 range.
        animator.setInterpolator(squared);
        animator.setCurrentPlayTime(500);
        assertEquals(25f, (float) animator.getAnimatedValue(), 0.01f);
    }

    @Test
    public void playerControlAdapterDrivesThePlayer() {
        // An array lets the anonymous player change values that the test then reads.
        long[] state = {60000, 1500, 0, 40}; // duration, position, playWhenReady, buffered %
        ExoMediaPlayer player = new ExoMediaPlayer() {
            public int getBufferedPercentage() { return (int) state[3]; }
            public long getDuration() { return state[0]; }
            public long getCurrentPosition() { return state[1]; }
            public boolean getPlayWhenReady() { return state[2] == 1; }
            public void setPlayWhenReady(boolean play) { state[2] = play ? 1 : 0; }
            public void seekTo(long ms) { state[1] = ms; }
        };
        PlayerControlAdapter control = new PlayerControlAdapter(player);
        assertEquals(1500, control.getCurrentPosition());
        assertEquals(60000, control.getDuration());
        assertEquals(40, control.getBufferPercentage());
        // start and pause map to setPlayWhenReady, and isPlaying reads getPlayWhenReady.
        control.start();
        assertTrue(control.isPlaying());
        control.pause();
        assertFalse(control.isPlaying());
        // Seeks are clamped to the range 0 to duration: 90000 becomes 60000, and -5 becomes 0.
        control.seekTo(90000);
        assertEquals(60000, state[1]);
        control.seekTo(-5);
        assertEquals(0, state[1]);
        assertTrue(control.canPause() && control.canSeekBackward() && control.canSeekForward());
        state[0] = -1;
        state[1] = 700;
        // A duration of -1 means unknown, so position and duration both report 0, even with the
        // player at 700.
        assertEquals(0, control.getCurrentPosition());
        assertEquals(0, control.getDuration());
        control.seekTo(3000);
        assertEquals("unknown duration seeks to 0", 0, state[1]);
        try {
            control.getAudioSessionId();
            // This line only runs if getAudioSessionId returns instead of throwing
            // UnsupportedOperationException.
            throw new AssertionError("audio session");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void candleBuffersHoldTheVisibleBodiesAndShadows() {
        List<CandleEntry> data = new ArrayList<>();
        // Entry i is built from (i, 10+i, 2+i, 4+i, 8+i).
        for (int i = 0; i < 4; i++) data.add(new CandleEntry(i, 10 + i, 2 + i, 4 + i, 8 + i));
        CandleBodyBuffer body = new CandleBodyBuffer(16);
        body.setBodySpace(0.1f);
        body.limitFrom(1);
        body.limitTo(3);
        body.setPhases(1f, 0.5f);
        body.feed(data);
        // Each entry writes four floats: x-0.5+space, fifth argument × y phase, x+0.5-space,
        // fourth argument × y phase. For entry 1 that is 0.6, 9×0.5=4.5, 1.4, 5×0.5=2.5. The first
        // eight floats hold entries 1 and 2.
        assertArrayEquals(new float[]{0.6f, 4.5f, 1.4f, 2.5f, 1.6f, 5f, 2.4f, 3f}, Arrays.copyOf(body.buffer, 8), 1e-6f);
        CandleShadowBuffer shadow = new CandleShadowBuffer(16);
        assertEquals(16, shadow.size());
        shadow.limitFrom(-3);
        shadow.limitTo(4);
        shadow.setPhases(0.5f, 1f);
        shadow.feed(data);
        // With x phase 0.5, only entries 0 and 1 are written, each as x, second argument, x, third
        // argument; the next four floats stay zero.
        assertArrayEquals(new float[]{0, 10, 0, 2, 1, 11, 1, 3, 0, 0, 0, 0}, Arrays.copyOf(shadow.buffer, 12), 0f);
        // A y phase of 2 doubles entry 0's second argument from 10 to 20, written at index 1
        // again.
        shadow.setPhases(1f, 2f);
        shadow.feed(data);
        assertEquals("each feed writes from the start", 20f, shadow.buffer[1], 0f);
    }

    @Test
    public void loadFileDownloadsTheUpdatePackage() throws Exception {
        // Port 0 lets the system choose a free port, and port() reports the one actually bound.
        ApiServer server = ApiServer.start(0);
        try {
            String base = "http://localhost:" + server.port() + "/";
            File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download");
            List<Object> got = new CopyOnWriteArrayList<>();
            FileDownloadCallback callback = new FileDownloadCallback() {
                public void onError(Exception e) { got.add(e); }
                public void inProgress(float progress, long total) { got.add(progress); }
                public void onResponse(File file) { got.add(file); }
            };
            HttpUtils.loadFile(base + "download/app-1.0.0.apk", dir.getPath(), "app.apk", callback);
            waitFor(() -> !got.isEmpty() && got.get(got.size() - 1) instanceof File);
            File apk = (File) got.get(got.size() - 1);
            assertEquals(new File(dir, "app.apk"), apk);
            // Progress is a fraction, and the last value before the file is exactly 1.
            assertEquals(1f, got.get(got.size() - 2));
            try (ZipFile zip = new ZipFile(apk)) {
                assertTrue(zip.getEntry("AndroidManifest.xml") != null);
            }
            got.clear();
            // No file is stored under this name, so the server answers 404, and the download
            // reports it through onError with an IOException.
            HttpUtils.loadFile(base + "files/none.apk", dir.getPath(), "none.apk", callback);
            waitFor(() -> !got.isEmpty());
            assertTrue(got.toString(), got.get(0) instanceof IOException);
        } finally {
            server.stop();
        }
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // %x on a Byte formats negative values as unsigned, so each byte yields exactly two
        // digits.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Returns an empty string instead of failing, so a waitFor condition can poll a file
            // that is not yet readable.
            return "";
        }
    }

    /**
     * Checks the condition every 20 ms for up to 10 seconds, idling the main looper each round so
     * main-thread callbacks run. A timeout or an interrupt fails the test.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
