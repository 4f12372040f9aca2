/*
 * Shows a settings list whose rows open the profile and feedback screens, clear the cache, check
 * for an app update or log out. Cache size is measured and the cache is cleared on a thread-pool
 * worker, which reports back through messageHandler so the size label is only touched on the
 * thread that created the handler. Logging out asks for confirmation, calls the server, and clears
 * local login state only after the server call succeeds.
 */
package com.galravo.video.activity.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.galravo.lib.http.HttpException;
import com.galravo.video.BaseActivity;
import com.galravo.video.R;

import unnamed.AppInstallUtils;
import unnamed.AppUpdater;
import unnamed.CacheUtils;
import unnamed.DialogHelper;
import unnamed.HttpCallback;
import unnamed.IntentLauncher;
import unnamed.Logger;
import unnamed.PreferenceHelper;
import unnamed.ServerApi;
import unnamed.ThreadPoolManager;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private TextView cacheSizeView;
	private TextView appVersionView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initUI();
	}

	public void initUI() {
		setNaviHeadTitle("设置");
		cacheSizeView=findViewById(R.id.tvCacheSize);
		appVersionView=findViewById(R.id.tvAppVersion);
		findViewById(R.id.rlUserInfo).setOnClickListener(this);
		findViewById(R.id.rlFeedBack).setOnClickListener(this);
		findViewById(R.id.rlClearCache).setOnClickListener(this);
		findViewById(R.id.rlCheckUpdate).setOnClickListener(this);
		findViewById(R.id.rlExitLogin).setOnClickListener(this);
		getCacheSize();
		appVersionView.setText("当前版本号"+AppInstallUtils.getVersionName());
	}
	
	public void getCacheSize() {
		// The size is computed on a worker and handed over as message 1; if the computation
		// throws, only the stack trace is printed and the label keeps its previous text.
		ThreadPoolManager.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					String size = CacheUtils.getTotalCacheSize(mContext);
					Message message=new Message();
					message.what=1;
					message.obj=size;
					messageHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rlUserInfo:
			IntentLauncher.entryUpdateUserInfoActivity(mContext);
			break;
		case R.id.rlFeedBack:
			IntentLauncher.entryFeedBackActivity(mContext);
			break;
		case R.id.rlClearCache:
			clearCache();
			break;
		case R.id.rlCheckUpdate:
			checkUpdate();
			break;
		case R.id.rlExitLogin:
			DialogHelper.show(mContext, "提示", "确认退出当前用户，重新登录吗？", "取消", null, "确认", new DialogHelper.OnDialogButtonClickListener() {
				
				@Override
				public void onClick(Dialog dialog) {
					exitLogin();
				}
			});
			break;
		}
	}

	public void clearCache() {
		ThreadPoolManager.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					CacheUtils.clearAllCache(mContext);
					Message message=new Message();
					// Message 2 only tells the handler to show 0K, and it is sent only if clearing
					// did not throw.
					message.what=2;
					messageHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void checkUpdate() {
		// The row stays disabled until setEnable re-enables it, which keeps repeated taps from
		// starting overlapping update checks.
		findViewById(R.id.rlCheckUpdate).setEnabled(false);
		AppUpdater.getInstance().checkAppUpdate(mContext, true);
	}
	
	public void exitLogin() {
		ServerApi.exitlogin(new HttpCallback<String>() {

			@Override
			public void onError(HttpException e) {
				showToast(e.getMessage());
			}

			@Override
			public void onResponse(String response) {
				// Local login data is cleared only on success; on error only the toast is shown
				// and the user stays logged in. The EXIT_LOGIN broadcast lets any registered
				// receivers react before this screen finishes.
				PreferenceHelper.exitLogin();
				IntentLauncher.entryLoginActivity(mContext);
				sendBroadcast(new Intent(EXIT_LOGIN));
				finish();
			}
		});
	}

	// what == 1: cache size computed (obj holds the size text), what == 2: cache cleared
	private Handler messageHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// The cast matches getCacheSize, the only sender of message 1, which stores a
				// String in obj.
				String size=(String) msg.obj;
				Logger.e("SettingActivity", " size= "+size);
				cacheSizeView.setText(size);
				break;
			case 2:
				cacheSizeView.setText("0K");
				break;
			default:
				break;
			}
		}
		
	};
	@Override
	public void setEnable() {
		findViewById(R.id.rlCheckUpdate).setEnabled(true);
	}
	@Override
	protected void onDestroy() {
		// Runs the updater's cleanup before the activity's own teardown.
		AppUpdater.getInstance().onDestroy();
		super.onDestroy();
	}
}
