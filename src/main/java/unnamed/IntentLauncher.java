/*
 * Holds static, stateless helpers that each build an explicit Intent for one screen, attach extras
 * under string keys, and start it from the given activity. The receiving activity must read each
 * extra with the same key and type, or it gets the default value. Most helpers use startActivity;
 * the album grid and crop helpers use startActivityForResult with the caller's request code, so
 * their results come back to that caller's onActivityResult.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.galravo.video.BaseActivity;
import com.galravo.video.R;
import com.galravo.video.activity.WebViewActivity;
import com.galravo.video.activity.album.AlbumGridActivity;
import com.galravo.video.activity.album.AlbumListActivity;
import com.galravo.video.activity.course.CourseListActivity;
import com.galravo.video.activity.course.CoursePayActivity;
import com.galravo.video.activity.course.CoursePayResultActivity;
import com.galravo.video.activity.crop.CropActivity;
import com.galravo.video.activity.home.HomeActivity;
import com.galravo.video.activity.login.FirstLoginActivity;
import com.galravo.video.activity.login.ForgetPwdActivity;
import com.galravo.video.activity.login.LoginActivity;
import com.galravo.video.activity.login.SetPwdActivity;
import com.galravo.video.activity.login.SetUserInfoActivity;
import com.galravo.video.activity.setting.FeedBackActivity;
import com.galravo.video.activity.setting.SettingActivity;
import com.galravo.video.activity.setting.UpdateUserInfoActivity;
import com.galravo.video.activity.user.UserCenterActivity;
import com.galravo.video.model.AlbumModel;
import com.galravo.video.model.CropModel;
import com.galravo.video.play.VideoPlayActivity;

import java.util.ArrayList;

/**
 * Intent的工具方法封装(此类只做单纯的Intent跳转的处理,不做其他的管理)
 */
public class IntentLauncher {

    /***
     * 跳转到Home主界面
     */
    public static void entryHomeActivity(BaseActivity mContext) {
        Intent intent = new Intent(mContext, HomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing Home in the task
        // instead of stacking a second Home on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //重复开启会重用同一个页面
        mContext.startActivity(intent);
    }

    public static void entryUserCenter(BaseActivity mContext) {
        mContext.startActivity(new Intent(mContext, UserCenterActivity.class));
    }

    /**
     * Takes a plain Activity, unlike the other helpers; the keys "course_ID" and "product_ID" are
     * case-sensitive and must match what the player reads.
     */
    public static void entryLiveVideoActivity(Activity mContext,int courseId,int productId){
        Intent intent=new Intent(mContext, VideoPlayActivity.class);
        intent.putExtra("course_ID",courseId);
        intent.putExtra("product_ID",productId);
        mContext.startActivity(intent);
    }

    public static void entryLoginActivity(BaseActivity mContext) {
        mContext.startActivity(new Intent(mContext, LoginActivity.class));
    }

    public static void entryFirstLoginActivity(BaseActivity mContext) {
        mContext.startActivity(new Intent(mContext, FirstLoginActivity.class));
    }

    /**
     * Carries the registration code and phone forward; entrySetUserInfoActivity passes both on
     * again together with the password.
     */
    public static void entrySetPwdActivity(BaseActivity mContext, String regcode,String phone) {
        mContext.startActivity(new Intent(mContext, SetPwdActivity.class).putExtra("regcode",regcode)
                .putExtra("phone",phone));
    }

    public static void entrySetUserInfoActivity(BaseActivity mContext, String password, String regcode,String phone) {
        // The password goes under the key "pwd", not the parameter's name.
        mContext.startActivity(new Intent(mContext, SetUserInfoActivity.class).putExtra("pwd", password).putExtra("regcode", regcode)
                .putExtra("phone",phone));
    }

    public static void entryForgetPwdActivity(BaseActivity mContext){
        mContext.startActivity(new Intent(mContext, ForgetPwdActivity.class));
    }

    public static void entryAlbumListActivity(BaseActivity mContext, ArrayList<String> chooseimgs,int maxcount) {
        // Started without a request code, so no result returns to the caller here; the ArrayList
        // is stored through the Serializable overload of putExtra.
        mContext.startActivity(new Intent(mContext, AlbumListActivity.class).putExtra("chooseimgs", chooseimgs).putExtra("maxcount",maxcount));
    }

    public static void entryAlbumGridActivity(BaseActivity mContext, AlbumModel albumModel, ArrayList<String> chooseImgs,int maxcount,int requestCode) {
        // requestCode is chosen by the caller and comes back to mContext's onActivityResult along
        // with the grid's result.
        mContext.startActivityForResult(new Intent(mContext, AlbumGridActivity.class).putExtra("albummodel", albumModel).putExtra("chooseimgs", chooseImgs)
                .putExtra("maxcount",maxcount),requestCode);
    }

    public static void entryCoursePayActivity(BaseActivity mContext, long productId, float amount, String coursename,String warn) {
        // productId is stored as a long and amount as a float, so the pay screen must read them
        // with getLongExtra and getFloatExtra or it gets the defaults.
        mContext.startActivity(new Intent(mContext, CoursePayActivity.class).putExtra("productId", productId).putExtra("amount", amount)
                .putExtra("coursename",coursename).putExtra("warn",warn));
    }

    public static void entryCourseListActivity(BaseActivity mContext){
        mContext.startActivity(new Intent(mContext, CourseListActivity.class));
    }

    public static void entryCoursePayResultActivity(BaseActivity mContext,boolean isPaySuccess,String warn) {
        // The pay result screen reads the success flag under "ispaysuccess" and the message under
        // "warn".
        mContext.startActivity(new Intent(mContext, CoursePayResultActivity.class).putExtra("ispaysuccess", isPaySuccess)
                .putExtra("warn",warn));
    }

    public static void entryCropActivity(BaseActivity mContext, CropModel cropModel, int requestCode) {
        // ImageChooseHelper passes request code 2 here, so the crop result lands in its shared
        // crop branch.
        mContext.startActivityForResult(new Intent(mContext, CropActivity.class).putExtra("crop", cropModel), requestCode);
    }

    public static void entrySettingActivity(BaseActivity mContext){
        mContext.startActivity(new Intent(mContext, SettingActivity.class));
    }

    public static void entryUpdateUserInfoActivity(BaseActivity mContext){
        // overridePendingTransition must come right after startActivity to apply to this
        // transition.
        mContext.startActivity(new Intent(mContext, UpdateUserInfoActivity.class));
        //设置从下往上出现的动画
        mContext.overridePendingTransition(R.anim.slide_down_in, R.anim.slide_nomove);
    }

    public static void entryFeedBackActivity(BaseActivity mContext){
        mContext.startActivity(new Intent(mContext, FeedBackActivity.class));
    }

    public static void entryWebViewActivity(BaseActivity mContext,String title,String webUrl,boolean isReadTitle){
        // Three extras: the page title, the URL under "weburl", and the "isreadtitle" flag.
        mContext.startActivity(new Intent(mContext, WebViewActivity.class).putExtra("title",title)
                .putExtra("weburl",webUrl).putExtra("isreadtitle",isReadTitle));
    }
}
