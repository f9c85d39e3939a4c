package fourier.milab.ui.utils;

/**
 * Told when an AccordionView opens or closes.
 */
public interface OnStateChangeListener {
    /**
     * Called after the body has been shown.
     */
    void onExpand(AccordionView accordion);

    /**
     * Called after the body has been hidden.
     */
    void onCollapse(AccordionView accordion);
}
