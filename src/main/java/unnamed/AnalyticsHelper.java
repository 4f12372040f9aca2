/*
 * Forwards activity resume and pause to the analytics library, which times each page between the
 * paired calls.
 */
package unnamed;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * 页面统计，交给友盟
 */
public class AnalyticsHelper {

    public static void onResume(Activity activity) {
        MobclickAgent.onResume(activity);
    }

    public static void onPause(Activity activity) {
        MobclickAgent.onPause(activity);
    }
}
