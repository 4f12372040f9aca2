/*
 * Password-reset screen. isForgetPwd makes getCode request a reset code, and commit sends the
 * phone, new password and code to the server, then shows a success message and closes.
 */
package com.galravo.video.activity.login;

import android.os.Bundle;

import com.galravo.lib.http.HttpException;
import com.galravo.video.R;

import unnamed.HttpCallback;
import unnamed.ServerApi;

public class ForgetPwdActivity extends BaseLoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpwd);
        setNaviLeftButton(R.drawable.white_back);
        setNaviRightButton("");
    }

    @Override
    public boolean isForgetPwd() {
        return true;
    }

    @Override
    public void commit() {
        String phone = accountInput.getText().toString().trim();
        String pwd = pwdInput.getText().toString().trim();
        String verifyCode = codeInput.getText().toString().trim();

        showProgressBar();
        // The inputs were already checked by setLoginButtonState, which enables the commit button
        // only when the phone, code and password rules all pass.
        ServerApi.updatePwd(phone, pwd, verifyCode, new HttpCallback<String>() {
            @Override
            public void onError(HttpException error) {
                hideProgressBar();
                showToast(error.getMessage());
            }

            @Override
            public void onResponse(String response) {
                hideProgressBar();
                showToast(R.string.updatepwdsuccess);
                finish();
            }
        });
    }
}
