package com.galravo.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galravo.video.activity.SplashActivity;
import com.galravo.video.activity.login.FirstLoginActivity;
import com.hyphenate.chat.EMClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import apiserver.ApiServer;
import unnamed.ApiUrls;

/** Test helper: runs the API stand-in and drives the app's screens the way the system would. */
public final class AppDriver {
    public final ApiServer server;

    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    public AppDriver() {
        this(0);
    }

    public AppDriver(int port) {
        // Frames wait for the clock as on a device, so the app's endless animations (the cover's
        // pulse, the live badge) don't keep the looper busy forever.
        ShadowChoreographer.setPaused(true);
        server = ApiServer.start(port);
        ApiUrls.currentBaseUrl = "http://localhost:" + server.port() + "/";
    }

    /** Stops the server and ends the screens the test opened, as leaving the app would. */
    public void stop() {
        server.stop();
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = STARTED.get(i);
            for (Runnable step : new Runnable[]{screen::pause, screen::stop, screen::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException ignored) {
                    // that step already happened
                }
            }
        }
        STARTED.clear();
        // The chat client lives as long as the process: the next test starts as a new process would.
        EMClient chat = EMClient.getInstance();
        chat.logout(false);
        ReflectionHelpers.<List<?>>getField(chat, "connectionListeners").clear();
        ReflectionHelpers.<List<?>>getField(chat.chatManager(), "listeners").clear();
    }

    /** Opens a screen with the given intent, as the system would. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        STARTED.add(controller);
        return controller.get();
    }

    /**
     * Runs the main looper until the condition holds, while the HTTP calls finish on their threads;
     * the app's clock moves on with the real time that passes.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            advance(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's pending timers (the splash delay, countdowns) run for the given time. */
    public static void advance(Duration duration) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Starts the activity that the given one asked the system to start, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity was started from " + from);
        if (!expected.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("started " + intent.getComponent().getClassName());
        return open(expected, intent);
    }

    /** The app's start: the launcher activity, its splash wait, and the screen it opens. */
    public static <T extends Activity> T startApp(Class<T> expected) {
        SplashActivity splash = open(SplashActivity.class, null);
        waitFor(() -> true);
        advance(Duration.ofSeconds(3));
        return follow(splash, expected);
    }

    /** The last code the stand-in sent by SMS to the phone for the purpose ("login" or "reset"), or null. */
    public String smsCode(String phone, String purpose) {
        String code = null;
        Pattern sent = Pattern.compile("SMS to " + phone + ": code (\\d{6}) \\(" + purpose + "\\)");
        for (String line : server.log()) {
            Matcher m = sent.matcher(line);
            if (m.matches()) code = m.group(1);
        }
        return code;
    }

    /** Logs in on the SMS-code screen that the given screen opened, with the code read from the stand-in's log. */
    public void codeLogin(Activity from, String phone) {
        FirstLoginActivity login = follow(from, FirstLoginActivity.class);
        ((TextView) login.findViewById(R.id.etAccount)).setText(phone);
        login.findViewById(R.id.tvGetCode).performClick();
        waitFor(() -> smsCode(phone, "login") != null);
        ((TextView) login.findViewById(R.id.etCode)).setText(smsCode(phone, "login"));
        login.findViewById(R.id.btnCommit).performClick();
        waitFor(login::isFinishing);
    }

    /** Installs an app with the given package on the device, as the share and pay clients would be. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The texts a person sees on the screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
