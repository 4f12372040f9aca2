/*
 * Static application actions: a broadcast that closes activities, a chat login from stored
 * credentials, and setting or clearing the window's fullscreen flag.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.galravo.video.BaseActivity;
import com.galravo.video.BaseApplication;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

/**
 * 应用级操作：退出、IM登录、全屏切换
 */
public class AppManager {

    /**
     * Every BaseActivity finishes itself on the EXIT_APP broadcast.
     */
    public static void exitApp() {
        BaseApplication.getInstance().sendBroadcast(new Intent(BaseActivity.EXIT_APP));
    }

    /**
     * Logs in to the chat service with the stored user number and token.
     */
    public static void initIM() {
        String userNo = PreferenceHelper.getString("USERNO");
        String token = PreferenceHelper.getString("TOKEN");
        // Without both a stored user number and a token there is nothing to log in with, so no
        // attempt is made.
        if (StringUtils.isEmpty(userNo) || StringUtils.isEmpty(token)) return;
        // The login runs asynchronously. Success and progress are ignored and a failure is only
        // logged, so callers get no result back.
        EMClient.getInstance().login(userNo, token, new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String message) {
                Logger.e("AppManager", "IM login error " + code + " " + message);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    public static void fullScreen(Activity activity) {
        // addFlags and clearFlags change only the fullscreen bit and leave the window's other
        // flags as they are.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void unFullScreen(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
