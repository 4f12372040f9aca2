package unnamed;

import android.os.Build;

public final class SdkVersion {

    /**
     * API level of the running device.
     */
    public static final int sdkInt = Build.VERSION.SDK_INT;
}
