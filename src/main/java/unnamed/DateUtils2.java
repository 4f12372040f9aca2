/*
 * Creates a new SimpleDateFormat on each call, since that class is not thread-safe, and uses the
 * default locale and time zone.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化
 */
public class DateUtils2 {

    /**
     * 毫秒时间戳按format格式化，如 "yyyy-MM-dd HH:mm:ss"
     */
    public static String getStringByFormat(long milliseconds, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(milliseconds));
    }
}
