/*
 * Edits the signed-in user's avatar, nickname and gender and saves them to the server. getUserInfo
 * fills the views, and a new avatar goes through a chosen file, a server token request and an
 * upload whose result becomes headPicUrl. Text watchers on the nickname box and the sex label call
 * setSaveButtonState, which also copies the trimmed nickname into nickName, the value save sends.
 * After a successful save the in-memory login user is updated and stored as JSON, then the screen
 * closes with a slide-up animation.
 */
package com.galravo.video.activity.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galravo.lib.http.HttpException;
import com.galravo.video.BaseActivity;
import com.galravo.video.BaseApplication;
import com.galravo.video.R;
import com.galravo.video.request.model.LoginUserInfo;
import com.galravo.video.widget.CircleImageView;
import com.galravo.video.widget.WithClearEditText;

import java.io.File;
import java.util.ArrayList;

import unnamed.BitmapCallback;
import unnamed.DialogHelper;
import unnamed.DisplayUtils;
import unnamed.HttpCallback;
import unnamed.ImageChooseHelper;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.PreferenceHelper;
import unnamed.QiniuUploader;
import unnamed.ServerApi;
import unnamed.StringUtils;
import unnamed.UploadListener;

public class UpdateUserInfoActivity extends BaseActivity implements View.OnClickListener {
	private CircleImageView headImageView;
	private WithClearEditText nickNameEdit;
	private TextView sexView;
	private Button saveButton;
	
	private ImageChooseHelper avatarChooser;
	/**
	 * Holds the avatar URL sent by save: the server's value from refreshUI, or the uploaded one;
	 * it stays empty when the user has no avatar and never uploads one.
	 */
	private String headPicUrl="";
	// 0: not set, 1: male, 2: female
	private int gender=0;
	/**
	 * Only updated by setSaveButtonState and refreshUI, so it reflects the box only after a text
	 * change has fired the watchers.
	 */
	private String nickName="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updateuserinfo);
		initUI();
		setListener();
	}

	public void initUI() {
		setNaviHeadTitle("个人资料");
		setNaviLeftButton(R.drawable.guanbi);
		headImageView=findViewById(R.id.ivHead);
		nickNameEdit=findViewById(R.id.etNickName);
		sexView=findViewById(R.id.tvSex);
		saveButton=findViewById(R.id.btnSave);
		// The chosen file is previewed at once, but headPicUrl changes only when the upload
		// finishes; the loading overlay stays until then, and a finished upload enables saving.
		avatarChooser=new ImageChooseHelper(mContext,true,new ImageChooseHelper.ChooseCallback() {
			
			@Override
			public void onChooseOver(String path) {
				Logger.e("UpdateUserInfoActivity", " path="+path);
				ImageLoader.load(mContext,R.drawable.default_avatar, Uri.fromFile(new File(path)),new BitmapCallback() {

					@Override
					public void handler(Bitmap bitmap) {
						headImageView.setImageBitmap(bitmap);
					}
				});
				getQiniuToken(path);
			}
			
			@Override
			public void onChooseOver(ArrayList<String> paths) {
				
			}
		});
		avatarChooser.setOtherParams(true, true, DisplayUtils.dip2px(100), DisplayUtils.dip2px(100));
		getUserInfo();
	}
	
	public void setListener() {
		findViewById(R.id.llHead).setOnClickListener(this);
		findViewById(R.id.llSex).setOnClickListener(this);
		saveButton.setOnClickListener(this);
		nickNameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setSaveButtonState();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		sexView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setSaveButtonState();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	public void getUserInfo() {
		ServerApi.getUserInfo(new HttpCallback<LoginUserInfo>() {
			
			@Override
			public void onResponse(LoginUserInfo userInfo) {
				refreshUI(userInfo);
				// refreshUI sets the text of both watched views, which fires setSaveButtonState
				// and can enable the button; disabling it afterwards means saving needs a change
				// by the user first. For example, loading a nickname and gender 1 enables the
				// button through the watchers, and this line turns it off again.
				if (saveButton!=null) {
					saveButton.setEnabled(false);
				}
			}
			
			@Override
			public void onError(HttpException e) {
				showToast(e.getMessage());
			}
		});
	}
	
	public void getQiniuToken(final String path) {
		showProgressBar();
		ServerApi.getQiniuToken(1, new HttpCallback<String>() {
			
			@Override
			public void onResponse(String json) {
				hideProgressBar();
				// When parsing yields null, only the progress bar is hidden and nothing is shown
				// to the user.
				JSONObject jsonObject = JSON.parseObject(json);
				if (jsonObject != null) {
					String token = jsonObject.getString("token");
					String hosturl=jsonObject.getString("hosturl");
					String bucketName=jsonObject.getString("bucketName");
					// Without a token nothing is uploaded and headPicUrl keeps its old value.
					if (!StringUtils.isEmpty(token)) {
						uploadQiniu(token,hosturl,path,bucketName);
					}else {
						showToast("头像上传失败");
					}
				}
			}
			
			@Override
			public void onError(HttpException e) {
				hideProgressBar();
				showToast(e.getMessage());
			}
		});
	}

	public void uploadQiniu(String token, final String hosturl, String path, String bucketName) {
		// Shown again because getQiniuToken hid it before calling here; it stays until the upload
		// fails or finishes.
		showProgressBar();
		QiniuUploader qiniuClient = new QiniuUploader(token, path, new UploadListener() {

			@Override
			public void onItemFailed(String filePath, String msg) {
				hideProgressBar();
				showToast("头像上传失败");
			}

			@Override
			public void onUploadFinished(ArrayList<String> urllist) {
				hideProgressBar();
				// Only the first returned key is used; with hosturl host and key a.jpg the URL
				// becomes host/a.jpg. An empty or null list hides the progress bar and leaves
				// headPicUrl unchanged.
				if (urllist != null && urllist.size() > 0) {
					headPicUrl = hosturl+"/"+urllist.get(0);
					Logger.e("UpdateUserInfoActivity http", "headpic="+headPicUrl);
					setSaveButtonState();
				}
			}
		});
		qiniuClient.doUpload(bucketName);
	}
	
	public void save() {
		showProgressBar();
		ServerApi.updateUserInfo(nickName, headPicUrl, gender, "", "", new HttpCallback<String>() {
			
			@Override
			public void onResponse(String jsonStr) {
				hideProgressBar();
				// If no login user is cached, the server update has still happened, but nothing is
				// stored locally and the screen stays open.
				if (BaseApplication.getInstance().loginUserInfo!=null) {
					BaseApplication.getInstance().loginUserInfo.gender=gender;
					BaseApplication.getInstance().loginUserInfo.headPic=headPicUrl;
					BaseApplication.getInstance().loginUserInfo.nickName=nickName;
					// Persisting the whole object keeps the stored copy in line with the three
					// fields just changed.
					PreferenceHelper.insertString("LOGINUSERINFO",JSON.toJSONString(BaseApplication.getInstance().loginUserInfo));
					showToast("保存成功");
					finish();
				}
			}
			
			@Override
			public void onError(HttpException e) {
				hideProgressBar();
				showToast(e.getMessage());
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.llHead:
			avatarChooser.showChooseDialog();
			break;
		case R.id.llSex:
			DialogHelper.showSelectSexDialog(mContext,sexView.getText().toString().trim(),new DialogHelper.OnSexSelectListener() {
				
				@Override
				public void onSelect(String sex) {
					sexView.setText(sex);
					// A label other than the two known ones updates the text but leaves gender
					// unchanged; setting the text also fires the watcher, which re-evaluates the
					// save button.
					if ("男".equals(sex)) {
						gender=1;
					}else if ("女".equals(sex)) {
						gender=2;
					}
				}
			});
			
			break;
		case R.id.btnSave:
			save();
			break;
		}
	}
	
	public void setSaveButtonState() {
		nickName=nickNameEdit.getText().toString().trim();
		// Saving needs a non-empty trimmed nickname and a non-empty sex label; an avatar is not
		// required.
		if (StringUtils.isEmpty(nickName)) {
			saveButton.setEnabled(false);
		}else {
			if (sexView!=null) {
				String sex = sexView.getText().toString().trim();
				if (StringUtils.isEmpty(sex)) {
					saveButton.setEnabled(false);
					return;
				}
			}
			saveButton.setEnabled(true);
		}
	}
	public void refreshUI(LoginUserInfo userInfo) {
		if (userInfo!=null) {
			if (!StringUtils.isEmpty(userInfo.headPic)) {
				headPicUrl=userInfo.headPic;
				ImageLoader.load(mContext,R.drawable.default_avatar,StringUtils.replaceURL(headPicUrl, DisplayUtils.dip2px(100), DisplayUtils.dip2px(100)),new BitmapCallback() {

					@Override
					public void handler(Bitmap bitmap) {
						headImageView.setImageBitmap(bitmap);
					}
				});
			}else {
				headImageView.setImageResource(R.drawable.default_avatar);
			}
			if (!StringUtils.isEmpty(userInfo.nickName)) {
				nickName=userInfo.nickName;
				nickNameEdit.setText(nickName);
				// Puts the cursor after the loaded nickname.
				nickNameEdit.setSelection(nickNameEdit.getText().toString().length());
			}else {
				nickNameEdit.setText("");
			}
			gender=userInfo.gender;
			// Any gender other than 1 or 2, such as 0, leaves the label empty, which keeps saving
			// disabled until a sex is chosen.
			if(gender==1){
				sexView.setText("男");
			}else if (gender==2) {
				sexView.setText("女");
			}else {
				sexView.setText("");
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed to the chooser without filtering.
		avatarChooser.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onDestroy() {
		avatarChooser.onDestroy();
		super.onDestroy();
	}
	@Override
	public void finish() {
		super.finish();
		// Runs on every finish, including after a successful save, so the screen always leaves
		// with the slide-up animation.
		overridePendingTransition(R.anim.slide_nomove, R.anim.slide_up_out);
	}
}
