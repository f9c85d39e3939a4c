package fourier.libui.swipe;

/**
 * Fills the swipe menu of one row of a SwipeMenuListView; called each time the row is shown.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu, int position);
}
