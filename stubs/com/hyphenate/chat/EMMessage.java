// Stand-in for the chat SDK's (com.hyphenate) message: type, chat type, sender, receiver, time, body.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

public class EMMessage {
    /**
     * Only text and command messages exist in this stub, while the chat SDK's Type also has IMAGE,
     * VIDEO, LOCATION, VOICE and FILE.
     */
    public enum Type { TXT, CMD }

    public enum ChatType { Chat, GroupChat, ChatRoom }

    final Type type;
    ChatType chatType = ChatType.Chat;
    String from, to;
    long msgTime = System.currentTimeMillis();
    EMMessageBody body;
    EMCallBack statusCallback;

    private EMMessage(Type type) {
        this.type = type;
    }

    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type);
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        EMMessage msg = new EMMessage(Type.TXT);
        msg.to = to;
        msg.body = new EMTextMessageBody(content);
        return msg;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMessageStatusCallback(EMCallBack callback) {
        statusCallback = callback;
    }

    @Override
    public String toString() {
        return "msg{from:" + from + ", to:" + to + ", " + type + ", body:" + body + "}";
    }
}
