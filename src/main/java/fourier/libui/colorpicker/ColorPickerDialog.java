/*
 * Builds a colour-choosing DialogFragment whose settings live in its arguments bundle, so a
 * fragment recreated by the fragment manager rebuilds the same dialog. onCreateDialog reads those
 * arguments and assembles an optional row of swatches, a ColorPickerView and a preview strip.
 * Every colour change, from the view or a swatch, goes through onColorChanged, which keeps mColor
 * and the preview in step. mColor is saved in onSaveInstanceState and preferred over the argument
 * colour when the dialog is rebuilt. The OK button and onDismiss both find their listener through
 * listener().
 */
package fourier.libui.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A dialog to choose a colour. OK reports the colour to the listener with the dialog's id; the
 * listener hears onDialogDismissed whenever the dialog closes. Without a listener set (for
 * example after the activity was recreated) the activity is the listener if it implements
 * ColorPickerDialogListener.
 */
public class ColorPickerDialog extends DialogFragment {

    /** The custom picker: colour square, hue bar and optional opacity bar. */
    public static final int TYPE_CUSTOM = 0;
    /** The preset swatches shown above the custom picker. */
    public static final int TYPE_PRESETS = 1;

    /**
     * Tag under which show() adds the fragment to the fragment manager.
     */
    private static final String TAG = "fourier.libui.colorpicker.ColorPickerDialog";
    /**
     * Keys of the arguments bundle, written by Builder.create and read in onCreateDialog and
     * onDismiss; STATE_COLOR instead keys the saved instance state.
     */
    private static final String ARG_TYPE = "dialogType";
    private static final String ARG_ID = "dialogId";
    private static final String ARG_COLOR = "color";
    private static final String ARG_ALPHA = "showAlphaSlider";
    private static final String ARG_PRESETS = "allowPresets";
    private static final String STATE_COLOR = "currentColor";

    /**
     * Swatch colours, one view per entry in this order, each taking an equal share of the row
     * width.
     */
    private static final int[] PRESETS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3, 0xFF00BCD4,
            0xFF4CAF50, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFF9800, 0xFF795548, 0xFF000000};

    /**
     * Lives only in this instance and not in the arguments, so a recreated fragment starts with it
     * null.
     */
    private ColorPickerDialogListener mListener;
    private ColorPickerView mPickerView;
    private View mPreview;
    /**
     * The colour OK will report; written only by onColorChanged after creation.
     */
    private int mColor;

    public static Builder newBuilder() {
        return new Builder();
    }

    public void setColorPickerDialogListener(ColorPickerDialogListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Context context = requireContext();
        // A saved colour wins so a choice made before recreation survives; otherwise the builder's
        // colour is used, with black if the argument is absent.
        mColor = savedInstanceState != null ? savedInstanceState.getInt(STATE_COLOR) : args.getInt(ARG_COLOR, Color.BLACK);
        boolean showAlpha = args.getBoolean(ARG_ALPHA);
        // The row shows for TYPE_PRESETS or when allowPresets is set, and allowPresets defaults to
        // true, so TYPE_CUSTOM hides it only after setAllowPresets(false).
        boolean showPresets = args.getInt(ARG_TYPE) == TYPE_PRESETS || args.getBoolean(ARG_PRESETS);

        int padding = dp(context, 16);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, 0);

        if (showPresets) {
            LinearLayout presets = new LinearLayout(context);
            presets.setOrientation(LinearLayout.HORIZONTAL);
            for (int preset : PRESETS) {
                View swatch = new View(context);
                swatch.setBackground(new ColorDrawable(preset));
                // Clicks arrive after mPickerView is assigned below. setColor does not call the
                // view's listener, so the change is passed on here, read back from the view so
                // mColor matches what the view holds after its HSV round trip.
                swatch.setOnClickListener(v -> {
                    mPickerView.setColor(preset);
                    onColorChanged(mPickerView.getColor());
                });
                // Width 0 with weight 1 splits the row equally among the swatches; the margins are
                // raw pixels, not dp.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(context, 28), 1f);
                lp.setMargins(2, 2, 2, 2);
                presets.addView(swatch, lp);
            }
            content.addView(presets);
        }

        mPickerView = new ColorPickerView(context, mColor, showAlpha);
        // Each drag on the square or bars reaches onColorChanged.
        mPickerView.setOnColorChangedListener(this::onColorChanged);
        LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pickerParams.topMargin = padding / 2;
        content.addView(mPickerView, pickerParams);

        mPreview = new View(context);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 32));
        previewParams.topMargin = padding / 2;
        content.addView(mPreview, previewParams);
        // mPreview exists only from the line above, so the first sync happens here; it also
        // normalises mColor, e.g. with the opacity bar hidden an argument colour with alpha 0x80
        // comes back opaque.
        onColorChanged(mPickerView.getColor());

        // Captured once so the OK lambda need not reread the arguments.
        final int dialogId = args.getInt(ARG_ID);
        return new AlertDialog.Builder(context)
                .setView(content)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Resolved at click time, so an activity that became the host after recreation
                    // is found.
                    ColorPickerDialogListener listener = listener();
                    if (listener != null) {
                        listener.onColorSelected(dialogId, mColor);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the colour picked so far for the next onCreateDialog.
        outState.putInt(STATE_COLOR, mColor);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs on OK, Cancel and any other close, so the listener hears onDialogDismissed after
        // onColorSelected when OK is pressed.
        super.onDismiss(dialog);
        ColorPickerDialogListener listener = listener();
        // getArguments may be null here, unlike in onCreateDialog where requireArguments would
        // throw.
        if (listener != null && getArguments() != null) {
            listener.onDialogDismissed(getArguments().getInt(ARG_ID));
        }
    }

    /**
     * Called from the view listener, the swatches and once during onCreateDialog.
     */
    private void onColorChanged(int color) {
        mColor = color;
        mPreview.setBackground(new ColorDrawable(color));
    }

    /**
     * The explicit listener first, then the host activity if it implements the interface; with
     * neither, callbacks are skipped.
     */
    private ColorPickerDialogListener listener() {
        if (mListener != null) {
            return mListener;
        }
        return getActivity() instanceof ColorPickerDialogListener ? (ColorPickerDialogListener) getActivity() : null;
    }

    /**
     * Converts dp to pixels and truncates, e.g. 16 dp at density 2.0 gives 32.
     */
    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public static final class Builder {
        private int dialogType = TYPE_CUSTOM;
        private boolean allowPresets = true;
        private int dialogId = 0;
        private int color = Color.BLACK;
        private boolean showAlphaSlider = false;
        /**
         * Remembered so show() reuses the dialog made by create(); each later create() replaces
         * it.
         */
        private ColorPickerDialog dialog;

        Builder() {
        }

        public Builder setDialogType(int dialogType) {
            this.dialogType = dialogType;
            return this;
        }

        public Builder setAllowPresets(boolean allowPresets) {
            this.allowPresets = allowPresets;
            return this;
        }

        public Builder setDialogId(int dialogId) {
            this.dialogId = dialogId;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setShowAlphaSlider(boolean showAlphaSlider) {
            this.showAlphaSlider = showAlphaSlider;
            return this;
        }

        /**
         * Makes the dialog from the values set so far; show() then shows this same dialog.
         */
        public ColorPickerDialog create() {
            Bundle args = new Bundle();
            args.putInt(ARG_TYPE, dialogType);
            args.putBoolean(ARG_PRESETS, allowPresets);
            args.putInt(ARG_ID, dialogId);
            args.putInt(ARG_COLOR, color);
            args.putBoolean(ARG_ALPHA, showAlphaSlider);
            dialog = new ColorPickerDialog();
            dialog.setArguments(args);
            return dialog;
        }

        /**
         * Shows the dialog made by create(), or a new one, over the given activity, which must be
         * a FragmentActivity.
         */
        public void show(Activity activity) {
            if (dialog == null) {
                create();
            }
            // Throws ClassCastException when the activity is not a FragmentActivity.
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), TAG);
        }
    }
}
