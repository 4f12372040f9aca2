/*
 * Full-screen transparent popup built from a layout, with a title, a message, up to three buttons
 * and an optional progress bar. Setters return this for chaining. show waits for the activity
 * window to be attached before displaying, and outside touches never cancel the popup.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galravo.video.R;

@SuppressWarnings("unused")
public class UpdateDialog extends BasePopupWindow {
    private TextView secondButton;
    private ProgressBar progressBar;

	public UpdateDialog(Context context) {
		super(context);
		View v = LayoutInflater.from(context).inflate(R.layout.layout_popupwindow, null);
		// Consuming every touch on the content area keeps those touches from reaching the views
		// behind it.
		v.findViewById(R.id.pop_content).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		setContentView(v);

		// MATCH_PARENT in both directions with a transparent background lets the layout draw its
		// own dimmed backdrop over the whole window.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelOnTouchOutside(false);
		setFocusable(true);
	}

	public void show() {
		try {
			// context must be an Activity; any exception, including a failed cast, is printed and
			// the popup is not shown.
			final View view = ((Activity) context).getWindow().getDecorView();
			// A null window token means the decor view is not attached yet, and showAtLocation
			// needs an attached window.
			if (view.getWindowToken() != null) {
				showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
			} else {
				// the window is not attached yet: show once it is about to be drawn
				view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// Removed first, so the popup is shown only once, on the first draw pass.
						view.getViewTreeObserver().removeOnPreDrawListener(this);
						showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
						return true;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	public void showProgress(int max, int progress){
		if(progressBar == null)
			progressBar = getContentView().findViewById(R.id.popup_progress);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setMax(max);
		progressBar.setProgress(progress);
	}

	public UpdateDialog setTitle(String title) {
		// An empty or null title leaves the layout's text in place; setMessage follows the same
		// rule.
		if (!TextUtils.isEmpty(title)) {
			TextView v = getContentView().findViewById(R.id.pop_title);
			v.setText(title);
		}
		return this;
	}

	public UpdateDialog setMessage(String text) {
		if (!TextUtils.isEmpty(text)) {
			TextView v = getContentView().findViewById(R.id.pop_message);
			v.setText(text);
		}
		return this;
	}

	public UpdateDialog setFirstButton(String text, View.OnClickListener click) {
		TextView v = getContentView().findViewById(R.id.pop_first_btn);
		v.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(text))
			v.setText(text);
		if (click != null)
			v.setOnClickListener(click);
		return this;
	}

	public UpdateDialog setSecondButton(String text, View.OnClickListener click) {
		// Looked up once and cached, and the first call also reveals the divider. A null click
		// keeps the previous listener, so callers can change only the text.
		if(secondButton == null) {
			secondButton = getContentView().findViewById(R.id.pop_second_btn);
			secondButton.setVisibility(View.VISIBLE);
			getContentView().findViewById(R.id.pop_line1).setVisibility(View.VISIBLE);
		}

		if (!TextUtils.isEmpty(text))
			secondButton.setText(text);
		if (click != null)
			secondButton.setOnClickListener(click);
		return this;
	}

	public UpdateDialog setThirdButton(String text, View.OnClickListener click) {
		TextView v = getContentView().findViewById(R.id.pop_third_btn);
		v.setVisibility(View.VISIBLE);
        getContentView().findViewById(R.id.pop_line2).setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(text))
			v.setText(text);
		if (click != null)
			v.setOnClickListener(click);
		return this;
	}

	@Override
    public UpdateDialog setCancelOnTouchOutside(boolean touchable) {
		super.setCancelOnTouchOutside(touchable);
		return this;
	}

    /**
     * A focusable popup receives key events, so the back key can dismiss it; a non-focusable one
     * lets back reach the activity. Takes effect when set before show.
     */
    public UpdateDialog setCancelOnBackEvent(boolean isCancel){
        if(isCancel){
            setFocusable(true);
        }else{
            setFocusable(false);
        }
        return this;
    }
}
