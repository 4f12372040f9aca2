/*
 * Shows a swipeable pager of images passed in the launching intent. initUI turns the "imagelist"
 * extra into PhotoModel entries, sets up optional indicator dots, hands the list to
 * PhotoPagerAdapter and jumps to the requested page. showType is read once from the intent and
 * shared by the tap, long-press and page-change listeners. With value 2, the dots in pointLayout
 * follow the selected page. A tap on a photo closes the screen.
 */
package com.galravo.video.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galravo.video.BaseActivity;
import com.galravo.video.R;
import com.galravo.video.model.PhotoModel;
import com.galravo.video.widget.HackyViewPager;

import java.util.ArrayList;

import unnamed.DisplayUtils;
import unnamed.PhotoPagerAdapter;
import unnamed.StringUtils;

/**
 * 浏览图片Activity
 */

public class PhotoViewActivity extends BaseActivity {

	private ViewPager viewPager;

	private PhotoPagerAdapter adapter;
	private ArrayList<PhotoModel> photoModels = new ArrayList<PhotoModel>();
	/**
	 * Stays 1 when the intent carries no "showType" extra; only 2 turns the indicator dots on.
	 */
	private int showType = 1;											//1 或 2, 为2时显示指示点

	private LinearLayout pointLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoview);
		initUI();
	}

	public void initUI(){
		ArrayList<String> imageList= getIntent().getStringArrayListExtra("imagelist");
		if (imageList!=null && imageList.size()>0){
			for (int i = 0; i < imageList.size(); i++) {
				String path = imageList.get(i);
				// Empty paths are skipped, so photoModels can be shorter than the intent list.
				if (!StringUtils.isEmpty(path)){
					PhotoModel photoModel = new PhotoModel();
					// Only http and https paths count as remote; anything else, such as a file
					// path, is stored as a local path.
					if (path.startsWith("http://") || path.startsWith("https://")){
						photoModel.remoteUrl = path;
						// 40x40 缩略图地址
						photoModel.thumbnailUrl = StringUtils.replaceURL(photoModel.remoteUrl,DisplayUtils.dip2px(40),DisplayUtils.dip2px(40));
					}else{
						photoModel.localUrl = path;
					}
					photoModels.add(photoModel);
				}
			}
		}
		showType = getIntent().getIntExtra("showType", 1);
		int selectIndex = getIntent().getIntExtra("selectIndex", 0);

		viewPager = findViewById(R.id.viewPager);
		pointLayout = findViewById(R.id.llPoint);

		if (showType == 2){
			pointLayout.setVisibility(View.VISIBLE);
			// One dot per photo, added in order, so a dot's child index in pointLayout equals its
			// page position; onPageSelected relies on this when it recolours the dots.
			for (int i = 0; i < photoModels.size(); i++) {
				ImageView point = new ImageView(this);
				point.setPadding(DisplayUtils.dip2px(4), 0, DisplayUtils.dip2px(4), 0);
				point.setImageResource(i == selectIndex ? R.drawable.dot_check_on : R.drawable.dot_check_off);
				pointLayout.addView(point, DisplayUtils.dip2px(16), DisplayUtils.dip2px(8));
			}
		}else{
			pointLayout.setVisibility(View.GONE);
		}

		adapter = new PhotoPagerAdapter(this, photoModels, new PhotoPagerAdapter.PhotoActionListener() {
			@Override
			public void onLongClick(String path, boolean isLocal) {
				if (showType == 1){

				}else if (showType == 2){

				}
			}

			@Override
			public void onClick() {
				if (showType == 1){
					finish();
				}else if (showType == 2){
					finish();
				}
			}
		});

		viewPager.setAdapter(adapter);
		// Guards against an out-of-range index: selectIndex 5 with 3 photos leaves the pager on
		// page 0.
		if (photoModels.size()>selectIndex){
			viewPager.setCurrentItem(selectIndex);
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (showType == 1){

				}else if (showType == 2){
					for (int i = 0; i < pointLayout.getChildCount(); i++) {
						((ImageView) pointLayout.getChildAt(i)).setImageResource(i == position ? R.drawable.dot_check_on : R.drawable.dot_check_off);
					}

				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

}
