package com.galravo.video.widget.mychart.lib.data;

/**
 * One chart value at an x index, with the text the marker shows for it.
 */
public class Entry {
    private final float val;
    private final int xIndex;
    private final String text;

    public Entry(float val, int xIndex, String text) {
        this.val = val;
        this.xIndex = xIndex;
        this.text = text;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }

    public String getText() {
        return text;
    }
}
