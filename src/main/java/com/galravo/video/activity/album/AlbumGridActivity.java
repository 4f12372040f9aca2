/*
 * Lets the user pick photos from one album grid and hands the pick back through a local broadcast.
 * initUI reads the album, the already chosen paths and the limit from the launching intent, then
 * setListener wires grid taps. With a limit of 1, a tap broadcasts that path and closes the
 * screen. Otherwise taps toggle paths in selectedImages, and refreshSelectedView keeps a strip of
 * thumbnails and the finish button in step with that list. The finish button broadcasts the whole
 * list, while back returns it as a cancelled result.
 */
package com.galravo.video.activity.album;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galravo.video.BaseActivity;
import com.galravo.video.R;
import com.galravo.video.model.AlbumModel;

import java.io.File;
import java.util.ArrayList;

import unnamed.DisplayUtils;
import unnamed.ImageLoader;
import unnamed.PhotoGridAdapter;
import unnamed.StringUtils;

@SuppressWarnings("rawtypes")
public class AlbumGridActivity extends BaseActivity {
	
	/**
	 * Album whose images fill the grid; when the intent carries none, no adapter is set and the
	 * grid stays empty.
	 */
	private AlbumModel album = null;
	
	private GridView gridView;
	
	private PhotoGridAdapter adapter;
	
	/**
	 * Paths picked so far, starting from the intent's list; their thumbnails in selectLayout are
	 * tagged with the path so they can be found again.
	 */
	private ArrayList<String> selectedImages;
	
	/**
	 * Upper bound on the size of selectedImages, 9 when the intent gives none; a value of 1
	 * switches to single-pick mode.
	 */
	private int maxCount;
	
	private LinearLayout selectLayout;
	
	private HorizontalScrollView scrollView;
	
	private Button finishButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_albumgrid);
		initUI();
		setListener();
	}
	
	public void initUI() {
		scrollView = findViewById(R.id.hsv);
		finishButton = findViewById(R.id.finishBtn);
		selectLayout = findViewById(R.id.selectLayout);
		album = (AlbumModel) getIntent().getSerializableExtra("albummodel");
		selectedImages = (ArrayList) getIntent().getSerializableExtra("chooseimgs");
		maxCount = getIntent().getIntExtra("maxcount", 9);
		// Single-pick mode finishes on the first tap, so the bottom bar is hidden.
		if (maxCount == 1) {
			findViewById(R.id.bottomBar).setVisibility(View.GONE);
		} else {
			findViewById(R.id.bottomBar).setVisibility(View.VISIBLE);
		}
		gridView = findViewById(R.id.gridView);
		if (album != null) {
			setNaviHeadTitle(album.albumName);
			adapter = new PhotoGridAdapter(AlbumGridActivity.this, album.albumImages, selectedImages);
			gridView.setAdapter(adapter);
		}
		int size = 0;
		if (selectedImages != null) {
		    size = selectedImages.size();
		}
		// Builds a thumbnail for each non-empty preselected path; refreshSelectedView finds them
		// in selectedImages, so it adds rather than removes.
		for (int i = 0; i < size; i++) {
			String path = selectedImages.get(i);
			if (!TextUtils.isEmpty(path)) {
				refreshSelectedView(path);
			}
	    }
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		refreshFinishButton();
	}
	
	public void setListener() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final String path = (String) parent.getItemAtPosition(position);
				if (!StringUtils.isEmpty(path)) {
					if (maxCount == 1) {
						sendAlbumBroadcast(path);
						AlbumGridActivity.this.finish();
					} else {
						// The list is changed first because refreshSelectedView decides between
						// adding and removing a thumbnail by whether the path is still in it. With
						// maxCount 9 and 9 chosen, tapping a chosen photo still removes it, but
						// tapping a tenth shows a toast and changes nothing.
						if (selectedImages.contains(path)) {
							selectedImages.remove(path);
							} else {
								if (selectedImages.size() >= maxCount) {
									showToast("最多能选取" + maxCount + "张照片");
									return;
							    }
							  selectedImages.add(path);
							  }
							refreshSelectedView(path);
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			});
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading is paused while the grid moves and resumed on idle, with a redraw
				// so the cells now visible load.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (adapter != null) {
			        	adapter.loadImages = true;
			        	adapter.notifyDataSetChanged();
			        }
				} else {
					if (adapter != null) {
			        	adapter.loadImages = false;
			        }
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
	}
	
	protected void refreshSelectedView(final String path) {
		// Adds a thumbnail when path is in selectedImages and removes it otherwise, so callers
		// update the list before calling.
		if (selectedImages.contains(path)) {
			RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_photo_thumb_view,null);
			selectLayout.addView(layout);
			layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping a thumbnail deselects its photo; removeSelectedView then redraws the
					// grid and updates the button.
					selectedImages.remove(path);
					removeSelectedView(path);
				}
			});
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
			int margin = DisplayUtils.dip2px(5);
			lp.setMargins(margin, margin, margin, margin);			
			layout.setLayoutParams(lp);
			layout.setTag(path);
			ImageView iv = layout.findViewById(R.id.ivPhoto);
			layout.findViewById(R.id.ivCheck).setVisibility(View.GONE);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
			rlp.width = rlp.height = DisplayUtils.dip2px(60);
			iv.setLayoutParams(rlp);
			// Paths starting with http load as URLs, any other as local files.
			if (!path.startsWith("http") && !path.startsWith("https")) {
				ImageLoader.load(mContext,iv,R.drawable.moren,Uri.fromFile(new File(path)));
			} else {
				ImageLoader.load(mContext, iv, R.drawable.moren,path);
			}
		} else {
			removeSelectedView(path);
		}
		refreshFinishButton();
		// Posted so the scroll runs after layout has measured the new width; scrolling by content
		// width minus viewport width, e.g. 700 - 400 = 300 pixels, brings the end of the strip
		// into view.
		scrollView.post(new Runnable() {
			
			@Override
			public void run() {
				int w = selectLayout.getMeasuredWidth() - scrollView.getMeasuredWidth();
				scrollView.scrollBy(w, 0);
			}
		});
	}
	
	protected void removeSelectedView(String path) {
		int count = selectLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			RelativeLayout layout = (RelativeLayout) selectLayout.getChildAt(i);
			// Only the first thumbnail tagged with path is removed; the loop stops there since
			// removal shifts later children and leaves count stale.
			if (!StringUtils.isEmpty(path) && path.equals(layout.getTag())) {
				selectLayout.removeViewAt(i);
				break;
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		refreshFinishButton();
	}
	
	private void refreshFinishButton() {
		int size = 0;
		if (selectedImages != null) {
			size = selectedImages.size();
		}
		// With 3 of 9 chosen the label reads 完成(3/9); the button is disabled while nothing is
		// chosen.
		finishButton.setText(String.format("完成(%d/%d)",size,maxCount));
		finishButton.setEnabled(size > 0);
	}
	
	@Override
	public void onLeftNaviBtnClick(View v) {
		Intent intent = new Intent();
		// Back hands the current list to the caller as a cancelled result instead of broadcasting
		// it.
		intent.putExtra("chooseimgs", selectedImages);
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		onLeftNaviBtnClick(null);
	}
	
	public void onFinishSelectClick(View v) {
		// The path argument is only read in single-pick mode, so an empty one is passed here.
		sendAlbumBroadcast("");
		finish();
	}
	
	public void sendAlbumBroadcast(String path) {
		// The action matches the one AlbumBroadcastReceiver registers for; it reads path when
		// maxcount is 1 and chooseimgs otherwise, matching the extras set below.
		Intent intent = new Intent("com.galravo.video.activity.album.AlbumBroadcastReceiver");
		intent.setPackage(getPackageName());
		intent.putExtra("maxcount", maxCount);
		if (maxCount == 1) {
			intent.putExtra("path", path);
		} else {
			intent.putExtra("chooseimgs", selectedImages);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
