/*
 * Shows a drop-down list of every data branch in the active experiment's running folder, and lets
 * the user pick one of four meter styles for each branch. init builds the list, its adapter and
 * the PopupWindow that hosts them, and measurePopUpDimension sizes that window. setListener
 * supplies the callback, the id of the calling meter view and that view itself, which decides
 * which row shows a selection. Tapping a style icon stores its index in the branch, closes the
 * popup and reports the branch, the index and the meter view id.
 */
package fourier.milab.ui.quickstart.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fourier.libui.R;
import fourier.libui.spinner.NiceSpinner;
import fourier.libui.spinner.PopUpTextAlignment;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;

import java.lang.ref.WeakReference;

/**
 * This class implements a NiceSpinner object that displays a list of items.
 * The user can choose the meter design for each data branch.
 */

public class MiLABXMeterSettingsPopupView extends NiceSpinner {

    /**
     * Row binder for the popup list, created in init.
     */
    Adapter adapter;
    /**
     * Passed back unchanged as the last callback argument, so the receiver knows which meter view
     * opened the popup.
     */
    int meterViewId;
    /**
     * Its branch decides which row shows the current style as selected.
     */
    MiLABXMeterView meterView;
    MiLABXMeterSettingsPopupViewListener listener = null;

    public MiLABXMeterSettingsPopupView(Context context) {
        super(context);
    }

    public MiLABXMeterSettingsPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiLABXMeterSettingsPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the base setup by reading the NiceSpinner styled attributes and building the list
     * with its adapter inside a PopupWindow. All attribute reads must happen before
     * typedArray.recycle(), after which the array can no longer be used.
     */
    @Override
    protected void init(final Context context, AttributeSet attrs) {
        final Resources resources = getResources();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NiceSpinner);

        final int padding = resources.getDimensionPixelSize(R.dimen.one_and_a_half_grid_unit);
        setGravity(Gravity.START | Gravity.CENTER);
        final int drawablePadding = resources.getDimensionPixelSize(R.dimen.three_grid_unit);
        setPadding(drawablePadding, padding, padding, padding);
        setClickable(true);

        backgroundSelector = typedArray.getResourceId(R.styleable.NiceSpinner_backgroundSelector, R.drawable.selector);
        textColor = typedArray.getColor(R.styleable.NiceSpinner_textTint, getDefaultTextColor(context));
        // The styled text tint is kept in textColor, while the text shown on the spinner is set to
        // dark gray.
        setTextColor(Color.DKGRAY);

        listView = new ListView(context);
        listView.setId(getId());
        listView.setDivider(null);
        listView.setItemsCanFocus(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setPadding(5, 5, 5, 5);

        //Configure the item size
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(15, 15, 15, 15);
        listView.setLayoutParams(lp);

        adapter = new Adapter(this);
        listView.setAdapter(adapter);

        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(listView);
        // Outside touches together with focus let a tap outside the popup close it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setElevation(16f);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.drop_down_shadow));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!isArrowHidden) {
                }
            }
        });

        isArrowHidden = typedArray.getBoolean(R.styleable.NiceSpinner_hideArrow, false);
        arrowDrawableTint = typedArray.getColor(R.styleable.NiceSpinner_arrowTint, Integer.MAX_VALUE);
        arrowDrawableResId = typedArray.getResourceId(R.styleable.NiceSpinner_arrowDrawable, R.drawable.arrow);
        dropDownListPaddingBottom = typedArray.getDimensionPixelSize(R.styleable.NiceSpinner_dropDownListPaddingBottom, 0);
        // Falls back to centered alignment when the attribute is absent.
        horizontalAlignment = PopUpTextAlignment.fromId(typedArray.getInt(R.styleable.NiceSpinner_popupTextAlignment, PopUpTextAlignment.CENTER.ordinal()));
        typedArray.recycle();
        setEnabled(true);
        measureDisplayHeight();
        setArrowDrawable(fourier.milab.ui.R.drawable.ic_arrow_drop_down_black_24dp);
        showArrow();
    }

    /**
     * Set custom event listener
     * @param listener Event listener
     */
    public void setListener(MiLABXMeterSettingsPopupViewListener listener, int meterViewId, MiLABXMeterView meterView) {
        // Until this is called, listener and meterView are null, so taps send no callback and no
        // row shows a selected icon.
        this.listener = listener;
        this.meterViewId = meterViewId;
        this.meterView = meterView;
    }

    /**
     * Configure the ListView size
     */
    @Override
    protected void measurePopUpDimension() {
        int allContentAreaWidth = getMeasuredWidth();
        int itemHeight = getPopUpHeight();

        // Measures the list at exactly this spinner's width, with its height capped by
        // getPopUpHeight(). The popup is then fixed at 320 px wide and at the list's measured
        // height less the bottom padding attribute.
        final int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(getPopUpHeight(), MeasureSpec.AT_MOST);
        listView.measure(widthSpec, heightSpec);

        popupWindow.setWidth(320);
        popupWindow.setHeight(listView.getMeasuredHeight() - dropDownListPaddingBottom);
    }

    /**
     * Interface definition for callback to be invoked when an item in an MiLABXMeterSettingsPopupView
     * event was selected.
     */
    public interface MiLABXMeterSettingsPopupViewListener {
        /**
         * newMeterSettingIndex is 0 for analog, 1 for bar, 2 for digital or 3 for square, the same
         * value written to the branch. meterViewImdex is the id given to setListener.
         */
        void onMeterSettingsChanged(MiLABXDataBranch dataBranch, int newMeterSettingIndex, int meterViewImdex);
    }

    /**
     * Static and holding only a weak reference, so the list that owns the adapter does not keep
     * the spinner strongly reachable.
     */
    private static class Adapter extends BaseAdapter {
        private final WeakReference<MiLABXMeterSettingsPopupView> outer;

        public Adapter(MiLABXMeterSettingsPopupView outer) {
            this.outer = new WeakReference<MiLABXMeterSettingsPopupView>(outer);
        }

        /**
         * Binds one branch row: the title and the accent strip take the branch's plot color, then
         * four style icons are wired up and their starting selection is set. Listeners are
         * attached again on every call, so a recycled row acts on the branch it currently shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            Context context = viewGroup.getContext();
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflated without a parent view when no recycled row is available.
                view = inflater.inflate(fourier.milab.ui.R.layout.meter_swipe_menu_cell, null);
            }

            // Looks up the branch by its position in the active experiment's running folder.
            final MiLABXDataBranch branch = (MiLABXDataBranch) getItem(position);
            TextView measurementTitle = view.findViewById(fourier.milab.ui.R.id.meter_swipe_menu_title);
            measurementTitle.setText(branch.getBranchName(true));
            measurementTitle.setTextColor(branch.getPlotColor());
            view.findViewById(fourier.milab.ui.R.id.meter_secondary_view_layout).setBackgroundColor(branch.getPlotColor());

            final ImageView analog_icon = view.findViewById(fourier.milab.ui.R.id.analog_icon);
            final ImageView digital_icon = view.findViewById(fourier.milab.ui.R.id.digital_icon);
            final ImageView bar_icon = view.findViewById(fourier.milab.ui.R.id.bar_icon);
            final ImageView square_icon = view.findViewById(fourier.milab.ui.R.id.square_icon);

            // Each icon listener ignores a tap on an icon that is already selected. Otherwise it
            // makes its icon the only selected one, stores its index in the branch, closes the
            // popup and reports the branch, the index and meterViewId. Analog writes 0, the
            // ordinal of eGuage in the meter view's enum.
            analog_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (analog_icon.isSelected()) {
                        return;
                    }
                    analog_icon.setSelected(true);
                    digital_icon.setSelected(false);
                    bar_icon.setSelected(false);
                    square_icon.setSelected(false);
                    branch.setMeterType(0);
                    outer.get().dismissDropDown();
                    if (outer.get().listener != null) {
                        outer.get().listener.onMeterSettingsChanged(branch, 0, outer.get().meterViewId);
                    }
                }
            });

            // Digital writes 2, the ordinal of eDigital, which MiLABXDigitalView returns from
            // getMeterType.
            digital_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (digital_icon.isSelected()) {
                        return;
                    }
                    analog_icon.setSelected(false);
                    digital_icon.setSelected(true);
                    bar_icon.setSelected(false);
                    square_icon.setSelected(false);
                    branch.setMeterType(2);
                    outer.get().dismissDropDown();
                    if (outer.get().listener != null) {
                        outer.get().listener.onMeterSettingsChanged(branch, 2, outer.get().meterViewId);
                    }
                }
            });

            // Bar writes 1, the ordinal of eBar.
            bar_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (bar_icon.isSelected()) {
                        return;
                    }
                    analog_icon.setSelected(false);
                    digital_icon.setSelected(false);
                    bar_icon.setSelected(true);
                    square_icon.setSelected(false);
                    branch.setMeterType(1);
                    outer.get().dismissDropDown();
                    if (outer.get().listener != null) {
                        outer.get().listener.onMeterSettingsChanged(branch, 1, outer.get().meterViewId);
                    }
                }
            });

            // Square writes 3, the ordinal of eSquare.
            square_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (square_icon.isSelected()) {
                        return;
                    }
                    analog_icon.setSelected(false);
                    digital_icon.setSelected(false);
                    bar_icon.setSelected(false);
                    square_icon.setSelected(true);
                    branch.setMeterType(3);
                    outer.get().dismissDropDown();
                    if (outer.get().listener != null) {
                        outer.get().listener.onMeterSettingsChanged(branch, 3, outer.get().meterViewId);
                    }
                }
            });

            // Only the row for the branch shown by the host meter view gets a selected icon. A
            // null anywhere in this chain leaves all four icons cleared.
            if (branch.getConnectedSensorParameters() != null &&
                    outer.get() != null &&
                    outer.get().meterView != null &&
                    outer.get().meterView.getDataBranch() != null &&
                    outer.get().meterView.getDataBranch().getConnectedSensorParameters() != null
            ) {
                // Two branches count as the same when user sensor id, channel, sub-channel,
                // measurement index and view index are all equal, even if they are different
                // objects.
                if (branch.getConnectedSensorParameters().getUserSensorId() == outer.get().meterView.getDataBranch().getConnectedSensorParameters().getUserSensorId() &&
                        branch.getConnectedSensorParameters().getChannelNumber() == outer.get().meterView.getDataBranch().getConnectedSensorParameters().getChannelNumber() &&
                        branch.getConnectedSensorParameters().getSubChannelNumber() == outer.get().meterView.getDataBranch().getConnectedSensorParameters().getSubChannelNumber() &&
                        branch.getMeasurementIndex() == outer.get().meterView.getDataBranch().getMeasurementIndex() &&
                        branch.getViewIndex() == outer.get().meterView.getDataBranch().getViewIndex()
                ) {
                    // A stored type of 1 selects bar, 2 selects digital and 3 selects square. Any
                    // other value, 0 included, selects analog.
                    switch (branch.getMeterType()) {
                        case 1:
                            analog_icon.setSelected(false);
                            digital_icon.setSelected(false);
                            bar_icon.setSelected(true);
                            square_icon.setSelected(false);
                            break;

                        case 2:
                            analog_icon.setSelected(false);
                            digital_icon.setSelected(true);
                            bar_icon.setSelected(false);
                            square_icon.setSelected(false);
                            break;

                        case 3:
                            analog_icon.setSelected(false);
                            digital_icon.setSelected(false);
                            bar_icon.setSelected(false);
                            square_icon.setSelected(true);
                            break;

                        default:
                            analog_icon.setSelected(true);
                            digital_icon.setSelected(false);
                            bar_icon.setSelected(false);
                            square_icon.setSelected(false);
                            break;
                    }
                } else {
                    // Rows for other branches show no style selected.
                    analog_icon.setSelected(false);
                    digital_icon.setSelected(false);
                    bar_icon.setSelected(false);
                    square_icon.setSelected(false);
                }
            } else {
                analog_icon.setSelected(false);
                digital_icon.setSelected(false);
                bar_icon.setSelected(false);
                square_icon.setSelected(false);
            }

            return view;
        }

        @Override
        public Object getItem(int i) {
            // Read again on every call, so the list follows the running folder's current branches.
            // getCount reads the same list, which keeps positions in range.
            return MiLABXDataHandler.AppData.getActiveExperiment().getRunningFolder().getDataBranches().get(i);
        }

        @Override
        public int getCount() {
            return MiLABXDataHandler.AppData.getActiveExperiment().getRunningFolder().getDataBranches().size();
        }

        @Override
        public long getItemId(int i) {
            // The position itself serves as the id.
            return i;
        }
    }

}
