/*
 * Shows one course: a header with its cover sized 4:3 to the screen width and its title, above a
 * list of replay videos. initUI reads the product from the intent, builds the header and then
 * requests the course detail, which refills the replay list. When the detail says statistics
 * exist, a second request loads praise and comment data and shows the chart toggle. Tapping the
 * toggle swaps the title for two line charts over a blurred cover, and tapping the charts swaps
 * back.
 */
package com.galravo.video.activity.course;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galravo.lib.http.HttpException;
import com.galravo.video.BaseActivity;
import com.galravo.video.R;
import com.galravo.video.model.course.AdmireModel;
import com.galravo.video.model.course.ProductInfoModel;
import com.galravo.video.model.course.ProductModel;
import com.galravo.video.model.course.ReplayVideoModel;
import com.galravo.video.model.course.StatisticsModel;
import com.galravo.video.widget.mychart.lib.charts.LineChart;

import java.util.ArrayList;

import unnamed.BitmapCallback;
import unnamed.CourseChartHelper;
import unnamed.DisplayUtils;
import unnamed.HttpCallback;
import unnamed.ImageLoader;
import unnamed.ReplayListAdapter;
import unnamed.ServerApi;
import unnamed.StringUtils;

@SuppressWarnings("rawtypes")
public class CourseInfoActivity extends BaseActivity {

	private ListView listView;

	private ReplayListAdapter adapter;

	private ImageView headImage, chartToggle;
	// Whether the cover last asked for is the blurred one.
	private boolean headBlur;

	private ArrayList<ReplayVideoModel> replayVideos = new ArrayList<ReplayVideoModel>();

	private ProductModel product;
	
	private CourseChartHelper chartHelper;

	/**
	 * Copied from the detail response: 1 starts the statistics request, 0 hides the chart toggle,
	 * and any other value leaves the toggle as laid out.
	 */
	private int hasStatistics = 0;

	/**
	 * Both start empty, so charts opened before statistics arrive have no points; getStatistics
	 * replaces both lists wholesale.
	 */
	private ArrayList<AdmireModel> praiseList = new ArrayList<AdmireModel>(), commentList = new ArrayList<AdmireModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courseinfo);
		initUI();
	}

	public void initUI() {
		product = (ProductModel) getIntent().getSerializableExtra("productModel");
		setNaviHeadTitle(product.title);
		listView = findViewById(R.id.listview);
		// The header is built before the adapter is set, which older ListView versions require of
		// addHeaderView, and before the request, so chartToggle exists when the response arrives.
		initHeadView();
		adapter = new ReplayListAdapter(mContext, replayVideos);
		listView.setAdapter(adapter);

		showProgressBar();
		ServerApi.coursedetail("" + product.productId, new HttpCallback<ProductInfoModel>() {

			@Override
			public void onError(HttpException e) {
				hideProgressBar();
				showToast(e.getMessage());
			}

			@Override
			public void onResponse(ProductInfoModel response) {
				hideProgressBar();
				if (response != null) {
					hasStatistics = response.hasStatistics;
					if (hasStatistics == 1) {
						getStatistics("" + response.courseId);
					} else if (hasStatistics == 0) {
						chartToggle.setVisibility(View.INVISIBLE);
					}
					// Cleared first so the list holds only this response's videos, and stays empty
					// when the response has none.
					replayVideos.clear();
					if (response.replayVideos != null && response.replayVideos.size() > 0) {
						replayVideos.addAll(response.replayVideos);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void getStatistics(String courseId) {
		showProgressBar();
		ServerApi.getStatistics(courseId, new HttpCallback<StatisticsModel>() {

			@Override
			public void onError(HttpException e) {
				hideProgressBar();
				showToast(e.getMessage());
			}

			@Override
			public void onResponse(StatisticsModel response) {
				hideProgressBar();
				if (response != null) {
					// The toggle is made visible here, once the lists are set.
					chartToggle.setVisibility(View.VISIBLE);
					praiseList = response.admire;
					commentList = response.discuss;
				}
			}
		});
	}

	public void initHeadView() {
		View headView = LayoutInflater.from(mContext).inflate(R.layout.list_header_courseinfo, null);
		final int screenWidth = DisplayUtils.getScreenWidth(mContext);
		// Header height is three quarters of the width, e.g. 1080 pixels wide gives 810 high.
		final int height = screenWidth * 3 / 4;
		FrameLayout layout = headView.findViewById(R.id.headFL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, height);
		layout.setLayoutParams(lp);
		headImage = headView.findViewById(R.id.ivImage);

		// The header starts with the sharp cover.
		setHeadBackground(false, screenWidth, height);

		final RelativeLayout rlTitle = headView.findViewById(R.id.rlTitle);
		TextView tvTitle = headView.findViewById(R.id.tvTitle);
		tvTitle.setText(product.title);
		chartToggle = headView.findViewById(R.id.ivChangeLineChart);
		final RelativeLayout lineChartRL = headView.findViewById(R.id.rlLineChart);
		final LineChart praiseLineChart = headView.findViewById(R.id.praiseLineChart);
		final LineChart commentLineChart = headView.findViewById(R.id.commentLineChart);
		chartHelper = new CourseChartHelper(this, praiseLineChart,commentLineChart);

		chartToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The charts are redrawn each time they open, from whatever lists are held at that
				// moment.
				setHeadBackground(true, screenWidth, height);
				rlTitle.setVisibility(View.GONE);
				lineChartRL.setVisibility(View.VISIBLE);
				chartHelper.refreshPraiseChart(praiseList);
				chartHelper.refreshCommentChart(commentList);
			}
		});
		lineChartRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Tapping the chart area restores the sharp cover and the title.
				setHeadBackground(false, screenWidth, height);
				rlTitle.setVisibility(View.VISIBLE);
				lineChartRL.setVisibility(View.GONE);
			}
		});

		listView.addHeaderView(headView);
	}

	/**
	 * Each call requests a cover URL sized to the header; the bitmap replaces headImage when it
	 * arrives, unless a later call asked for the other cover.
	 */
	public void setHeadBackground(final boolean isBlur, int screenWidth, int height) {
		headBlur = isBlur;
		String url = null;
		if (isBlur) {
			// Blurred variant of the cover at header size; the other branch requests the unblurred
			// cover at the same size.
			url = StringUtils.getQiNiuCropAndBlurImageUrl(product.coverImageUrl, screenWidth, height, 50, 50);
		} else {
			url = StringUtils.replaceURL(product.coverImageUrl, screenWidth, height);
		}
		ImageLoader.load(mContext,R.drawable.default_avatar,url, new BitmapCallback() {

			@Override
			public void handler(Bitmap bitmap) {
				// Only the cover last asked for is shown, whichever load finishes last.
				if (isBlur == headBlur) {
					headImage.setImageBitmap(bitmap);
				}
			}
		});
	}
}
