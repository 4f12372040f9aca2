/*
 * Redeclares TimeInterpolator's single method, with the NewApi lint warning suppressed.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public interface CompatInterpolator extends TimeInterpolator {

    @Override
    public float getInterpolation(float input);
}
