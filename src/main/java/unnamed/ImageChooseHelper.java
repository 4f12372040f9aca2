/*
 * Launches camera capture, picking from the system or in-app album, and system or in-app cropping,
 * then turns their results into file paths handed to ChooseCallback. The constructor runs
 * initParams, which creates two temp JPEG files under an "img" folder (the camera target and the
 * crop output) and registers an album receiver whose listener handles in-app picks. The host
 * activity must forward onActivityResult, where request code 0 is the camera, 1 the system album
 * and 2 either crop. A single path is either sent on to cropping or passed straight to the
 * callback, while a multi-pick list always skips cropping. onDestroy unregisters the receiver.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.galravo.video.BaseActivity;
import com.galravo.video.activity.album.AlbumBroadcastReceiver;
import com.galravo.video.model.CropModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 用于图片选择后的处理：包括拍照、相册、图片裁剪
 */
public class ImageChooseHelper {

    /**
     * Created in initParams; it stays null if temp file creation fails, and every use below checks
     * for null first.
     */
    private File mFileTakePhoto;/*拍照存放的文件*/
    /*裁剪后存放的文件*/
    private File mFileCrop;

    /**
     * Both start at DisplayUtils.dip2px(100) from initParams and are overwritten by
     * setOtherParams; they are read only when a crop starts.
     */
    private int mCropWidth;/*图片裁剪的宽*/
    private int mCropHeight;/*图片裁剪的高*/
    private boolean mIsNeedCrop = false;/*是否需要裁剪*/
    private boolean mUseSystemCrop = true;/*对于裁剪是否用系统自带的*/
    private boolean mUseSystemAlbum = true;/*从相册中选择时是否用系统自带的*/

    /**
     * Only the in-app crop receives this, through CropModel; the system crop always asks for a 1:1
     * aspect.
     */
    private float mRatio=1.0f;

    /**
     * Passed to the in-app album as the list already chosen; setChooseImgs replaces this reference
     * with the caller's own list.
     */
    private ArrayList<String> mChooseImgs = new ArrayList<>();
    private int mMaxCount=9;

    private AlbumBroadcastReceiver mAlbumBroadcastReceiver;

    private BaseActivity mContext;
    private ChooseCallback mChooseCallback;

    /**
     * The single-path overload carries a camera photo, a single album pick or a crop result; the
     * list overload carries in-app multi-picks.
     */
    public interface ChooseCallback {
        void onChooseOver(String path);
        void onChooseOver(ArrayList<String> chooseImgs);
    }

    /**
     * Construction already creates the temp files and registers the album receiver, so every
     * instance must be paired with a call to onDestroy.
     */
    public ImageChooseHelper(BaseActivity context, boolean isNeedCrop, ChooseCallback chooseCallback) {
        mContext = context;
        mIsNeedCrop = isNeedCrop;
        mChooseCallback = chooseCallback;
        initParams();
    }

    /**
     * Calling this again creates new temp files and a new registered receiver, replacing the
     * references held, so onDestroy only reaches the newest receiver.
     */
    public void initParams() {
        //----图片裁剪大小,涉及多个地方,所以这里初始化默认值,如果需要自定义请调用setOtherParams
        mCropWidth = DisplayUtils.dip2px(100);
        mCropHeight = DisplayUtils.dip2px(100);

        //-----创建拍照存放图片的文件
        String fileTakePhotoDir = null;
        // The external files dir is used when the SD card check passes, the internal files dir
        // otherwise; if the chosen dir is null, the path becomes the string "null" plus the
        // separator and "img".
        if (AppInstallUtils.isSDCardAvailable()) {
            if (mContext.getExternalFilesDir(null) != null) {
                fileTakePhotoDir = mContext.getExternalFilesDir(null).getPath();
            }
        } else {
            if (mContext.getFilesDir() != null) {
                fileTakePhotoDir = mContext.getFilesDir().getPath();
            }
        }
        Logger.e("ImageChooseHelper fileTakePhotoDir=", fileTakePhotoDir+ File.separator+"img");
        File f = new File(fileTakePhotoDir + File.separator+"img");
        // The mkdirs result is not checked; if the folder can't be made, createTempFile throws
        // IOException and is handled below.
        if (!f.exists()) {
            f.mkdirs();
        }
        try {
            // createTempFile puts a unique string between prefix and suffix (for example
            // phone<digits>.jpg), so each helper gets its own pair of files.
            mFileTakePhoto = File.createTempFile("phone", ".jpg", f);
            mFileCrop = File.createTempFile("crop", ".jpg", f);
            Logger.e("ImageChooseHelper"," mFileTakePhoto.getAbsolutePath()="+mFileTakePhoto.getAbsolutePath()
                    +" mFileCrop.getAbsolutePath()"+mFileCrop.getAbsolutePath());

        } catch (IOException e) {
            // On failure one or both file fields stay null; the camera and crop branches then skip
            // quietly instead of failing.
            e.printStackTrace();
            Logger.e("ImageChooseHelper"," initParams IOException");
        }

        mAlbumBroadcastReceiver = new AlbumBroadcastReceiver(mContext);
        mAlbumBroadcastReceiver.registerAlbumReceiver();
        // Single picks from the in-app album follow the same crop-or-callback rule as case 1 of
        // onActivityResult.
        mAlbumBroadcastReceiver.setAlbumSelectedListener(new AlbumBroadcastReceiver.OnAlbumSelectedListener() {
            @Override
            public void onAlbumSelected(String pathChoosedFile) {
                // An empty path is dropped with no callback.
                if (!StringUtils.isEmpty(pathChoosedFile)) {
                    if (mIsNeedCrop) {//进行裁剪
                        if (mUseSystemCrop) {//使用系统自带的裁剪
                            startSystemCrop(pathChoosedFile);
                        } else {
                            // The in-app crop writes to mFileCrop and returns with request code 2,
                            // so its result goes through case 2 of onActivityResult.
                            if (mFileCrop != null) {
                                customCropImage(pathChoosedFile, mFileCrop.getAbsolutePath());
                            }
                        }
                    } else {
                        notifyCallback(pathChoosedFile);
                    }
                }
            }

            @Override
            public void onAlbumSelected(ArrayList<String> paths) {
                // A multi-pick list bypasses cropping and the null checks of notifyCallback.
                if (mChooseCallback != null) {
                    mChooseCallback.onChooseOver(paths);
                }
            }
        });
    }


    /**
     * 显示图片选择的对话框
     */
    public void showChooseDialog() {
        // The first listener starts the camera; the second opens an album, and mUseSystemAlbum is
        // read at click time, so setOtherParams takes effect even after the dialog was built.
        DialogHelper.showChooseImageDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUseSystemAlbum) {
                    chooseImgFromSystemAlbum();
                } else {
                    chooseImgFromCustomAlbum();
                }
            }
        });
    }

    /**
     * 调用系统相机拍照
     */
    private void takePhoto() {
        try {
            Intent iTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full-size image to mFileTakePhoto. The result intent is never
            // read for request code 0.
            iTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTakePhoto));
            // Request code 0 must match case 0 of onActivityResult; any exception, including no
            // camera app, is caught and shown as a toast.
            mContext.startActivityForResult(iTakePhoto, 0);
        } catch (Exception e) {
            e.printStackTrace();
            mContext.showToast("无法使用相机拍照功能");
        }
    }

    /**
     * 自定义相册选择图片
     */
    public void chooseImgFromCustomAlbum() {
        // Started without a request code, so nothing comes back through onActivityResult; the
        // album receiver listener set up in initParams is the path for these picks.
        IntentLauncher.entryAlbumListActivity(mContext, mChooseImgs,mMaxCount);
    }

    /**
     * 使用系统相册选择图片
     */
    public void chooseImgFromSystemAlbum() {
        // return-data false asks for a content Uri in the result rather than bitmap data; case 1
        // of onActivityResult turns that Uri into a path.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        // If no app handles external images, the same intent is retried with the internal images
        // Uri; a second failure is only printed, with no message to the user.
        boolean invokeError = false;
        try {
            mContext.startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            invokeError = true;
        }
        if (invokeError) {
            try {
                intent.setAction(Intent.ACTION_PICK);
                intent.setData(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                mContext.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 使用系统裁剪图片
     *
     * @param pathChoosedFile 需要裁剪的图片路径
     */
    private void startSystemCrop(String pathChoosedFile) {
        // Does nothing when the path is empty or the crop file could not be created.
        if (!StringUtils.isEmpty(pathChoosedFile) && mFileCrop != null) {
            Intent intentCrop = new Intent("com.android.camera.action.CROP");
            intentCrop.setDataAndType(Uri.fromFile(new File(pathChoosedFile)), "image/*");
            intentCrop.putExtra("crop", "true");
            // The aspect is fixed at 1:1 here, while the output size comes from mCropWidth and
            // mCropHeight.
            intentCrop.putExtra("aspectX", 1);
            intentCrop.putExtra("aspectY", 1);
            intentCrop.putExtra("outputX", mCropWidth);
            intentCrop.putExtra("outputY", mCropHeight);
            // The cropped image goes to mFileCrop, which case 2 of onActivityResult reports as the
            // result.
            intentCrop.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileCrop));
            intentCrop.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intentCrop.putExtra("noFaceDetection", true);
            intentCrop.putExtra("return-data", true);
            intentCrop.putExtra("scale", true);
            // Request code 2 is shared with the in-app crop so that both finish in the same
            // branch.
            mContext.startActivityForResult(intentCrop, 2);
        }
    }

    /**
     * 使用自定义的裁剪图片的方法
     */
    public void customCropImage(String pathChoosedFile, String pathOutputFile) {
        // Both paths must be non-empty, otherwise no crop screen opens and no callback fires.
        if (!StringUtils.isEmpty(pathChoosedFile) && !StringUtils.isEmpty(pathOutputFile)) {
            CropModel cropModel = new CropModel();
            cropModel.pathChoosedFile = pathChoosedFile;
            cropModel.pathOutputFile = pathOutputFile;
            cropModel.width = mCropWidth;
            cropModel.height = mCropHeight;
            cropModel.ratio=mRatio;
            IntentLauncher.entryCropActivity(mContext, cropModel, 2);
        }
    }

    /**
     * 在Activity的onActivityResult中调用此方法
     * 拍照、选择相册都是这样做, 因此放在公共部分处理了部分了
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results and unknown request codes are ignored, so the callback is
        // never called for them.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0://相机拍照
                    // The camera has already written the photo into mFileTakePhoto via
                    // EXTRA_OUTPUT, so no data from the intent is needed.
                    if (mIsNeedCrop) {
                        if (mFileTakePhoto != null && mFileCrop != null) {
                            if (mUseSystemCrop) {
                                startSystemCrop(mFileTakePhoto.getAbsolutePath());
                            } else {
                                customCropImage(mFileTakePhoto.getAbsolutePath(), mFileCrop.getAbsolutePath());
                            }
                        }
                    } else {
                        if (mFileTakePhoto != null) {
                            notifyCallback(mFileTakePhoto.getAbsolutePath());
                        }
                    }
                    break;
                case 1://相册选择
                    Logger.e("ImageChooseHelper"," from album data="+data);
                    if (null != data) {
                        Uri originalUri = data.getData();
                        String pathChoosed = ImagePathUtils.getImageAbsolutePath(mContext,originalUri);
                        if (StringUtils.isEmpty(pathChoosed) && !StringUtils.isEmpty(data.getAction())) {
                            pathChoosed = Uri.parse(data.getAction()).getPath();
                        }
                        Logger.e("ImageChooseHelper"," from album pathChoosed="+pathChoosed);
                        if (!StringUtils.isEmpty(pathChoosed)) {
                            if (mIsNeedCrop) {//进行裁剪
                                if (mUseSystemCrop) {//使用系统自带的裁剪
                                    startSystemCrop(pathChoosed);
                                } else {
                                    if (mFileCrop != null) {
                                        customCropImage(pathChoosed, mFileCrop.getAbsolutePath());
                                    }
                                }
                            } else {
                                notifyCallback(pathChoosed);
                            }
                        }
                    }
                    break;
                case 2://系统自带的裁剪,不用判断是用户自定义的裁剪还是系统的自定义
                    // Reports mFileCrop whichever crop ran, since both were pointed at that file.
                    if (mFileCrop != null) {
                        notifyCallback(mFileCrop.getAbsolutePath());
                    }
                    break;
            }
        }
    }

    private void notifyCallback(String pathChoosedFile) {
        // Throws NullPointerException when either the callback or the path is null, unlike the
        // multi-pick listener, which just skips a null callback.
        if (mChooseCallback != null && pathChoosedFile != null) {
            mChooseCallback.onChooseOver(pathChoosedFile);
        } else {
            throw new NullPointerException("mChooseCallback is null,pathChoosedFile is null");
        }
    }

    /**
     * 设置其他的参数，如果不调用此方法将会使用默认值
     * @param useSystemAlbum true就表示使用系统相册，false就表示使用自定义相册
     * @param useSystemCrop true就表示使用系统裁剪，false就表示使用自定义裁剪
     */
    public void setOtherParams(boolean useSystemAlbum,boolean useSystemCrop,int cropWidth,int cropHeight){
        this.mUseSystemAlbum=useSystemAlbum;
        this.mUseSystemCrop=useSystemCrop;
        this.mCropWidth=cropWidth;
        this.mCropHeight=cropHeight;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes to it are seen by the next
     * in-app album launch.
     */
    public void setChooseImgs(ArrayList<String> chooseImgs){
        this.mChooseImgs=chooseImgs;
    }

    public void setMaxCount(int count){
        this.mMaxCount=count;
    }

    /**
     * Used only by customCropImage.
     */
    public void setRatio(float ratio){
        this.mRatio=ratio;
    }

    /**
     * Must be called from the host activity's onDestroy to undo the registration made in the
     * constructor.
     */
    public void onDestroy(){
        if(mAlbumBroadcastReceiver!=null){
            mAlbumBroadcastReceiver.unregisterAlbumReceiver();
        }
    }

}
