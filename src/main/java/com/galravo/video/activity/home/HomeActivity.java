/*
 * Runs the home screen for one featured course. loadHomeData fetches the home data and fills in
 * the title, teacher, intro, price and cover, then either starts a countdown to the start time or
 * switches to the live state. updateBuyButton turns the server's canOrder and orderStatus into the
 * bottom button's look and the buyState field. onBuyClick reads buyState to send the user to
 * login, checkout or the live video. The data reloads on retry, tab reselect, countdown end,
 * updatePage, a play_status_over flag seen in onResume, and the pay-success broadcast.
 */
package com.galravo.video.activity.home;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galravo.lib.http.HttpException;
import com.galravo.video.BaseActivity;
import com.galravo.video.BaseApplication;
import com.galravo.video.R;
import com.galravo.video.model.ShareNode;
import com.galravo.video.model.home.CourseInfo;
import com.galravo.video.model.home.VideoInfo;

import unnamed.HttpCallback;
import unnamed.ImageLoader;
import unnamed.NetworkUtils;
import unnamed.FontManager;
import unnamed.AppManager;
import unnamed.BottomTabBar;
import unnamed.VideoTimerAnimator;
import unnamed.ServerApi;
import unnamed.DateUtils2;
import unnamed.DialogHelper;
import unnamed.DisplayUtils;
import unnamed.IntentLauncher;
import unnamed.AppUpdater;

/**
 * 应用首页
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {
	// 视频封面
	private ImageView bgVideoImage;
	// 课程名称
	private TextView titleText;
	// 讲师名称
	private TextView teacherNameText;
	// 摘要描述
	private TextView descriptionText;
	// 视频开播时间
	private TextView videoTimeText;
	// 底部操作按钮
	private Button buyButton;
	// 分享按钮
	private ImageView shareButton;
	// 天数和时间
	private TextView dayText, timeText;
	// 课程id值
	private int courseId;
	// 视频直播上课动画
	private AnimationDrawable liveAnimation;
	// 视频直播上课标记
	private ImageView liveButton;
	// 底部tab栏
	private BottomTabBar tabBar;
	// 视频区域
	private View videoLayout;
	// 课程价格
	private TextView moneyText;
	// 剩余时间
	private View endTimeLayout;
	// 购买状态
	private int buyState;
	/**
	 * Time of the last back press, used for the two-second double-press exit.
	 */
	private long lastBackPressTime;
	/**
	 * canOrder, orderStatus and price hold the last values passed to updateBuyButton. price is
	 * divided by 100 for display, so it is in hundredths. onBuyClick uses price and productId to
	 * start an order.
	 */
	private int canOrder, orderStatus, price, productId;
	/**
	 * beginTimeText is the unpadded start time passed to the checkout screen.
	 */
	private String buyButtonText, courseTitle, beginTimeText;
	private ShareNode shareNode;
	private TextView buyTextView;
	private TextView tryAgainButton;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// The views must be looked up before loadHomeData, which shows progressBar at once and
		// later fills the other views.
		initVideoLayout();
		initViews();
		// When the device is offline at launch, only the no-data layout is shown; the retry button
		// can load the data later.
		if (!NetworkUtils.isNetworkConnected()) {
			findViewById(R.id.layout_no_data).setVisibility(View.VISIBLE);
		} else {
			loadHomeData();
		}

		// onResume and onDestroy call tabBar, so it must be built here in onCreate.
		initHomeBar();

		paySuccReceiver = new PaySuccReceiver(new PaySuccReceiver.Callback() {

			@Override
			public void handler() {
				loadHomeData();
			}
		});
		// Each CoursePayResultActivityPAYSUCCESS broadcast reloads the home data so the button
		// reflects the purchase.
		registerReceiver(paySuccReceiver, paySuccReceiver.getFilter());
	}

	@Override
	protected void onResume() {
		super.onResume();
		VideoTimerAnimator.getInstance().onResume(bgVideoImage);
		tabBar.onResume();

		if (liveAnimation != null) {
			liveAnimation.start();
		}
		// The flag is cleared before reloading, so each play_status_over value triggers a single
		// reload.
		if ("play_status_over".equals(BaseApplication.getInstance().getCache("play_status"))) {
			BaseApplication.getInstance().putCache("play_status", "");
			loadHomeData();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		VideoTimerAnimator.getInstance().onPause();
		if (liveAnimation != null) {
			liveAnimation.stop();
		}
	}

	@Override
	protected void onDestroy() {
		AppUpdater.getInstance().onDestroy();
		super.onDestroy();
		VideoTimerAnimator.getInstance().onDestroy();
		FontManager.getInstance().onDestroy();
		tabBar.onDestroy();
		liveAnimation = null;
		unregisterReceiver(paySuccReceiver);
	}

	private void loadHomeData() {
		progressBar.setVisibility(View.VISIBLE);
		ServerApi.getHomeDatas(new HttpCallback<VideoInfo>() {

			@Override
			public void onError(HttpException e) {
				progressBar.setVisibility(View.GONE);
				findViewById(R.id.layout_no_data).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.ex_tip)).setText("数据请求异常");

			}

			@Override
			public void onResponse(VideoInfo data) {
				progressBar.setVisibility(View.GONE);

				// A response with another type or an empty course list only hides the progress bar
				// and leaves the rest of the screen unchanged.
				if (data.type == 1 && data.courseList != null && data.courseList.size() != 0) {
					findViewById(R.id.layout_no_data).setVisibility(View.GONE);
					shareNode = data.shareNode;
					// 目前只展示一条课程信息
					CourseInfo courseInfo = data.courseList.get(0);
					courseId = courseInfo.courseId;
					productId = data.productId;
					courseTitle = courseInfo.title;
					// Appending an empty string turns a null buyButtonText into the text "null",
					// so updateButtonText never calls length() on null.
					buyButtonText = data.buyButtonText + "";
					titleText.setText(courseTitle);
					// These are two forms of the same start time: M and d give 3月5日 19:00 for
					// checkout, while MM and dd give 03月05日 19:00 for the label here.
					beginTimeText = DateUtils2.getStringByFormat(courseInfo.beginTimeNum, "M月d日 HH:mm");
					String paddedBeginTimeText = DateUtils2.getStringByFormat(courseInfo.beginTimeNum, "MM月dd日 HH:mm");
					videoTimeText.setText(paddedBeginTimeText + "    开讲    ");
					teacherNameText.setText(courseInfo.teacherName);
					descriptionText.setText(courseInfo.intro);

					buyTextView.setText(String.format(getString(R.string.buy_already), data.orderCount));

					int _price = data.price;
					// A price of 0 hides the price label; otherwise the value is divided by 100,
					// so 1990 shows as ￥19.9.
					if (_price == 0) {
						moneyText.setVisibility(View.GONE);
					} else {
						moneyText.setVisibility(View.VISIBLE);
						float _priceFloat = _price * 1.0F / 100;
						moneyText.setText("￥" + _priceFloat);
					}

					shareButton.setVisibility(View.VISIBLE);

					// 更新按钮初始状态
					updateBuyButton(false, data.canOrder, data.orderStatus, _price);
					liveButton.setVisibility(View.GONE);

					// 计算并设置当前距离初始化的时间差
					long diffTime = courseInfo.beginTimeNum - courseInfo.currentTimeNum;
					// Both times come from the server response, so the device clock does not
					// affect diffTime. When diffTime is positive, the countdown runs, and when it
					// ends the live state is shown and the data reloads.
					if (diffTime > 0) {
						endTimeLayout.setVisibility(View.VISIBLE);
						VideoTimerAnimator.getInstance().
						// 设置计时结束的回调
								setCountdownEndCallback(new VideoTimerAnimator.CountdownEndCallback() {
									@Override
									public void timeCountDownEnd() {
										showLiveState();
										loadHomeData();
									}
								}).
								// 开始计时
								startCountdown(diffTime, dayText, timeText);
					} else {
						// When the course has already started, the live badge is shown and
						// updateBuyButton runs again with isPlay true. It reuses the canOrder,
						// orderStatus and price fields that the call above just stored, so a
						// bought course gets the enabled play button.
						showLiveState();
						updateBuyButton(true, canOrder, orderStatus, price);
					}
					// 视频截图
					ImageLoader.load(mContext, bgVideoImage, 0, data.coverImageUrl, DisplayUtils.getScreenWidth(mContext), DisplayUtils.getScreenWidth(mContext));
				}
			}
		});
		// The update check runs on every call, whatever the outcome of the data request.
		AppUpdater.getInstance().checkAppUpdate(mContext);
	}

	/**
	 * 显示直播中状态
	 */
	private void showLiveState() {
		endTimeLayout.setVisibility(View.GONE);
		liveButton.setVisibility(View.VISIBLE);
		// The badge's drawable must be an AnimationDrawable; it is kept so onResume and onPause
		// can start and stop it.
		liveAnimation = (AnimationDrawable) liveButton.getDrawable();
		liveAnimation.start();
	}

	/**
	 * 初始化视频区域
	 */
	private void initVideoLayout() {
		videoLayout = findViewById(R.id.id_layout_video);
		// The cast requires the parent of videoLayout to be a RelativeLayout. Width and height are
		// both set to the screen width, which matches the square size requested when the cover
		// loads.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
		// 把视频区域设置成宽高一致
		int width = DisplayUtils.getScreenWidth(mContext);
		params.width = width;
		params.height = width;
		videoLayout.setLayoutParams(params);
	}

	/**
	 * 更新底部操作按钮状态
	 * 
	 * @param isPlay
	 *            是否播放 true:已开始直播 false：未开始直播
	 * @param _canOrder
	 *            canOrder 可否购买 0可购买 1不可购买
	 * @param _state
	 *            orderStatus 0立即购课;1立即观看
	 * @param _price
	 *            课程价格
	 */
	private void updateBuyButton(boolean isPlay, int _canOrder, int _state, int _price) {
		// The arguments are stored so that a later call can reapply them with a different isPlay.
		this.canOrder = _canOrder;
		this.orderStatus = _state;
		this.price = _price;
		buyButton.setVisibility(View.VISIBLE);
		// canOrder 0 with state 0 gives the enabled buy button (buyState 2). State 1 under either
		// canOrder goes to setPlayButtonState. canOrder 1 with any other state gives a disabled
		// button (buyState 3). Every other combination hides the button and leaves buyState
		// unchanged.
		if (_canOrder == 0) {// 可购买
			if (_state == 0) {
				buyButton.setTextColor(getResources().getColor(R.color.black));
				buyButton.setBackgroundResource(R.drawable.btn_shape_yellow);
				buyButton.setEnabled(true);
				buyButton.setTag("buy");
				buyState = 2;
			} else if (_state == 1) {// 已购买
				setPlayButtonState(isPlay);
			} else {
				buyButton.setVisibility(View.GONE);
			}
		} else if (_canOrder == 1) {// 不可购买
			if (_state == 1) {
				setPlayButtonState(isPlay);
			} else {
				buyButton.setTextColor(getResources().getColor(R.color.color_999999));
				buyButton.setBackgroundResource(R.drawable.btn_shape_f4);
				buyButton.setEnabled(false);
				buyState = 3;
			}
		} else {
			buyButton.setVisibility(View.GONE);
		}

		updateButtonText();
	}

	private void setPlayButtonState(boolean isPlay) {
		// Only the live case sets buyState to 1, so onBuyClick opens the live video only after the
		// start. Before the start the button is grey and disabled, and buyState keeps its previous
		// value.
		if (isPlay) {// 开始直播
			buyButton.setTextColor(getResources().getColor(R.color.black));
			buyButton.setBackgroundResource(R.drawable.btn_shape_yellow);
			buyButton.setEnabled(true);
			buyButton.setTag("play");
			buyState = 1;
		} else {// 未开始直播
			buyButton.setTextColor(getResources().getColor(R.color.color_999999));
			buyButton.setBackgroundResource(R.drawable.btn_shape_f4);
			buyButton.setEnabled(false);
		}
	}

	private void updateButtonText() {
		// Texts of up to six characters are shown whole; longer ones are cut to their first five,
		// so a seven-character text shows five.
		if (buyButtonText.length() <= 6) {
			buyButton.setText(buyButtonText);
		} else {
			buyButton.setText(buyButtonText.substring(0, 5));
		}
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		shareButton = findViewById(R.id.id_btn_share);
		shareButton.setOnClickListener(this);

		bgVideoImage = findViewById(R.id.id_bg_video);
		bgVideoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		buyButton = findViewById(R.id.id_btn_buy);
		buyButton.setOnClickListener(this);
		buyTextView = findViewById(R.id.id_text_buy);
		titleText = findViewById(R.id.id_titile);
		teacherNameText = findViewById(R.id.id_name);
		descriptionText = findViewById(R.id.id_discription);
		dayText = findViewById(R.id.id_day);
		timeText = findViewById(R.id.id_time);
		moneyText = findViewById(R.id.id_money);
		FontManager.getInstance().setTypeface(dayText);
		FontManager.getInstance().setTypeface(timeText);
		FontManager.getInstance().setTypeface(moneyText);

		liveButton = findViewById(R.id.video_live_btn);
		liveButton.setOnClickListener(this);
		endTimeLayout = findViewById(R.id.end_time);
		videoTimeText = findViewById(R.id.id_video_time);

		tryAgainButton = findViewById(R.id.btn_try_again);
		tryAgainButton.setOnClickListener(this);
		progressBar = findViewById(R.id.progress_bar);
	}

	/**
	 * 初始化主页导航栏
	 */
	private void initHomeBar() {
		tabBar = new BottomTabBar(mContext);
		tabBar.setTabReselectCallback(new BottomTabBar.TabReselectCallback() {
			@Override
			public void onTabReselected() {
				loadHomeData();
			}
		});
		tabBar.init();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.id_btn_buy:
			onBuyClick();
			break;
		case R.id.id_btn_share:
			// shareNode is assigned only by a successful loadHomeData, which also makes the share
			// button visible.
			shareNode.fromType = "course";
			DialogHelper.showShareDialog(mContext, shareNode);
			break;
		// The live badge behaves exactly like the bottom button.
		case R.id.video_live_btn:
			onBuyClick();
			break;
		case R.id.btn_try_again:
			loadHomeData();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		// Back is always consumed here, and leaving the app goes through handleBackPress.
		case KeyEvent.KEYCODE_BACK:
			handleBackPress();
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * 退出事件
	 */
	private void handleBackPress() {
		// A press more than 2000 ms after the last one shows a hint and restarts the window, while
		// a press within the window exits. Presses at 0 ms and 1500 ms exit; presses at 0 ms and
		// 2500 ms only show the hint twice.
		if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
			showToast("再按一次后退键退出程序");
			lastBackPressTime = System.currentTimeMillis();
		} else {
			AppManager.exitApp();
		}
	}

	@Override
	public void updatePage() {
		super.updatePage();
		loadHomeData();
	}

	private void onBuyClick() {

		// Login is checked first. After that, buyState 2 starts a purchase, buyState 1 opens the
		// live video, and any other state does nothing.
		if (!ServerApi.isLogin()) {
			redirectToLogin();
		} else if (buyState == 2) {
			// A free course still creates an order with payType 1. If the server asks for payment
			// with a positive amount, the amount is converted from hundredths (990 becomes 9.9)
			// and checkout opens. If the order is already complete, a success dialog reloads the
			// home data when its button is pressed.
			if (price == 0) {
				ServerApi.createandpay(productId, 1, new HttpCallback<String>() {

					@Override
					public void onError(HttpException e) {
						showToast(e.getMessage());
					}

					@Override
					public void onResponse(String result) {
						JSONObject jsonObject = JSON.parseObject(result);
						if (jsonObject != null) {
							int orderStatus = jsonObject.getIntValue("orderStatus");
							float amount = jsonObject.getIntValue("amount") * 1.0F / 100;
							if (orderStatus == 1 && amount > 0) {
								IntentLauncher.entryCoursePayActivity(mContext, productId, amount, courseTitle, beginTimeText);
							} else if (orderStatus == 2) {
								DialogHelper.show(mContext, "0元抢购", "恭喜您，抢购成功！", "知道了", new DialogHelper.OnDialogButtonClickListener() {

									@Override
									public void onClick(Dialog dialog) {
										loadHomeData();
									}
								}, "", null);

							}
						}
					}
				});
			} else {
				// A paid course goes straight to checkout with the listed price converted from
				// hundredths.
				float _price = price * 1.0F / 100;
				IntentLauncher.entryCoursePayActivity(mContext, productId, _price, courseTitle, beginTimeText);
			}
		} else if (buyState == 1) {
			IntentLauncher.entryLiveVideoActivity(mContext, courseId, productId);
		}
	}

	/**
	 * Created in onCreate and unregistered in onDestroy.
	 */
	private PaySuccReceiver paySuccReceiver;
}
