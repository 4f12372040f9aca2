// Stand-in for the chat SDK's (com.hyphenate) chat room: the room a join answers with.
package com.hyphenate.chat;

public class EMChatRoom {
    final String id;

    EMChatRoom(String id) {
        this.id = id;
    }
}
