/*
 * Checks Home after the app's start: the featured course fields, the switch from countdown to live
 * badge as the server's start time moves, the no-network tip with the back-twice exit, and the
 * error state with its retry. Each test gets its own test API server from setUp, which tearDown
 * stops.
 */
package com.galravo.video;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galravo.video.activity.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static HomeActivity openHome() {
        HomeActivity home = AppDriver.startApp(HomeActivity.class);
        // A non-empty title shows the course data has arrived.
        AppDriver.waitFor(() -> text(home, R.id.id_titile).length() > 0);
        return home;
    }

    @Test
    public void startOpensHomeWithTheFeaturedCourse() {
        // The expected start is now plus 30 minutes, matching the 00:29 or 00:30 countdown checked
        // in the next test; only the MM月dd日 date is compared, so seconds of drift between here and
        // the server don't matter.
        long begin = System.currentTimeMillis() + 30 * 60 * 1000;
        HomeActivity home = openHome();
        assertEquals("零基础学素描：从线条到光影", text(home, R.id.id_titile));
        assertEquals("陈老师", text(home, R.id.id_name));
        assertEquals("￥19.9", text(home, R.id.id_money));
        assertEquals("126人已购买", text(home, R.id.id_text_buy));
        assertTrue(text(home, R.id.id_video_time).startsWith(new SimpleDateFormat("MM月dd日").format(new Date(begin))));
        Button buy = home.findViewById(R.id.id_btn_buy);
        assertEquals("立即购课", buy.getText().toString());
        assertTrue(buy.isEnabled());
        assertEquals("buy", buy.getTag());
    }

    @Test
    public void countdownBeforeTheStartAndLiveBadgeAfterIt() {
        HomeActivity home = openHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.end_time).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.video_live_btn).getVisibility());
        AppDriver.waitFor(() -> text(home, R.id.id_time).length() > 0);
        // Either 29 or 30 minutes is accepted, because seconds pass between the server fixing the
        // start and the first countdown tick.
        assertTrue(text(home, R.id.id_time).matches("00:(29|30):\\d\\d"));

        // A negative offset puts the course start before now, so the reload shows the live badge
        // instead of the countdown.
        driver.server.setCourseBeginOffset(-10);
        home.findViewById(R.id.id_btn_video).performClick(); // a tap on the current tab reloads it
        AppDriver.waitFor(() -> home.findViewById(R.id.video_live_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.end_time).getVisibility());
    }

    @Test
    public void noNetworkShowsItsTipAndBackTwiceExits() {
        // With no active network info the app sees no connection and shows its tip without making
        // any request, so no wait is needed.
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HomeActivity home = AppDriver.startApp(HomeActivity.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_no_data).getVisibility());
        assertEquals("无网络，请检查设置", text(home, R.id.ex_tip));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only toasts and keeps Home open; a second one finishes it.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次后退键退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AppDriver.waitFor(home::isFinishing);
    }

    @Test
    public void serverFailureShowsTheErrorStateAndRetryReloads() throws Exception {
        // The server is stopped and a port that was just free is taken, so the app points at an
        // address where nothing listens and its request fails.
        driver.stop();
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        unnamed.ApiUrls.currentBaseUrl = "http://localhost:" + port + "/";
        HomeActivity home = AppDriver.startApp(HomeActivity.class);
        AppDriver.waitFor(() -> home.findViewById(R.id.layout_no_data).getVisibility() == View.VISIBLE
                && text(home, R.id.ex_tip).equals("数据请求异常"));

        // A new driver restarts the server on that same port, so the retry reaches it without
        // changing the base URL; tearDown then stops this new driver.
        driver = new AppDriver(port);
        home.findViewById(R.id.btn_try_again).performClick();
        AppDriver.waitFor(() -> home.findViewById(R.id.layout_no_data).getVisibility() == View.GONE);
        assertEquals("零基础学素描：从线条到光影", text(home, R.id.id_titile));
        assertFalse(text(home, R.id.id_money).isEmpty());
    }
}
