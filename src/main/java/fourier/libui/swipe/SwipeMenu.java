package fourier.libui.swipe;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu, in order from left to right. A change to an item after the
 * menu is shown (for example a new icon set from the click listener) is drawn at once.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> mItems = new ArrayList<>();
    private Runnable mOnChanged;

    SwipeMenu() {
    }

    public void addMenuItem(SwipeMenuItem item) {
        item.setMenu(this);
        mItems.add(item);
        itemChanged();
    }

    public SwipeMenuItem getMenuItem(int index) {
        return mItems.get(index);
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }

    void setOnChanged(Runnable onChanged) {
        mOnChanged = onChanged;
    }

    void itemChanged() {
        if (mOnChanged != null) {
            mOnChanged.run();
        }
    }
}
