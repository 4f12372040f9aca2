package unnamed;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * Common base class for EGL surfaces. There can be multiple surfaces associated with a single context.
 */
public class EglSurfaceBase {

    protected EglCore eglCore;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * -1 means not cached, and the getters then query EGL on every call.
     */
    private int width = -1;
    private int height = -1;

    /**
     * Creates an instance of EglSurfaceBase
     */
    protected EglSurfaceBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    // Creates a window surface.
    //
    // The surface association is not made current when this method exits;
    // use makeCurrent() before making GLES calls.
    public void createWindowSurface(Object surface) {
        // One EGL surface per instance; releaseSurface must run before another is created.
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }

        eglSurface = eglCore.createWindowSurface(surface);
    }

    /**
     * Gets the surface width
     */
    public int getWidth() {
        if (width < 0) {
            return eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
        }
        else {
            return width;
        }
    }

    /**
     * Gets the surface height
     */
    public int getHeight() {
        if (height < 0) {
            return eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
        }
        else {
            return height;
        }
    }

    // Release the EGL surface.
    public void releaseSurface() {
        eglCore.releaseSurface(eglSurface);
        // Resetting lets createWindowSurface be called again.
        eglSurface = EGL14.EGL_NO_SURFACE;
        width = height = -1;
    }

    // Makes our EGL context and surface current.
    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /**
     * Swaps the buffers of the surface and logs a warning if it fails.
     */
    public boolean swapBuffers() {
        // Failure is logged and returned, not thrown.
        boolean result = eglCore.swapBuffers(eglSurface);
        if (!result) {
            Log.d("EglSurfaceBase", "WARNING: swapBuffers() failed");
        }
        return result;
    }

    // Present/set the PTS of the last frame.
    public void setPresentationTime(long nsecs) {
        // nsecs is in nanoseconds and applies to the frame submitted by the next swapBuffers.
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

}
