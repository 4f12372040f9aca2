/*
 * Each chart gets its own marker view in the constructor. refreshPraiseChart and
 * refreshCommentChart rebuild the whole data set on every call and differ only in the chart and
 * the ARGB line colour.
 */
package unnamed;

import android.content.Context;

import com.galravo.video.R;
import com.galravo.video.model.course.AdmireModel;
import com.galravo.video.widget.mychart.MyMarkerView;
import com.galravo.video.widget.mychart.lib.charts.LineChart;
import com.galravo.video.widget.mychart.lib.data.Entry;
import com.galravo.video.widget.mychart.lib.data.LineData;
import com.galravo.video.widget.mychart.lib.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the course's praise and comment line charts: one point per AdmireModel, its time as the
 * x label and its count as the value; a touched point shows "N赞" or "N评论".
 */
public class CourseChartHelper {
    private final LineChart praiseChart, commentChart;

    public CourseChartHelper(Context context, LineChart praiseChart, LineChart commentChart) {
        this.praiseChart = praiseChart;
        this.commentChart = commentChart;
        praiseChart.setMarkerView(new MyMarkerView(context, R.layout.chart_custom_marker_view, praiseChart, MyMarkerView.TYPE_PRAISE));
        commentChart.setMarkerView(new MyMarkerView(context, R.layout.chart_custom_marker_view, commentChart, MyMarkerView.TYPE_COMMENT));
    }

    public void refreshPraiseChart(List<AdmireModel> list) {
        refresh(praiseChart, list, 0xFFFFD400);
    }

    public void refreshCommentChart(List<AdmireModel> list) {
        refresh(commentChart, list, 0xFF4FC3F7);
    }

    /**
     * Replaces the chart's data with a single line; a null or empty list gives empty labels and
     * entries.
     */
    private void refresh(LineChart chart, List<AdmireModel> list, int color) {
        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<Entry> yVals = new ArrayList<>();
        if (list != null) {
            for (AdmireModel model : list) {
                // The x index is taken before the label is added, so entry i lines up with
                // xVals.get(i): the first model gets index 0, the second index 1, and so on. The
                // entry's marker text is the count as a string.
                yVals.add(new Entry(model.count, xVals.size(), String.valueOf(model.count)));
                xVals.add(model.time);
            }
        }
        LineDataSet set = new LineDataSet(yVals);
        set.setColor(color);
        chart.setData(new LineData(xVals, set));
    }
}
