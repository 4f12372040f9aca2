/*
 * Base class for float buffers that subclasses fill in feed: bufferIndex is the write cursor,
 * fromIndex and toIndex bound the visible entries, and the phases scale them for animation.
 */
package unnamed;

import java.util.List;

/**
 * 图表数据缓存基类
 */

public abstract class ChartBuffer<T> {
    public final float[] buffer;
    protected int bufferIndex = 0;
    protected float phaseX = 1f;
    protected float phaseY = 1f;

    protected int fromIndex = 0;
    protected int toIndex = 0;

    public ChartBuffer(int size) {
        bufferIndex = 0;
        // Subclasses write four floats per visible entry, so size must be at least four times that
        // count or feed overflows the array.
        buffer = new float[size];
    }

    //设置可见数据起始位置
    public void limitFrom(int from) {
        if (from < 0)
            from = 0;
        this.fromIndex = from;
    }

    //设置可见数据结束位置
    public void limitTo(int to) {
        if (to < 0)
            to = 0;
        this.toIndex = to;
    }

    //复位
    public void reset() {
        this.bufferIndex = 0;
    }

    public abstract void feed(List<T> data);

    public int size(){
        return buffer.length;
    }

    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }
}
