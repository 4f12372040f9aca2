/*
 * Holds the x labels of a line chart together with its data sets. The constructor wraps the
 * varargs array in a fixed-size list, so sets cannot be added or removed afterwards, and getYMax
 * reduces each set's maximum to one value.
 */
package com.galravo.video.widget.mychart.lib.data;

import java.util.Arrays;
import java.util.List;

/**
 * Data of a line chart: the x labels and the lines drawn over them.
 */
public class LineData {
    private final List<String> xVals;
    private final List<LineDataSet> dataSets;

    public LineData(List<String> xVals, LineDataSet... dataSets) {
        this.xVals = xVals;
        this.dataSets = Arrays.asList(dataSets);
    }

    public int getXValCount() {
        return xVals.size();
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public float getYMax() {
        float max = 0;
        for (LineDataSet set : dataSets)
            max = Math.max(max, set.getYMax());
        return max;
    }
}
