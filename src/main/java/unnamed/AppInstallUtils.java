/*
 * Static queries about installed packages, the app's version name, the SDK level and external
 * storage, plus a switch for WebView debugging.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebView;

import com.galravo.video.BaseApplication;

/**
 * 应用与系统环境信息
 */
public class AppInstallUtils {

    /**
     * A package counts as installed when the package manager finds it; the not-found exception is
     * the absent case and yields false.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isWeChatAvailable(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    public static boolean isQQClientAvailable(Context context) {
        return isInstalled(context, "com.tencent.mobileqq");
    }

    public static String getVersionName() {
        Context context = BaseApplication.getInstance();
        try {
            // Uses the application instance rather than a passed context; the not-found case
            // yields an empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isSDCardAvailable() {
        // Only the fully mounted read-write state counts; read-only or removed storage gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Turns WebView remote debugging on or off for the pages loaded from url's server.
     */
    public static void setWebViewDebug(boolean debug, String url) {
        // Below API 19 nothing happens; the flag set here covers every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(debug);
            Logger.d("AppInstallUtils", "WebView debug " + debug + " for " + url);
        }
    }
}
