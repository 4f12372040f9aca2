/*
 * Runs the user centre end to end: code login from Home, profile display, logout, feedback,
 * settings with cache size, version and update checks, profile editing through camera and crop,
 * batch upload, and the in-app web page. Each test gets a new AppDriver; its server keeps a log
 * that tests assert on, and its publishUpdate sets the version offered. setUp signs the installed
 * package with RELEASE_KEY, and downloadSignedWith gives the downloaded APK a chosen signature. A
 * match is expected to lead to install; a mismatch should delete the file. get() talks to the
 * server directly to change or read the state the app sees.
 */
package com.galravo.video;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galravo.video.activity.WebViewActivity;
import com.galravo.video.activity.home.HomeActivity;
import com.galravo.video.activity.login.FirstLoginActivity;
import com.galravo.video.activity.login.LoginActivity;
import com.galravo.video.activity.setting.FeedBackActivity;
import com.galravo.video.activity.setting.SettingActivity;
import com.galravo.video.activity.setting.UpdateUserInfoActivity;
import com.galravo.video.activity.user.UserCenterActivity;
import com.galravo.video.request.model.LoginUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import unnamed.ApiUrls;
import unnamed.PreferenceHelper;
import unnamed.QiniuUploader;
import unnamed.ServerApi;
import unnamed.UploadListener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    /**
     * Used for the in-app code login and for the direct server login that ends that session.
     */
    private static final String PHONE = "13800000000";
    /**
     * The signature of the installed package; only a download carrying this same signature is
     * expected to reach install.
     */
    private static final Signature RELEASE_KEY = new Signature(new byte[]{1, 2, 3, 4});
    private AppDriver driver;
    private Application app;

    @Before
    public void setUp() {
        driver = new AppDriver();
        app = RuntimeEnvironment.getApplication();
        // The once-a-day test later moves this clock forward a day to bring the update prompt
        // back.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock shows today's date
        // the installed app is signed with its release key, as on a device
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{RELEASE_KEY};
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** From the app's start: Home, the user tab, the no-login page's button and the SMS-code login it leads to. */
    private UserCenterActivity loginFromUserCentre() {
        HomeActivity home = AppDriver.startApp(HomeActivity.class);
        // Login starts from the user tab on purpose: the centre must first show its not-logged-in
        // text, then refresh in place after code login, which the wait for the nickname checks.
        home.findViewById(R.id.id_btn_user).performClick();
        UserCenterActivity centre = AppDriver.follow(home, UserCenterActivity.class);
        assertTrue(AppDriver.visibleTexts(centre).contains("登录后查看我的课程"));
        centre.findViewById(R.id.id_login).performClick();
        driver.codeLogin(centre, PHONE);
        AppDriver.waitFor(() -> text(centre, R.id.id_user_name).equals("小鱼"));
        return centre;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String startedClass(Activity a) {
        // Pops the next started intent from this activity's queue, so each call consumes one
        // start; it fails with a NullPointerException if nothing was started.
        return Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static void confirm() {
        // Clicks the confirm button of whichever dialog was shown last, so it must follow the
        // click that opened that dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSure).performClick();
    }

    private static void clickRightButton(BaseActivity a) {
        // The first toolbar menu item is the screen's right-hand button: send on feedback, share
        // on the web page.
        a.mToolbar.getMenu().performIdentifierAction(R.id.base_menu_first, 0);
    }

    private PopupWindow popup() {
        // The latest popup anywhere in the app; a check that shows no new popup leaves the old one
        // here, which some tests rely on.
        return Shadows.shadowOf(app).getLatestPopupWindow();
    }

    private static String popupText(PopupWindow p, int id) {
        return ((TextView) p.getContentView().findViewById(id)).getText().toString();
    }

    private static byte[] get(String url, String postJson) throws Exception {
        // With postJson the body is written as UTF-8 and setDoOutput makes the request a POST;
        // otherwise it is a GET. A non-success status makes getInputStream throw.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (postJson != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(postJson.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Taps the download button; for the package manager the file it writes is an APK signed with this key. */
    private void downloadSignedWith(Signature key, PopupWindow dialog) {
        PackageInfo apk = new PackageInfo();
        apk.packageName = app.getPackageName();
        apk.signatures = new Signature[]{key};
        long from = System.currentTimeMillis(); // the app names the file after the time of the tap
        dialog.getContentView().findViewById(R.id.pop_second_btn).performClick();
        // The exact millisecond of the tap is unknown, so archive info is registered for every
        // millisecond from before to after the click, in both cache directories; a click spanning
        // 1000 to 1002 registers three names per directory.
        for (long t = from; t <= System.currentTimeMillis(); t++) {
            for (File dir : new File[]{app.getExternalCacheDir(), app.getCacheDir()}) {
                Shadows.shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(dir, app.getPackageName() + t + ".apk").getAbsolutePath(), apk);
            }
        }
    }

    private SettingActivity openSettings(UserCenterActivity centre) {
        // Opens the settings screen from the centre's settings row.
        centre.findViewById(R.id.rlSetting).performClick();
        return AppDriver.follow(centre, SettingActivity.class);
    }

    @Test
    public void userCentreLogsInShowsTheProfileAndLogsOut() {
        UserCenterActivity centre = loginFromUserCentre();
        assertEquals(View.GONE, centre.findViewById(R.id.layout_no_login).getVisibility());
        ImageView avatar = centre.findViewById(R.id.id_user_image);
        // the 64px head picture replaces the layout's 24px default avatar
        AppDriver.waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64
                && ((ImageView) centre.findViewById(R.id.ivHeadBackGround)).getDrawable() instanceof BitmapDrawable);
        // The header's background colour is expected to be fully transparent (0) once the profile
        // is shown.
        assertEquals(0, ((ColorDrawable) centre.findViewById(R.id.rlHead).getBackground()).getColor());

        centre.findViewById(R.id.rlMyCourse).performClick();
        // Compared by name, since this class is not imported here.
        assertEquals("com.galravo.video.activity.course.CourseListActivity", startedClass(centre));
        centre.findViewById(R.id.rlFeedBack).performClick();
        assertEquals(FeedBackActivity.class.getName(), startedClass(centre));

        // After confirmation the not-logged-in layout returns, the session ends and an EXIT_LOGIN
        // broadcast is sent.
        centre.findViewById(R.id.rlExitLogin).performClick();
        assertEquals("确认退出当前用户，重新登录吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        confirm();
        AppDriver.waitFor(() -> centre.findViewById(R.id.layout_no_login).getVisibility() == View.VISIBLE);
        assertFalse(ServerApi.isLogin());
        assertTrue(Shadows.shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "EXIT_LOGIN".equals(i.getAction())));
    }

    @Test
    public void failedLogoutShowsTheServersMessageAndKeepsTheUser() throws Exception {
        UserCenterActivity centre = loginFromUserCentre();
        // the same account signs in on another device
        get(ApiUrls.currentBaseUrl + "user/login", "{\"phone\":\"" + PHONE + "\",\"password\":\"123456\"}");
        // The server refuses this logout, so its message is shown as a toast and the user stays
        // logged in with the profile visible.
        centre.findViewById(R.id.rlExitLogin).performClick();
        confirm();
        AppDriver.waitFor(() -> "您的账号已在其他设备登录".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ServerApi.isLogin());
        assertEquals(View.GONE, centre.findViewById(R.id.layout_no_login).getVisibility());
    }

    @Test
    public void feedbackRefusesAnEmptySendAndSendsTheTypedText() {
        UserCenterActivity centre = loginFromUserCentre();
        centre.findViewById(R.id.rlFeedBack).performClick();
        FeedBackActivity feedback = AppDriver.follow(centre, FeedBackActivity.class);
        EditText content = feedback.findViewById(R.id.etContent);
        // Spaces alone count as empty: the hint stays and the send is refused with a toast,
        // leaving the screen open.
        content.setText("   ");
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.tvHint).getVisibility());
        clickRightButton(feedback);
        assertEquals("请输入您的反馈", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        content.setText("直播时声音有点小");
        assertEquals(View.GONE, feedback.findViewById(R.id.tvHint).getVisibility());
        clickRightButton(feedback);
        AppDriver.waitFor(feedback::isFinishing);
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        // The server logs the logged-in user's id, 10001, with the typed text.
        assertTrue(driver.server.log().contains("FEEDBACK from 10001: 直播时声音有点小"));
    }

    @Test
    public void settingsShowCacheVersionUpdateAndLogOut() throws Exception {
        UserCenterActivity centre = loginFromUserCentre();
        // A 3 MiB file in the cache dir is expected to show as "3M"; after clearing, the size
        // shows "0K".
        try (OutputStream out = new FileOutputStream(new File(app.getCacheDir(), "video.tmp"))) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        SettingActivity settings = openSettings(centre);
        AppDriver.waitFor(() -> text(settings, R.id.tvCacheSize).equals("3M"));
        assertEquals("当前版本号1.0.0", text(settings, R.id.tvAppVersion));
        settings.findViewById(R.id.rlClearCache).performClick();
        AppDriver.waitFor(() -> text(settings, R.id.tvCacheSize).equals("0K"));

        // With no update published, the check answers with the latest-version toast and the row is
        // clickable again.
        settings.findViewById(R.id.rlCheckUpdate).performClick();
        AppDriver.waitFor(() -> "您当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(settings.findViewById(R.id.rlCheckUpdate).isEnabled());
        // The second argument selects the prompt rule. In these tests, 1 allows one prompt per
        // version, 3 one prompt per day, and 4 a forced update with no cancel button.
        driver.server.publishUpdate("1.1.0", 3);
        settings.findViewById(R.id.rlCheckUpdate).performClick();
        AppDriver.waitFor(() -> popup() != null && popup().isShowing());
        assertEquals("有新版本啦", popupText(popup(), R.id.pop_title));
        assertEquals("1. 直播画面更清晰\n2. 修复已知问题", popupText(popup(), R.id.pop_message));
        assertEquals(View.VISIBLE, popup().getContentView().findViewById(R.id.pop_first_btn).getVisibility());
        // With a matching signature the popup closes and an install intent follows; its data path
        // is the downloaded zip, whose manifest entry carries the published versionName.
        downloadSignedWith(RELEASE_KEY, popup());
        assertFalse(popup().isShowing());
        AppDriver.waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent install = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (ZipFile apk = new ZipFile(install.getData().getPath())) {
            assertTrue(new String(apk.getInputStream(apk.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8)
                    .contains("versionName=1.1.0"));
        }

        // Logging out from settings closes settings and opens the login screen.
        settings.findViewById(R.id.rlExitLogin).performClick();
        confirm();
        AppDriver.waitFor(settings::isFinishing);
        assertEquals(LoginActivity.class.getName(), startedClass(settings));
        assertFalse(ServerApi.isLogin());
    }

    @Test
    public void forcedUpdateHasNoCancelAndADownloadWithOtherSignaturesIsDeleted() {
        SettingActivity settings = openSettings(loginFromUserCentre());
        driver.server.publishUpdate("2.0.0", 4);
        settings.findViewById(R.id.rlCheckUpdate).performClick();
        AppDriver.waitFor(() -> popup() != null && popup().isShowing());
        PopupWindow dialog = popup();
        // A forced update hides the cancel button.
        assertEquals(View.GONE, dialog.getContentView().findViewById(R.id.pop_first_btn).getVisibility());

        // A foreign signature: the button steps through the preparing and error texts, the popup
        // stays up, and the progress bar reaches 100. Notification 1 shows the same error, no .apk
        // remains in either cache dir, and no install is started.
        downloadSignedWith(new Signature(new byte[]{9, 9, 9}), dialog);
        assertEquals("准备下载，请稍候", popupText(dialog, R.id.pop_second_btn));
        AppDriver.waitFor(() -> popupText(dialog, R.id.pop_second_btn).equals("下载异常，请稍候再试"));
        assertTrue(dialog.isShowing());
        assertEquals(100, ((ProgressBar) dialog.getContentView().findViewById(R.id.popup_progress)).getProgress());
        Notification n = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("下载异常，请稍候再试", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        for (File dir : new File[]{app.getExternalCacheDir(), app.getCacheDir()}) {
            if (dir != null) assertFalse(String.join(",", dir.list()).contains(".apk"));
        }
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updateOncePerVersionAnswersAlreadyLatestWhenAskedAgain() {
        SettingActivity settings = openSettings(loginFromUserCentre());
        driver.server.publishUpdate("1.1.0", 1);
        settings.findViewById(R.id.rlCheckUpdate).performClick();
        AppDriver.waitFor(() -> popup() != null && popup().isShowing());
        PopupWindow first = popup();
        // Cancelling the first prompt marks version 1.1.0 as answered; asking again gives the
        // toast and no new popup.
        first.getContentView().findViewById(R.id.pop_first_btn).performClick();
        assertFalse(first.isShowing());

        settings.findViewById(R.id.rlCheckUpdate).performClick();
        AppDriver.waitFor(() -> "您当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // No new popup was made, so this is still the dismissed first one.
        assertFalse(popup().isShowing());

        // A newer version under the same rule prompts again.
        driver.server.publishUpdate("1.2.0", 1);
        settings.findViewById(R.id.rlCheckUpdate).performClick();
        AppDriver.waitFor(() -> popup().isShowing());
    }

    @Test
    public void updateOnceADayShowsOnHomeOnlyOnceADay() {
        driver.server.publishUpdate("1.1.0", 3);
        HomeActivity home = AppDriver.startApp(HomeActivity.class);
        // The once-a-day prompt appears as Home starts.
        AppDriver.waitFor(() -> popup() != null && popup().isShowing());
        PopupWindow first = popup();
        first.getContentView().findViewById(R.id.pop_first_btn).performClick();
        // Switching tabs the same day, and waiting for its title to load, shows no new prompt.
        home.findViewById(R.id.id_btn_video).performClick();
        AppDriver.waitFor(() -> text(home, R.id.id_titile).length() > 0);
        assertFalse(popup().isShowing());

        // A day later the same tab switch produces a different, showing popup.
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 24 * 3600 * 1000L);
        home.findViewById(R.id.id_btn_video).performClick();
        AppDriver.waitFor(() -> popup() != first && popup().isShowing());
    }

    @Test
    public void profileEditorTakesACroppedPhotoUploadsItAndSaves() throws Exception {
        UpdateUserInfoActivity editor = openProfileEditor();
        // The profile editor starts showing the account's stored gender.
        assertEquals("女", text(editor, R.id.tvSex));

        editor.findViewById(R.id.llHead).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvTakePhoto).performClick();
        Intent camera = Shadows.shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's result is a 200-pixel blue JPEG written to the output uri the app supplied.
        writeImage(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT), 200, Color.BLUE);
        Shadows.shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        // After the camera returns, the app asks the system crop action to crop that same uri.
        Intent crop = Shadows.shadowOf(editor).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        // The crop output takes its size from outputX; a missing extra gives 0, and createBitmap
        // throws on a zero size.
        byte[] cropped = writeImage(crop.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getIntExtra("outputX", 0), Color.GREEN);
        Shadows.shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent());
        AppDriver.waitFor(() -> driver.server.log().stream().anyMatch(l -> l.startsWith("UPLOAD headpic/")));
        // The head picture is uploaded as soon as the crop returns, before any save.
        AppDriver.waitFor(editor.findViewById(R.id.btnSave)::isEnabled); // the new avatar alone can be saved

        ((EditText) editor.findViewById(R.id.etNickName)).setText("小鱼儿");
        editor.findViewById(R.id.llSex).performClick();
        // Choosing the boy option shows "男" and is saved as gender 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.boyLL).performClick();
        assertEquals("男", text(editor, R.id.tvSex));
        editor.findViewById(R.id.btnSave).performClick();
        AppDriver.waitFor(editor::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Saving stores the user as JSON under LOGINUSERINFO. Its headPic URL must serve exactly
        // the cropped bytes, and the server's user/info reply must carry the new nickname and URL.
        LoginUserInfo saved = JSON.parseObject(PreferenceHelper.getString("LOGINUSERINFO"), LoginUserInfo.class);
        assertEquals("小鱼儿", saved.nickName);
        assertEquals(1, saved.gender);
        assertTrue(saved.headPic.startsWith(ApiUrls.currentBaseUrl + "files/headpic/"));
        assertArrayEquals(cropped, get(saved.headPic, null));
        String info = new String(get(ApiUrls.currentBaseUrl + "user/info", "{\"token\":\"" + PreferenceHelper.getString("TOKEN") + "\"}"), StandardCharsets.UTF_8);
        assertTrue(info.contains("小鱼儿") && info.contains(saved.headPic));
    }

    @Test
    public void resumableUploadStoresEachFileOfABatchUnderItsOwnKey() throws Exception {
        loginFromUserCentre();
        String reply = new String(get(ApiUrls.currentBaseUrl + "upload/token", "{\"token\":\"" + PreferenceHelper.getString("TOKEN") + "\"}"), StandardCharsets.UTF_8);
        // getString returns the data field as text, which is parsed again to read the upload
        // token.
        String token = JSON.parseObject(JSON.parseObject(reply).getString("data")).getString("token");
        ArrayList<String> files = new ArrayList<>();
        // Distinct contents let each stored key be matched to its file.
        for (String content : new String[]{"first", "second"}) {
            File f = File.createTempFile("pic", ".jpg");
            Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
            files.add(f.getPath());
        }
        List<String> keys = new ArrayList<>();
        // Each file of the batch is stored under its own key below the given prefix; keys are
        // expected in file order, the first key holding "first".
        new QiniuUploader(token, files, new UploadListener() {
            @Override
            public void onUploadFinished(ArrayList<String> stored) {
                keys.addAll(stored);
            }
        }).breakPointUpload(app, "headpic/pair");
        AppDriver.waitFor(() -> keys.size() == 2);
        assertEquals("first", new String(get(ApiUrls.currentBaseUrl + "files/" + keys.get(0), null), StandardCharsets.UTF_8));
        assertEquals("second", new String(get(ApiUrls.currentBaseUrl + "files/" + keys.get(1), null), StandardCharsets.UTF_8));
    }

    @Test
    public void saveNeedsANonBlankNickname() {
        UpdateUserInfoActivity editor = openProfileEditor();
        View save = editor.findViewById(R.id.btnSave);
        // Save starts disabled; any non-blank nickname enables it, and blank or empty text
        // disables it again.
        assertFalse(save.isEnabled());
        EditText nick = editor.findViewById(R.id.etNickName);
        nick.setText("阿鱼");
        assertTrue(save.isEnabled());
        nick.setText("   ");
        assertFalse(save.isEnabled());
        nick.setText("");
        assertFalse(save.isEnabled());
    }

    @Test
    public void protocolPageLoadsAndItsHtmlShowsTheShareButtonUnlessItOptsOut() throws Exception {
        HomeActivity home = AppDriver.startApp(HomeActivity.class);
        // The protocol link is reached from the login page, without logging in.
        home.findViewById(R.id.id_btn_user).performClick();
        UserCenterActivity centre = AppDriver.follow(home, UserCenterActivity.class);
        centre.findViewById(R.id.id_login).performClick();
        FirstLoginActivity login = AppDriver.follow(centre, FirstLoginActivity.class);
        login.findViewById(R.id.tvProtocol).performClick();
        // the page as opened with its own HTML parsed for sharing
        Intent intent = Shadows.shadowOf(login).getNextStartedActivity().putExtra("isOpenNativeParseHtml", true);
        WebViewActivity web = AppDriver.open(WebViewActivity.class, intent);
        WebView page = web.findViewById(R.id.webView);
        String url = "http://m.videolessons.example/act/up?tplpath=xieyi20160517";
        // The page loads the protocol URL; the toolbar keeps the protocol title even after the
        // page reports a title of its own.
        assertEquals(url, Shadows.shadowOf(page).getLastLoadedUrl());
        assertEquals("用户服务协议", web.mToolbar.getTitle().toString());
        Shadows.shadowOf(page).getWebChromeClient().onReceivedTitle(page, "xieyi20160517");
        assertEquals("用户服务协议", web.mToolbar.getTitle().toString());
        // Once the page finishes, the activity loads a javascript: URL that passes the HTML to
        // showHtmlSource.
        Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().startsWith("javascript:window.html.showHtmlSource("));

        String html = new String(get(ApiUrls.currentBaseUrl + "h5/course/1", null), StandardCharsets.UTF_8);
        handInHtml(web, html);
        // Course HTML without an opt-out tag adds a share button to the toolbar.
        AppDriver.waitFor(web::isSetNaviRightButton);
        assertEquals("分享", web.mToolbar.getMenu().findItem(R.id.base_menu_first).getTitle().toString());
        // The package is installed so its share item is offered. Clicking the item tagged with
        // that string resource should log a guest share of the page URL on the server.
        AppDriver.install("com.tencent.mobileqq");
        clickRightButton(web);
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.autoBreak);
        for (int i = 0; i < items.getChildCount(); i++)
            if (Integer.valueOf(R.string.qq).equals(items.getChildAt(i).getTag())) items.getChildAt(i).performClick();
        AppDriver.waitFor(() -> driver.server.log().contains("SHARE by guest to qq: " + url));

        WebViewActivity optedOut = AppDriver.open(WebViewActivity.class, intent);
        // An fk_noshare meta tag in the head keeps the share button away, checked after a 100 ms
        // advance.
        handInHtml(optedOut, html.replace("<head>", "<head><meta name=\"fk_noshare\">"));
        AppDriver.advance(Duration.ofMillis(100));
        assertFalse(optedOut.isSetNaviRightButton());
    }

    @Test
    public void phoneLinksOpenTheDialerAndFileInputsTheChooser() {
        WebViewActivity web = AppDriver.open(WebViewActivity.class, new Intent().putExtra("weburl", ApiUrls.currentBaseUrl + "h5/course/1"));
        WebView page = web.findViewById(R.id.webView);
        // A tel: link is handled by the app and becomes a dial intent with the same uri.
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:4001234567"));
        Intent dial = Shadows.shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4001234567", dial.getDataString());

        List<Uri[]> picked = new ArrayList<>();
        // A page's file input starts a system chooser; the picked uri reaches the page's callback
        // as a one-element array.
        assertTrue(Shadows.shadowOf(page).getWebChromeClient().onShowFileChooser(page, picked::add, null));
        Intent chooser = Shadows.shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/1");
        Shadows.shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked.get(0));
    }

    /** Lets the page lay out, then hands it its HTML from another thread, as the WebView's JavaScript does. */
    private static void handInHtml(WebViewActivity web, String html) throws InterruptedException {
        // The 100 ms advance lets the toolbar lay out; a zero width would mean the right button
        // has no toolbar to go in.
        AppDriver.advance(Duration.ofMillis(100));
        assertTrue(web.mToolbar.getWidth() > 0);
        WebView page = web.findViewById(R.id.webView);
        WebViewActivity.HtmlJsInterface js = (WebViewActivity.HtmlJsInterface) Shadows.shadowOf(page).getJavascriptInterface("html");
        // join waits only for showHtmlSource to return; work it posts to the main thread runs
        // later, so callers wait or advance after this.
        Thread thread = new Thread(() -> js.showHtmlSource(html));
        thread.start();
        thread.join();
    }

    private UpdateUserInfoActivity openProfileEditor() {
        SettingActivity settings = openSettings(loginFromUserCentre());
        settings.findViewById(R.id.rlUserInfo).performClick();
        // Reached through settings; returns only once the nickname field holds the loaded profile
        // name.
        UpdateUserInfoActivity editor = AppDriver.follow(settings, UpdateUserInfoActivity.class);
        AppDriver.waitFor(() -> text(editor, R.id.etNickName).equals("小鱼"));
        return editor;
    }

    private static byte[] writeImage(Uri file, int size, int color) throws Exception {
        // A size x size square in one colour, written as JPEG at quality 90 to the uri's path. It
        // returns the bytes as written, so they can be compared with the server's copy.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file.getPath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Files.readAllBytes(new File(file.getPath()).toPath());
    }
}
