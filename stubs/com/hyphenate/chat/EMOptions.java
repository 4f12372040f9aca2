// Stand-in for the chat SDK's (com.hyphenate) client options.
package com.hyphenate.chat;

public class EMOptions {
    boolean acceptInvitationAlways = true;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }
}
