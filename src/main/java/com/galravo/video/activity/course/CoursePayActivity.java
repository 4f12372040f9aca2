/*
 * Runs the course checkout. It shows the price and course name passed in by the caller and lets
 * the user pick Alipay or WeChat Pay. It then asks the server to create and pay an order for
 * productId, and hands the returned payment data to the helper for the chosen method. A successful
 * payment is reported back through paynotify, which needs the orderNo saved from the create
 * response. Every outcome ends in redirectToPayResult, which opens the result screen and closes
 * this one. WeChat results arrive through a receiver that is registered in initUI and unregistered
 * in onDestroy.
 */
package com.galravo.video.activity.course;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galravo.lib.http.HttpException;
import com.galravo.lib.wechatpay.WechatPayReceiver;
import com.galravo.video.BaseActivity;
import com.galravo.video.R;

import unnamed.AlipayHelper;
import unnamed.PayCallback;
import unnamed.HttpCallback;
import unnamed.WeChatPayHelper;
import unnamed.WechatPayCallback;
import unnamed.VideoDisplayHelper;
import unnamed.ServerApi;
import unnamed.IntentLauncher;
import unnamed.PreferenceHelper;
import unnamed.StringUtils;

public class CoursePayActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout alipayLayout;
	private RelativeLayout wechatPayLayout;
	private ImageView wechatSelectIcon;
	private ImageView alipaySelectIcon;
	private String orderNo;
	private int payType = 1;// 1支付宝 2微信
	private long productId;
	private Button surePayButton;
	private WechatPayReceiver wechatPayReceiver;
	private LinearLayout otherPayTypeLayout;
	private TextView amountText;
	private TextView courseNameText;
	/**
	 * Text handed to the result screen after a successful payment; it comes from the warn extra.
	 */
	private String warn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coursepay);
		initUI();

		setListener();
	}

	public void initUI() {
		// Missing extras fall back to 0, 0.00 or null.
		productId = getIntent().getLongExtra("productId", 0L);
		warn = getIntent().getStringExtra("warn");
		float amount = getIntent().getFloatExtra("amount", 0.00f);
		String courseName = getIntent().getStringExtra("coursename");

		setNaviHeadTitle(R.string.pay);
		Typeface fontFace = Typeface.createFromAsset(getAssets(), "fonts/font_h.ttf");

		amountText = (TextView) findViewById(R.id.tvAmount);
		amountText.setTypeface(fontFace);
		courseNameText = (TextView) findViewById(R.id.tvCourseName);

		// Float concatenation prints the shortest decimal form, so 9.9f shows as ￥9.9 and 10f as
		// ￥10.0.
		amountText.setText("￥" + amount);
		courseNameText.setText(courseName);

		alipayLayout = (RelativeLayout) findViewById(R.id.rlAlipay);
		wechatPayLayout = (RelativeLayout) findViewById(R.id.rlWechatPay);

		alipaySelectIcon = (ImageView) findViewById(R.id.ivAlipaySelect);
		// Alipay starts selected, matching the default payType of 1.
		alipaySelectIcon.setSelected(true);

		wechatSelectIcon = (ImageView) findViewById(R.id.ivWechatSelect);
		wechatSelectIcon.setSelected(false);

		otherPayTypeLayout = (LinearLayout) findViewById(R.id.llSelectOtherPayType);

		surePayButton = (Button) findViewById(R.id.btnSurePay);

		wechatPayReceiver = new WechatPayReceiver(this, new WechatPayCallback() {

			@Override
			public void onWechatPaySuccess() {
				// The WeChat result is acted on only when the value stored in preferences under
				// COURSEPAYACTIVITY_PRODUCTID equals this screen's productId. WeChatPayHelper is
				// given that same key and value before paying, and results for any other product
				// are ignored.
				if (!StringUtils.isEmpty(productId + "") && (productId + "").equals(PreferenceHelper.getString("COURSEPAYACTIVITY_PRODUCTID"))) {
					payType = 2;
					paynotify("success");
				}
			}

			@Override
			public void onWechatPayError(String error) {
				if (!StringUtils.isEmpty(productId + "") && (productId + "").equals(PreferenceHelper.getString("COURSEPAYACTIVITY_PRODUCTID"))) {
					redirectToPayResult(false, error);
				}

			}
		});
		wechatPayReceiver.registReceiver();

	}

	public void setListener() {
		alipayLayout.setOnClickListener(this);
		wechatPayLayout.setOnClickListener(this);
		otherPayTypeLayout.setOnClickListener(this);
		surePayButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlAlipay:
			alipaySelectIcon.setSelected(true);
			wechatSelectIcon.setSelected(false);
			payType = 1;
			break;
		case R.id.rlWechatPay:
			alipaySelectIcon.setSelected(false);
			wechatSelectIcon.setSelected(true);
			payType = 2;
			break;
		case R.id.llSelectOtherPayType:
			// Reveals the WeChat row and hides the link that revealed it, so this can happen only
			// once.
			wechatPayLayout.setVisibility(View.VISIBLE);
			otherPayTypeLayout.setVisibility(View.GONE);
			break;
		case R.id.btnSurePay:
			showProgressBar();
			ServerApi.createandpay(productId, payType, new HttpCallback<String>() {

				@Override
				public void onError(HttpException e) {
					hideProgressBar();
					// These three server status codes go to the shared device-login handler; any
					// other error is shown as a toast.
					if (e.getStatus() == 8001 || e.getStatus() == 8003 || e.getStatus() == 8004) {
						VideoDisplayHelper.getInstance().anotherDeviceLoginHandler(mContext);
					} else {
						showToast(e.getMessage());
					}
				}

				@Override
				public void onResponse(String result) {
					hideProgressBar();
					JSONObject jsonObject = JSON.parseObject(result);
					if (jsonObject != null) {
						// orderNo is kept in a field because paynotify sends it back after the
						// payment helper reports success.
						orderNo = jsonObject.getString("orderNo");
						// 1.进入支付流程 2.已完成支付返回支付结果页面
						int orderStatus = jsonObject.getIntValue("orderStatus");

						if (orderStatus == 1) {
							JSONObject payInfo = jsonObject.getJSONObject("payInfo");
							if (payInfo != null) {
								// payType is read as it is when the response arrives. Alipay needs
								// a non-empty orderInfo string, while WeChat takes the whole
								// payInfo object.
								if (payType == 1) {
									String orderInfo = payInfo.getString("orderInfo");
									if (!StringUtils.isEmpty(orderInfo)) {
										alipay(orderInfo);
									}
								} else if (payType == 2) {
									// 调用微信支付
									WeChatPayHelper weChatPayHelper = new WeChatPayHelper(mContext, "COURSEPAYACTIVITY_PRODUCTID", productId + "");
									weChatPayHelper.wechatPay(payInfo);
								}
							}
						} else if (orderStatus == 2) {
							redirectToPayResult(true, warn);
						}
					}
				}
			});
			break;
		default:
			break;
		}
	}

	public void alipay(String orderInfo) {

		AlipayHelper aliPay = new AlipayHelper(mContext, new PayCallback() {

			@Override
			public void onSuccess() {
				payType = 1;
				paynotify("success");
			}

			@Override
			public void onError(String error) {
				// An empty error from the payment helper is replaced with a fixed failure message
				// before the result screen opens.
				String errorTxt = (StringUtils.isEmpty(error)) ? "课程支付失败，请重试" : error;
				redirectToPayResult(false, errorTxt);
			}
		});
		aliPay.pay(orderInfo);
	}

	/**
	 * Reports the payment result for the current orderNo. Only a successful reply moves on to the
	 * success page; a failed request leaves the user here with a toast.
	 */
	public void paynotify(String payResult) {

		ServerApi.orderpayfrontback(orderNo, payResult, new HttpCallback<String>() {

			@Override
			public void onError(HttpException e) {
				showToast(e.getMessage());
			}

			@Override
			public void onResponse(String result) {
				redirectToPayResult(true, warn);
			}

		});
	}

	@Override
	protected void onDestroy() {
		// Any exception from unregistering is swallowed so that super.onDestroy still runs.
		if (wechatPayReceiver != null) {
			try {
				unregisterReceiver(wechatPayReceiver);
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}

	/**
	 * finish() takes this screen off the back stack, so pressing back on the result page does not
	 * return to checkout.
	 */
	public void redirectToPayResult(boolean payResult, String dateText) {
		IntentLauncher.entryCoursePayResultActivity(mContext, payResult, dateText);
		finish();
	}
}
