/*
 * Holds the size, bit rate and frame rate for one encoder session, plus the EGL context from which
 * the encoder builds its EglCore.
 */
package unnamed;

import android.opengl.EGLContext;

/**
 * Encoder configuration
 */
public class EncoderConfig {

    final int width;
    final int height;
    final int bitRate;
    final int frameRate;
    /**
     * Null until setEglContext is called; CameraRenderer sets it right before starting the
     * encoder.
     */
    EGLContext sharedContext;

    /**
     * Creates an instance of EncoderConfig
     */
    public EncoderConfig(int width, int height, int bitRate, int frameRate) {
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
    }

    public void setEglContext(EGLContext eglContext) {
        sharedContext = eglContext;
    }

}
