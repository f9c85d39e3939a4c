package fourier.libui.swipe;

/**
 * Settings shared by the SwipeRevealLayouts of a list.
 */
public class ViewBinderHelper {

    private volatile boolean openOnlyOne = false;

    public ViewBinderHelper() {
    }

    /**
     * With true, opening one row's layout is meant to close the others.
     */
    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }
}
