/*
 * Every logging method has an empty body, so any call logs nothing and its arguments are
 * discarded.
 */
package unnamed;

public class Logger {

    public static void e(String tag, Throwable e) {//try-catch中使用
    }

    public static void e(String tag, String msg) {
    }

    public static void w(String tag, Throwable e) {
    }

    public static void w(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }


}
