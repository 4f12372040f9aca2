package com.galravo.video.activity.album;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import unnamed.StringUtils;

/**
 * Relays a photo pick from AlbumGridActivity to the registered listener. registerAlbumReceiver and
 * unregisterAlbumReceiver must be paired, and the pick is sent through the app's local broadcasts.
 */
@SuppressWarnings("rawtypes")
public class AlbumBroadcastReceiver extends BroadcastReceiver {
	private Context context;
	private OnAlbumSelectedListener albumSelectedListener;
	
	public AlbumBroadcastReceiver(Context context) {
		this(context, null);
	}
	
	public AlbumBroadcastReceiver(Context context,OnAlbumSelectedListener albumSelectedListener) {
		this.context = context;
		this.albumSelectedListener = albumSelectedListener;
	}
		
	public void registerAlbumReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galravo.video.activity.album.AlbumBroadcastReceiver");
		// Registered with the app's local broadcasts only, so no other app can deliver a pick.
		LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
	}

	public void unregisterAlbumReceiver() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}

	public void setAlbumSelectedListener(OnAlbumSelectedListener albumSelectedListener) {
		this.albumSelectedListener = albumSelectedListener;
	}	

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.galravo.video.activity.album.AlbumBroadcastReceiver".equals(action)) {
			// maxcount picks which extra is read. With 1, only a non-empty single path under
			// "path" is delivered. With any other value the "chooseimgs" list is passed on, even
			// if it is null.
			int maxCount = intent.getIntExtra("maxcount", 9);
			String path = intent.getStringExtra("path");
			ArrayList<String> paths = intent.getStringArrayListExtra("chooseimgs");
			if (albumSelectedListener != null) {
				if (maxCount == 1) {
					if (!StringUtils.isEmpty(path)) {
						albumSelectedListener.onAlbumSelected(path);
					}
				} else {
					albumSelectedListener.onAlbumSelected(paths);
				}
			}
		}
	}
	
	public interface OnAlbumSelectedListener {  
        public void onAlbumSelected(ArrayList<String> paths);  
        public void onAlbumSelected(String path);
    } 
	
}
