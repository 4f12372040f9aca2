/*
 * Shows the host layout's "not logged in" overlay and, on the first pre-draw, sizes its background
 * to the full screen width at a 750:880 aspect ratio. Taps on the login button are sent to the
 * activity's redirectToLogin. init must run first: showNoLoginPage and hideNoLoginPage do nothing
 * until it has found the overlay view.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galravo.video.BaseActivity;
import com.galravo.video.R;

public class NoLoginView
{
    private View noLoginView;

    public void init(final BaseActivity context)
    {
        this.noLoginView = context.findViewById(R.id.layout_no_login);
        this.noLoginView.setVisibility(View.VISIBLE);
        final View bgView = this.noLoginView.findViewById(R.id.id_nologin_bg);
        bgView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // The listener is removed on its first call, so the sizing runs once and does not
                // repeat on later frames.
                bgView.getViewTreeObserver().removeOnPreDrawListener(this);
                final int ivWidth = DisplayUtils.getScreenWidth(context);
                // On a 1080-pixel-wide screen, 1080 * 880 / 750 = 950400 / 750, which integer
                // division truncates to 1267.
                final int ivHeight = ivWidth * 880 / 750;
                // The new params replace whatever layout rules and margins the view had in XML,
                // keeping only the computed width and height.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ivWidth, ivHeight);
                bgView.setLayoutParams(params);
                return true;
            }
        });
        final Button loginBtn = this.noLoginView.findViewById(R.id.id_login);
        loginBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                context.redirectToLogin();
            }
        });
    }

    public void hideNoLoginPage()
    {
        if (this.noLoginView != null)
        {
            this.noLoginView.setVisibility(View.GONE);
        }
    }

    public void showNoLoginPage()
    {
        if (this.noLoginView != null)
        {
            this.noLoginView.setVisibility(View.VISIBLE);
        }
    }
}
