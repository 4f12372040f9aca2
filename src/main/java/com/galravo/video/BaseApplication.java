/*
 * Application object that keeps a static reference to itself and holds the logged-in user's token,
 * user number and profile in memory. onCreate sets the analytics mode and initializes crash
 * handling, ShareSDK and the EMClient chat client, then restores the login data. All of this
 * happens only in the main process, whose name equals the package name; other processes of the app
 * skip it.
 */
package com.galravo.video;

import android.app.ActivityManager;
import android.content.Context;

import cn.sharesdk.framework.ShareSDK;

import com.alibaba.fastjson.JSON;
import com.galravo.lib.BaseLibApplication;
import com.galravo.video.request.model.LoginUserInfo;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.umeng.analytics.MobclickAgent;

import unnamed.CrashHandler;
import unnamed.PreferenceHelper;
import unnamed.ServerApi;
import unnamed.StringUtils;

/**
 * 继承BaseAppLication
 */
public class BaseApplication extends BaseLibApplication {

    /**
     * Set at the start of onCreate, so getInstance returns null before the application has been
     * created.
     */
    private static BaseApplication instance;
    public String token;
    public String userNo;
    public LoginUserInfo loginUserInfo;
    public int initState=0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (isUIProcess(this)) {
            //设置友盟模式为普通模式
            MobclickAgent.setDebugMode(false);
            //未捕获异常监听handle初始化
            CrashHandler.getInstance().init(this);
            ShareSDK.initSDK(this);
            this.initHyphenate();
            initLoginUserInfo();
        }
    }

    public static BaseApplication getInstance(){
        return instance;
    }

    /**
     * Fills only the values that are still missing: the profile is parsed from the stored JSON
     * when it is not loaded yet, and the token and user number are read from preferences only when
     * empty. Does nothing when ServerApi reports no login.
     */
    public void initLoginUserInfo() {
        if (ServerApi.isLogin()) {
            if (loginUserInfo == null) {
                String userInfoJson = PreferenceHelper
                        .getString("LOGINUSERINFO");
                if (!StringUtils.isEmpty(userInfoJson))
                    loginUserInfo = JSON.parseObject(userInfoJson, LoginUserInfo.class);
            }
            if (StringUtils.isEmpty(token))
                token = PreferenceHelper.getString("TOKEN");
            if (StringUtils.isEmpty(userNo))
                userNo = PreferenceHelper.getString("USERNO");
        }
    }

    /**
     * hyphenate配置初始化
     */
    private void initHyphenate() {
        // 环信配置
        EMOptions options = new EMOptions();
        // 默认添加好友时，是不需要验证的，改成需要验证
        options.setAcceptInvitationAlways(false);
        // 初始化
        EMClient.getInstance().init(this, options);
        // 在做打包混淆时，关闭debug模式，避免消耗不必要的资源
        EMClient.getInstance().setDebugMode(false);
    }

    /**
     * 获取当前进程name
     * @param context
     * @return
     */
    public static String currentProcessName(Context context) {

        // Finds this process by matching its pid among the running app processes; returns null if
        // none matches.
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                return processName;
            }
        }
        return processName;
    }

    /**
     * 判断当前进程是否为ui进程
     * @param context
     * @return
     */
    public static boolean isUIProcess(Context context) {

        String processName = currentProcessName(context);
        // A null process name never equals the package name, so an unidentified process is treated
        // as not the UI process.
        return context.getPackageName().equals(processName);
    }


}
