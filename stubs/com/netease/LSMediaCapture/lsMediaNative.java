// Stand-in for the capture SDK's native encoder bridge (com.netease.LSMediaCapture.lsMediaNative): no native
// library here, so every call accepts its input and returns 0 (success).
package com.netease.LSMediaCapture;

public class lsMediaNative {

    public static int InitAudio(int channelConfig, int sampleRate, int bitrate, int audioEncoding, int codecType) {
        return 0;
    }

    public static int InitVideo(int previewWidth, int previewHeight, int encodeWidth, int encodeHeight, int bitrate,
                                int framerate, int position, boolean mirror, boolean waterMarkOn, String waterMarkFile,
                                int waterMarkPosX, int waterMarkPosY, int qosInterval, int qosThreshold1, int qosStep1,
                                int qosThreshold2, int qosStep2, int qosThreshold3, int qosStep3, int qosThreshold4,
                                int qosType) {
        return 0;
    }

    public static int VideoProcess(byte[] data, int stride, int width, int height, int encodeWidth, int encodeHeight,
                                   int mode, int frameNum, boolean mirror) {
        return 0;
    }
}
