/*
 * Collects a feedback message from an edit box and sends it to the server from the navigation
 * bar's right button. A text watcher shows the hint view whenever the trimmed text is empty and
 * hides it otherwise. Sending checks the same trimmed text, shows a progress bar during the
 * request and closes the screen only after the server accepts it.
 */
package com.galravo.video.activity.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.galravo.lib.http.HttpException;
import com.galravo.video.BaseActivity;
import com.galravo.video.R;

import unnamed.HttpCallback;
import unnamed.ServerApi;
import unnamed.StringUtils;

public class FeedBackActivity extends BaseActivity {

	private EditText contentEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initUI();
	}

	public void initUI() {
		setNaviHeadTitle("反馈");
		setNaviRightButton("发送");
		contentEditText=findViewById(R.id.etContent);
		contentEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Whitespace-only input counts as empty, so typing only spaces keeps the hint
				// visible.
				if (StringUtils.isEmpty(contentEditText.getText().toString().trim())) {
					findViewById(R.id.tvHint).setVisibility(View.VISIBLE);
				}else {
					findViewById(R.id.tvHint).setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	@Override
	public void onRightNaviBtnClick(View v) {
		super.onRightNaviBtnClick(v);
		String content=contentEditText.getText().toString().trim();
		if (StringUtils.isEmpty(content)) {
			showToast("请输入您的反馈");
			return;
		}
		showProgressBar();
		// On error the progress bar is hidden and the screen stays open with the text kept, so the
		// user can send again.
		ServerApi.feedBack(content, new HttpCallback<String>() {

			@Override
			public void onError(HttpException e) {
				hideProgressBar();
				showToast(e.getMessage());

			}

			@Override
			public void onResponse(String response) {
				hideProgressBar();
				showToast("反馈成功");
				finish();
			}
		});
	}
}
