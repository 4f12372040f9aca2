/*
 * Shared screen logic for the login, code-login, password-reset, set-password and profile screens.
 * After a subclass inflates its layout, this class looks up whichever input views that layout has,
 * adds text watchers that all re-run one validation, and sends clicks to getCode, commit or the
 * agreement page. Any view field may be null, and each step checks for that, so one class serves
 * layouts with different sets of fields. Subclasses supply commit and may override isForgetPwd;
 * after a login they call saveData, which stores the session and then either finishes or moves on
 * to setting a password.
 */
package com.galravo.video.activity.login;

import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galravo.lib.http.HttpException;
import com.galravo.video.BaseActivity;
import com.galravo.video.BaseApplication;
import com.galravo.video.R;
import com.galravo.video.widget.CountDownTextView;
import com.galravo.video.widget.WithClearEditText;

import unnamed.AppManager;
import unnamed.DisplayUtils;
import unnamed.HttpCallback;
import unnamed.IntentLauncher;
import unnamed.PreferenceHelper;
import unnamed.ServerApi;
import unnamed.StringUtils;

/**
 * Each protected view field is filled by initUI and stays null when the current layout has no view
 * with that id.
 */
public  class BaseLoginActivity extends BaseActivity implements View.OnClickListener {


    protected WithClearEditText accountInput;
    protected WithClearEditText codeInput;
    protected WithClearEditText pwdInput;
    protected WithClearEditText nickNameInput;
    protected Button commitButton;
    protected CountDownTextView getCodeView;
    protected ImageView backgroundImage;
    protected TextView sexView;
    protected TextView protocolView;

    /**
     * Runs initUI and then setListener right after inflation, so subclasses must call
     * setContentView before using any view field, and any state their initUI override reads must
     * be set before that call.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initUI();
        setListener();
    }

    public void initUI() {
        if (mToolbar != null) {
            // A transparent toolbar shows the screen background.
            mToolbar.setBackgroundColor(Color.TRANSPARENT);
        }
        accountInput = findViewById(R.id.etAccount);
        codeInput = findViewById(R.id.etCode);
        getCodeView = findViewById(R.id.tvGetCode);
        pwdInput = findViewById(R.id.etPwd);
        nickNameInput = findViewById(R.id.etNickName);
        sexView = findViewById(R.id.tvSex);
        protocolView = findViewById(R.id.tvProtocol);
        // A typed or pasted chunk is kept only if StringUtils.isNumAndLetterChinese accepts it;
        // otherwise it is replaced by nothing and dropped. The length filter then caps the
        // nickname at 11 characters.
        if (nickNameInput != null) {
            InputFilter inputFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return StringUtils.isNumAndLetterChinese(source) ? source : "";
                }
            };
            nickNameInput.setFilters(new InputFilter[]{inputFilter, new InputFilter.LengthFilter(11)});
        }
        commitButton = findViewById(R.id.btnCommit);
        backgroundImage = findViewById(R.id.ivBg);
        if (backgroundImage != null) {
            // Errors, including running out of memory while loading the drawable, are printed and
            // swallowed so that the screen still opens.
            try {
                backgroundImage.setBackgroundResource(R.mipmap.bottom_bj);
                int screenWidth = DisplayUtils.getScreenWidth(this);
                // The image height keeps a 720:286 width-to-height ratio of the screen width; a
                // screen 1080 pixels wide gives 1080 * 286 / 720 = 429 pixels.
                int height = screenWidth * 286 / 720;
                // The cast needs a RelativeLayout parent; any other parent throws
                // ClassCastException, which the Exception branch catches.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) backgroundImage.getLayoutParams();
                lp.height = height;
                backgroundImage.setLayoutParams(lp);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each present input re-runs setLoginButtonState on every change, so the commit button follows
     * the form as it is edited. The sex view is watched too, because a subclass sets its text from
     * code rather than from typing.
     */
    public void setListener() {
        if (accountInput != null) {
            accountInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setLoginButtonState();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        if (codeInput != null) {
            codeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setLoginButtonState();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        if (pwdInput != null) {
            pwdInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setLoginButtonState();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        if (nickNameInput != null) {
            nickNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setLoginButtonState();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        // Clicks arrive in onClick. The sex view is registered below as well, but only a
        // subclass's onClick handles its id.
        if (getCodeView != null) {
            getCodeView.setOnClickListener(this);
        }
        if (commitButton != null) {
            commitButton.setOnClickListener(this);
        }
        if (sexView != null) {
            sexView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setLoginButtonState();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            sexView.setOnClickListener(this);
        }
        if (protocolView != null) {
            protocolView.setOnClickListener(this);
        }
    }

    /**
     * Checks the present fields in order and disables the button at the first failure. The trimmed
     * phone must have at least 11 characters and start with 1, so 13800000000 passes and
     * 23800000000 fails. The code must be exactly 6 characters, the password at least 6, and the
     * nickname and sex must not be empty. The button is enabled only when every present field
     * passes. commitButton is used without a null check, so a layout with any of these inputs
     * needs a btnCommit view.
     */
    public void setLoginButtonState() {
        if (accountInput != null) {
            String phone = accountInput.getText().toString().trim();
            if (StringUtils.isEmpty(phone) || phone.length() < 11 || !phone.startsWith("1")) {
                commitButton.setEnabled(false);
                return;
            }
        }
        if (codeInput != null) {
            String code = codeInput.getText().toString().trim();
            if (StringUtils.isEmpty(code) || code.length() != 6) {
                commitButton.setEnabled(false);
                return;
            }
        }
        if (pwdInput != null) {
            String pwd = pwdInput.getText().toString().trim();
            if (StringUtils.isEmpty(pwd) || pwd.length() < 6) {
                commitButton.setEnabled(false);
                return;
            }
        }
        if (nickNameInput != null) {
            String nickName = nickNameInput.getText().toString().trim();
            if (StringUtils.isEmpty(nickName)) {
                commitButton.setEnabled(false);
                return;
            }
        }
        if (sexView != null) {
            String sex = sexView.getText().toString().trim();
            if (StringUtils.isEmpty(sex)) {
                commitButton.setEnabled(false);
                return;
            }
        }
        commitButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Subclasses that handle more ids call this first and then switch on their own ids; tvSex
        // falls to default here.
        switch (v.getId()) {
            case R.id.tvGetCode:
                getCode();
                break;
            case R.id.btnCommit:
                commit();
                break;
            case R.id.tvProtocol:
                IntentLauncher.entryWebViewActivity(mContext, "用户服务协议", "http://m.videolessons.example/act/up?tplpath=xieyi20160517", false);
                break;
            default:
                break;
        }
    }

    /**
     * Applies the same phone rule as setLoginButtonState before asking the server for a code. An
     * empty or malformed number instead refocuses the field, opens the keyboard and shows a hint.
     */
    public void getCode() {
        if (accountInput != null) {
            String phone = accountInput.getText().toString().trim();
            if (StringUtils.isEmpty(phone)) {
                accountInput.requestFocus();
                showSoftInput();
                showToast(R.string.account_hint_2);
            } else if (phone.length() >= 11 && phone.startsWith("1")) {
                showProgressBar();
                // isForgetPwd tells the server whether the code is for a password reset; among
                // these screens only ForgetPwdActivity overrides it to return true.
                ServerApi.getLoginCode(phone, isForgetPwd(), new HttpCallback<String>() {
                    @Override
                    public void onError(HttpException error) {
                        hideProgressBar();
                        showToast(error.getMessage());
                    }

                    @Override
                    public void onResponse(String response) {
                        showToast("验证码已成功发送");
                        hideProgressBar();
                        accountInput.clearFocus();
                        if (codeInput != null) {
                            codeInput.requestFocus();
                            showSoftInput();
                        }
                        if (getCodeView != null) {
                            getCodeView.play();
                        }
                    }
                });
            } else {
                accountInput.requestFocus();
                showSoftInput();
                showToast(R.string.phone_format_error);
            }
        }
    }

    /**
     * Empty by default; each screen overrides it with its own request.
     */
    public void commit() {

    }

    @Override
    protected void onDestroy() {
        // Stops the countdown started by getCode before the activity is torn down.
        if (getCodeView != null) {
            getCodeView.stop();
        }
        super.onDestroy();
    }

    public boolean isForgetPwd() {
        return false;
    }

    /**
     * After the base refresh, this screen closes itself unless it is already finishing.
     */
    @Override
    public void updatePage() {
        super.updatePage();
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Copies each non-empty id and token into the application instance and into preferences. With
     * isFirstLoginActivity true, a missing id or token or a non-empty regcode opens SetPwdActivity
     * with the regcode and phone and leaves this screen open. Otherwise insertDataToSP completes
     * the login. For example, a code login that returns an id and token with an empty regcode logs
     * in directly, while one that returns a regcode goes on to set a password.
     */
    public void saveData(final String userNo, final String token, final String phone, boolean isFirstLoginActivity, String regcode) {
        if (!StringUtils.isEmpty(userNo)) {
            BaseApplication.getInstance().userNo = userNo;
            PreferenceHelper.insertString("USERNO", userNo);
        }
        if (!StringUtils.isEmpty(token)) {
            BaseApplication.getInstance().token = token;
            PreferenceHelper.insertString("TOKEN", token);
        }
        if (isFirstLoginActivity) {
            if (StringUtils.isEmpty(userNo) || StringUtils.isEmpty(token) || !StringUtils.isEmpty(regcode)) {
                IntentLauncher.entrySetPwdActivity(mContext, regcode, phone);
            } else {
                insertDataToSP(userNo, token, phone);
            }
        } else {
            insertDataToSP(userNo, token, phone);
        }
    }

    /**
     * Acts only when both id and token are non-empty. It sets the login flags, stores the phone
     * that LoginActivity prefills, broadcasts LOGIN_APP, calls AppManager.initIM and closes the
     * screen. Otherwise nothing happens and the screen stays open.
     */
    public void insertDataToSP(String userNo, String token, String phone) {
        if (!StringUtils.isEmpty(userNo) && !StringUtils.isEmpty(token)) {
            PreferenceHelper.insertBoolean("ISFIRSTLOGIN", true);
            PreferenceHelper.insertBoolean("ISLOGIN", true);
            PreferenceHelper.insertString("PHONE", phone);
            sendBroadcast(new Intent(LOGIN_APP));

            AppManager.initIM();
            finish();
        }
    }

}
