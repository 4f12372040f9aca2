/*
 * Robolectric tests that drive the account screens end to end against the test server held by
 * AppDriver: code login with password and profile setup, password login, password reset, input
 * rules and clearing of stale sessions. Helpers type into views, click them and follow started
 * activities; askCode and codeLogin chain these into the steps the tests share, and
 * returningUserAtLogin builds a logged-out user with a stored phone. Results are checked both
 * through the stored preferences and by calling the server directly with api. Each test gets a
 * fresh driver in setUp, which tearDown stops.
 */
package com.galravo.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galravo.video.activity.WebViewActivity;
import com.galravo.video.activity.home.HomeActivity;
import com.galravo.video.activity.login.FirstLoginActivity;
import com.galravo.video.activity.login.ForgetPwdActivity;
import com.galravo.video.activity.login.LoginActivity;
import com.galravo.video.activity.login.SetPwdActivity;
import com.galravo.video.activity.login.SetUserInfoActivity;
import com.galravo.video.widget.WithClearEditText;
import com.hyphenate.chat.EMClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import unnamed.ApiUrls;
import unnamed.PreferenceHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * The seeded account; the password logins in these tests expect its password to be 123456.
     */
    private static final String USER = "13800000000";
    /**
     * staleLoginIsClearedAtStart replaces it mid-test, so tearDown stops whichever driver is
     * current.
     */
    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Asks for a code on a code screen and waits until the server accepted (the countdown runs). */
    private String askCode(Activity a, String phone, String purpose) {
        // Log size before the click, so the wait below passes only once this request has been
        // logged.
        int sent = driver.server.log().size();
        type(a, R.id.etAccount, phone);
        click(a, R.id.tvGetCode);
        // The disabled button shows the countdown has started, i.e. the app took the server's
        // answer as accepted.
        AppDriver.waitFor(() -> driver.server.log().size() > sent && !a.findViewById(R.id.tvGetCode).isEnabled());
        assertEquals("60秒后重新获取", text(a, R.id.tvGetCode));
        // Reads the code the server issued for this phone and purpose, so the test can type it
        // like a user.
        return driver.smsCode(phone, purpose);
    }

    /** Home's buy button sends a logged-out first-time user to code login; types phone and code and commits. */
    private FirstLoginActivity codeLogin(HomeActivity home, String phone) {
        click(home, R.id.id_btn_buy);
        FirstLoginActivity first = AppDriver.follow(home, FirstLoginActivity.class);
        type(first, R.id.etCode, askCode(first, phone, "login"));
        click(first, R.id.btnCommit);
        return first;
    }

    private static void passwordLogin(LoginActivity login, String pwd) {
        type(login, R.id.etPwd, pwd);
        click(login, R.id.btnCommit);
    }

    private static <T extends Activity> T followLater(Activity from, Class<T> type) {
        // Screens opened after a server reply start later, so this polls until an activity start
        // is recorded before following it.
        AppDriver.waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return AppDriver.follow(from, type);
    }

    private static void assertLoggedIn(String phone) {
        assertTrue(PreferenceHelper.getBoolean("ISLOGIN"));
        // Checked for content, not presence, since a cleared login leaves empty strings, as the
        // tests check after logout.
        assertFalse(PreferenceHelper.getString("TOKEN").isEmpty());
        assertFalse(PreferenceHelper.getString("USERNO").isEmpty());
        assertEquals(phone, PreferenceHelper.getString("PHONE"));
    }

    /** The seeded user logs in by code, the chat server then reports a login on another device. */
    private LoginActivity returningUserAtLogin(HomeActivity home) {
        FirstLoginActivity first = codeLogin(home, USER);
        AppDriver.waitFor(first::isFinishing);
        assertLoggedIn(USER);
        EMClient.getInstance().disconnectFromServer(206);
        // The app reacts to the disconnect asynchronously, so the test polls until the flag drops,
        // then checks that token and user number were cleared too.
        AppDriver.waitFor(() -> !PreferenceHelper.getBoolean("ISLOGIN"));
        assertEquals("", PreferenceHelper.getString("TOKEN"));
        assertEquals("", PreferenceHelper.getString("USERNO"));
        // With a stored phone but no login, the buy button now opens password login instead of
        // code login.
        click(home, R.id.id_btn_buy);
        return AppDriver.follow(home, LoginActivity.class);
    }

    /**
     * Posts straight to the server with only the given fields, so tests can log in, log out or
     * query as another client; kv alternates name and value.
     */
    private static JSONObject api(String path, Object... kv) throws IOException {
        JSONObject body = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        Request req = new Request.Builder().url(ApiUrls.currentBaseUrl + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toJSONString())).build();
        // Returns the whole reply, whose status and data fields the tests read.
        return JSON.parseObject(new OkHttpClient().newCall(req).execute().body().string());
    }

    /**
     * Writes a 40x40 single-color PNG; two colors let the test tell the picked photo from the crop
     * output.
     */
    private static File png(File file, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void codeLoginOfANewPhoneSetsPasswordAndProfileThenLogsIn() throws Exception {
        String phone = "13900000001";
        HomeActivity home = AppDriver.startApp(HomeActivity.class);
        FirstLoginActivity first = codeLogin(home, phone);
        // A phone with no account is sent on to setting a password after code login.
        SetPwdActivity setPwd = followLater(first, SetPwdActivity.class);
        type(setPwd, R.id.etPwd, "abc123");
        click(setPwd, R.id.btnCommit);
        SetUserInfoActivity info = AppDriver.follow(setPwd, SetUserInfoActivity.class);

        click(info, R.id.ivHead);
        ShadowActivity shadow = Shadows.shadowOf(info);
        // Tapping the head image must open the gallery picker.
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = png(new File(info.getCacheDir(), "photo.png"), Color.RED);
        // Answers the picker with the red photo's file Uri, which the screen must pass on as the
        // crop input.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo.getPath(), crop.getData().getPath());
        // Writes the blue image to the path the crop intent named as its output, as a crop app
        // would, before reporting success.
        File cropped = png(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.BLUE);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        // headPicUrl is private; it becomes non-null once the upload finishes, which the wait
        // below polls for.
        java.lang.reflect.Field headPic = SetUserInfoActivity.class.getDeclaredField("headPicUrl");
        headPic.setAccessible(true);
        AppDriver.waitFor(() -> {
            try {
                return headPic.get(info) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        // Commit stays off while gender and nickname are still unset.
        assertFalse(info.findViewById(R.id.btnCommit).isEnabled());
        click(info, R.id.tvSex);
        // The boy row of the gender dialog must give gender 1 on the server, checked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.boyLL).performClick();
        assertEquals("男", text(info, R.id.tvSex));
        type(info, R.id.etNickName, "小明abc");
        assertTrue(info.findViewById(R.id.btnCommit).isEnabled());
        click(info, R.id.btnCommit);
        AppDriver.waitFor(info::isFinishing);
        // Finishing the profile closes the whole login chain but leaves home open.
        AppDriver.waitFor(() -> first.isFinishing() && setPwd.isFinishing());
        assertFalse(home.isFinishing());
        assertLoggedIn(phone);

        JSONObject user = JSON.parseObject(api("user/info", "token", PreferenceHelper.getString("TOKEN")).getString("data"));
        assertEquals("小明abc", user.getString("nickName"));
        assertEquals(1, user.getIntValue("gender"));
        // Downloads the stored head picture and compares it byte for byte with the cropped file,
        // so the crop output, not the picked photo, must be what was uploaded.
        byte[] uploaded = new OkHttpClient().newCall(new Request.Builder().url(user.getString("headPic")).build()).execute().body().bytes();
        assertArrayEquals(java.nio.file.Files.readAllBytes(cropped.toPath()), uploaded);
        // The password chosen earlier must work for a direct login; status 200 is success.
        assertEquals(200, api("user/login", "phone", phone, "password", "abc123").getIntValue("status"));
    }

    @Test
    public void passwordLoginOfAReturningUserWithTheStoredPhone() {
        HomeActivity home = AppDriver.startApp(HomeActivity.class);
        LoginActivity login = returningUserAtLogin(home);
        // The phone stays stored after the forced logout, so the login screen prefills it.
        assertEquals(USER, text(login, R.id.etAccount));

        click(login, R.id.tvProtocol);
        Intent web = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("用户服务协议", web.getStringExtra("title"));
        // The code-login link is followed only to check it opens FirstLoginActivity; the password
        // tries go on in login.
        click(login, R.id.tvCodeLogin);
        AppDriver.follow(login, FirstLoginActivity.class);

        // A wrong password must show the error toast, keep the screen and leave the user logged
        // out.
        passwordLogin(login, "654321");
        AppDriver.waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(PreferenceHelper.getBoolean("ISLOGIN"));
        passwordLogin(login, "123456");
        AppDriver.waitFor(login::isFinishing);
        assertLoggedIn(USER);
    }

    @Test
    public void forgottenPasswordIsResetByCodeAndTheOldOneStopsWorking() {
        HomeActivity home = AppDriver.startApp(HomeActivity.class);
        LoginActivity login = returningUserAtLogin(home);
        click(login, R.id.tvForgetPwd);
        ForgetPwdActivity forget = AppDriver.follow(login, ForgetPwdActivity.class);
        type(forget, R.id.etCode, askCode(forget, USER, "reset"));
        type(forget, R.id.etPwd, "newpass1");
        click(forget, R.id.btnCommit);
        AppDriver.waitFor(forget::isFinishing);
        // Finishing with the success toast returns to login, where the old password must now fail
        // and the new one succeed.
        assertEquals(forget.getString(R.string.updatepwdsuccess), ShadowToast.getTextOfLatestToast());

        passwordLogin(login, "123456");
        AppDriver.waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        passwordLogin(login, "newpass1");
        AppDriver.waitFor(login::isFinishing);
        assertLoggedIn(USER);
    }

    @Test
    public void commitButtonFollowsTheFieldRules() {
        // Opened directly with empty intents, so only the screens' input rules are exercised.
        LoginActivity login = AppDriver.open(LoginActivity.class, new Intent());
        TextView commit = login.findViewById(R.id.btnCommit);
        type(login, R.id.etPwd, "123456");
        // Ten digits, and eleven digits not starting with 1, both keep commit off.
        for (String bad : new String[]{"1380000000", "23800000000"}) {
            type(login, R.id.etAccount, bad);
            assertFalse(bad, commit.isEnabled());
        }
        WithClearEditText phone = login.findViewById(R.id.etAccount);
        phone.requestFocus();
        type(login, R.id.etAccount, USER);
        assertTrue(commit.isEnabled());
        // Index 2 is the right-hand drawable, the clear icon, shown while the focused field has
        // text.
        assertNotNull(phone.getCompoundDrawables()[2]);
        // A touch-up at the right edge hits the clear icon, which must empty the field and hide
        // the icon again.
        phone.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, phone.getWidth() - 1, 1, 0));
        assertEquals("", text(login, R.id.etAccount));
        assertNull(phone.getCompoundDrawables()[2]);
        assertFalse(commit.isEnabled());
        type(login, R.id.etAccount, USER);
        // Five characters are too short for a password; six passed above.
        type(login, R.id.etPwd, "12345");
        assertFalse(commit.isEnabled());

        FirstLoginActivity first = AppDriver.open(FirstLoginActivity.class, new Intent());
        type(first, R.id.etAccount, USER);
        // A code needs six digits to enable commit.
        type(first, R.id.etCode, "12345");
        assertFalse(first.findViewById(R.id.btnCommit).isEnabled());
        type(first, R.id.etCode, "123456");
        assertTrue(first.findViewById(R.id.btnCommit).isEnabled());

        SetUserInfoActivity info = AppDriver.open(SetUserInfoActivity.class, new Intent());
        TextView infoCommit = info.findViewById(R.id.btnCommit);
        // A character outside digits, letters and Chinese, such as the exclamation mark, rejects
        // the whole input.
        type(info, R.id.etNickName, "小明!");
        assertEquals("", text(info, R.id.etNickName));
        // Input is cut to 11 characters: 14 typed, abcdefghijk kept.
        type(info, R.id.etNickName, "abcdefghijklmn");
        assertEquals("abcdefghijk", text(info, R.id.etNickName));
        assertFalse(infoCommit.isEnabled());
        // Setting the sex text directly enables commit once a nickname is present; clearing the
        // nickname disables it again.
        type(info, R.id.tvSex, "女");
        assertTrue(infoCommit.isEnabled());
        type(info, R.id.etNickName, "");
        assertFalse(infoCommit.isEnabled());
    }

    @Test
    public void getCodeChecksThePhoneAndAStaleOrWrongCodeIsRefused() {
        HomeActivity home = AppDriver.startApp(HomeActivity.class);
        click(home, R.id.id_btn_buy);
        FirstLoginActivity first = AppDriver.follow(home, FirstLoginActivity.class);
        click(first, R.id.tvGetCode);
        // An empty phone and a too-short one each get their own toast before any code is
        // requested.
        assertEquals(first.getString(R.string.account_hint_2), ShadowToast.getTextOfLatestToast());
        type(first, R.id.etAccount, "1234567");
        click(first, R.id.tvGetCode);
        assertEquals(first.getString(R.string.phone_format_error), ShadowToast.getTextOfLatestToast());

        // The first code is kept to show it stops working once a newer one is issued.
        String stale = askCode(first, USER, "login");
        // Sixty one-second steps of the clock run out the countdown and re-enable the button.
        for (int i = 0; i < 60; i++) AppDriver.advance(java.time.Duration.ofSeconds(1));
        assertEquals("重新获取", text(first, R.id.tvGetCode));
        assertTrue(first.findViewById(R.id.tvGetCode).isEnabled());
        String code = askCode(first, USER, "login");
        // Wrong candidates are the stale code and the current code plus one, wrapped to six
        // digits, e.g. 999999 becomes 000000.
        for (String wrong : new String[]{stale, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000)}) {
            // Reset so the wait sees this attempt's toast, not the previous one.
            ShadowToast.reset();
            type(first, R.id.etCode, wrong);
            click(first, R.id.btnCommit);
            AppDriver.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(first.isFinishing());
            assertFalse(PreferenceHelper.getBoolean("ISLOGIN"));
        }
        type(first, R.id.etCode, code);
        click(first, R.id.btnCommit);
        AppDriver.waitFor(first::isFinishing);
        assertLoggedIn(USER);
    }

    @Test
    public void staleLoginIsClearedAtStart() throws Exception {
        HomeActivity home = AppDriver.startApp(HomeActivity.class);
        AppDriver.waitFor(codeLogin(home, USER)::isFinishing);
        // Logs out of the chat client only, leaving the server session and the stored login in
        // place.
        EMClient.getInstance().logout(false);
        AppDriver.startApp(HomeActivity.class);
        // the server's yes to SplashActivity signs in to chat again
        AppDriver.waitFor(() -> PreferenceHelper.getString("USERNO").equals(ReflectionHelpers.getField(EMClient.getInstance(), "currentUser")));
        assertLoggedIn(USER);
        // Each status is a different way the stored session goes stale, caused directly against
        // the server before the app restarts: 8004 follows a fresh password login elsewhere, 8005
        // a logout with the token, 8003 a server restart.
        for (int status : new int[]{8004, 8005, 8003}) {
            String token = PreferenceHelper.getString("TOKEN");
            if (status == 8004) api("user/login", "phone", USER, "password", "123456");
            if (status == 8005) api("user/logout", "token", token);
            if (status == 8003) {
                int port = driver.server.port();
                driver.server.stop();
                // Same port, so the app's unchanged base URL reaches the new server.
                driver = new AppDriver(port);
            }
            // The server must give exactly that status for the old token before the app's reaction
            // is checked.
            assertEquals(status, api("user/isLogin", "token", token).getIntValue("status"));
            home = AppDriver.startApp(HomeActivity.class);
            // Whatever the status, the app must clear its stored login when it starts again.
            AppDriver.waitFor(() -> !PreferenceHelper.getBoolean("ISLOGIN"));
            assertEquals("", PreferenceHelper.getString("TOKEN"));
            assertEquals("", PreferenceHelper.getString("USERNO"));
            // 8003 is the last round, so it ends without logging back in.
            if (status == 8003) break;
            // Logs in again by password so the next round starts from a valid token.
            click(home, R.id.id_btn_buy);
            LoginActivity login = AppDriver.follow(home, LoginActivity.class);
            passwordLogin(login, "123456");
            AppDriver.waitFor(login::isFinishing);
        }
    }
}
