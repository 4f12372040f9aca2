/*
 * Converts between dp, sp and pixels using the application's display metrics, and reads the screen
 * size from an activity's default display. Conversions multiply or divide by density
 * (scaledDensity for sp), then add 0.5 before truncating so positive results round to the nearest
 * integer.
 */
package unnamed;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.galravo.video.BaseActivity;
import com.galravo.video.BaseApplication;

public class DisplayUtils {

    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
     */
    public static int dip2px(int dpValue) {
        // Any exception while reading the density falls back to returning the dp value
        // unconverted.
        try {
            final float scale = BaseApplication.getInstance().getResources().getDisplayMetrics().density;
            // For example, 30dp at density 2.75 gives 82.5 + 0.5 = 83.0, truncated to 83px.
            return (int) (dpValue * scale + 0.5f);
        } catch (Exception ex) {
        }
        return dpValue;
    }

    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
     */
    public static int dip2px(double dpValue) {
        try {
            final float scale = BaseApplication.getInstance().getResources().getDisplayMetrics().density;
            return (int) (dpValue * scale + 0.5);
        } catch (Exception ex) {
        }
        return (int) dpValue;
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(int pxValue) {
        // Unlike dip2px, this has no fallback, so an exception while reading the metrics reaches
        // the caller. For example, 90px at density 3 gives 30.5, truncated to 30dp.
        final float scale = BaseApplication.getInstance().getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
     */
    public static int px2sp(int pxValue) {
        // sp uses scaledDensity, which also reflects the user's font size setting, so this can
        // differ from px2dip for the same pixels.
        final float scale = BaseApplication.getInstance().getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 (sp)的单位 转成为 px(像素)
     */
    public static int sp2px(int spValue) {
        final float scale = BaseApplication.getInstance().getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(double pxValue) {
        final float scale = BaseApplication.getInstance().getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5);
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Activity context){
        // A null activity yields 1 rather than an exception.
        if(context == null)
            return 1;
        else{
            DisplayMetrics metric = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metric);
            return metric.heightPixels;
        }
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(BaseActivity context) {
        // Same as getScreenHeight: 1 for null, otherwise the display's width in pixels.
        if (context == null)
            return 1;
        else {
            DisplayMetrics metric = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metric);
            return metric.widthPixels;
        }
    }
}
