/*
 * Receives a Bitmap produced by an asynchronous image load.
 */
package unnamed;

import android.graphics.Bitmap;

public interface BitmapCallback {

    void handler(Bitmap bitmap);

}
