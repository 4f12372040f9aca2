// Stand-in for the Umeng analytics agent (com.umeng.analytics): keeps page sessions in memory, sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
    /** Finished page sessions, "PageName:millis", in order; never uploaded. */
    public static final List<String> sessions = new ArrayList<>();
    private static String currentPage;
    private static long resumedAt;

    /** Nothing is sent, so there is no debug output to switch. */
    public static void setDebugMode(boolean debug) {
    }

    public static synchronized void onResume(Context context) {
        currentPage = context.getClass().getSimpleName();
        resumedAt = System.currentTimeMillis();
    }

    public static synchronized void onPause(Context context) {
        if (currentPage == null) return;
        sessions.add(currentPage + ":" + (System.currentTimeMillis() - resumedAt));
        currentPage = null;
    }
}
