/*
 * Profile step that ends registration. The user picks an avatar, sex and nickname, and commit
 * sends them together with the password and regcode carried over from SetPwdActivity. A picked
 * image is shown locally first; then an upload token is fetched, the file is uploaded, and
 * headPicUrl is set from the result. Until then headPicUrl holds any avatar the server already
 * had. On success, saveData reuses the session id and token already held by the application and
 * finishes the screen when both are present.
 */
package com.galravo.video.activity.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galravo.lib.http.HttpException;
import com.galravo.video.BaseApplication;
import com.galravo.video.R;
import com.galravo.video.request.model.LoginUserInfo;
import com.galravo.video.widget.CircleImageView;

import java.io.File;
import java.util.ArrayList;

import unnamed.BitmapCallback;
import unnamed.DialogHelper;
import unnamed.DisplayUtils;
import unnamed.HttpCallback;
import unnamed.ImageChooseHelper;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.QiniuUploader;
import unnamed.ServerApi;
import unnamed.StringUtils;
import unnamed.UploadListener;

public class SetUserInfoActivity extends BaseLoginActivity {

    private CircleImageView headImageView;
    private ImageChooseHelper albumChooser;
    private String pwd;
    private String headPicUrl;
    private String regCode;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setuserinfo);
    }

    @Override
    public void initUI() {
        super.initUI();
        setNaviLeftButton(R.drawable.white_back);
        headImageView = findViewById(R.id.ivHead);
        // Extras are read here rather than in onCreate because initUI runs inside setContentView.
        pwd = getIntent().getStringExtra("pwd");
        regCode = getIntent().getStringExtra("regcode");
        phone = getIntent().getStringExtra("phone");
        headImageView.setOnClickListener(this);
        albumChooser = new ImageChooseHelper(this, true, new ImageChooseHelper.ChooseCallback() {
            @Override
            public void onChooseOver(String path) {
                Logger.e("SetUserInfoActivity", " path=" + path);
                // The local file is shown at once, before the upload has finished.
                ImageLoader.load(mContext, R.drawable.default_avatar, Uri.fromFile(new File(path)), new BitmapCallback() {
                    @Override
                    public void handler(Bitmap response) {
                        headImageView.setImageBitmap(response);
                    }
                });
                // Only this single-path callback does any work; the multi-path one below is empty.
                getQiniuToken(path);
            }

            @Override
            public void onChooseOver(ArrayList<String> pathArray) {

            }
        });
        // The two sizes are 100dp each, converted to pixels by dip2px.
        albumChooser.setOtherParams(true, true, DisplayUtils.dip2px(100), DisplayUtils.dip2px(100));
        ServerApi.getUserInfo(new HttpCallback<LoginUserInfo>() {
            @Override
            public void onError(HttpException error) {
                showToast(error.getMessage());
            }

            @Override
            public void onResponse(LoginUserInfo response) {
                // An empty headPic keeps the default image and leaves headPicUrl unchanged.
                if (response == null || StringUtils.isEmpty(response.headPic)) {
                    return;
                }
                headPicUrl = response.headPic;
                ImageLoader.load(mContext, R.drawable.default_avatar, headPicUrl, new BitmapCallback() {
                    @Override
                    public void handler(Bitmap response) {
                        headImageView.setImageBitmap(response);
                    }
                });

            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ivHead:
                albumChooser.chooseImgFromSystemAlbum();
                break;
            case R.id.tvSex:
                // The current sex text is passed to the dialog along with the selection listener.
                DialogHelper.showSelectSexDialog(mContext, sexView.getText().toString().trim(), new DialogHelper.OnSexSelectListener() {
                    @Override
                    public void onSelect(String sex) {
                        // Setting the text fires the sex TextWatcher from the base class, which
                        // re-checks the commit button.
                        sexView.setText(sex);
                        if (StringUtils.isEmpty(nickNameInput.getText().toString().trim())) {
                            nickNameInput.requestFocus();
                        } else {
                            nickNameInput.clearFocus();
                            commitButton.requestFocus();
                            // The keyboard is hidden 100 ms after focus moves to the commit
                            // button.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideSoftInput();
                                }
                            }, 100);
                        }

                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void commit() {
        // Maps the sex label to a number: 男 gives 1, 女 gives 2, and anything else, such as an
        // empty label, gives 0.
        int genderVal = 0;
        String sex = sexView.getText().toString().trim();
        if ("男".equals(sex)) {
            genderVal = 1;
        } else if ("女".equals(sex)) {
            genderVal = 2;
        }
        String nickName = nickNameInput.getText().toString().trim();
        showProgressBar();
        // headPicUrl may be the server's existing avatar, a newly uploaded one, or null if neither
        // was set.
        ServerApi.updateUserInfo(nickName, headPicUrl, genderVal, pwd, regCode, new HttpCallback<String>() {
            @Override
            public void onError(HttpException error) {
                hideProgressBar();
                showToast(error.getMessage());
            }

            @Override
            public void onResponse(String response) {
                hideProgressBar();
                // Passing false sends saveData straight to insertDataToSP, which completes the
                // login only if the application already holds both the id and the token.
                saveData(BaseApplication.getInstance().userNo, BaseApplication.getInstance().token, phone, false, "");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that the chooser can deliver the picked image to onChooseOver.
        albumChooser.onActivityResult(requestCode, resultCode, data);
    }

    public void getQiniuToken(final String path) {
        showProgressBar();
        ServerApi.getQiniuToken(1, new HttpCallback<String>() {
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
                String token = json.getString("token");
                String host = json.getString("hosturl");
                String bucketName = json.getString("bucketName");
                // With no token the upload is skipped and a failure message is shown.
                if (StringUtils.isEmpty(token)) {
                    showToast("头像上传失败");
                    return;
                }
                uploadQiniu(token, host, path, bucketName);
            }
        });
    }

    public void uploadQiniu(String token, final String hosturl, String path, String bucketName) {
        // The loading overlay stays until the upload has ended.
        showProgressBar();
        QiniuUploader qiniuClient = new QiniuUploader(token, path, new UploadListener() {
            @Override
            public void onItemFailed(String filePath, String msg) {
                hideProgressBar();
                showToast("头像上传失败");
            }

            @Override
            public void onUploadFinished(ArrayList<String> pathList) {
                hideProgressBar();
                if (pathList == null || pathList.size() <= 0) {
                    return;
                }
                // The avatar URL joins the host and the first returned path with a slash; host h
                // and path k give h/k.
                headPicUrl = hosturl + "/" + pathList.get(0);
                Logger.e("SetUserInfoActivity http", "headpic=" + headPicUrl);
            }
        });
        qiniuClient.doUpload(bucketName);
    }

    @Override
    protected void onDestroy() {
        // Guarded because albumChooser is created only in initUI.
        if (albumChooser != null) {
            albumChooser.onDestroy();
        }
        super.onDestroy();
    }
}
