/*
 * Wraps platform trace sections so callers can mark a begin and an end without checking the API
 * level; below JELLY_BEAN_MR2 both calls do nothing.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Trace;

public final class TraceUtil {

    public static void beginSection(String sectionName) {
        if (SdkVersion.sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            beginTrace(sectionName);
        }
    }

    public static void endSection() {
        if (SdkVersion.sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            endTrace();
        }
    }

    /**
     * Trace is touched only inside these annotated helpers, which run only after the version
     * check; begin and end calls must pair up on the same thread.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void beginTrace(String sectionName) {
        Trace.beginSection(sectionName);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void endTrace() {
        Trace.endSection();
    }

}
