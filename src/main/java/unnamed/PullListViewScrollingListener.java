package unnamed;

/**
 * Fling direction of a PullListView: onIdle for a downward fling, onScrolling for an upward one.
 */
public interface PullListViewScrollingListener {
    void onIdle();

    void onScrolling();
}
