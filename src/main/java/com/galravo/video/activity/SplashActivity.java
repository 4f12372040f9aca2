/*
 * Starts the app. It loads the chat client's stored groups and conversations, checks with the
 * server whether a locally saved login is still valid, and after a fixed 3 second delay opens
 * HomeActivity and closes itself. The server check runs alongside the delay, so the home screen
 * opens whether or not the check has answered.
 */
package com.galravo.video.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.galravo.lib.http.HttpException;
import com.galravo.video.BaseActivity;
import com.galravo.video.activity.home.HomeActivity;
import com.hyphenate.chat.EMClient;

import unnamed.AppManager;
import unnamed.HttpCallback;
import unnamed.PreferenceHelper;
import unnamed.ServerApi;

/**
 * 闪屏
 */

public class SplashActivity extends BaseActivity {

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 加载IM的群组和会话
        try {
            EMClient.getInstance().groupManager().loadAllGroups();
            EMClient.getInstance().chatManager().loadAllConversations();
        } catch (Exception e) {
            // A failure to load IM data is only printed, so the splash still moves on.
            e.printStackTrace();
        }

        // 已登录时校验服务端登录状态
        if (ServerApi.isLogin()) {
            ServerApi.isServerLogin(new HttpCallback<String>() {
                @Override
                public void onError(HttpException e) {
                    int status = e.getStatus();
                    // Only these three error statuses clear the local login; any other error
                    // leaves it in place and skips IM setup.
                    if (status == 8003 || status == 8004 || status == 8005) {
                        PreferenceHelper.exitLogin();
                    }
                }

                @Override
                public void onResponse(String response) {
                    AppManager.initIM(); //初始化IM
                }
            });
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(mContext, HomeActivity.class));
                finish();
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early drops the pending start of the home screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
