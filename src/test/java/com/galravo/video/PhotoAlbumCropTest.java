/*
 * Runs the photo viewer, the album picker and the crop screen end to end under Robolectric,
 * starting each from Home. MediaProvider, registered under MediaStore.AUTHORITY, answers image
 * queries with rows that image() adds, so the album screens list PNG files the test has just
 * written. Picks reach the test through an ImageChooseHelper whose callback appends to chosen. In
 * the crop flow the result reaches that callback only after the test hands it to the helper's
 * onActivityResult.
 */
package com.galravo.video;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.galravo.video.activity.PhotoViewActivity;
import com.galravo.video.activity.album.AlbumGridActivity;
import com.galravo.video.activity.album.AlbumListActivity;
import com.galravo.video.activity.crop.CropActivity;
import com.galravo.video.activity.home.HomeActivity;
import com.galravo.video.model.AlbumModel;
import com.galravo.video.widget.photoview.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.ApiUrls;
import unnamed.ImageChooseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Photo viewer, custom album pick and custom crop; nothing in the app offers them yet, so the
 * tests start them from Home the way their callers are meant to (ImageChooseHelper, the viewer's intent). */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumCropTest {
    /**
     * A new driver is made for each test and stopped in tearDown.
     */
    private AppDriver driver;
    private HomeActivity home;
    /**
     * Callback results in arrival order: a String for a single pick and one ArrayList<String> for
     * a whole multi-pick, so assertions check both shape and count.
     */
    private final List<Object> chosen = new ArrayList<>();

    /** The device's media store: image rows the test inserts, answered as the system provider would. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows in insertion order; the id that insert returns is the 1-based position in this
         * list.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Sorts a copy, so a query never reorders the stored rows.
            List<ContentValues> sorted = new ArrayList<>(rows);
            if (order != null) {
                // The order is read as "column [DESC]": the first token is the key, read with
                // getAsLong, and a second token of DESC reverses it; "date_modified DESC" puts the
                // largest time first. Selection and args are ignored, so every row comes back
                // whatever the query filters on.
                String[] by = order.split(" ");
                Comparator<ContentValues> c = Comparator.comparing(v -> v.getAsLong(by[0]));
                sorted.sort(by.length > 1 && by[1].equalsIgnoreCase("DESC") ? c.reversed() : c);
            }
            // Cursor columns follow the caller's projection; a projected column that a row lacks
            // comes back as null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues v : sorted) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) row[i] = v.get(projection[i]);
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The third insert, for example, returns the table uri with /3 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports the same image type.
            return "image/*";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        driver = new AppDriver();
        // Registered before Home starts, so Home and the album screens it opens query this
        // provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        home = AppDriver.startApp(HomeActivity.class);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** A w x h PNG, listed in the media store. */
    private String image(String folder, String name, int w, int h, long modified) throws Exception {
        // The file goes in a subfolder named after the album, under the app's external files dir;
        // the caller's modified value is stored as DATE_MODIFIED, the column the provider can sort
        // on.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), folder + "/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        // Every image of one folder gets the same bucket id, folder.hashCode(), so they group into
        // one album.
        row.put(MediaStore.Images.Media.BUCKET_ID, folder.hashCode());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder);
        row.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file.getPath();
    }

    private ImageChooseHelper chooser(boolean crop) {
        // The crop flag goes straight to the helper; both callback overloads only record what they
        // get.
        return new ImageChooseHelper(home, crop, new ImageChooseHelper.ChooseCallback() {
            @Override
            public void onChooseOver(String path) {
                chosen.add(path);
            }

            @Override
            public void onChooseOver(ArrayList<String> paths) {
                chosen.add(paths);
            }
        });
    }

    /** The album screen's folders once loaded, opening the one named. */
    private static AlbumGridActivity openFolder(AlbumListActivity albums, String name) {
        ListView list = albums.findViewById(R.id.lvAlbum);
        // Waits until at least one album row is drawn, then clicks each adapter position whose
        // albumName matches, passing the child view at that same index.
        AppDriver.waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((AlbumModel) list.getAdapter().getItem(i)).albumName))
                list.performItemClick(list.getChildAt(i), i, i);
        return AppDriver.follow(albums, AlbumGridActivity.class);
    }

    private static void tap(GridView grid, int position) {
        // No view is passed; the grid's listener gets only the position and id.
        grid.performItemClick(null, position, position);
    }

    private static Bitmap shown(ImageView view) {
        Drawable d = view.getDrawable();
        // After a crossfade, layer 1 holds the loaded image. A Glide or plain bitmap drawable
        // yields its bitmap; anything else, such as a placeholder, gives null, so waits treat that
        // page as not loaded.
        if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
        if (d instanceof GlideBitmapDrawable) return ((GlideBitmapDrawable) d).getBitmap();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static boolean dotOn(LinearLayout dots, int i) {
        // A dot counts as on only when its GradientDrawable's fill equals this exact ARGB value;
        // any other child type fails the cast.
        return ((GradientDrawable) ((ImageView) dots.getChildAt(i)).getDrawable()).getColor().getDefaultColor() == 0xFFFFD400;
    }

    @Test
    public void viewerShowsLocalAndRemoteImagesWithDotsFollowingThePage() throws Exception {
        String local = image("Camera", "a.png", 300, 200, 1);
        // The remote image is expected to decode 64 pixels wide, which tells it apart from the
        // 300-pixel-wide local file.
        String remote = ApiUrls.currentBaseUrl + "images/cover_101.png";
        // selectIndex 1 opens on the remote page; the dot assertions below depend on it.
        home.startActivity(new Intent(home, PhotoViewActivity.class)
                .putStringArrayListExtra("imagelist", new ArrayList<>(Arrays.asList(local, remote)))
                .putExtra("showType", 2).putExtra("selectIndex", 1));
        PhotoViewActivity viewer = AppDriver.follow(home, PhotoViewActivity.class);
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        // Pager children need not be in page order, so pages are told apart by bitmap width rather
        // than index; a page counts only once its spinner is gone.
        AppDriver.waitFor(() -> {
            Set<Integer> widths = new HashSet<>();
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                Bitmap b = shown(page.findViewById(R.id.photoView));
                if (b != null && page.findViewById(R.id.loadingPb).getVisibility() == View.GONE) widths.add(b.getWidth());
            }
            return widths.contains(300) && widths.contains(64);
        });
        LinearLayout dots = viewer.findViewById(R.id.llPoint);
        assertEquals(View.VISIBLE, dots.getVisibility());
        // One dot per image; with selectIndex 1, dot 1 is the lit one.
        assertEquals(2, dots.getChildCount());
        assertTrue(dotOn(dots, 1) && !dotOn(dots, 0));
        // Turning the page moves the lit dot to the new page.
        pager.setCurrentItem(0);
        assertTrue(dotOn(dots, 0) && !dotOn(dots, 1));

        PhotoView photo = pager.getChildAt(0).findViewById(R.id.photoView);
        // A long click is consumed but leaves the viewer open; a single tap closes it.
        assertTrue(photo.performLongClick());
        assertFalse(viewer.isFinishing());
        photo.performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void anAppWideAlbumBroadcastIsNotTakenAsAPick() {
        // The helper must exist with a max count for a pick to be possible; the broadcast uses the
        // receiver's action name and pick extras, yet the callback must stay empty.
        chooser(false).setMaxCount(1);
        home.sendBroadcast(new Intent("com.galravo.video.activity.album.AlbumBroadcastReceiver")
                .putExtra("maxcount", 1).putExtra("path", "/sdcard/a.png"));
        AppDriver.waitFor(() -> true);
        assertTrue(chosen.isEmpty());
    }

    @Test
    public void customAlbumPickGoesThroughTheCustomCropToAFileOfTheAskedSize() throws Exception {
        // Two images in Camera and one in Screenshots; the modified times 1, 2 and 3 give them
        // distinct dates.
        image("Camera", "old.png", 300, 200, 1);
        image("Camera", "new.png", 600, 300, 2);
        image("Screenshots", "s.png", 100, 100, 3);
        ImageChooseHelper chooser = chooser(true);
        // Ratio 1.5 equals 150 / 100, the last two values here and the output size asserted at the
        // end.
        chooser.setOtherParams(false, false, 150, 100);
        chooser.setRatio(1.5f);
        chooser.setMaxCount(1);
        chooser.showChooseDialog();
        // Picks the album option of the dialog the helper just showed.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvFromAlbum).performClick();

        AlbumListActivity albums = AppDriver.follow(home, AlbumListActivity.class);
        // Camera's label counts two images and Screenshots' label one.
        AppDriver.waitFor(() -> AppDriver.visibleTexts(albums).contains("2张图片"));
        assertTrue(AppDriver.visibleTexts(albums).containsAll(Arrays.asList("Screenshots", "1张图片", "Camera")));
        AlbumGridActivity grid = openFolder(albums, "Camera");
        // With a max of one, the bottom bar is hidden and a single tap closes both album screens.
        assertEquals(View.GONE, grid.findViewById(R.id.bottomBar).getVisibility());
        tap(grid.findViewById(R.id.gridView), 0);
        AppDriver.waitFor(() -> albums.isFinishing());
        assertTrue(grid.isFinishing());

        CropActivity crop = AppDriver.follow(home, CropActivity.class);
        // Confirming before the crop layout has a width would crop from an unmeasured view, so the
        // test waits for layout first.
        AppDriver.waitFor(() -> crop.findViewById(R.id.cropLayout).getWidth() > 0);
        ((Toolbar) crop.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(R.id.base_menu_first, 0);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(crop).getResultCode());
        // The crop's result goes to Home, so nothing reaches the callback until the helper is
        // handed the result.
        assertTrue(chosen.isEmpty());
        // the screen holding the helper hands its results on, as the helper asks
        chooser.onActivityResult(2, Shadows.shadowOf(crop).getResultCode(), Shadows.shadowOf(crop).getResultIntent());

        assertEquals(1, chosen.size());
        // The single pick is a path string; the file it names must be 150 x 100 pixels.
        Bitmap out = BitmapFactory.decodeFile((String) chosen.get(0));
        assertEquals(150, out.getWidth());
        assertEquals(100, out.getHeight());
    }

    @Test
    public void multiPickStopsAtTheLimitAndFinishReturnsTheList() throws Exception {
        // Modified times 3, 2, 1 make a the newest and c the oldest.
        String a = image("Camera", "a.png", 100, 100, 3);
        String b = image("Camera", "b.png", 100, 100, 2);
        image("Camera", "c.png", 100, 100, 1);
        ImageChooseHelper chooser = chooser(false);
        chooser.setOtherParams(false, true, 100, 100);
        chooser.setMaxCount(2);
        // Opens the album screens directly, without the choose dialog.
        chooser.chooseImgFromCustomAlbum();

        AlbumListActivity albums = AppDriver.follow(home, AlbumListActivity.class);
        AlbumGridActivity grid = openFolder(albums, "Camera");
        GridView cells = grid.findViewById(R.id.gridView);
        Button finish = grid.findViewById(R.id.finishBtn);
        LinearLayout row = grid.findViewById(R.id.selectLayout);
        // The finish label shows picked/max; with nothing picked it is disabled.
        assertEquals("完成(0/2)", finish.getText().toString());
        assertFalse(finish.isEnabled());
        tap(cells, 0);
        tap(cells, 1);
        // The third tap exceeds the max of 2: a toast refuses it, the count stays 2, and the
        // selection row keeps one thumbnail per pick.
        tap(cells, 2);
        assertEquals("最多能选取2张照片", ShadowToast.getTextOfLatestToast());
        assertEquals("完成(2/2)", finish.getText().toString());
        assertEquals(2, row.getChildCount());
        // Tapping a thumbnail drops that pick; tapping cell 1 again re-adds it.
        row.getChildAt(1).performClick();
        assertEquals(1, row.getChildCount());
        tap(cells, 1);
        finish.performClick();
        AppDriver.waitFor(() -> !chosen.isEmpty());
        // Cells 0 and 1 give [a, b], so the grid must list Camera newest first; the list arrives
        // as one element through the list overload.
        assertEquals(Arrays.asList(new ArrayList<>(Arrays.asList(a, b))), chosen);
        assertTrue(grid.isFinishing() && albums.isFinishing());
    }
}
