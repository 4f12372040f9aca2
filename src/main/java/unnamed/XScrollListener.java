package unnamed;

import android.view.View;
import android.widget.AbsListView;

/**
 * Scroll listener of PullListView that also hears header pulls and scroll-backs.
 */
public interface XScrollListener extends AbsListView.OnScrollListener {
    void onXScrolling(View view);

    void onHeadHeightUpdate(float height);
}
