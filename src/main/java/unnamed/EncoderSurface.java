package unnamed;

import android.view.Surface;

/**
 * EGL window surface over an encoder's input Surface.
 */
public class EncoderSurface extends EglSurfaceBase {

    private Surface surface;
    private final boolean releaseSurface;

    /**
     * With releaseSurface true, release() also releases the Surface.
     */
    public EncoderSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    public void release() {
        releaseSurface();
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
    }
}
