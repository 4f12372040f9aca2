/*
 * Shows the user center screen: when not logged in it starts a NoLoginView; otherwise it binds the
 * logged-in views and paints avatar, blurred header background and nickname from LoginUserInfo.
 * That info is read from the application-wide cache, or fetched with ServerApi.getUserInfo when
 * the cache is null; the response is stored back on the application and in preferences, and then
 * refreshUI paints it. updatePage hides the no-login page, binds views and refetches. Logout asks
 * for confirmation, calls the server, shows the no-login page, clears stored info and broadcasts
 * EXIT_LOGIN. A BottomTabBar is created in each onCreate and gets the onResume and onDestroy
 * calls.
 */
package com.galravo.video.activity.user;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galravo.lib.http.HttpException;
import com.galravo.video.BaseActivity;
import com.galravo.video.BaseApplication;
import com.galravo.video.R;
import com.galravo.video.request.model.LoginUserInfo;

import unnamed.BitmapCallback;
import unnamed.BottomTabBar;
import unnamed.DialogHelper;
import unnamed.DisplayUtils;
import unnamed.HttpCallback;
import unnamed.ImageLoader;
import unnamed.IntentLauncher;
import unnamed.Logger;
import unnamed.NoLoginView;
import unnamed.PreferenceHelper;
import unnamed.ServerApi;
import unnamed.StringUtils;

public class UserCenterActivity extends BaseActivity implements View.OnClickListener
{

    private RelativeLayout myCourseLayout;
    private RelativeLayout exitLoginLayout;
    private RelativeLayout settingLayout;
    private RelativeLayout headLayout;
    private ImageView userImage;
    private TextView userName;
    private ImageView headBackgroundImage;
    private BottomTabBar tabBar;
    /**
     * Stays null until the application cache or a fetch supplies it; refreshUI does nothing while
     * it is null.
     */
    private LoginUserInfo userInfo;
    private NoLoginView noLoginPage;
    /**
     * Read once in onCreate and used as the width of the blurred header image URL.
     */
    private int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);

        screenWidth = DisplayUtils.getScreenWidth(this);
        // The view fields are only bound on the logged-in path, so the logged-out path leaves them
        // null.
        if (!ServerApi.isLogin())
        {
            noLoginPage = new NoLoginView();
            noLoginPage.init(mContext);
        }
        else
        {
            initViews();
            // Reusing the application-wide copy avoids a request; only a null cache triggers
            // getUserInfo.
            userInfo = BaseApplication.getInstance().loginUserInfo;
            if (userInfo == null)
            {
                getUserInfo();
            }
            else
            {
                refreshUI();
            }
        }
        // Must run on every path, since onResume and onDestroy call tabBar without a null
        // check.
        initTabBar();
    }

    @Override
    public void setEnterAnim()
    {
        //不要转场动效
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        tabBar.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Login state is checked again on every restart; logged-out builds a fresh NoLoginView
        // each time, and logged-in repaints from the userInfo field without refetching.
        if (!ServerApi.isLogin())
        {
            noLoginPage = new NoLoginView();
            noLoginPage.init(mContext);
        }
        else
        {
            refreshUI();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        tabBar.onDestroy();
    }


    /**
     * Makes the logged-in layout visible and registers this activity as the click listener of the
     * four rows that onClick dispatches by id; it runs from onCreate and again from updatePage.
     */
    private void initViews()
    {
        findViewById(R.id.layout_login).setVisibility(View.VISIBLE);
        userImage = findViewById(R.id.id_user_image);
        userName = findViewById(R.id.id_user_name);

        headLayout = findViewById(R.id.rlHead);
        headBackgroundImage = findViewById(R.id.ivHeadBackGround);

        myCourseLayout = findViewById(R.id.rlMyCourse);
        exitLoginLayout = findViewById(R.id.rlExitLogin);
        settingLayout = findViewById(R.id.rlSetting);


        findViewById(R.id.rlFeedBack).setOnClickListener(this);
        myCourseLayout.setOnClickListener(this);
        exitLoginLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
    }

    private void initTabBar()
    {
        tabBar = new BottomTabBar(mContext);
        tabBar.init();
    }

    /**
     * Always refetches, ignoring any cached userInfo.
     */
    @Override
    public void updatePage()
    {
        super.updatePage();
        if (noLoginPage != null)
        {
            noLoginPage.hideNoLoginPage();
        }
        initViews();
        getUserInfo();
    }


    /**
     * On error only a toast is shown, so userInfo and the screen stay as they were.
     */
    public void getUserInfo()
    {
        ServerApi.getUserInfo(new HttpCallback<LoginUserInfo>()
        {

            @Override
            public void onError(HttpException error)
            {
                showToast(error.getMessage());
            }

            @Override
            public void onResponse(LoginUserInfo response)
            {
                // The response is stored in both places even when null, while the preference copy
                // below is written only for a non-null response.
                BaseApplication.getInstance().loginUserInfo = response;
                userInfo = response;
                if (userInfo != null)
                {
                    //更新用户信息缓存
                    PreferenceHelper.insertString("LOGINUSERINFO", JSON.toJSONString(response));
                }
                refreshUI();
            }
        });
    }

    public void refreshUI()
    {
        // Covers a response that arrives with no user or after the activity has begun finishing.
        if (userInfo == null || isFinishing())
        {
            return;
        }
        if (!StringUtils.isEmpty(userInfo.headPic))
        {
            // The avatar URL is sized to 100dp square, with default_avatar as the placeholder.
            ImageLoader.load(mContext, R.drawable.default_avatar, StringUtils.replaceURL(userInfo.headPic, DisplayUtils.dip2px(100), DisplayUtils.dip2px(100)), new BitmapCallback()
            {
                @Override
                public void handler(Bitmap bitmap)
                {
                    userImage.setImageBitmap(bitmap);
                }
            });
            // Width is the screen width (for example 1080 px) and height 240dp in pixels.
            String headBackgroundUrl = StringUtils.getQiNiuCropAndBlurImageUrl(userInfo.headPic, screenWidth, DisplayUtils.dip2px(240), 50, 50);
            Logger.e("UserCenterActivity", " headBackgroundUrl=" + headBackgroundUrl);
            ImageLoader.load(mContext, R.drawable.default_avatar, headBackgroundUrl, new BitmapCallback()
            {
                @Override
                public void handler(Bitmap bitmap)
                {
                    headBackgroundImage.setImageBitmap(bitmap);
                    // Clearing the header color lets the blurred image show through.
                    headLayout.setBackgroundColor(Color.TRANSPARENT);
                }
            });
        }
        else
        {
            // Without a head picture the background image is cleared and the header falls back to
            // the solid color_464965 color.
            headBackgroundImage.setImageResource(R.color.transparent);
            headLayout.setBackgroundColor(mContext.getResources().getColor(R.color.color_464965));
        }

        // An empty nickname leaves whatever text the view already shows.
        if (!StringUtils.isEmpty(userInfo.nickName))
        {
            userName.setText(userInfo.nickName);

        }

    }

    @Override
    public void finish()
    {
        super.finish();
        //结束界面,不要转场动效
        overridePendingTransition(0, 0);

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.rlMyCourse:
                IntentLauncher.entryCourseListActivity(mContext);
                break;
            case R.id.rlFeedBack:
                IntentLauncher.entryFeedBackActivity(mContext);
                break;
            case R.id.rlSetting:
                IntentLauncher.entrySettingActivity(mContext);
                break;
            // Logout only runs on confirm; the cancel button has no listener.
            case R.id.rlExitLogin:
                DialogHelper.show(mContext, "提示", "确认退出当前用户，重新登录吗？", "取消", null, "确认", new DialogHelper.OnDialogButtonClickListener()
                {
                    @Override
                    public void onClick(Dialog dialog)
                    {
                        exitLogin();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Local state is cleared only after the server call succeeds; on error the user stays logged
     * in locally and only a toast appears.
     */
    public void exitLogin()
    {
        ServerApi.exitlogin(new HttpCallback<String>()
        {

            @Override
            public void onError(HttpException error)
            {
                showToast(error.getMessage());
            }

            @Override
            public void onResponse(String response)
            {
                // Reuses the existing no-login view, or creates one when the activity was started
                // logged in and never made one.
                if (noLoginPage != null)
                {
                    noLoginPage.showNoLoginPage();
                }
                else
                {
                    noLoginPage = new NoLoginView();
                    noLoginPage.init(mContext);
                }
                //删除用户信息缓存
                PreferenceHelper.exitLogin();
                //发送退出登录广播
                sendBroadcast(new Intent(EXIT_LOGIN));
            }
        });
    }


}
