// Stand-in for the filter SDK's shape holder (com.netease.livestreamingFilter.gles.Drawable2d): own code.
package com.netease.livestreamingFilter.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinates of a shape drawn as a triangle strip, two floats per vertex.
 */
public class Drawable2d {

    public enum Prefab { FULL_RECTANGLE }

    private static final float[] RECT = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] RECT_TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final FloatBuffer vertices;
    private final FloatBuffer texCoords;

    public Drawable2d(Prefab shape) {
        vertices = buffer(RECT);
        texCoords = buffer(RECT_TEX);
    }

    private static FloatBuffer buffer(float[] coords) {
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords).position(0);
        return fb;
    }

    public FloatBuffer getVertexArray() {
        return vertices;
    }

    public FloatBuffer getTexCoordArray() {
        return texCoords;
    }

    public int getVertexCount() {
        return RECT.length / 2;
    }

    public int getCoordsPerVertex() {
        return 2;
    }

    public int getVertexStride() {
        return 8;
    }

    public int getTexCoordStride() {
        return 8;
    }
}
