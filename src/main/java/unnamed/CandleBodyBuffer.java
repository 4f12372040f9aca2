/*
 * Fills the buffer with one candle body rectangle per visible entry, as four floats left, top,
 * right, bottom in chart units.
 */
package unnamed;

import com.galravo.video.widget.mychart.lib.data.CandleEntry;

import java.util.List;

public class CandleBodyBuffer extends ChartBuffer<CandleEntry> {
    private float bodySpace = 0f;

    public CandleBodyBuffer(int size) {
        super(size);
    }

    /**
     * Inset on each side of the unit slot: 0.1 makes the body span x-0.4 to x+0.4.
     */
    public void setBodySpace(float bodySpace) {
        this.bodySpace = bodySpace;
    }

    private void addBody(float left, float top, float right, float bottom) {
        buffer[bufferIndex++] = left;
        buffer[bufferIndex++] = top;
        buffer[bufferIndex++] = right;
        buffer[bufferIndex++] = bottom;
    }

    @Override
    public void feed(List<CandleEntry> data) {
        // Example: from 10 to 20 with phaseX 0.5 gives ceil(15) = 15, so entries 10 to 14 are
        // written.
        int size = (int) Math.ceil((toIndex - fromIndex) * phaseX + fromIndex);

        for (int i = fromIndex; i < size; i++) {
            CandleEntry e = data.get(i);
            // Top is close and bottom is open, whichever is larger, and both are scaled by phaseY.
            addBody(e.getXIndex() - 0.5f + bodySpace, e.getClose() * phaseY,
                    e.getXIndex() + 0.5f - bodySpace, e.getOpen() * phaseY);
        }

        reset();
    }
}
