package fourier.libui.colorpicker;

/**
 * Told of the colour chosen in a ColorPickerDialog and of the dialog closing; dialogId is the id
 * given to the dialog's builder, so one listener can serve several dialogs.
 */
public interface ColorPickerDialogListener {

    /**
     * dialogId is the builder's id; color is ARGB.
     */
    void onColorSelected(int dialogId, int color);

    /**
     * Called on OK, on cancel and on any other close.
     */
    void onDialogDismissed(int dialogId);
}
