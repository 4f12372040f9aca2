// Stand-in for the chat SDK's client (com.hyphenate): in-process, no server. Sign-in always succeeds.
package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMClient {
    private static final EMClient instance = new EMClient();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final EMChatRoomManager chatroomManager = new EMChatRoomManager();
    private final EMChatManager chatManager = new EMChatManager(chatroomManager);
    private final EMGroupManager groupManager = new EMGroupManager();
    volatile String currentUser;

    public static EMClient getInstance() {
        return instance;
    }

    /** No server to configure: the stand-in needs no setup. */
    public void init(Context context, EMOptions options) {
    }

    public void setDebugMode(boolean debugMode) {
    }

    public void login(String userName, String password, EMCallBack callback) {
        currentUser = userName;
        for (EMConnectionListener l : connectionListeners) l.onConnected();
        callback.onSuccess();
    }

    public int logout(boolean unbindToken) {
        currentUser = null;
        chatroomManager.joined.clear();
        return 0;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) connectionListeners.add(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMChatRoomManager chatroomManager() {
        return chatroomManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    /** Stand-in hook: the server drops the connection with errorCode (206 = signed in on another device, 207 = account removed); each connection listener gets onDisconnected(errorCode) on the calling thread. */
    public void disconnectFromServer(int errorCode) {
        if (errorCode == 206 || errorCode == 207) logout(false);
        for (EMConnectionListener l : connectionListeners) l.onDisconnected(errorCode);
    }
}
