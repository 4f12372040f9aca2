/*
 * Set-password step after code login. It keeps the regcode and phone from the intent that launched
 * it, and on commit passes the trimmed password with them to SetUserInfoActivity without calling
 * the server.
 */
package com.galravo.video.activity.login;

import android.os.Bundle;

import com.galravo.video.R;

import unnamed.IntentLauncher;

public class SetPwdActivity extends BaseLoginActivity {

    private String regCode;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpwd);
        setNaviLeftButton(R.drawable.white_back);
        regCode = getIntent().getStringExtra("regcode");
        phone = getIntent().getStringExtra("phone");
    }

    @Override
    public void commit() {
        IntentLauncher.entrySetUserInfoActivity(this, pwdInput.getText().toString().trim(), regCode, phone);
    }

}
