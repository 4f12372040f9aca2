/*
 * Fetches the user's courses from the server into a pull-to-refresh list, and opens
 * CourseInfoActivity with the tapped ProductModel. onCreate wires the adapter over the shared
 * products list and the listeners, then fetches once. Pull refresh and retry rerun the same
 * getCourseList. Every outcome of a fetch ends the pull indicator with stopRefresh, including the
 * no-network case.
 */
package com.galravo.video.activity.course;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galravo.lib.http.HttpException;
import com.galravo.video.BaseActivity;
import com.galravo.video.R;
import com.galravo.video.model.course.ProductListModel;
import com.galravo.video.model.course.ProductModel;
import com.galravo.video.widget.pulllistview.PullListView;

import java.util.ArrayList;

import unnamed.CourseListAdapter;
import unnamed.HttpCallback;
import unnamed.NetworkUtils;
import unnamed.PullListViewListener;
import unnamed.ServerApi;
import unnamed.VideoDisplayHelper;

/**
 * Lists the user's courses. The empty view covers no network, request errors and an empty result,
 * and its retry calls getCourseList again.
 */
@SuppressWarnings("rawtypes")
public class CourseListActivity extends BaseActivity {

	private ListView listView;

	private CourseListAdapter adapter;

	private ArrayList<ProductModel> products = new ArrayList<ProductModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courselist);
		initUI();
		setListener();
		getCourseList();
	}

	public void initUI() {
		setNaviHeadTitle("我的课程");
		listView = findViewById(R.id.listView);
		// The adapter is built over the products field itself, so each fetch updates the rows by
		// clearing and refilling that list in place and then calling notifyDataSetChanged.
		adapter = new CourseListAdapter(mContext, products);
		listView.setAdapter(adapter);
	}

	public void setListener() {
		((PullListView) listView).setPullListViewListener(new PullListViewListener() {

			@Override
			public void onListViewRefresh() {
				getCourseList();
			}

			@Override
			public void onListViewLoadMore(int page) {
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Image loading pauses while the list scrolls and resumes with a redraw once it is
				// idle.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					adapter.loadImages = true;
					adapter.notifyDataSetChanged();
				} else {
					adapter.loadImages = false;
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				ProductModel productModel = (ProductModel) adapterView.getItemAtPosition(position);
				if (productModel != null) // the pull header row has no product
					startActivity(new Intent(mContext, CourseInfoActivity.class).putExtra("productModel", productModel));
			}
		});
	}

	public void getCourseList() {
		if (!NetworkUtils.isNetworkConnected()) {
			// No request is sent without a network, but stopRefresh still runs so that a pull
			// which led to this call does not keep spinning.
			showEmptyView("无网络，请检查设置", "");
			((PullListView) listView).stopRefresh();
		} else {
			// Hiding the empty view first keeps an earlier error message from showing while the
			// new request is in flight.
			hideEmptyView();
			showProgressBar();
			ServerApi.getCourseList(new HttpCallback<ProductListModel>() {

				@Override
				public void onError(HttpException e) {
					hideProgressBar();
					((PullListView) listView).stopRefresh();
					// These three statuses go to anotherDeviceLoginHandler instead of a toast.
					// Either way the empty view then offers a retry.
					if (e.getStatus() == 8001 || e.getStatus() == 8003 || e.getStatus() == 8004) {
						VideoDisplayHelper.getInstance().anotherDeviceLoginHandler(mContext);
					} else {
						showToast(e.getMessage());
					}
					showEmptyView("数据请求异常", "点击重试");
				}

				@Override
				public void onResponse(ProductListModel response) {
					hideProgressBar();
					((PullListView) listView).stopRefresh();
					// A null response stops the progress and the refresh, but leaves the old rows
					// and the empty view as they were.
					if (response != null) {
						// Each response replaces the list instead of appending to it.
						products.clear();
						// Expects productList to be non-null whenever the response is. An empty
						// list clears the rows and leads to the no-courses empty view below.
						products.addAll(response.productList);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						if (products != null && products.size() > 0) {
							hideEmptyView();
						} else {
							showEmptyView("暂无课程", "");
						}
					}
				}
			});
		}
	}

	@Override
	public void retry() {
		// A retry from the empty view repeats the full fetch, including the network check.
		getCourseList();
	}
}
