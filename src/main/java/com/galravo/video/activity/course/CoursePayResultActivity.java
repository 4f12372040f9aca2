/*
 * Shows the outcome of a course purchase from the ispaysuccess and warn extras. On success it
 * shows the success image and title, highlights warn inside a start-time sentence, and broadcasts
 * CoursePayResultActivityPAYSUCCESS, which PaySuccReceiver turns into a reload of the home data.
 * On failure it shows warn as the reason.
 */
package com.galravo.video.activity.course;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.video.BaseActivity;
import com.galravo.video.R;

import unnamed.StringUtils;

public class CoursePayResultActivity extends BaseActivity {

	private ImageView statusImage;
	private TextView statusText;
	private TextView warnText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coursepayresult);
		initUI();

	}

	public void initUI() {
		setNaviHeadTitle(R.string.pay);
		statusImage = findViewById(R.id.ivStatusImage);
		statusText = findViewById(R.id.tvStatusTxt);
		warnText = findViewById(R.id.tvWarnTxt);
		boolean payResult = getIntent().getBooleanExtra("ispaysuccess", false);
		String warn = getIntent().getStringExtra("warn");
		if (payResult) {
			// 发送支付成功广播，以便主页刷新数据显示正确状态
			sendBroadcast(new Intent("CoursePayResultActivityPAYSUCCESS"));

			statusImage.setImageResource(R.drawable.chenggong);
			statusText.setText("购课成功");

			String text = "该课程将于" + warn + "开始上课";
			// The coloured span runs from the start of warn to the end of the prefix plus warn, so
			// only warn is recoloured; with warn 3月5日 19:00 the span covers those ten characters.
			StringUtils.setTextWithDiffrentColor(warnText, text, text.indexOf(warn), ("该课程将于" + warn).length(), getResources().getColor(R.color.color_737373));

		} else {
			statusImage.setImageResource(R.drawable.shibai);
			statusText.setText("购课失败");
			warnText.setText(warn);
		}
	}

}
