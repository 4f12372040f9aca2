/*
 * Draws a texture over a full rectangle through the TextureProgram it holds. The public
 * displayMatrix, identity unless a caller changes it, is the vertex transform, and the caller's
 * matrix transforms texture coordinates.
 */
package unnamed;

import android.opengl.Matrix;

import com.netease.livestreamingFilter.gles.Drawable2d;
import com.netease.livestreamingFilter.gles.TextureProgram;

public class TextureDrawer {

    private TextureProgram program;
    private final Drawable2d fullRectangle = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE);
    public final float[] displayMatrix = new float[16];

    /**
     * Creates an instance of TextureDrawer
     */
    public TextureDrawer(TextureProgram program) {
        this.program = program;
        Matrix.setIdentityM(displayMatrix, 0);
    }

    /**
     * With false the reference is only dropped; release is called on the program only when
     * doEglCleanup is true.
     */
    public void releaseProgram(boolean doEglCleanup) {
        if (program != null) {
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }

    public TextureProgram getProgram() {
        return program;
    }

    public void setProgram(TextureProgram newProgram) {
        // The current program is released before the swap, so this needs a non-null program.
        program.release();
        program = newProgram;
    }

    public int createTextureObject() {
        // Texture creation goes through the program, so a GL context must be current on the
        // calling thread.
        return program.createTextureObject();
    }

    public void draw(int textureId, float[] texViewMatrix) {
        program.draw(displayMatrix, fullRectangle.getVertexArray(), 0,
                fullRectangle.getVertexCount(), fullRectangle.getCoordsPerVertex(), fullRectangle.getVertexStride(),
                texViewMatrix, fullRectangle.getTexCoordArray(),
                textureId, fullRectangle.getTexCoordStride());
    }

}
