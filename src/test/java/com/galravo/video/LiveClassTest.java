/*
 * Drives the live-class player screen end to end under Robolectric, and checks the stream it
 * plays, the elapsed-time label, chat, likes, quiz cards, clarity, orientation, network tips and
 * forced sign-out. Most tests call openLiveClass, which sets up the server, goes from Home through
 * the login screen to the watch button and creates the player surface. Helpers then read views by
 * id, inject chat-room messages through the chat client's receive path and query the server's like
 * statistics. The fields begin and home are set only by openLiveClass, so a test must call it
 * before reading them. A few tests check the screen's lifecycle, the bare player view and model
 * serialization without logging in.
 */
package com.galravo.video;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galravo.lib.http.HttpException;
import com.galravo.lib.video.ijk.IJKVideoView;
import com.galravo.video.activity.home.HomeActivity;
import com.galravo.video.activity.login.LoginActivity;
import com.galravo.video.model.course.AdmireModel;
import com.galravo.video.model.course.StatisticsModel;
import com.galravo.video.play.ProblemModel;
import com.galravo.video.play.VideoPlayActivity;
import com.galravo.video.play.VideoView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import unnamed.HttpCallback;
import unnamed.ServerApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiveClassTest {
    /**
     * The course title that the welcome line in the chat is expected to contain.
     */
    private static final String TITLE = "零基础学素描：从线条到光影";
    /**
     * Created fresh for each test in setUp and stopped in tearDown; its server member is used to
     * set course state and to read the server log.
     */
    private AppDriver driver;
    /**
     * Wall-clock millis at which the course begins for the chosen offset, for example an offset of
     * -10 gives now minus 600000; it bounds the elapsed-time label.
     */
    private long begin;
    /**
     * Kept after opening the live class so a later step can resume Home once the live screen has
     * closed.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /**
     * Casts the found view to TextView, so it throws ClassCastException for an id that is not a
     * text view.
     */
    private static String text(VideoPlayActivity live, int id) {
        return ((TextView) live.findViewById(id)).getText().toString();
    }

    /**
     * Checks only the view's own visibility flag, not its parents', unlike View.isShown used
     * elsewhere.
     */
    private static boolean shown(VideoPlayActivity live, int id) {
        return live.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The chat rows of the portrait list, as the adapter draws them. */
    private static List<String> chat(VideoPlayActivity live) {
        ListView list = live.findViewById(R.id.video_im_list);
        // Before the screen sets an adapter there are no rows, so conditions such as
        // !chat(live).isEmpty() keep polling instead of failing.
        if (list.getAdapter() == null) return new ArrayList<>();
        List<String> rows = new ArrayList<>();
        // Builds each row with a null convertView and reads it as a TextView, which relies on the
        // adapter returning a TextView for each row.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return rows;
    }

    /** What the chat server pushes into the course's room. */
    private static void push(EMMessage.Type type, String body) {
        EMMessage msg;
        // A text message carries the JSON body as its text; any other type becomes a command
        // message whose action is the body.
        if (type == EMMessage.Type.TXT) {
            msg = EMMessage.createTxtSendMessage(body, "room101");
        } else {
            msg = EMMessage.createSendMessage(EMMessage.Type.CMD);
            msg.setTo("room101");
            msg.addBody(new EMCmdMessageBody(body));
        }
        // Marked as a chat-room message so it is handled as room traffic rather than a one-to-one
        // chat.
        msg.setChatType(EMMessage.ChatType.ChatRoom);
        // Handed to the chat manager as an incoming message, so the screen's listeners see it as
        // they would a server push.
        EMClient.getInstance().chatManager().receiveFromServer(msg);
    }

    /** Logs in through the login screen, as a person would. */
    private static void logIn(HomeActivity home) {
        // Opens the login screen with an intent built from Home, as tapping login from Home would.
        LoginActivity login = AppDriver.open(LoginActivity.class, new Intent(home, LoginActivity.class));
        ((TextView) login.findViewById(R.id.etAccount)).setText("13800000000");
        ((TextView) login.findViewById(R.id.etPwd)).setText("123456");
        login.findViewById(R.id.btnCommit).performClick();
        // The test takes the login screen finishing itself as the sign that the login went
        // through.
        AppDriver.waitFor(login::isFinishing);
    }

    /** From the app's start: logs in through the login screen, then opens the live class from Home's watch button. */
    private VideoPlayActivity openLiveClass(int beginOffsetMinutes) {
        // The paid mark has to be set before Home loads, because Home's watch button only becomes
        // a play button for a paid course.
        driver.server.markPaid("13800000000", 1);
        // Negative offsets place the start in the past: -10 is a class under way, -100 a 90-minute
        // class already over.
        driver.server.setCourseBeginOffset(beginOffsetMinutes);
        // The multiplier is a long, so the product is computed in long arithmetic; for -10 it is
        // -600000 ms.
        begin = System.currentTimeMillis() + beginOffsetMinutes * 60000L;
        home = AppDriver.startApp(HomeActivity.class);
        logIn(home);
        Button watch = home.findViewById(R.id.id_btn_buy);
        // Home marks the watch button with the tag "play" once it knows the course is paid and
        // live; clicking earlier would take another path.
        AppDriver.waitFor(() -> "play".equals(watch.getTag()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.video_live_btn).getVisibility());
        watch.performClick();
        // Picks up the activity Home started from the click and brings it up.
        VideoPlayActivity live = AppDriver.follow(home, VideoPlayActivity.class);
        // the device creates the player's surface once the window is shown
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(live.videoView.getVideoView()).getFakeSurfaceHolder();
        // Iterates a copy because callbacks can add or remove themselves while handling
        // surfaceCreated, which would break iteration over the live list.
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        return live;
    }

    /** The course's like statistics as the server counts them. */
    private static List<AdmireModel> admire() {
        // A list serves as a holder the callback can fill; waitFor polls until the response lands.
        List<List<AdmireModel>> result = new ArrayList<>();
        ServerApi.getStatistics("101", new HttpCallback<StatisticsModel>() {
            @Override
            public void onError(HttpException cause) {
            }

            @Override
            public void onResponse(StatisticsModel model) {
                result.add(model.admire);
            }
        });
        AppDriver.waitFor(() -> !result.isEmpty());
        return result.get(0);
    }

    /**
     * Strips the fixed prefix and parses H:M:S, for example "直播中：00:10:05" gives 0*3600 + 10*60 +
     * 5 = 605.
     */
    private static int seconds(String liveTime) {
        String[] t = liveTime.substring("直播中：".length()).split(":");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    @Test
    public void boughtCourseUnderWayPlaysWithTimerChatAndLikes() {
        // The class began 10 minutes ago, so it is under way.
        VideoPlayActivity live = openLiveClass(-10);
        // Waits until buffering has ended and the timer label has text, because both arrive
        // asynchronously.
        AppDriver.waitFor(() -> !shown(live, R.id.buffering_layout) && text(live, R.id.video_live_date).length() > 0);
        // With no clarity chosen the low-quality stream plays.
        assertTrue(live.videoView.getVideoView().getVideoPath().endsWith("/live/101_low.flv"));
        int elapsed = seconds(text(live, R.id.video_live_date));
        // the server's time since the start, then one tick a second on the app's clock
        assertTrue(elapsed + "", elapsed > 600 && elapsed <= (System.currentTimeMillis() - begin) / 1000 + 1);
        AppDriver.advance(Duration.ofSeconds(1));
        // After one second of the app's clock the label goes up by exactly one, so the screen
        // keeps counting locally.
        assertEquals(elapsed + 1, seconds(text(live, R.id.video_live_date)));

        AppDriver.waitFor(() -> chat(live).contains("欢迎来到" + TITLE + "直播课"));
        ((TextView) live.findViewById(R.id.im_input)).setText("老师好");
        live.findViewById(R.id.btn_send).performClick();
        // The user's own message is appended at the end as name, colon and two spaces, then the
        // text.
        assertEquals("小鱼:  老师好", chat(live).get(chat(live).size() - 1));
        // Sending clears the input field.
        assertEquals("", text(live, R.id.im_input));
        // An incoming text message is JSON; its userName and message fields are shown in the same
        // "name:  message" form.
        push(EMMessage.Type.TXT, "{\"userName\":\"阿明\",\"message\":\"听得清楚\",\"userGender\":1}");
        AppDriver.waitFor(() -> chat(live).contains("阿明:  听得清楚"));

        ViewGroup hearts = live.findViewById(R.id.periscope);
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        String before = hhmm.format(new Date()); // the server stamps the like with its minute
        live.findViewById(R.id.btn_zan).performClick();
        // A local tap draws one heart at once, without waiting for the server.
        assertEquals(1, hearts.getChildCount());
        push(EMMessage.Type.CMD, "{\"videoCmdAction\":\"praise\"}");
        // A pushed praise command draws another heart.
        AppDriver.waitFor(() -> hearts.getChildCount() == 2);
        AppDriver.waitFor(() -> !admire().isEmpty());
        String time = admire().get(0).time;
        // The minute can roll over between taking before and the server's stamp, so either minute
        // is accepted.
        assertTrue(time, time.equals(before) || time.equals(hhmm.format(new Date())));
        // The count is 1: only the local tap reached the server, the pushed praise did not add to
        // it.
        assertEquals(1, admire().get(0).count);
        assertTrue(driver.server.log().contains("LIVE join by 10001 course 101: 1 in the room"));

        // Stopping the screen has to leave the room; the server logs the count dropping from 1 to
        // 0.
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(live);
        AppDriver.waitFor(() -> driver.server.log().contains("LIVE out by 10001 course 101: 0 in the room"));
    }

    @Test
    public void quizQuestionIsAnsweredAndTheResultShowsTheShares() {
        VideoPlayActivity live = openLiveClass(-10);
        AppDriver.waitFor(() -> !chat(live).isEmpty());
        long now = System.currentTimeMillis();
        // A topic command: showTime is the countdown in seconds, hideTime an absolute millis time
        // one minute ahead.
        push(EMMessage.Type.CMD, "{\"msgType\":\"topic\",\"topicNo\":\"7\",\"showTime\":30,\"hideTime\":" + (now + 60000) + "}");
        AppDriver.waitFor(() -> shown(live, R.id.commit_problem_layout));
        // In portrait only the portrait card shows, not the landscape one.
        assertFalse(shown(live, R.id.commit_problem_layout_land));
        AppDriver.advance(Duration.ofSeconds(1));
        // After one second the 30-second countdown reads 00:29.
        assertEquals("00:29", text(live, R.id.answer_time));
        live.findViewById(R.id.commit_answer).performClick();
        // Committing without a pick is ignored and the card stays open.
        assertTrue("no pick, no commit", shown(live, R.id.commit_problem_layout));
        live.findViewById(R.id.answer_b).performClick();
        live.findViewById(R.id.commit_answer).performClick();
        assertFalse(shown(live, R.id.commit_problem_layout));
        // The commit reaches the server with the picked option B.
        AppDriver.waitFor(() -> driver.server.log().contains("ANSWER by 10001 course 101 topic 7: B"));

        // The result message carries the right answer and each option's share as percentage
        // strings.
        push(EMMessage.Type.CMD, "{\"msgType\":\"answer\",\"topicNo\":\"7\",\"answer\":\"C\",\"showTime\":10,\"hideTime\":"
                + (now + 60000) + ",\"answerPercentage\":{\"a\":\"10%\",\"b\":\"25%\",\"c\":\"60%\",\"d\":\"5%\"}}");
        AppDriver.waitFor(() -> shown(live, R.id.commit_answer_layout));
        assertEquals("C", text(live, R.id.down_right_answer));
        assertEquals("B", text(live, R.id.answer_my));
        // The user's pick differs from the right answer and is drawn in color_ff3131.
        assertEquals(live.getResources().getColor(R.color.color_ff3131), ((TextView) live.findViewById(R.id.answer_my)).getCurrentTextColor());
        // The right answer's share sits in its own row; the other options follow in order A, B, D,
        // each with its share.
        String[][] rows = {{"percentage_right", "60%"}, {"answer_one", "A"}, {"percentage_one", "10%"},
                {"answer_two", "B"}, {"percentage_two", "25%"}, {"answer_three", "D"}, {"percentage_three", "5%"}};
        for (String[] row : rows)
            assertEquals(row[0], row[1], text(live, live.getResources().getIdentifier(row[0], "id", live.getPackageName())));
        // The bar shows the right answer's share as a number, 60 for "60%".
        assertEquals(60, ((ProgressBar) live.findViewById(R.id.progress_right)).getProgress());
        live.findViewById(R.id.btn_known).performClick();
        assertFalse(shown(live, R.id.commit_answer_layout));

        // a result shown again closes by itself once its showTime has passed, before its hideTime
        push(EMMessage.Type.CMD, "{\"msgType\":\"answer\",\"topicNo\":\"7\",\"answer\":\"C\",\"showTime\":2,\"hideTime\":"
                + (now + 60000) + ",\"answerPercentage\":{\"a\":\"10%\",\"b\":\"25%\",\"c\":\"60%\",\"d\":\"5%\"}}");
        AppDriver.waitFor(() -> shown(live, R.id.commit_answer_layout));
        // After the user dismissed the result, the second showing hides the user's own answer.
        assertFalse("the dismissed answer is not shown again", shown(live, R.id.answer_my));
        long shownAt = System.currentTimeMillis();
        AppDriver.waitFor(() -> !shown(live, R.id.commit_answer_layout));
        // With showTime 2 the card stays at least about a second before closing by itself, well
        // before hideTime.
        assertTrue(System.currentTimeMillis() - shownAt >= 1000);
    }

    @Test
    public void clarityFullScreenAndLightsOff() {
        VideoPlayActivity live = openLiveClass(-10);
        AppDriver.waitFor(() -> !shown(live, R.id.buffering_layout));
        // Opens a popup of clarity buttons; there are two and item 1 is the standard one.
        live.findViewById(R.id.video_clarity_btn).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) popup.getContentView();
        assertEquals(2, items.getChildCount());
        assertEquals("标准", ((Button) items.getChildAt(1)).getText().toString());
        // Item 0 switches to high clarity, closes the popup, relabels the button and reloads the
        // high stream.
        items.getChildAt(0).performClick();
        assertFalse(popup.isShowing());
        assertEquals("高清", text(live, R.id.video_clarity_btn));
        assertTrue(live.videoView.getVideoView().getVideoPath().endsWith("/live/101_high.flv"));
        // The reload shows the buffering overlay until the new stream plays.
        assertTrue(shown(live, R.id.buffering_layout));
        AppDriver.waitFor(() -> !shown(live, R.id.buffering_layout));

        live.findViewById(R.id.video_full_screen_btn).performClick();
        // Full screen only requests landscape; rotate then delivers the new configuration as the
        // system would.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
        rotate(live, Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(shown(live, R.id.video_im_list_land) && shown(live, R.id.video_clarity_land_btn));
        // Landscape swaps the portrait chat list and input bar for landscape ones and sets the
        // window full screen.
        assertFalse(shown(live, R.id.video_im_list) || shown(live, R.id.video_input));
        assertTrue((live.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
        rotate(live, Configuration.ORIENTATION_PORTRAIT);
        assertTrue(shown(live, R.id.video_im_list) && shown(live, R.id.video_input));
        assertFalse(live.isFinishing());

        // Lights off changes the input bar background to color_32344d.
        live.findViewById(R.id.video_turn_off_btn).performClick();
        assertEquals(live.getResources().getColor(R.color.color_32344d),
                ((ColorDrawable) live.findViewById(R.id.video_input).getBackground()).getColor());
    }

    /** The system tells the screen, which handles orientation changes itself, of the new orientation. */
    private static void rotate(VideoPlayActivity live, int orientation) {
        // Copies the configuration so the resources' own object is left unchanged.
        Configuration config = new Configuration(live.getResources().getConfiguration());
        config.orientation = orientation;
        live.onConfigurationChanged(config);
    }

    /**
     * A null type means no active network; any other type is reported as a connected network of
     * that type.
     */
    private static void network(VideoPlayActivity live, Integer type) {
        ConnectivityManager cm = (ConnectivityManager) live.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity change broadcast is what makes the screen recheck the network.
        live.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Test
    public void networkTipsAndLoginOnAnotherDevice() {
        VideoPlayActivity live = openLiveClass(-10);
        AppDriver.waitFor(() -> !shown(live, R.id.buffering_layout));
        // A mobile network shows the data-charge tip with a continue button, and continuing
        // resumes playback.
        network(live, ConnectivityManager.TYPE_MOBILE);
        AppDriver.waitFor(() -> shown(live, R.id.tip_net_layout));
        assertEquals("您正在使用非wifi网络，播放将产生流量费用", text(live, R.id.video_nonet_tip));
        live.findViewById(R.id.play_continue).performClick();
        assertFalse(shown(live, R.id.tip_net_layout));
        AppDriver.waitFor(() -> !shown(live, R.id.buffering_layout));
        // With no network the tip reads no-network and offers no continue button.
        network(live, null);
        AppDriver.waitFor(() -> "无网络，请检查设置".equals(text(live, R.id.video_nonet_tip)));
        assertFalse(shown(live, R.id.play_continue));
        // Back on wifi the tip goes away and the low stream plays again.
        network(live, ConnectivityManager.TYPE_WIFI);
        AppDriver.waitFor(() -> !shown(live, R.id.tip_net_layout));
        AppDriver.waitFor(() -> !shown(live, R.id.buffering_layout));
        assertTrue(live.videoView.getVideoView().getVideoPath().endsWith("/live/101_low.flv"));

        // The chat client disconnects with code 206, which the screen answers with the
        // signed-elsewhere dialog.
        EMClient.getInstance().disconnectFromServer(206);
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您的帐号已在其他设备登录，请检测后重新登录", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        // The app is already logged out while the dialog shows.
        assertFalse(ServerApi.isLogin());
        dialog.findViewById(R.id.tvCancle).performClick();
        // Cancelling closes the screen and starts the login screen.
        assertTrue(live.isFinishing());
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(live).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void endedClassShowsTheCoverAndHomeReloads() {
        VideoPlayActivity live = openLiveClass(-100); // the 90-minute class ended 10 minutes ago
        // An ended class shows the cover instead of buffering, hides the player and caches the
        // over status.
        AppDriver.waitFor(() -> shown(live, R.id.video_cover_img));
        assertFalse(shown(live, R.id.buffering_layout));
        assertEquals(View.GONE, live.videoView.getVideoView().getVisibility());
        assertEquals("play_status_over", BaseApplication.getInstance().getCache("play_status"));
        live.findViewById(R.id.video_back).performClick();
        assertTrue(live.isFinishing());
        // Moving the start 30 minutes ahead, then resuming Home, makes Home reload the course as
        // upcoming and clear the cached status.
        driver.server.setCourseBeginOffset(30);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        AppDriver.waitFor(() -> home.findViewById(R.id.end_time).getVisibility() == View.VISIBLE);
        assertEquals("", BaseApplication.getInstance().getCache("play_status"));
    }

    @Test
    public void aClosedScreenStopsListeningToTheChatConnection() {
        // Reads the chat client's listener list by reflection, because only its size before and
        // after matters.
        List<?> listeners = ReflectionHelpers.getField(EMClient.getInstance(), "connectionListeners");
        int before = listeners.size();
        // An empty intent has no course id; create and destroy must leave the listener count as it
        // was.
        Robolectric.buildActivity(VideoPlayActivity.class, new Intent()).create().destroy();
        assertEquals(before, listeners.size());
    }

    @Test
    public void missingCourseIdClosesTheScreen() {
        // a new process: the player's native libraries are not loaded yet
        ReflectionHelpers.setStaticField(IjkMediaPlayer.class, "librariesLoaded", false);
        // Without a course id the screen finishes itself during create, even when the player's
        // libraries still need loading.
        ActivityController<VideoPlayActivity> screen = Robolectric.buildActivity(VideoPlayActivity.class, new Intent()).create();
        assertTrue(screen.get().isFinishing());
        // Destroyed so the finished screen releases what create set up.
        screen.destroy();
    }

    @Test
    public void aClarityWithoutAStreamAndAStreamThatBreaksOffStillPlay() {
        // The server offers only medium and high streams.
        driver.server.setStreams("medium", "high"); // no stream for the stored clarity, 流畅
        VideoPlayActivity live = openLiveClass(-10);
        AppDriver.waitFor(() -> !shown(live, R.id.buffering_layout));
        // With no stream for the stored clarity the player falls back to medium.
        assertTrue(live.videoView.getVideoView().getVideoPath().endsWith("/live/101_medium.flv"));
        // the player reports the stream's end; the reload plays it again
        live.videoView.getVideoView().getOnVideoViewCallback().videoOver();
        // The end report starts a reload, so buffering shows and then clears.
        assertTrue(shown(live, R.id.buffering_layout));
        AppDriver.waitFor(() -> !shown(live, R.id.buffering_layout));
    }

    @Test
    public void aCommittedQuestionStopsItsCountdownAndTheNextOneStartsUnpicked() {
        VideoPlayActivity live = openLiveClass(-10);
        AppDriver.waitFor(() -> !chat(live).isEmpty());
        // Both topics share one absolute hideTime a minute ahead.
        long hide = System.currentTimeMillis() + 60000;
        push(EMMessage.Type.CMD, "{\"msgType\":\"topic\",\"topicNo\":\"7\",\"showTime\":30,\"hideTime\":" + hide + "}");
        AppDriver.waitFor(() -> shown(live, R.id.commit_problem_layout));
        AppDriver.advance(Duration.ofSeconds(1));
        live.findViewById(R.id.answer_b).performClick();
        live.findViewById(R.id.commit_answer).performClick();
        // The countdown text at commit time; real time then passes for over two seconds.
        String left = text(live, R.id.answer_time);
        long committed = System.currentTimeMillis();
        AppDriver.waitFor(() -> System.currentTimeMillis() - committed > 2000);
        // The label is unchanged, so committing stopped the countdown.
        assertEquals("the closed question's countdown stopped", left, text(live, R.id.answer_time));

        push(EMMessage.Type.CMD, "{\"msgType\":\"topic\",\"topicNo\":\"8\",\"showTime\":30,\"hideTime\":" + hide + "}");
        AppDriver.waitFor(() -> shown(live, R.id.commit_problem_layout));
        // The next topic starts with no pick: the earlier B is not carried over, so committing at
        // once is ignored.
        live.findViewById(R.id.commit_answer).performClick();
        assertTrue("no pick, no commit", shown(live, R.id.commit_problem_layout));
        live.findViewById(R.id.answer_c).performClick();
        live.findViewById(R.id.commit_answer).performClick();
        AppDriver.waitFor(() -> driver.server.log().contains("ANSWER by 10001 course 101 topic 8: C"));
        // Only the new pick C reaches the server for topic 8.
        assertFalse(driver.server.log().contains("ANSWER by 10001 course 101 topic 8: B"));
    }

    @Test
    public void aChatSendThatFailsAfterTheClassStoppedIsDropped() {
        VideoPlayActivity live = openLiveClass(-10);
        AppDriver.waitFor(() -> !chat(live).isEmpty());
        // Signed out of the chat service, every send fails.
        EMClient.getInstance().logout(false); // the chat service signed this device out: sends fail
        ((TextView) live.findViewById(R.id.im_input)).setText("老师好");
        live.findViewById(R.id.btn_send).performClick();
        AppDriver.advance(Duration.ofMillis(100));
        // The failure shows a toast within 100 ms.
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        ((TextView) live.findViewById(R.id.im_input)).setText("再见");
        live.findViewById(R.id.btn_send).performClick();
        // The screen stops before the second failure arrives; the test has no check after this and
        // passes if the late failure is handled without throwing.
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(live); // before the failure reaches the screen
        AppDriver.advance(Duration.ofMillis(100));
    }

    @Test
    public void thePlayerViewOnItsOwn() {
        // A player view built straight from the application context, outside any screen.
        VideoView video = new VideoView(RuntimeEnvironment.getApplication());
        video.findViewById(R.id.layout_zan).performClick(); // no callback set: the like tap does nothing
        // the surface exists before any player; the player made with it draws on it
        IJKVideoView view = video.getVideoView();
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        view.setVideoPath("http://localhost/live/101_low.flv");
        view.start();
        AppDriver.advance(Duration.ofSeconds(1));
        // Reads the private player field by reflection to check it plays and draws on the surface
        // created before it.
        Object player = ReflectionHelpers.getField(view, "mMediaplayer");
        assertTrue(((IjkMediaPlayer) player).isPlaying());
        assertSame(holder, ReflectionHelpers.getField(player, "holder"));
    }

    @Test
    public void anAnswerWithItsSharesSerializes() throws Exception {
        // Parses a result message with fastjson, then round-trips it through Java serialization.
        ProblemModel model = JSON.parseObject("{\"msgType\":\"answer\",\"topicNo\":\"7\",\"answer\":\"C\","
                + "\"answerPercentage\":{\"a\":\"10%\",\"b\":\"25%\",\"c\":\"60%\",\"d\":\"5%\"}}", ProblemModel.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(model);
        ProblemModel copy = (ProblemModel) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The nested share object survives, so it must be Serializable as well, or writeObject
        // would throw NotSerializableException.
        assertEquals("60%", copy.answerPercentage.c);
    }
}
