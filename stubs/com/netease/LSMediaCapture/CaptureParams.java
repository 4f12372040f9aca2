// Stand-in for the capture SDK's receiver of hardware-encoded video (com.netease.LSMediaCapture): own code, no vendor source.
package com.netease.LSMediaCapture;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface CaptureParams {

    /**
     * One encoded access unit; data is positioned on it and valid only during the call.
     */
    void onEncodedVideo(ByteBuffer data, MediaCodec.BufferInfo info);
}
