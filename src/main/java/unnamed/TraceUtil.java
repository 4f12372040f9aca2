package unnamed;

import android.annotation.TargetApi;
import android.os.Trace;

public final class TraceUtil {

    public static void beginSection(String sectionName) {
        // android.os.Trace exists only from API 18; older devices skip sections silently.
        if (SdkVersion.sdkInt >= 18) {
            beginTrace(sectionName);
        }
    }

    /**
     * Must pair with beginSection on the same thread.
     */
    public static void endSection() {
        if (SdkVersion.sdkInt >= 18) {
            endTrace();
        }
    }

    @TargetApi(18)
    private static void beginTrace(String sectionName) {
        Trace.beginSection(sectionName);
    }

    @TargetApi(18)
    private static void endTrace() {
        Trace.endSection();
    }

}
