/*
 * Static text helpers with no shared state. The image URL builders append a single processing
 * query and return null or empty input unchanged; the others check, color or format text.
 */
package unnamed;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtils {
    private static final Pattern NUM_LETTER_CHINESE = Pattern.compile("[0-9a-zA-Z\u4e00-\u9fa5]*");

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True when the text holds only digits, letters and Chinese.
     */
    public static boolean isNumAndLetterChinese(CharSequence source) {
        return source != null && NUM_LETTER_CHINESE.matcher(source).matches();
    }

    /**
     * 七牛图片按宽高缩放裁剪
     */
    public static String replaceURL(String url, int width, int height) {
        if (isEmpty(url)) return url;
        // E.g. width 200 and height 100 append ?imageView2/1/w/200/h/100 to the URL.
        return url + "?imageView2/1/w/" + width + "/h/" + height;
    }

    /**
     * 七牛图片缩放裁剪到宽高后高斯模糊，radius和sigma为模糊半径和标准差
     */
    public static String getQiNiuCropAndBlurImageUrl(String url, int width, int height, int radius, int sigma) {
        if (isEmpty(url)) return url;
        // E.g. 300, 200, radius 10, sigma 5 append
        // ?imageMogr2/thumbnail/!300x200r/gravity/Center/crop/300x200/blur/10x5.
        return url + "?imageMogr2/thumbnail/!" + width + "x" + height + "r/gravity/Center/crop/" + width + "x" + height
                + "/blur/" + radius + "x" + sigma;
    }

    /**
     * text中[start, end)的字显示为color
     */
    public static void setTextWithDiffrentColor(TextView textView, String text, int start, int end, int color) {
        if (textView == null || text == null) return;
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Out-of-range or empty ranges skip the span but the plain text is still set, e.g. start 2
        // and end 2 color nothing.
        if (start >= 0 && start < end && end <= text.length()) {
            builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(builder);
    }

    /**
     * 秒数格式化为 mm:ss，满一小时为 HH:mm:ss
     */
    public static String formatSeconds(int seconds) {
        // E.g. 3725 gives h 1, m 2, s 5 and prints 01:02:05, while 125 prints 02:05. Hours are not
        // capped, so 360000 seconds prints 100:00:00.
        int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return h > 0 ? String.format("%02d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
    }
}
