/*
 * Callback interface that receives an Android Message.
 */
package unnamed;

import android.os.Message;

public interface MessageListener {
    void onMessage(Message msg);
}
