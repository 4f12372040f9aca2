// Stand-in for the chat SDK's (com.hyphenate) connection listener.
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
