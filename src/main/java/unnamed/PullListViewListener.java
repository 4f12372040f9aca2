package unnamed;

/**
 * PullListView's refresh (header pulled and released) and load-more (footer) requests; page is
 * PullListView.MORE_NEXT_PAGE or MORE_PREVIOUS_PAGE.
 */
public interface PullListViewListener {
    void onListViewRefresh();

    void onListViewLoadMore(int page);
}
