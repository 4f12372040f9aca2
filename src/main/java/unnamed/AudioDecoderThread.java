/*
 * Decodes an audio file with MediaExtractor and MediaCodec, plays the PCM through an AudioTrack
 * and, when routeMode is 0, passes each PCM chunk with the mix volume to a MixCallback. run feeds
 * compressed samples from track 0 into the decoder and drains decoded output in one loop. The loop
 * ends when the decoder signals end of stream or after 50 active passes in a row with no non-empty
 * frame. Path, volume, pause and route are plain fields read by run, so the path must be set
 * before start. Afterwards release frees player, decoder and extractor, then onMixEnded is called.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDecoderThread extends Thread {
    protected MediaExtractor extractor;
    protected MediaCodec decoder;
    protected AudioTrack audioTrack;
    protected int inputBufIndex;
    protected int inputCounter;
    public final String logTag = "NeteaseLiveStream";
    private int logLevel;
    private MixCallback callback;
    private int mixVolume = 0;
    private boolean mixPaused = false;
    private String mixFilePath;
    private int routeMode = 0;

    public AudioDecoderThread(MixCallback callback) {
        this.callback = callback;
    }

    public void setMixPaused(boolean paused) {
        mixPaused = paused;
    }

    public void setMixFilePath(String filePath) {
        mixFilePath = filePath;
    }

    public void setMixVolume(int volume) {
        mixVolume = volume;
    }

    public void setRouteMode(int routeMode) {
        this.routeMode = routeMode;
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void run() {
        // Both dequeue calls wait up to this long, so one active pass can block for about 20 ms.
        final long kTimeOutUs = 10000; //10ms
        // Active passes without a non-empty frame before giving up; at up to 20 ms a pass, that is
        // roughly one second.
        final int noOutputCounterLimit = 50;
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(mixFilePath);
        } catch (Exception e) {
            // Only the extractor exists at this point, so it is the only thing released.
            extractor.release();
            return;
        }

        // Only track 0 is decoded; its sample rate also sets the AudioTrack rate.
        MediaFormat format = extractor.getTrackFormat(0);
        String mime = format.getString(MediaFormat.KEY_MIME);

        try {
            decoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            // Like an unreadable source, a missing decoder ends the thread without onMixEnded.
            e.printStackTrace();
            extractor.release();
            return;
        }

        decoder.configure(format, null, null, 0);
        decoder.start();
        ByteBuffer[] codecInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();
        int samplerate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // Output is opened as stereo 16-bit PCM at the source rate, with the minimum buffer size
        // for that layout.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(samplerate, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);
        audioTrack.play();
        extractor.selectTrack(0);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        int noOutputCounter = 0;
        while (!sawOutputEOS && noOutputCounter < noOutputCounterLimit) {
            // decoding runs while the flag is cleared; otherwise wait
            if (!mixPaused) {
                // Counted per active pass and reset only when a frame with data arrives; paused
                // passes leave it unchanged.
                noOutputCounter++;

                // read a buffer before feeding it to the decoder
                if (!sawInputEOS) {
                    inputBufIndex = decoder.dequeueInputBuffer(kTimeOutUs);
                    inputCounter++;
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                        int sampleSize = extractor.readSampleData(dstBuf, 0);
                        long presentationTimeUs = 0;
                        // A negative size means the extractor has no more samples; an empty buffer
                        // is queued with the end-of-stream flag so the decoder can flush its
                        // remaining output.
                        if (sampleSize < 0) {
                            if (logLevel >= 4) {
                                Log.d(logTag, "netease livestreaming:info:saw input EOS.");
                            }
                            sawInputEOS = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();
                        }
                        decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        // After end of stream the extractor is not advanced, and sawInputEOS stops
                        // any further input dequeues.
                        if (!sawInputEOS) {
                            extractor.advance();
                        }
                    } else {
                        // No input buffer came free within the timeout; the pass still goes on to
                        // drain output.
                        if (logLevel >= 4) {
                            Log.e(logTag, "netease livestreaming:info:inputBufIndex " + inputBufIndex);
                        }
                    }
                } // !sawInputEOS

                // decode to PCM and push it to the AudioTrack player
                int res = decoder.dequeueOutputBuffer(info, kTimeOutUs);

                if (res >= 0) {
                    if (logLevel >= 4) Log.d(logTag, "netease livestreaming:info:got frame, size " + info.size + "/" + info.presentationTimeUs);
                    // Empty frames do not reset the give-up counter.
                    if (info.size > 0) noOutputCounter = 0;

                    int outputBufIndex = res;
                    ByteBuffer buf = codecOutputBuffers[outputBufIndex];

                    // A new array is made for each frame and not reused here; the bytes are copied
                    // before the buffer goes back to the codec.
                    final byte[] chunk = new byte[info.size];
                    buf.get(chunk);
                    buf.clear();
                    if (chunk.length > 0) {
                        // Playback happens first; the same bytes then go to onMixChunk with isMix
                        // true and the current mixVolume.
                        audioTrack.write(chunk, 0, chunk.length);
                        if (logLevel >= 4) Log.d(logTag, "netease livestreaming:info:chunk.length is " + chunk.length);
                        //混音至PCM数据
                        if (routeMode == 0) {
                            callback.onMixChunk(chunk, chunk.length, true, mixVolume);
                        }
                    }
                    // Returned without rendering, since the decoder was configured with no output
                    // surface.
                    decoder.releaseOutputBuffer(outputBufIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (logLevel >= 4) Log.d(logTag, "netease livestreaming:info:saw output EOS.");
                        sawOutputEOS = true;
                    }
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The cached array is out of date after this signal; indexes from later
                    // dequeues refer to the new array.
                    codecOutputBuffers = decoder.getOutputBuffers();
                    if (logLevel >= 4) Log.d(logTag, "netease livestreaming:info:output buffers have changed.");
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The new format is only logged; the AudioTrack keeps the rate taken from the
                    // input format.
                    MediaFormat oformat = decoder.getOutputFormat();
                    if (logLevel >= 4) Log.d(logTag, "netease livestreaming:info:output format has changed to " + oformat);
                } else {
                    if (logLevel >= 4) Log.d(logTag, "netease livestreaming:info:dequeueOutputBuffer returned " + res);
                }
            } else {
                try {
                    // While paused the thread checks the flag every 500 ms; an interrupt here is
                    // only printed and the loop continues.
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on output end of stream or when the no-output limit is hit; onMixEnded follows
        // in both cases.
        release();
        callback.onMixEnded();

        if (logLevel >= 4) Log.d(logTag, "netease livestreaming:info:stopping...");
    }

    /**
     * Each resource is null-checked and set to null, so a second call does nothing.
     */
    private void release() {
        if (audioTrack != null) {
            // Flushing discards PCM still queued in the player before it is stopped.
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
