/*
 * Sizes a VideoView and places the view with id periscope for three layouts: portrait, full
 * landscape, and landscape with a right-hand strip left free. Screen sizes come from DisplayUtils.
 * It also shows the signed-in-elsewhere dialog, which logs out and returns to the login screen.
 * One instance is shared through getInstance until onDestroy clears it.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galravo.video.BaseActivity;
import com.galravo.video.R;
import com.galravo.video.play.VideoView;

public class VideoDisplayHelper {

    private static VideoDisplayHelper instance;

    public static VideoDisplayHelper getInstance(){
        if(instance==null){
            instance = new VideoDisplayHelper();
        }
        return  instance;
    }

    /**
     * Portrait uses the full screen width at 16:9, e.g. width 1080 gives 1080*9/16 = 607 after
     * integer division. The size is applied only to a VideoView. The periscope view's params must
     * be RelativeLayout params for the cast, and its right and bottom margins are zeroed.
     */
    public  void resetDisplay(View view){
        int screenWidth = DisplayUtils.getScreenWidth((BaseActivity) view.getContext());
        int screenHeight = screenWidth*9/16;
        if(view instanceof VideoView){
            ((VideoView) view).resetSize(screenWidth,screenHeight);
        }
        View areaView = ((Activity) view.getContext()).findViewById(R.id.periscope);
        if(areaView!=null){
            RelativeLayout.LayoutParams liveParams = (RelativeLayout.LayoutParams)areaView.getLayoutParams();
            if(liveParams!=null){
                liveParams.rightMargin = 0;
                liveParams.bottomMargin = 0;
                areaView.setLayoutParams(liveParams);
            }
        }
    }

    public  void resetDisplay4Land(VideoView view){
        BaseActivity activity = (BaseActivity) view.getContext();
        int screenWidth = DisplayUtils.getScreenWidth(activity);
        ViewGroup.LayoutParams  params = view.getLayoutParams();
        // The resize is skipped when the view is already as wide as the screen, so repeated calls
        // do not lay it out again.
        if(params==null || params.width!=screenWidth) {
            int screenHeight = DisplayUtils.getScreenHeight(activity);
            view.resetSize(screenWidth, screenHeight);
            View areaView = activity.findViewById(R.id.periscope);
            if (areaView != null) {
                RelativeLayout.LayoutParams liveParams = (RelativeLayout.LayoutParams) areaView.getLayoutParams();
                if (liveParams != null) {
                    liveParams.rightMargin = 0;
                    liveParams.bottomMargin = 0;
                    areaView.setLayoutParams(liveParams);
                }
            }
        }
    }

    public void resetDisplay4ProblemLand(VideoView view) {
        final BaseActivity activity = (BaseActivity) view.getContext();
        int screenWidth = DisplayUtils.getScreenWidth(activity);
        int screenHeight = DisplayUtils.getScreenHeight(activity);
        // Leaves a dp_160 strip on the right and keeps the screen's aspect ratio; e.g. a 1920x1080
        // screen with dp_160 at 480 px gives 1440 wide and 1440*1080/1920 = 810 high.
        int videoWidth = screenWidth - activity.getResources().getDimensionPixelOffset(R.dimen.dp_160);
        int showHeight = videoWidth * screenHeight / screenWidth;
        view.resetSize(videoWidth, showHeight);

        View areaView = activity.findViewById(R.id.periscope);
        if (areaView != null) {
            RelativeLayout.LayoutParams liveParams = (RelativeLayout.LayoutParams) areaView.getLayoutParams();
            if (liveParams != null) {
                // Moves the periscope view clear of the strip and centers it vertically; in that
                // example the bottom margin is (1080 - 810) / 2 = 135 px.
                liveParams.rightMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen.dp_160);
                liveParams.bottomMargin = (screenHeight - showHeight) / 2;
                areaView.setLayoutParams(liveParams);
            }
        }
    }

    public void anotherDeviceLoginHandler(final BaseActivity baseActivity){
        DialogHelper.show(baseActivity,
                "提示", "您的帐号已在其他设备登录，请检测后重新登录", "确认",
                new DialogHelper.OnDialogButtonClickListener() {

                    @Override
                    public void onClick(Dialog dialog) {
                        // Logs out, clears this helper, finishes the activity and then opens the
                        // login screen, using the same activity reference after finish.
                        PreferenceHelper.exitLogin();
                        VideoDisplayHelper.this.onDestroy();
                        baseActivity.finish();
                        IntentLauncher.entryLoginActivity(baseActivity);
                    }
                }, "", null);
    }
    public void onDestroy(){
        instance = null;
    }
}
