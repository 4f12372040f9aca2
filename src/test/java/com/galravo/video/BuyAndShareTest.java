/*
 * Tests the purchase and share flows from Home by tapping through the screens the app opens and
 * checking both the visible texts and the lines the test API server writes to its log. Each test
 * gets its own server from setUp. The helpers chain together: home() waits for Home to load,
 * loggedInHome() logs in from the buy button, payPage() taps buy again to reach the pay screen,
 * and pay() finishes paying and returns the texts of the result page. The static
 * PayTask.resultStatus decides what the Alipay step reports.
 */
package com.galravo.video;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.galravo.lib.http.HttpException;
import com.galravo.video.activity.course.CoursePayActivity;
import com.galravo.video.activity.course.CoursePayResultActivity;
import com.galravo.video.activity.home.HomeActivity;
import com.galravo.video.activity.login.LoginActivity;
import com.galravo.video.model.ShareNode;
import com.galravo.video.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.ApiUrls;
import unnamed.DialogHelper;
import unnamed.HttpCallback;
import unnamed.PreferenceHelper;
import unnamed.ServerApi;
import unnamed.WeChatPayHelper;

import static com.galravo.video.AppDriver.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BuyAndShareTest {
    /**
     * The course title for product 1, which the pay page must show.
     */
    private static final String TITLE = "零基础学素描：从线条到光影";
    private AppDriver driver;

    @Before
    public void setUp() {
        // A new driver starts a server on a free port and points the app's base URL at it, so
        // orders, prices and paid marks set by one test are not seen by the next.
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        // resultStatus is static, so a test that switched it to "9000" would leak into later
        // tests; "6001" is the value the failure-path tests expect.
        PayTask.resultStatus = "6001";
        driver.stop();
    }

    private static Button buy(HomeActivity home) {
        return home.findViewById(R.id.id_btn_buy);
    }

    private static HomeActivity home() {
        HomeActivity home = AppDriver.startApp(HomeActivity.class);
        // The share button becoming visible is the signal that Home has its course data, which the
        // buy and share taps rely on.
        AppDriver.waitFor(() -> home.findViewById(R.id.id_btn_share).getVisibility() == View.VISIBLE);
        return home;
    }

    /** From Home's buy button through the login screen it opens (SMS code login on a first start). */
    private HomeActivity loggedInHome() {
        HomeActivity home = home();
        buy(home).performClick();
        // This phone must match the one passed to markPaid later, or the server would mark another
        // user's order.
        driver.codeLogin(home, "13800000000");
        // Login makes Home reload; the hidden progress bar means the reload is done, so the next
        // buy tap sees the logged-in state.
        AppDriver.waitFor(() -> home.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return home;
    }

    private static CoursePayActivity payPage(HomeActivity home) {
        buy(home).performClick();
        return AppDriver.follow(home, CoursePayActivity.class);
    }

    /**
     * With wechat false the preselected Alipay is used; with true the other pay types are expanded
     * first so the WeChat row can be tapped.
     */
    private static List<String> pay(CoursePayActivity pay, boolean wechat) {
        if (wechat) {
            pay.findViewById(R.id.llSelectOtherPayType).performClick();
            pay.findViewById(R.id.rlWechatPay).performClick();
        }
        pay.findViewById(R.id.btnSurePay).performClick();
        if (wechat) {
            // The WeChat entry screen is started only after an asynchronous request, and follow
            // fails at once if nothing was started yet, so this waits for the intent first.
            AppDriver.waitFor(() -> Shadows.shadowOf(pay).peekNextStartedActivity() != null);
            AppDriver.follow(pay, WXPayEntryActivity.class);
        }
        // The pay screen finishes itself once the outcome is known and starts the result page,
        // which is followed and read.
        AppDriver.waitFor(pay::isFinishing);
        return AppDriver.visibleTexts(AppDriver.follow(pay, CoursePayResultActivity.class));
    }

    @Test
    public void buyWithAlipayFromHomeEndsOnTheFailurePageWithTheReason() {
        CoursePayActivity pay = payPage(loggedInHome());
        List<String> texts = AppDriver.visibleTexts(pay);
        assertTrue(texts.contains("￥19.9") && texts.contains(TITLE) && texts.contains("支付宝支付"));
        // Only Alipay is listed until the other pay types are expanded below.
        assertFalse(texts.contains("微信支付"));
        assertTrue(pay.findViewById(R.id.ivAlipaySelect).isSelected());
        pay.findViewById(R.id.llSelectOtherPayType).performClick();
        assertTrue(AppDriver.visibleTexts(pay).contains("微信支付"));

        List<String> result = pay(pay, false);
        assertTrue(result.contains("购课失败") && result.contains("用户中途取消支付操作"));
        // The price ￥19.9 reaches the server as 19.9 × 100 = 1990 cents for product 1.
        assertTrue(driver.server.log().stream().anyMatch(l -> l.startsWith("ORDER ") && l.endsWith("product 1, 1990 cents, status 1")));
    }

    @Test
    public void unpaidWechatPayReachesThePayPageThroughTheWechatCallback() {
        // Registers WeChat's package so the app's installed check passes and the pay flow goes on
        // to the WeChat callback.
        install("com.tencent.mm");
        List<String> result = pay(payPage(loggedInHome()), true);
        assertTrue(result.contains("购课失败") && result.contains("已取消微信支付"));
    }

    @Test
    public void paidOrdersShowTheSuccessPageAndHomeShowsTheWatchState() {
        HomeActivity home = loggedInHome();
        // With "9000" the Alipay step reports success, as the success page and the server's
        // success log line confirm.
        PayTask.resultStatus = "9000";
        List<String> result = pay(payPage(home), false);
        assertTrue(result.contains("购课成功"));
        assertTrue(driver.server.log().stream().anyMatch(l -> l.startsWith("PAYRESULT ") && l.endsWith(": success")));

        AppDriver.waitFor(() -> home.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The server now treats the order as paid, and resultStatus goes back to "6001", so the
        // second purchase still reaching the success page shows that the server's paid state
        // decides the outcome.
        driver.server.markPaid("13800000000", 1);
        PayTask.resultStatus = "6001";
        result = pay(payPage(home), false);
        assertTrue(result.contains("购课成功"));
        assertTrue(result.stream().anyMatch(t -> t.matches("该课程将于\\d+月\\d+日 \\d\\d:\\d\\d开始上课")));
        // Home reloads after the purchase and swaps the buy label for the watch label.
        AppDriver.waitFor(() -> "立即观看".equals(buy(home).getText().toString()));
    }

    @Test
    public void freeCourseShowsTheDialogAndHomeReloads() {
        // A zero price turns the buy button into the free-grab label and skips the pay screen
        // entirely.
        driver.server.setCoursePrice(0);
        HomeActivity home = loggedInHome();
        assertEquals("0元抢购", buy(home).getText().toString());
        buy(home).performClick();
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("0元抢购", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertNull(Shadows.shadowOf(home).peekNextStartedActivity());
        // The free order is written with 0 cents and status 2, unlike the status 1 of a pending
        // paid order.
        assertTrue(driver.server.log().stream().anyMatch(l -> l.endsWith("product 1, 0 cents, status 2")));
        dialog.findViewById(R.id.tvCancle).performClick();
        AppDriver.waitFor(() -> "立即观看".equals(buy(home).getText().toString()));
    }

    @Test
    public void wechatResultForAnotherProductIsIgnored() {
        CoursePayActivity pay = payPage(loggedInHome());
        int toasts = ShadowToast.shownToastCount();
        // The saved product id no longer matches the open page's product 1, so neither the failed
        // nor the successful WeChat result below may act.
        PreferenceHelper.insertString("COURSEPAYACTIVITY_PRODUCTID", "2");
        WeChatPayHelper.sendResult(pay, false, "x");
        WeChatPayHelper.sendResult(pay, true, null);
        // A single pass of the looper lets any handling the results posted run before the checks.
        AppDriver.waitFor(() -> true);
        assertFalse(pay.isFinishing());
        assertNull(Shadows.shadowOf(pay).peekNextStartedActivity());
        // A taken success would notify the server (no order yet: the answer toasts); a request sent after it is answered later.
        List<String> later = new ArrayList<>();
        ServerApi.isServerLogin(new HttpCallback<String>() {
            public void onError(HttpException e) { later.add("error"); }
            public void onResponse(String response) { later.add("ok"); }
        });
        AppDriver.waitFor(() -> !later.isEmpty());
        // An unchanged toast count shows that no success notice was sent, since its answer would
        // have toasted before the later request was answered.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void sessionTakenByAnotherDeviceOpensTheDialogAndLeadsToLogin() throws Exception {
        CoursePayActivity pay = payPage(loggedInHome());
        // Logs the same phone in directly over HTTP, outside the app, so the server hands the
        // session to another device.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiUrls.currentBaseUrl + "user/login").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"phone\":\"13800000000\",\"password\":\"123456\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        pay.findViewById(R.id.btnSurePay).performClick();
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您的帐号已在其他设备登录，请检测后重新登录",
                ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        // Cancelling the dialog both finishes the pay screen and sends the user to the login
        // screen.
        dialog.findViewById(R.id.tvCancle).performClick();
        assertTrue(pay.isFinishing());
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each call taps share again, opening a new dialog; items are found by the title string id
     * kept in their tag, boxed with Integer.valueOf so equals compares it with the tag object.
     */
    private static View shareItem(HomeActivity home, int titleId) {
        home.findViewById(R.id.id_btn_share).performClick();
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.autoBreak);
        for (int i = 0; i < items.getChildCount(); i++)
            if (Integer.valueOf(titleId).equals(items.getChildAt(i).getTag())) return items.getChildAt(i);
        throw new AssertionError("no share item");
    }

    @Test
    public void shareFromHomeIsReportedToTheServer() {
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        HomeActivity home = home();
        shareItem(home, R.string.wechat).performClick();
        shareItem(home, R.string.qq).performClick();
        // Shares are reported as guest because this test never logs in, with the course's h5 link
        // built from the current base URL.
        String link = ApiUrls.currentBaseUrl + "h5/course/1";
        AppDriver.waitFor(() -> driver.server.log().contains("SHARE by guest to wx: " + link)
                && driver.server.log().contains("SHARE by guest to qq: " + link));
    }

    @Test
    public void shareDialogTakesMoreTitlesThanImages() {
        ShareNode node = new ShareNode();
        node.titleIds = new int[]{R.string.qq, R.string.qqzone, R.string.wechat, R.string.wechatmoments, R.string.weibo};
        // Five title ids give five items in the same order, the last tagged with weibo.
        ViewGroup items = DialogHelper.showShareDialog(home(), node).findViewById(R.id.autoBreak);
        assertEquals(5, items.getChildCount());
        assertEquals(Integer.valueOf(R.string.weibo), items.getChildAt(4).getTag());
    }

    @Test
    public void shareWithoutTheClientInstalledToasts() {
        HomeActivity home = home();
        // No client is installed yet, so each share only toasts.
        shareItem(home, R.string.wechatmoments).performClick();
        assertEquals("您还没有安装微信客户端", ShadowToast.getTextOfLatestToast());
        shareItem(home, R.string.qqzone).performClick();
        assertEquals("您还没有安装QQ客户端", ShadowToast.getTextOfLatestToast());
        install("com.tencent.mm"); // a share that goes through is reported after any that should not have
        shareItem(home, R.string.wechat).performClick();
        AppDriver.waitFor(() -> driver.server.log().stream().anyMatch(l -> l.startsWith("SHARE by guest to wx")));
        // Exactly one SHARE line: the two refused shares were never reported.
        assertEquals(1, driver.server.log().stream().filter(l -> l.startsWith("SHARE")).count());
    }
}
