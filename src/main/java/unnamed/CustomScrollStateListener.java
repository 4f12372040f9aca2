package unnamed;

import android.widget.AbsListView;

/**
 * Extra scroll listener that PullListView notifies besides its own proxies.
 */
public interface CustomScrollStateListener {
    void onScrollStateChanged(AbsListView view, int scrollState);

    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
