package fourier.libui.spinner;

/**
 * Horizontal placement of the texts in a NiceSpinner's drop-down list; the ids are the values of
 * the popupTextAlignment attribute.
 */
public enum PopUpTextAlignment {
    START(0),
    END(1),
    CENTER(2);

    private final int id;

    PopUpTextAlignment(int id) {
        this.id = id;
    }

    /**
     * An unknown id gives CENTER.
     */
    public static PopUpTextAlignment fromId(int id) {
        for (PopUpTextAlignment alignment : values()) {
            if (alignment.id == id) {
                return alignment;
            }
        }
        return CENTER;
    }
}
