/*
 * Drives the user centre's my-courses list and the course detail screen under Robolectric, and
 * checks the course chart marker on its own. loggedInUserCentre goes from Home to the user tab and
 * logs in through the driver's code login; myCourses then opens the list from the centre. The
 * tests check list contents, the detail screen's lessons and its praise and comment charts, the
 * error, empty, offline and signed-elsewhere states, and pull-to-refresh. A fresh AppDriver is
 * created for each test and stopped in tearDown.
 */
package com.galravo.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.video.activity.course.CourseInfoActivity;
import com.galravo.video.activity.course.CourseListActivity;
import com.galravo.video.activity.home.HomeActivity;
import com.galravo.video.activity.user.UserCenterActivity;
import com.galravo.video.model.course.AdmireModel;
import com.galravo.video.widget.mychart.MyMarkerView;
import com.galravo.video.widget.mychart.lib.charts.LineChart;
import com.galravo.video.widget.mychart.lib.data.Entry;
import com.galravo.video.widget.pulllistview.PullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ApiUrls;
import unnamed.CourseChartHelper;
import unnamed.DisplayUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyCoursesTest {
    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** From the app's start: Home, the user tab, its login button and the code login it opens. */
    private UserCenterActivity loggedInUserCentre(String phone) {
        HomeActivity home = AppDriver.startApp(HomeActivity.class);
        home.findViewById(R.id.id_btn_user).performClick();
        UserCenterActivity centre = AppDriver.follow(home, UserCenterActivity.class);
        centre.findViewById(R.id.id_login).performClick();
        driver.codeLogin(centre, phone);
        // The my-course row shows only once the login has gone through.
        AppDriver.waitFor(() -> centre.findViewById(R.id.rlMyCourse).isShown());
        return centre;
    }

    private static CourseListActivity myCourses(UserCenterActivity centre) {
        centre.findViewById(R.id.rlMyCourse).performClick();
        return AppDriver.follow(centre, CourseListActivity.class);
    }

    /**
     * True only when the empty view is shown and its reason text matches exactly.
     */
    private static boolean emptyView(Activity a, String reason) {
        return a.findViewById(R.id.emptyView).isShown() && ((TextView) a.findViewById(R.id.tvReason)).getText().toString().equals(reason);
    }

    /**
     * Collects the y values of the chart's first data set in order.
     */
    private static List<Float> values(LineChart chart) {
        List<Float> list = new ArrayList<>();
        for (Entry e : chart.getData().getDataSets().get(0).getYVals()) list.add(e.getVal());
        return list;
    }

    @Test
    public void myCoursesOpenACourseWithItsReplaysAndCharts() {
        CourseListActivity list = myCourses(loggedInUserCentre("13800000000"));
        AppDriver.waitFor(() -> AppDriver.visibleTexts(list).contains("色彩入门：水彩的第一课"));
        assertTrue(AppDriver.visibleTexts(list).contains("￥0"));
        ListView listView = list.findViewById(R.id.listView);
        // Data rows start after the header views, so the first course's position equals the header
        // count.
        int row = listView.getHeaderViewsCount();
        listView.performItemClick(listView.getChildAt(row), row, row);
        CourseInfoActivity info = AppDriver.follow(list, CourseInfoActivity.class);
        View toggle = info.findViewById(R.id.ivChangeLineChart);
        AppDriver.waitFor(() -> toggle.isShown() && AppDriver.visibleTexts(info).contains("调色与叠色"));
        List<String> texts = AppDriver.visibleTexts(info);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("色彩入门：水彩的第一课", "1", "认识工具", "21:00", "2", "25:35")));
        View head = info.findViewById(R.id.headFL);
        // The head area is four wide to three high, for example width 400 gives height 300 through
        // integer division.
        assertEquals(head.getWidth() * 3 / 4, head.getHeight());

        // The toggle shows the charts and hides the title bar; tapping the charts closes them
        // again.
        toggle.performClick();
        View charts = info.findViewById(R.id.rlLineChart);
        assertTrue(charts.isShown());
        assertFalse(info.findViewById(R.id.rlTitle).isShown());
        LineChart praise = info.findViewById(R.id.praiseLineChart), comment = info.findViewById(R.id.commentLineChart);
        // Points lie a quarter hour apart, with praise and comment counts for each.
        assertEquals(Arrays.asList("20:00", "20:15", "20:30", "20:45"), praise.getData().getXVals());
        assertEquals(Arrays.asList(12f, 40f, 26f, 58f), values(praise));
        assertEquals(Arrays.asList(5f, 21f, 17f, 30f), values(comment));
        charts.performClick();
        assertEquals(View.GONE, charts.getVisibility());
        assertTrue(info.findViewById(R.id.rlTitle).isShown());
    }

    @Test
    public void requestErrorOffersRetryAndPullToRefreshReloads() {
        UserCenterActivity centre = loggedInUserCentre("13800000000");
        // Saves the working base URL, then points at port 1 on localhost so the list request
        // fails.
        String live = ApiUrls.currentBaseUrl;
        ApiUrls.currentBaseUrl = "http://localhost:1/";
        CourseListActivity list = myCourses(centre);
        AppDriver.waitFor(() -> emptyView(list, "数据请求异常"));
        TextView retry = list.findViewById(R.id.tvRetry);
        assertTrue(retry.isShown());
        assertEquals("点击重试", retry.getText().toString());

        // The working URL is restored before retry, so the reload succeeds and hides the empty
        // view.
        ApiUrls.currentBaseUrl = live;
        retry.performClick();
        AppDriver.waitFor(() -> AppDriver.visibleTexts(list).contains("色彩入门：水彩的第一课"));
        assertFalse(list.findViewById(R.id.emptyView).isShown());

        // Marking the account paid makes a refresh return a second course.
        driver.server.markPaid("13800000000", 1);
        PullListView listView = list.findViewById(R.id.listView);
        long t = SystemClock.uptimeMillis();
        // A downward drag from y 10 to 250 in 30-pixel moves (40, 70 … 250) pulls the header far
        // enough to refresh.
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 250; y += 30)
            listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 250, 0));
        AppDriver.waitFor(() -> {
            // Calls computeScroll on each poll so the header's scroll keeps advancing while the
            // test waits.
            listView.computeScroll();
            return AppDriver.visibleTexts(list).contains("零基础学素描：从线条到光影");
        });
        assertTrue(AppDriver.visibleTexts(list).contains("色彩入门：水彩的第一课"));
        AppDriver.waitFor(() -> {
            listView.computeScroll();
            // After the refresh the header collapses back to zero height.
            return listView.mHeaderView.getVisibleHeight() == 0;
        });
    }

    @Test
    public void emptyNoNetworkAndSessionGoneStates() throws Exception {
        // This account has no courses: the empty reason shows without a retry button.
        UserCenterActivity centre = loggedInUserCentre("13900000000");
        CourseListActivity list = myCourses(centre);
        AppDriver.waitFor(() -> emptyView(list, "暂无课程"));
        assertFalse(list.findViewById(R.id.tvRetry).isShown());

        ConnectivityManager cm = (ConnectivityManager) centre.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the list shows the no-network reason; the saved network is then
        // restored.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        CourseListActivity offline = myCourses(centre);
        AppDriver.waitFor(() -> emptyView(offline, "无网络，请检查设置"));
        Shadows.shadowOf(cm).setActiveNetworkInfo(network);

        // the same account signs in on another device
        new URL(ApiUrls.currentBaseUrl + "user/login?phone=13900000000&password=123456").openStream().close();
        CourseListActivity gone = myCourses(centre);
        // Once the session is taken over, the request fails and the signed-elsewhere dialog shows.
        AppDriver.waitFor(() -> emptyView(gone, "数据请求异常"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("您的帐号已在其他设备登录，请检测后重新登录", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void markerLabelsTheTouchedPointByTypeAndStaysInsideAtTheEnds() {
        Context context = RuntimeEnvironment.getApplication();
        LineChart praise = new LineChart(context), comment = new LineChart(context);
        CourseChartHelper helper = new CourseChartHelper(context, praise, comment);
        List<AdmireModel> points = new ArrayList<>();
        // Three points at 20:00, 20:10 and 20:20 with counts 10, 11 and 12.
        for (int i = 0; i < 3; i++) {
            AdmireModel m = new AdmireModel();
            m.time = "20:" + i + "0";
            m.count = 10 + i;
            points.add(m);
        }
        helper.refreshPraiseChart(points);
        helper.refreshCommentChart(points);
        // The marker's inset from the chart's ends, 3 dp in pixels.
        int inset = DisplayUtils.dip2px(3);
        for (LineChart chart : Arrays.asList(praise, comment)) {
            boolean isPraise = chart == praise;
            MyMarkerView marker = new MyMarkerView(context, R.layout.chart_custom_marker_view, chart, isPraise ? MyMarkerView.TYPE_PRAISE : MyMarkerView.TYPE_COMMENT);
            chart.setMarkerView(marker);
            // A 300-pixel-wide chart, so touches at x 0, 150 and 300 land on the three points in
            // turn.
            chart.layout(0, 0, 300, 110);
            Canvas canvas = new Canvas(Bitmap.createBitmap(300, 110, Bitmap.Config.ARGB_8888));
            for (int i = 0; i < 3; i++) {
                long t = SystemClock.uptimeMillis();
                assertTrue(chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, i * 150, 50, 0)));
                chart.draw(canvas);
                // The label is the count followed by the praise or comment word, for example 11
                // for the middle point.
                assertEquals((10 + i) + (isPraise ? "赞" : "评论"), ((TextView) marker.findViewById(R.id.tvMark)).getText().toString());
                int w = marker.getWidth();
                assertTrue(w > 2 * inset);
                // The first marker starts just left of its point, the middle one is centred and
                // the last ends just past it; with w 60 and inset 3 that is -3, -30 and -57.
                assertEquals(i == 0 ? -inset : i == 1 ? -(w / 2) : -(w - inset), marker.getXOffset(0));
                // The y offset is minus the marker's height, so the marker sits above the point.
                assertEquals(-marker.getHeight(), marker.getYOffset(0));
            }
        }
    }
}
