/*
 * Pairs a list of entries with a colour, which stays white until setColor is called; getYMax scans
 * the entries for the largest value.
 */
package com.galravo.video.widget.mychart.lib.data;

import android.graphics.Color;

import java.util.List;

/**
 * One line of a chart: its entries and colour.
 */
public class LineDataSet {
    private final List<Entry> yVals;
    private int color = Color.WHITE;

    public LineDataSet(List<Entry> yVals) {
        this.yVals = yVals;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Starts at 0, so an empty list gives 0 and the result is never negative.
     */
    public float getYMax() {
        float max = 0;
        for (Entry e : yVals)
            max = Math.max(max, e.getVal());
        return max;
    }
}
