/*
 * Builds the list of image folders on a pool thread from a single MediaStore query, then swaps the
 * result into the adapter on the UI thread. A tap passes the tapped folder, the current selection
 * and the limit on to the grid screen. The selection starts from the "chooseimgs" extra and is
 * replaced whenever the grid is cancelled with data, so the next folder opens with the latest
 * picks. The limit defaults to 9 when the caller passes none.
 */
package com.galravo.video.activity.album;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galravo.video.BaseActivity;
import com.galravo.video.R;
import com.galravo.video.model.AlbumModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import unnamed.AlbumListAdapter;
import unnamed.IntentLauncher;
import unnamed.ThreadPoolManager;

/**
 * The device's image folders (newest image first) with their counts. A folder opens
 * AlbumGridActivity; its pick arrives as the album broadcast, which also closes this screen,
 * while going back from the grid returns the current selection here.
 */
@SuppressWarnings("rawtypes")
public class AlbumListActivity extends BaseActivity {
    private static final int REQUEST_GRID = 1;
    /**
     * Only the UI thread changes this list, and the loader fills a private map first, so the
     * adapter never sees a half-built list.
     */
    private final ArrayList<AlbumModel> albums = new ArrayList<AlbumModel>();
    private AlbumListAdapter adapter;
    private ArrayList<String> chooseImgs;
    private int maxCount;
    private AlbumBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);
        setNaviHeadTitle("相册");
        // This is a raw cast of the serializable extra; a missing extra becomes an empty list, so
        // the grid always receives a non-null selection.
        chooseImgs = (ArrayList) getIntent().getSerializableExtra("chooseimgs");
        if (chooseImgs == null) {
            chooseImgs = new ArrayList<String>();
        }
        maxCount = getIntent().getIntExtra("maxcount", 9);

        ListView listView = findViewById(R.id.lvAlbum);
        adapter = new AlbumListAdapter(this, albums);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexing albums by position relies on the adapter showing the albums in the same
                // order as this list.
                IntentLauncher.entryAlbumGridActivity(mContext, albums.get(position), chooseImgs, maxCount, REQUEST_GRID);
            }
        });

        // the grid's pick goes to the caller's receiver; this one only closes the list
        receiver = new AlbumBroadcastReceiver(this, new AlbumBroadcastReceiver.OnAlbumSelectedListener() {
            @Override
            public void onAlbumSelected(ArrayList<String> paths) {
                finish();
            }

            @Override
            public void onAlbumSelected(String path) {
                finish();
            }
        });
        receiver.registerAlbumReceiver();
        loadAlbums();
    }

    private void loadAlbums() {
        showProgressBar();
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Folders are keyed by bucket id, and the map keeps the order in which they are
                // first seen. Rows arrive newest first, so the folder holding the most recent
                // image comes first and each folder's paths stay newest first. Example: rows A/x,
                // B/y, A/z give folder A with [x, z], then folder B with [y].
                final LinkedHashMap<String, AlbumModel> map = new LinkedHashMap<String, AlbumModel>();
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                            null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                    // A null cursor yields no folders and leads to the empty-list toast.
                    while (cursor != null && cursor.moveToNext()) {
                        String path = cursor.getString(0);
                        // A folder's name is taken from its first (newest) row only.
                        AlbumModel album = map.get(cursor.getString(1));
                        if (album == null) {
                            album = new AlbumModel();
                            album.albumName = cursor.getString(2);
                            map.put(cursor.getString(1), album);
                        }
                        album.albumImages.add(path);
                    }
                } catch (Exception e) {
                    // A failure in the middle of the query keeps the folders read so far; the
                    // finally block closes the cursor either way.
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // The views and the adapter may only be touched on the UI thread, hence the hop
                // back before the list is replaced.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                        albums.clear();
                        albums.addAll(map.values());
                        adapter.notifyDataSetChanged();
                        if (albums.isEmpty()) {
                            showToast("没有找到图片");
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // back from the grid keeps its selection for the next folder
        if (requestCode == REQUEST_GRID && resultCode == Activity.RESULT_CANCELED && data != null) {
            ArrayList<String> selected = data.getStringArrayListExtra("chooseimgs");
            if (selected != null) {
                chooseImgs = selected;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the screen.
        receiver.unregisterAlbumReceiver();
        super.onDestroy();
    }
}
