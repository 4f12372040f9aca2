// Stand-in for the chat SDK's chat room manager (com.hyphenate): joins always succeed and are remembered.
package com.hyphenate.chat;

import com.hyphenate.EMValueCallBack;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class EMChatRoomManager {
    final Set<String> joined = new CopyOnWriteArraySet<>();

    public void joinChatRoom(String roomId, EMValueCallBack<EMChatRoom> callback) {
        joined.add(roomId);
        callback.onSuccess(new EMChatRoom(roomId));
    }

    public void leaveChatRoom(String roomId) {
        joined.remove(roomId);
    }
}
