/*
 * Password login screen with links to code login and password reset. It prefills the last phone
 * stored by insertDataToSP and adds its own clicks on top of the base handler. On success it
 * passes the id and token to saveData without the first-login routing, so a complete response
 * finishes the screen.
 */
package com.galravo.video.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galravo.lib.http.HttpException;
import com.galravo.video.R;

import unnamed.HttpCallback;
import unnamed.IntentLauncher;
import unnamed.PreferenceHelper;
import unnamed.ServerApi;
import unnamed.StringUtils;

public class LoginActivity extends BaseLoginActivity {

    private TextView codeLoginView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    @Override
    public void setEnterAnim() {
        overridePendingTransition(R.anim.slide_down_in, R.anim.slide_nomove);
    }

    @Override
    public void initUI() {
        super.initUI();
        setNaviLeftButtonGone();
        setNaviRightButton(R.mipmap.close, "关闭");
        codeLoginView = findViewById(R.id.tvCodeLogin);
        String agreeRegisterProtocol = "登录即表示您同意我们的用户服务协议";
        StringUtils.setTextWithDiffrentColor(protocolView, agreeRegisterProtocol, agreeRegisterProtocol.indexOf("用户服务协议"), agreeRegisterProtocol.length(), getResources().getColor(R.color.color_ffd400));
        // 自动填充手机号
        String phone = PreferenceHelper.getString("PHONE");
        if (!StringUtils.isEmpty(phone)) {
            accountInput.setText(phone);
            accountInput.setClearBtnGone();
            // With the phone already filled in, focus goes straight to the password field.
            pwdInput.requestFocus();
        }
    }

    @Override
    public void onRightNaviBtnClick(View v) {
        finish();
    }

    @Override
    public void setListener() {
        super.setListener();
        findViewById(R.id.tvForgetPwd).setOnClickListener(this);
        // codeLoginView is found in initUI, which setContentView runs before setListener, so it is
        // set by this point.
        codeLoginView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first for get-code, commit and agreement clicks; this switch adds
        // the two navigation links.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tvCodeLogin:
                IntentLauncher.entryFirstLoginActivity(this);
                break;
            case R.id.tvForgetPwd:
                IntentLauncher.entryForgetPwdActivity(this);
                break;
            default:
                break;

        }
    }

    @Override
    public void commit() {
        final String phone = accountInput.getText().toString().trim();
        String pwd = pwdInput.getText().toString().trim();
        showProgressBar();
        ServerApi.login(phone, pwd, new HttpCallback<String>() {
            @Override
            public void onError(HttpException error) {
                hideProgressBar();
                showToast(error.getMessage());
            }

            @Override
            public void onResponse(String response) {
                hideProgressBar();
                JSONObject json = JSON.parseObject(response);
                if (json == null) {
                    return;
                }
                String userNo = json.getString("userNo");
                String token = json.getString("token");
                // Passing false skips the set-password branch; an empty id or token makes
                // insertDataToSP do nothing, and the screen stays open.
                saveData(userNo, token, phone, false, "");
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Pairs with setEnterAnim: the screen slides down to enter and slides up to leave.
        overridePendingTransition(R.anim.slide_nomove, R.anim.slide_up_out);
    }

}
