// Stand-in for the chat SDK's (com.hyphenate) message body base class.
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
