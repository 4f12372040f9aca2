/*
 * Draws LineData straight onto the canvas. xPos spreads x indices evenly across the width minus
 * side margins; yPos maps values linearly from a baseline at 0 up to 10% above the largest value.
 * A Highlight (an x index plus a data set index) is resolved back to its Entry by getEntry both
 * for drawing and for the marker. A highlight that no longer matches the data therefore draws
 * nothing.
 */
package com.galravo.video.widget.mychart.lib.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galravo.video.widget.mychart.lib.components.MarkerView;
import com.galravo.video.widget.mychart.lib.data.Entry;
import com.galravo.video.widget.mychart.lib.data.LineData;
import com.galravo.video.widget.mychart.lib.data.LineDataSet;
import com.galravo.video.widget.mychart.lib.highlight.Highlight;

import java.util.List;

/**
 * Line chart: each data set as a line with dots from 0 up to the largest value, the x labels
 * below (thinned out so they do not overlap). Touching near a dot highlights it and shows the
 * marker view above it; touches elsewhere go on to the parent.
 */
public class LineChart extends View {
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final float mDensity;
    private LineData mData;
    private MarkerView mMarkerView;
    private Highlight mHighlight;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mLinePaint.setStrokeWidth(2 * mDensity);
        mTextPaint.setColor(0xCCFFFFFF);
        mTextPaint.setTextSize(10 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(LineData data) {
        mData = data;
        // The old highlight could point at an index that the new data does not have.
        mHighlight = null;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public void setMarkerView(MarkerView markerView) {
        mMarkerView = markerView;
    }

    public void highlightValue(Highlight highlight) {
        mHighlight = highlight;
        Entry e = getEntry(highlight);
        // The marker's content is refreshed only when the highlight resolves to an entry.
        if (e != null && mMarkerView != null)
            mMarkerView.refreshContent(e, highlight);
        invalidate();
    }

    private Entry getEntry(Highlight h) {
        if (h == null || mData == null || h.getDataSetIndex() >= mData.getDataSets().size())
            return null;
        // Returns the first entry in that data set with a matching x index, or null when there is
        // none.
        for (Entry e : mData.getDataSets().get(h.getDataSetIndex()).getYVals())
            if (e.getXIndex() == h.getXIndex())
                return e;
        return null;
    }

    private float left() {
        return 12 * mDensity;
    }

    private float top() {
        return 36 * mDensity;
    }

    private float bottom() {
        return getHeight() - 20 * mDensity;
    }

    private float xPos(int xIndex) {
        int count = mData.getXValCount();
        float width = getWidth() - 2 * left();
        // Zero or one category is drawn at mid-width, which avoids dividing by zero. Example:
        // width 1080 at density 3 gives left 36 and 1008 usable; with 5 values the spacing is 252
        // and index 2 lands at 540.
        return count <= 1 ? getWidth() / 2f : left() + width * xIndex / (count - 1);
    }

    private float yPos(float val) {
        // Adds 10% headroom, and the floor of 1 keeps all-zero data from dividing by zero.
        // Example: a maximum of 50 maps 55 to top() and 0 to bottom(); negative values fall below
        // the baseline.
        float max = Math.max(mData.getYMax() * 1.1f, 1f);
        return bottom() - (bottom() - top()) * val / max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getXValCount() == 0) {
            canvas.drawText("暂无数据", getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(0x66FFFFFF);
        canvas.drawLine(0, bottom(), getWidth(), bottom(), mLinePaint);

        List<String> xVals = mData.getXVals();
        float maxLabel = 0;
        for (String x : xVals)
            maxLabel = Math.max(maxLabel, mTextPaint.measureText(x == null ? "" : x));
        // With a single label the spacing is the full width, so that label is drawn.
        float spacing = xVals.size() > 1 ? (getWidth() - 2 * left()) / (xVals.size() - 1) : getWidth();
        // Draws every step-th label so that labels plus an 8dp gap fit. Example: with spacing 252,
        // a widest label of 60px plus 24px gives step 1, while a 300px label gives ceil(324 / 252)
        // = 2, so every other label is drawn.
        int step = Math.max(1, (int) Math.ceil((maxLabel + 8 * mDensity) / spacing));
        for (int i = 0; i < xVals.size(); i += step) {
            if (xVals.get(i) != null)
                canvas.drawText(xVals.get(i), xPos(i), getHeight() - 6 * mDensity, mTextPaint);
        }

        for (LineDataSet set : mData.getDataSets()) {
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStyle(Paint.Style.STROKE);
            mPath.reset();
            List<Entry> entries = set.getYVals();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                // Points are joined in list order, not sorted by x index.
                if (i == 0)
                    mPath.moveTo(xPos(e.getXIndex()), yPos(e.getVal()));
                else
                    mPath.lineTo(xPos(e.getXIndex()), yPos(e.getVal()));
            }
            canvas.drawPath(mPath, mLinePaint);
            // The dots are filled in the set's colour after its line is drawn, so they sit on top
            // of it.
            mLinePaint.setStyle(Paint.Style.FILL);
            for (Entry e : entries)
                canvas.drawCircle(xPos(e.getXIndex()), yPos(e.getVal()), 3 * mDensity, mLinePaint);
        }

        Entry e = getEntry(mHighlight);
        if (e != null) {
            float x = xPos(e.getXIndex()), y = yPos(e.getVal());
            mLinePaint.setColor(0xAAFFFFFF);
            mLinePaint.setStyle(Paint.Style.STROKE);
            // A vertical guide runs through the highlighted column from top() to the baseline.
            canvas.drawLine(x, top(), x, bottom(), mLinePaint);
            if (mMarkerView != null)
                mMarkerView.draw(canvas, x, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Only DOWN and MOVE can select a dot; UP and other actions go to the default handling and
        // leave the highlight as it is.
        if (mData == null || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE))
            return super.onTouchEvent(event);
        // the dot nearest to the touch; on touch down it must be within 30dp
        float best = Float.MAX_VALUE;
        Highlight found = null;
        for (int s = 0; s < mData.getDataSets().size(); s++) {
            for (Entry e : mData.getDataSets().get(s).getYVals()) {
                float d = (float) Math.hypot(xPos(e.getXIndex()) - event.getX(), yPos(e.getVal()) - event.getY());
                // During a move only the horizontal distance counts, so a drag along the chart
                // follows the nearest column. On a tie the first data set found wins.
                if (action == MotionEvent.ACTION_MOVE)
                    d = Math.abs(xPos(e.getXIndex()) - event.getX());
                if (d < best) {
                    best = d;
                    found = new Highlight(e.getXIndex(), s);
                }
            }
        }
        // On touch down, a dot farther than 30dp away is not selected and the touch is not
        // consumed; a chart with no entries never selects anything.
        if (found == null || (action == MotionEvent.ACTION_DOWN && best > 30 * mDensity))
            return super.onTouchEvent(event);
        // Highlights again only when the dot changes, so moves within one column do not refresh
        // the marker or redraw.
        if (mHighlight == null || mHighlight.getXIndex() != found.getXIndex() || mHighlight.getDataSetIndex() != found.getDataSetIndex())
            highlightValue(found);
        // Stops parents such as scrolling containers from taking over the rest of the gesture once
        // a dot is selected.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }
}
