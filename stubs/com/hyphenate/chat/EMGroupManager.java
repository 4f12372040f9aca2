// Stand-in for the chat SDK's group manager (com.hyphenate): the app uses no groups.
package com.hyphenate.chat;

public class EMGroupManager {
    /** Nothing is stored on the device, so there is nothing to load. */
    public void loadAllGroups() {
    }
}
