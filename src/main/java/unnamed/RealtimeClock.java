/*
 * Supplies elapsed time since boot, including deep sleep, in milliseconds.
 */
package unnamed;

import android.os.SystemClock;

public final class RealtimeClock implements ElapsedClock {

    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

}
