/*
 * Wraps an H.264 encoder whose frames arrive by drawing into its input Surface. The constructor
 * only creates the codec and fills the format; getInputSurface configures, creates the surface and
 * starts the codec on its first call, so setIFrameInterval must come before it and
 * setEncodeParams, signalEndOfStream and drain after it. drain pulls finished output and passes
 * each non-empty buffer to the owner's current CaptureParams, and release stops and frees the
 * codec.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.netease.LSMediaCapture.CaptureParams;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 MediaCodec fed through an input Surface; drained output goes to the encoder's CaptureParams.
 */
public class VideoEncoderCore {

    private final TextureMovieEncoder owner;
    private final MediaFormat format;
    private MediaCodec codec;
    private Surface inputSurface;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public VideoEncoderCore(TextureMovieEncoder owner, int width, int height, int bitRate, int frameRate) throws IOException {
        this.owner = owner;
        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Default of one key frame per second until setIFrameInterval changes it before
        // configuration.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    /**
     * Seconds between key frames; applies when getInputSurface first configures the codec.
     */
    public void setIFrameInterval(int seconds) {
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, seconds);
    }

    /**
     * The first call configures and starts the codec.
     */
    public Surface getInputSurface() {
        if (inputSurface == null) {
            // MediaCodec requires configure before createInputSurface, and both before start, for
            // surface input.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = codec.createInputSurface();
            codec.start();
        }
        return inputSurface;
    }

    /**
     * params[0] is the new bit rate in bits per second.
     */
    public void setEncodeParams(int[] params) {
        Bundle bundle = new Bundle();
        // Takes effect on the running encoder without reconfiguring it, so it only works after
        // getInputSurface has started the codec.
        bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, params[0]);
        codec.setParameters(bundle);
    }

    public void signalEndOfStream() {
        codec.signalEndOfInputStream();
    }

    /**
     * Hands over all pending output; with endOfStream it waits until the codec reports end of stream.
     */
    public void drain(boolean endOfStream) {
        while (true) {
            // The timeout is in microseconds, so each empty wait lasts at most 10 ms.
            int index = codec.dequeueOutputBuffer(info, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without end of stream an empty queue means nothing is pending and drain returns;
                // at end of stream it keeps polling until the flagged buffer arrives.
                if (!endOfStream) {
                    return;
                }
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // Fetched per buffer, so while the owner has no capture target the output is
                // dropped but still released.
                CaptureParams target = owner.getMediaCapture();
                if (data != null && info.size > 0 && target != null) {
                    // Narrows the buffer to this frame, e.g. offset 0 and size 1500 expose bytes 0
                    // to 1499.
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    target.onEncodedVideo(data, info);
                }
                // Returned whether or not it was delivered, so the codec does not run out of
                // output buffers.
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    public void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }
}
