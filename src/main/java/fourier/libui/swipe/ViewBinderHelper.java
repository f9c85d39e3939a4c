package fourier.libui.swipe;

import java.util.WeakHashMap;
import java.util.Map;

/**
 * Settings shared by the SwipeRevealLayouts of a list.
 */
public class ViewBinderHelper {

    private volatile boolean openOnlyOne = false;
    private final Map<SwipeRevealLayout, String> keys = new WeakHashMap<>();

    public ViewBinderHelper() {
    }

    /**
     * With true, opening one row's layout is meant to close the others.
     */
    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    /**
     * Ties a list row's layout to the key of the item it now shows. A recycled layout that showed
     * another item is closed, so the new item does not appear swiped open.
     */
    public void bind(SwipeRevealLayout layout, String key) {
        String previous = keys.put(layout, key);
        if (previous != null && !previous.equals(key))
            layout.close(false);
    }
}
