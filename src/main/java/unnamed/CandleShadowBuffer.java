/*
 * Writes one vertical shadow line per visible entry, as x, high, x, low scaled by phaseY. The
 * visible count shrinks with phaseX as in the body buffer, and reset returns the cursor to zero
 * after each feed.
 */
package unnamed;

import com.galravo.video.widget.mychart.lib.data.CandleEntry;

import java.util.List;

public class CandleShadowBuffer extends ChartBuffer<CandleEntry> {
    public CandleShadowBuffer(int size) {
        super(size);
    }

    private void addShadow(float x1, float y1, float x2, float y2) {
        buffer[bufferIndex++] = x1;
        buffer[bufferIndex++] = y1;
        buffer[bufferIndex++] = x2;
        buffer[bufferIndex++] = y2;
    }

    @Override
    public void feed(List<CandleEntry> data) {
        int size = (int) Math.ceil((toIndex - fromIndex) * phaseX + fromIndex);

        for (int i = fromIndex; i < size; i++) {
            CandleEntry e = data.get(i);
            addShadow(e.getXIndex(), e.getHigh() * phaseY, e.getXIndex(), e.getLow() * phaseY);
        }

        reset();
    }

}
