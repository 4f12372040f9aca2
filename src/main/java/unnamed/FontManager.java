/*
 * Lazily loads one typeface from the app's assets and applies it to TextViews through a
 * process-wide singleton. getInstance creates the instance on its first call, setTypeface loads
 * the font on its first non-null view, and onDestroy drops both so the next getInstance starts
 * fresh.
 */
package unnamed;

import android.graphics.Typeface;
import android.widget.TextView;

import com.galravo.video.BaseApplication;

/**
 * Shares the digit typeface from assets among the views that show times and prices.
 */
public class FontManager {
    private static FontManager instance;
    private Typeface typeface;

    public static synchronized FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    public void setTypeface(TextView textView) {
        if (textView == null) return;
        if (typeface == null) {
            typeface = Typeface.createFromAsset(BaseApplication.getInstance().getAssets(), "fonts/font_h.ttf");
        }
        textView.setTypeface(typeface);
    }

    public void onDestroy() {
        typeface = null;
        instance = null;
    }
}
