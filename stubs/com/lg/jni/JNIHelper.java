// Stand-in for the native key library (com.lg.jni): it gives no key.
package com.lg.jni;

public class JNIHelper {
    public static String k(String s) {
        return null;
    }

    public static String kd(String s) {
        return null;
    }
}
