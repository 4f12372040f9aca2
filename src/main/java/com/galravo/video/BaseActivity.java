/*
 * Base class for the app's activities. It wraps each screen's layout in a shared frame with a
 * toolbar, an empty view and a loading overlay, and offers hooks that subclasses override.
 * onCreate registers a broadcast receiver for app actions, network changes and Home key presses,
 * plus an EMClient connection listener; onDestroy removes both. These turn events into calls on
 * overridable methods such as updatePage, connectivityChanged, clickHome and
 * anotherDeviceLoginHandler. Subclasses call setContentView with their own layout first, because
 * the toolbar setters do nothing until initBaseUI has found the toolbar.
 */
package com.galravo.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.util.NetUtils;

import unnamed.AnalyticsHelper;
import unnamed.IntentLauncher;
import unnamed.MenuHelper;
import unnamed.PreferenceHelper;
import unnamed.StringUtils;

/**
 * Activity基类
 *
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Actions handled by SystemReceiver; the last one is the platform's connectivity-change action
     * string.
     */
    public static final String LOGIN_APP = "login_app";
    public static final String EXIT_APP = "exit_app";
    public static final String EXIT_LOGIN = "EXIT_LOGIN";
    public static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    private static final String TAG = "BaseActivity";

    /**
     * Points to this activity, set in onCreate, for use as a Context inside anonymous classes and
     * helper calls.
     */
    public BaseActivity mContext;

    /**
     * Found by id in initBaseUI; when the layout has none it stays null and the empty-view methods
     * do nothing.
     */
    protected View mEmptyView;//无网络、错误等提示布局
    /**
     * Non-null only while the loading overlay is attached; hideProgressBar sets it back to null.
     */
    public LinearLayout mLoadingLL;//加载页面

    private SystemReceiver mSystemReceiver;//接收器广播
    private EMConnectionListener mConnectionListener;//其他设备登录监听
    public FrameLayout mBaseContentLayout = null;//基类布局的布局父控件
    /**
     * True between a short Home press and the next onResume.
     */
    protected boolean exitWithHome = false;//退出的方式是点击Home

    //加载公共头
    public Toolbar mToolbar;
    /**
     * A single Toast is reused, so a new message replaces the text on screen instead of queueing
     * another toast.
     */
    private Toast mToast;

    /**
     * 基类方法
     * 向FrameLayout中动态添加布局
     */
    @Override
    public void setContentView(int layoutResID) {
        // 把已经获取的xml资源转换成Java代码能够调用的View
        try {
            // The activity's real content is always base_content_view. The subclass layout is
            // inflated with the frame as parent, for its layout params, but without attaching, and
            // is then added as the frame's child. If inflation runs out of memory the error is
            // swallowed and initBaseUI still runs with whatever views exist.
            super.setContentView(R.layout.base_content_view);// 重要，划重点
            mBaseContentLayout = findViewById(R.id.base_content_view);
            mBaseContentLayout.addView(getLayoutInflater().inflate(
                    layoutResID, mBaseContentLayout, false));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // 设置公共属性
        initBaseUI();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Each BaseActivity instance registers its own receiver, so every open activity gets these
        // broadcasts, and EXIT_APP finishes all of them that are alive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(EXIT_APP);
        intentFilter.addAction(LOGIN_APP);
        intentFilter.addAction(EXIT_LOGIN);
        intentFilter.addAction(CONNECTIVITY_CHANGE);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        mSystemReceiver = new SystemReceiver();
        registerReceiver(mSystemReceiver, intentFilter);

        // Every onCreate adds this activity's listener to the shared EMClient instance; onDestroy
        // removes it.
        anotherDeviceLoginListener();

        // Plays the slide-in animation; subclasses can override setEnterAnim to change it.
        setEnterAnim();
    }

    /**
     * 设置进入动画
     * 默认是从右向左
     */
    public void setEnterAnim() {
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_nomove);
    }

    //统计页面
    @Override
    protected void onResume() {
        super.onResume();
        // Analytics page tracking is paired: it starts here in onResume and stops in onPause.
        AnalyticsHelper.onResume(this);
        exitWithHome = false;
    }

    //页面停止统计
    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Hides the keyboard and removes the overlay, then takes down the receiver and connection
        // listener added in onCreate so neither calls back into a destroyed activity.
        hideSoftInput();
        hideProgressBar();
        unregisterReceiver(mSystemReceiver);
        EMClient.getInstance().removeConnectionListener(mConnectionListener);
        super.onDestroy();
    }

    /**
     * 设置公共属性
     */
    public void initBaseUI() {
        // Runs after every setContentView; either lookup may return null, which is why every
        // toolbar setter checks for null.
        mEmptyView = findViewById(R.id.emptyView);//空View的容器布局
        mToolbar = findViewById(R.id.toolBar);
        if (mToolbar != null) {
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLeftNaviBtnClick(v);
                }
            });
            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Maps the two fixed menu ids used by the right-button setters to their hooks;
                    // returning false leaves the event unconsumed.
                    switch (item.getItemId()) {
                        case R.id.base_menu_first:
                            onRightNaviBtnClick(findViewById(R.id.base_menu_first));
                            break;
                        case R.id.base_menu_second:
                            onRightNaviBtnSecondClick(findViewById(R.id.base_menu_second));
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
        // Every screen gets the back icon by default; calling setNaviLeftButtonGone after
        // setContentView removes it.
        setNaviLeftButton(R.mipmap.back_icon);
    }

    /**
     * 设置导航大众标题栏
     *
     * @param titleTxt 标题文字
     */
    public void setNaviHeadTitle(String titleTxt) {
        if (mToolbar != null) {
            mToolbar.setTitle(titleTxt);
        }
    }

    /**
     * 设置导航大众标题栏
     *
     * @param resid 标题文字ID
     */
    public void setNaviHeadTitle(int resid) {
        if (mToolbar != null) {
            mToolbar.setTitle(resid);
        }
    }

    /**
     * 设置导航副标题栏
     *
     * @param titleTxt 标题文字
     */
    public void setNaviSubHeadTitle(String titleTxt) {
        if (mToolbar != null) {
            mToolbar.setSubtitle(titleTxt);
        }
    }

    /**
     * 设置导航副标题栏
     *
     * @param resid 标题文字ID
     */
    public void setNaviSubHeadTitle(int resid) {
        if (mToolbar != null) {
            mToolbar.setSubtitle(resid);
        }
    }

    /**
     * 设置左侧按钮
     *
     * @param resId 左侧按钮图片，如果图片ID不大于0，则不显示左侧按钮
     */
    public void setNaviLeftButton(int resId) {
        if (mToolbar != null) {
            // Any id of zero or below removes the icon; setNaviLeftButtonGone, for example, passes
            // -1.
            if (resId > 0) {
                mToolbar.setNavigationIcon(resId);
            } else {
                mToolbar.setNavigationIcon(null);
            }
        }
    }

    public void setNaviLeftButtonGone() {
        setNaviLeftButton(-1);
    }


    /**
     * 左侧按钮监听
     *
     * @param v 左侧按钮
     */
    public void onLeftNaviBtnClick(View v) {
        // Default back behaviour: hides the keyboard and finishes, which also plays the slide-out
        // animation from the finish override.
        hideSoftInput();
        finish();
    }


    /**
     * 设置右侧按钮
     *
     * @param resId 按钮图片显示
     */
    public void setNaviRightButton(int resId, String title) {
        // Every first-button setter uses the same first menu id, so the toolbar listener routes
        // taps to onRightNaviBtnClick; the item is always shown in the bar.
        if (mToolbar != null)
            MenuHelper.addMenuItem(mToolbar.getMenu(), R.id.base_menu_first, MenuItem.SHOW_AS_ACTION_ALWAYS, resId, title);
    }

    /**
     * 设置右侧按钮
     *
     * @param resId 按钮图片显示
     */
    public void setNaviRightButton(int resId, int titleId) {
        if (mToolbar != null)
            MenuHelper.addMenuItem(mToolbar.getMenu(), R.id.base_menu_first, MenuItem.SHOW_AS_ACTION_ALWAYS, resId, titleId);
    }

    public void setNaviRightButton(String title) {
        if (mToolbar != null)
            MenuHelper.addMenuItem(mToolbar.getMenu(), R.id.base_menu_first, MenuItem.SHOW_AS_ACTION_ALWAYS, title);
    }

    public void setNaviRightButton(int titleId) {
        if (mToolbar != null)
            MenuHelper.addMenuItem(mToolbar.getMenu(), R.id.base_menu_first, MenuItem.SHOW_AS_ACTION_ALWAYS, titleId);
    }

    /**
     * 右侧按钮监听
     *
     * @param v 右侧按钮
     */
    public void onRightNaviBtnClick(View v) {
    }


    /**
     * 设置第二右侧按钮
     *
     * @param resId 按钮图片显示
     */
    public void setNaviSecRightButton(int resId, String title) {
        // Every second-button setter uses the second menu id, shown only when there is room, so
        // taps are routed to onRightNaviBtnSecondClick.
        if (mToolbar != null)
            MenuHelper.addMenuItem(mToolbar.getMenu(), R.id.base_menu_second, MenuItem.SHOW_AS_ACTION_IF_ROOM, resId, title);
    }

    /**
     * 设置第二右侧按钮
     *
     * @param resId 按钮图片显示
     */
    public void setNaviSecRightButton(int resId, int titleId) {
        if (mToolbar != null)
            MenuHelper.addMenuItem(mToolbar.getMenu(), R.id.base_menu_second, MenuItem.SHOW_AS_ACTION_IF_ROOM, resId, titleId);
    }

    public void setNaviSecRightButton(String title) {
        if (mToolbar != null)
            MenuHelper.addMenuItem(mToolbar.getMenu(), R.id.base_menu_second, MenuItem.SHOW_AS_ACTION_IF_ROOM, title);
    }

    public void setNaviSecRightButton(int titleId) {
        if (mToolbar != null)
            MenuHelper.addMenuItem(mToolbar.getMenu(), R.id.base_menu_second, MenuItem.SHOW_AS_ACTION_IF_ROOM, titleId);
    }

    /**
     * 右侧第二个按钮监听
     *
     * @param v 右侧按钮
     */
    public void onRightNaviBtnSecondClick(View v) {
    }


    //显示提示
    public void showToast(String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }

    public void showToast(int msgId) {
        if (mToast == null) {
            mToast = Toast.makeText(this, msgId, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msgId);
        }
        mToast.show();
    }


    /**
     * 隐藏软键盘
     */
    public void hideSoftInput() {
        InputMethodManager manager = (InputMethodManager) this
                .getSystemService(INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (getCurrentFocus() != null) {
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);
        }
    }

    /**
     * 显示软键盘
     *
     */
    public void showSoftInput() {
        InputMethodManager manager = (InputMethodManager) this
                .getSystemService(INPUT_METHOD_SERVICE);
        // Only a focused view can receive the keyboard, so nothing happens when no view has focus.
        if (getCurrentFocus() != null) {
            manager.showSoftInput(getCurrentFocus(),
                    0);
        }
    }

    /**
     * 显示等待加载层
     *
     */
    public void showProgressBar() {
        // The null check on the overlay keeps repeated calls from stacking copies. It is added
        // last to the frame, so it draws above the subclass content, and tapping it dismisses it.
        // Nothing is shown if setContentView never set up the frame.
        if (mBaseContentLayout != null && mLoadingLL == null) {
            mLoadingLL = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_loading, null);
            mLoadingLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideProgressBar();
                }
            });
            mBaseContentLayout.addView(mLoadingLL);
        }
    }

    /**
     * 关闭等待加载层
     *
     */
    public void hideProgressBar() {
        if (mBaseContentLayout != null && mLoadingLL != null) {
            mBaseContentLayout.removeView(mLoadingLL);
            // Clearing the field lets the next showProgressBar inflate a fresh overlay.
            mLoadingLL = null;
        }
    }

    /**
     * 空布局View显示
     *
     */
    public void showEmptyView(String reason, String retry) {
        if (mEmptyView != null) {
            // Expects the empty view to contain both tvReason and tvRetry.
            TextView tvReason = mEmptyView.findViewById(R.id.tvReason);
            tvReason.setText(reason);
            TextView tvRetry = mEmptyView.findViewById(R.id.tvRetry);
            // A null or empty retry label hides the retry button; the click listener is set either
            // way and calls the overridable retry().
            if (!StringUtils.isEmpty(retry)) {
                tvRetry.setText(retry);
                tvRetry.setVisibility(View.VISIBLE);
            } else {
                tvRetry.setVisibility(View.GONE);
            }
            tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retry();
                }
            });
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hook for the empty view's retry button; the default does nothing.
     */
    public void retry() {

    }

    /**
     * 隐藏空布局View
     *
     */
    public void hideEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }


    //退出登录后，刷新页面
    public void exitLoginUpdatePage() {
    }

    /**
     * Called by SystemReceiver on a short Home press, after exitWithHome is set.
     */
    public void clickHome() {

    }

    /**
     * Called by SystemReceiver when the close-dialogs reason is recentapps.
     */
    public void longClickHome() {

    }

    /**
     * Called once for each connectivity-change broadcast this activity receives.
     */
    public void connectivityChanged() {

    }


    public void updatePage() {// 登录后，刷新页面

    }

    public void redirectToLogin() {// 没登录时，跳转登录页面
        // The ISFIRSTLOGIN preference picks the screen: false opens the first-login activity, true
        // opens the regular login activity.
        if (!PreferenceHelper
                .getBoolean("ISFIRSTLOGIN")) {
            IntentLauncher.entryFirstLoginActivity(mContext);
        } else {
            IntentLauncher.entryLoginActivity(mContext);
        }
    }

    public void setEnable() {
    }

    /**
     * Runs on the UI thread after the stored login has been cleared because the connection
     * reported code 206.
     */
    public void anotherDeviceLoginHandler() {
        //可根据需求重写
    }

    /**
     * 监听器，当本设备在其他设备登录状态改变时作出相应
     */
    private void anotherDeviceLoginListener() {
        mConnectionListener = new EMConnectionListener() {
            @Override
            public void onConnected() {

            }

            @Override
            public void onDisconnected(final int errorCode) {
                // runOnUiThread makes the error-code handling, and any view work in the hook, run
                // on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only code 206 acts here, clearing the saved login before the subclass
                        // hook runs; 207 and any other code change nothing.
                        if (errorCode == 207) {// 账号被移除
                        } else if (errorCode == 206) {// 账号在其他设备登录
                            PreferenceHelper.exitLogin();
                            anotherDeviceLoginHandler();
                        } else {
                            if (NetUtils.hasNetwork(mContext)) {
                                //连接不到聊天服务器
                            }
                        }
                    }
                });
            }
        };
        EMClient.getInstance().addConnectionListener(mConnectionListener);
    }

    /**
     * 动态注册广播接收器及接收的动作事件
     */
    public class SystemReceiver extends BroadcastReceiver {

        /**
         * The extra key and its two values in the close-system-dialogs broadcast that tell a short
         * Home press from a long one.
         */
        String SYSTEM_REASON = "reason";// Home键
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action maps to one hook, except EXIT_APP, which finishes this activity
            // directly.
            String action = intent.getAction();
            if (EXIT_APP.equals(action)) {
                finish();
            } else if (LOGIN_APP.equals(action)) {
                updatePage();// 登录后，刷新页面
            } else if (CONNECTIVITY_CHANGE.equals(action)) {
                connectivityChanged();
            } else if (EXIT_LOGIN.equals(action)) {
                exitLoginUpdatePage();
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                // A reason of homekey sets exitWithHome before clickHome runs, recentapps calls
                // longClickHome, and any other reason is ignored.
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {// short
                    // press
                    exitWithHome = true;
                    clickHome();
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {// long
                    // press
                    longClickHome();
                }

            }
        }
    }

    @Override
    public void finish() {
        // The exit animation is set after super.finish() so it replaces the default closing
        // transition, mirroring setEnterAnim.
        super.finish();
        overridePendingTransition(R.anim.slide_nomove, R.anim.slide_right_out);
    }
}
