/*
 * Reports on the device's active network through the platform ConnectivityManager, which is
 * fetched from the application instance. Each call queries the current state afresh, and nothing
 * is cached between calls.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galravo.video.BaseApplication;

public class NetworkUtils {
    /**
     * 当前网络是不是WIFI
     *
     * @return true or false
     */
    public static boolean isWifi() {
        ConnectivityManager cm = (ConnectivityManager) BaseApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // Having no active network counts as not being on Wi-Fi.
        return active != null && active.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkConnected() {
        Context context = BaseApplication.getInstance();
        // Returns false when the application instance is not yet available, instead of failing.
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // An active network that reports itself unavailable still yields false.
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 获取当前网络类型
     *
     * @return "none"：没有网络   "wifi"：WIFI网络   "mobile"：移动网络
     */
    public static String getCurrentNetwork() {
        Context context = BaseApplication.getInstance();
        if (context == null) {
            return "none";
        }

        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        String netType = "";
        if (networkInfo == null) {
            netType = "none";
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = "wifi";
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            netType = "mobile";
        } else {
            netType = "none";
        }
        return netType;
    }
}
