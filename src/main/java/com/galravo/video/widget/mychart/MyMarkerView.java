/*
 * Chart marker that shows the highlighted entry's text with a praise or comment suffix and
 * background, chosen by the type given at construction. refreshContent rebuilds the layout,
 * rebinds the label and saves the entry's x index. getXOffset reads the index saved by the last
 * refreshContent call to keep the marker inside the chart at the first and last points.
 */
package com.galravo.video.widget.mychart;

import android.content.Context;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galravo.video.R;
import com.galravo.video.widget.mychart.lib.charts.LineChart;
import com.galravo.video.widget.mychart.lib.components.MarkerView;
import com.galravo.video.widget.mychart.lib.data.Entry;
import com.galravo.video.widget.mychart.lib.highlight.Highlight;

import unnamed.DisplayUtils;
import unnamed.Logger;

public class MyMarkerView extends MarkerView {

    private static final String TAG = "MyMarkerView";
    public static final int TYPE_PRAISE = 1;
    public static final int TYPE_COMMENT = 2;

    private Entry entry;
    private int xIndex;
    private TextView tvMark;
    private LineChart lineChart;
    private Context context;
    private int type;

    public MyMarkerView(Context context, int layoutResource, LineChart lineChart, int type) {
        super(context, layoutResource);
        this.lineChart = lineChart;
        this.context = context;
        this.type = type;
        init();
    }

    /**
     * Looks up the label in the layout currently set, so it has to run again whenever the layout
     * is replaced.
     */
    private void init() {

        tvMark = findViewById(R.id.tvMark);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        Logger.e(TAG, " Entry=" + JSON.toJSONString(e) + " Highlight=" + JSON.toJSONString(highlight));

        xIndex = e.getXIndex();
        entry = e;

        // Clears the old child views before the layout is set up again; init then rebinds tvMark
        // to the new label.
        removeAllViews();

            setupLayoutResource(R.layout.chart_custom_marker_view);

        init();

        xIndex = e.getXIndex();
        String text = e.getText();

        // Any other type leaves the label's text and background as the layout defines them.
        if (type == TYPE_PRAISE) {
            tvMark.setBackgroundResource(R.drawable.bg_praise_markview);
            tvMark.setText(text + "赞");
        } else if (type == TYPE_COMMENT) {
            tvMark.setBackgroundResource(R.drawable.bg_comment_markview);
            tvMark.setText(text + "评论");
        }
    }

    @Override
    public int getXOffset(float xpos) {
        Logger.e(TAG, " getXOffset xpos=" + xpos);
        // this will center the marker-view horizontally
        int xOffset = -(getWidth() / 2);
        // Stays 0 when the chart or its data is missing, so the last-point check compares against
        // -1 and never matches.
        int totalPointCount = 0;
        if (lineChart != null && lineChart.getData() != null) {
            totalPointCount = lineChart.getData().getXValCount();
        }
        // keep the marker inside the chart at the first and last points
        if (xIndex == 0) {
            xOffset = -DisplayUtils.dip2px(3);
        } else if (xIndex == (totalPointCount - 1)) {
            xOffset = -(getWidth() - DisplayUtils.dip2px(3));
        }
        return xOffset;
    }

    @Override
    public int getYOffset(float ypos) {
        Logger.e(TAG, " getYOffset ypos=" + ypos);

        // this will cause the marker-view to be above the selected value
        return -getHeight();
    }
}
