/*
 * Verification-code login screen. It reads whether a login has completed before to choose its
 * navigation buttons and animations. It then sends the phone and code to the server and passes the
 * result to saveData as a first-login flow, which may continue to SetPwdActivity.
 */
package com.galravo.video.activity.login;

import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galravo.lib.http.HttpException;
import com.galravo.video.R;

import unnamed.HttpCallback;
import unnamed.PreferenceHelper;
import unnamed.ServerApi;
import unnamed.StringUtils;

public class FirstLoginActivity extends BaseLoginActivity {

    private boolean isFirstLogin = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView because the initUI override, which runs inside
        // setContentView, depends on this flag.
        isFirstLogin = PreferenceHelper.getBoolean("ISFIRSTLOGIN");
        if (!isFirstLogin) {
            overridePendingTransition(R.anim.slide_down_in, R.anim.slide_nomove);
        }
        setContentView(R.layout.activity_firstlogin);
    }

    @Override
    public void initUI() {
        super.initUI();
        // insertDataToSP sets ISFIRSTLOGIN after a completed login, so true here gives a back
        // button. False gives a close button and the slide animations.
        if (isFirstLogin) {
            setNaviLeftButton(R.drawable.white_back);
        } else {
            setNaviLeftButtonGone();
            setNaviRightButton(R.mipmap.close, "关闭");
        }
        String agreeRegisterProtocol = "登录即表示您同意我们的用户服务协议";
        // Colours the text from the start of the agreement name to the end of the string.
        StringUtils.setTextWithDiffrentColor(protocolView, agreeRegisterProtocol, agreeRegisterProtocol.indexOf("用户服务协议"), agreeRegisterProtocol.length(), getResources().getColor(R.color.color_ffd400));
    }

    @Override
    public void onRightNaviBtnClick(View v) {
        finish();
    }

    @Override
    public void commit() {
        final String phone = accountInput.getText().toString().trim();
        String verifyCode = codeInput.getText().toString().trim();
        showProgressBar();
        ServerApi.verifyCodeLogin(phone, verifyCode, new HttpCallback<String>() {
            @Override
            public void onError(HttpException error) {
                hideProgressBar();
                showToast(error.getMessage());
            }

            @Override
            public void onResponse(String response) {
                hideProgressBar();
                JSONObject json = JSON.parseObject(response);
                // A body that parses to null ends the flow silently; the progress bar is already
                // hidden at this point.
                if (json == null) {
                    return;
                }
                String userNo = json.getString("userNo");
                String token = json.getString("token");
                String regcode = json.getString("regcode");
                // Passing true lets saveData route to SetPwdActivity when the server returns a
                // regcode or leaves out the id or token.
                saveData(userNo, token, phone, true, regcode);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        if (!isFirstLogin) {
            overridePendingTransition(R.anim.slide_nomove, R.anim.slide_up_out);
        }
    }


}
