package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.PopupWindow;

/**
 * PopupWindow base keeping its context; touches outside close it unless turned off.
 */
public class BasePopupWindow extends PopupWindow {
    protected Context context;

    public BasePopupWindow(Context context) {
        super(context);
        this.context = context;
        // a background is needed for outside touches to reach the popup
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public BasePopupWindow setCancelOnTouchOutside(boolean touchable) {
        setOutsideTouchable(touchable);
        return this;
    }
}
