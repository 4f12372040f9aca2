// Stand-in for the chat SDK's chat manager (com.hyphenate): sends succeed while signed in, incoming messages come through receiveFromServer.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final EMChatRoomManager rooms;

    EMChatManager(EMChatRoomManager rooms) {
        this.rooms = rooms;
    }

    /** Nothing is stored on the device, so there is nothing to load. */
    public void loadAllConversations() {
    }

    public void addMessageListener(EMMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /** Signed out, the send fails with the SDK's USER_NOT_LOGIN (201). */
    public void sendMessage(EMMessage message) {
        if (message.from == null) message.from = EMClient.getInstance().currentUser;
        message.msgTime = System.currentTimeMillis();
        if (message.statusCallback == null) return;
        if (EMClient.getInstance().currentUser == null) message.statusCallback.onError(201, "User is not logged in");
        else message.statusCallback.onSuccess();
    }

    /** Stand-in hook: what the chat server pushes; room messages (ChatType.ChatRoom, to = room id) reach listeners only while that room is joined; TXT goes to onMessageReceived, CMD to onCmdMessageReceived, on the calling thread. */
    public void receiveFromServer(EMMessage... messages) {
        List<EMMessage> texts = new ArrayList<>(), cmds = new ArrayList<>();
        for (EMMessage m : messages) {
            if (m.chatType == EMMessage.ChatType.ChatRoom && !rooms.joined.contains(m.to)) continue;
            (m.type == EMMessage.Type.CMD ? cmds : texts).add(m);
        }
        for (EMMessageListener l : listeners) {
            if (!texts.isEmpty()) l.onMessageReceived(texts);
            if (!cmds.isEmpty()) l.onCmdMessageReceived(cmds);
        }
    }
}
