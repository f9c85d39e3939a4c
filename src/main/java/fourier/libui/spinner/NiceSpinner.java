/*
 * Shows the selected entry of a list as text and, on a tap, opens a PopupWindow holding a ListView
 * of the other entries. The drop-down adapter reads the shared items and selectedIndex fields and
 * skips the selected entry when it maps rows to data indexes, so each selection change goes
 * through setSelectedIndex, which also notifies the adapter. Before it is shown, the drop-down is
 * sized to the field's width and to the larger free space above or below the field. It opens above
 * the field when it does not fit below and there is more room above. An arrow at the field's end
 * turns half a circle as the drop-down opens and turns back as it closes.
 */
package fourier.libui.spinner;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import fourier.libui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A text field that shows the selected entry of a list and opens the rest of the list in a
 * drop-down when tapped. The entry already selected is left out of the drop-down; positions given
 * to setSelectedIndex, getSelectedIndex and the OnItemSelectedListener are indexes into the list
 * given to attachDataSource. A pick from the drop-down reports the new index; setSelectedIndex
 * reports nothing.
 */
public class NiceSpinner extends TextView {

    /**
     * Highest Drawable level; on the RotateDrawable built in setArrowDrawable, level 0 is 0
     * degrees and this level is 180 degrees.
     */
    private static final int MAX_LEVEL = 10000;

    protected ListView listView;
    /**
     * One popup is reused for every opening, and its content is listView.
     */
    protected PopupWindow popupWindow;
    /**
     * Drawable resource used as the background of the field and of every drop-down row.
     */
    protected int backgroundSelector;
    protected int textColor;
    protected boolean isArrowHidden;
    /**
     * Integer.MAX_VALUE means no tint was given, and setArrowDrawable then leaves the drawable's
     * own colours.
     */
    protected int arrowDrawableTint;
    protected int arrowDrawableResId;
    /**
     * Subtracted from the measured list height when the popup is sized.
     */
    protected int dropDownListPaddingBottom;
    protected PopUpTextAlignment horizontalAlignment;

    /**
     * Screen height in pixels, read once in init and used to work out the space below the field.
     */
    private int displayHeight;
    private Drawable arrowDrawable;
    /**
     * Never null, because attachDataSource swaps a null list for an empty one.
     */
    private List<?> items = new ArrayList<>();
    /**
     * Index into items; -1, or any other value outside items, means no entry is hidden and the
     * drop-down lists every entry.
     */
    private int selectedIndex = -1;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    /**
     * Lists items without the selected entry. It reads items and selectedIndex live, so it must be
     * notified whenever either changes.
     */
    private final BaseAdapter dropDownAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // When the selection points at a real entry, that entry is hidden, so four items with
            // one selected give three rows.
            boolean selectedShown = selectedIndex >= 0 && selectedIndex < items.size();
            return selectedShown ? items.size() - 1 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // With items A, B, C, D and selectedIndex 1, rows 0, 1 and 2 map to 0, 2 and 3 and
            // show A, C and D.
            return items.get(toDataIndex(position));
        }

        @Override
        public long getItemId(int position) {
            // The id is the data index, not the row position.
            return toDataIndex(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) convertView;
            // Padding and text size are set only on a new row; text, colours, background and
            // gravity are set on every call because a recycled row may come from another position.
            if (row == null) {
                row = new TextView(parent.getContext());
                Resources resources = getResources();
                int padding = resources.getDimensionPixelSize(R.dimen.one_and_a_half_grid_unit);
                row.setPadding(padding, padding, padding, padding);
                // Rows match the field's text size, which getTextSize gives in pixels.
                row.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
            }
            row.setBackgroundResource(backgroundSelector);
            row.setTextColor(textColor);
            row.setGravity(Gravity.CENTER_VERTICAL | rowGravity());
            row.setText(String.valueOf(getItem(position)));
            return row;
        }
    };

    public NiceSpinner(Context context) {
        super(context);
        init(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NiceSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Reads the styled attributes, styles the field, builds the list and popup, then loads the
     * arrow. The arrow tint and drawable id must be read before setArrowDrawable uses them.
     */
    protected void init(Context context, AttributeSet attrs) {
        Resources resources = getResources();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NiceSpinner);
        int padding = resources.getDimensionPixelSize(R.dimen.one_and_a_half_grid_unit);
        int textPadding = resources.getDimensionPixelSize(R.dimen.three_grid_unit);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        setPadding(textPadding, padding, padding, padding);
        setClickable(true);
        setSingleLine(true);

        // Falls back to the library's selector drawable when the attribute is absent.
        backgroundSelector = typedArray.getResourceId(R.styleable.NiceSpinner_backgroundSelector, R.drawable.selector);
        setBackgroundResource(backgroundSelector);
        textColor = typedArray.getColor(R.styleable.NiceSpinner_textTint, getDefaultTextColor(context));
        setTextColor(textColor);

        listView = new ListView(context);
        listView.setDivider(null);
        listView.setItemsCanFocus(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setAdapter(dropDownAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The row is mapped to a data index before setSelectedIndex changes selectedIndex,
            // because the mapping depends on the old selection. For example, with A, B, C and
            // index 0 selected, tapping row 0 gives index 1 (B).
            int index = toDataIndex(position);
            setSelectedIndex(index);
            dismissDropDown();
            // The listener runs after the field already shows the new entry and the popup is
            // closing.
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(parent, view, index, id);
            }
        });

        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(listView);
        // Outside touches and focus let a tap elsewhere, or the back key, close the popup.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setElevation(16f);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.drop_down_shadow));
        // Turns the arrow back whenever the popup closes, including after an outside tap that
        // never reaches dismissDropDown.
        popupWindow.setOnDismissListener(() -> animateArrow(false));

        isArrowHidden = typedArray.getBoolean(R.styleable.NiceSpinner_hideArrow, false);
        arrowDrawableTint = typedArray.getColor(R.styleable.NiceSpinner_arrowTint, Integer.MAX_VALUE);
        arrowDrawableResId = typedArray.getResourceId(R.styleable.NiceSpinner_arrowDrawable, R.drawable.arrow);
        dropDownListPaddingBottom = typedArray.getDimensionPixelSize(R.styleable.NiceSpinner_dropDownListPaddingBottom, 0);
        // The attribute holds a PopUpTextAlignment id; CENTER's ordinal is the default, and fromId
        // turns unknown ids into CENTER.
        horizontalAlignment = PopUpTextAlignment.fromId(typedArray.getInt(R.styleable.NiceSpinner_popupTextAlignment, PopUpTextAlignment.CENTER.ordinal()));
        // The TypedArray is recycled once all attributes are read and is not used afterwards.
        typedArray.recycle();

        // Order matters: the display height is cached for measuring, then the arrow is loaded,
        // then it is placed on the field.
        measureDisplayHeight();
        setArrowDrawable(arrowDrawableResId);
        showArrow();
    }

    /**
     * The theme's primary text colour, or black when the theme has none.
     */
    protected int getDefaultTextColor(Context context) {
        TypedValue value = new TypedValue();
        // resolveAttribute with resolveRefs true follows references, so value holds either a
        // colour resource id or a raw colour.
        if (context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            if (value.resourceId != 0) {
                // A colour resource may be a state list, so its default colour is used.
                ColorStateList colors = ContextCompat.getColorStateList(context, value.resourceId);
                if (colors != null) {
                    return colors.getDefaultColor();
                }
            } else if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                // A raw colour value carries its ARGB int in data.
                return value.data;
            }
        }
        return Color.BLACK;
    }

    public void attachDataSource(List<?> list) {
        items = list != null ? list : new ArrayList<>();
        selectedIndex = -1;
        // The selection is cleared before the first entry is shown. With an empty list, index 0 is
        // out of range, so the field is blank and the drop-down has no rows.
        setSelectedIndex(0);
    }

    /**
     * Shows the entry at index. An index outside the list leaves the field empty.
     */
    public void setSelectedIndex(int index) {
        // The index is stored even when it is out of range, so getSelectedIndex returns it
        // unchanged.
        selectedIndex = index;
        if (index >= 0 && index < items.size()) {
            setText(String.valueOf(items.get(index)));
        } else {
            setText("");
        }
        // Row count and row mapping depend on selectedIndex, so the list is refreshed.
        dropDownAdapter.notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // popupWindow is null until init has run, so the check covers calls made before then.
        // Disabling the field closes an open drop-down.
        if (!enabled && popupWindow != null && popupWindow.isShowing()) {
            dismissDropDown();
        }
    }

    @Override
    public boolean performClick() {
        // super runs first so click listeners and accessibility handling still fire; the drop-down
        // toggles only while the field is enabled.
        boolean handled = super.performClick();
        if (isEnabled()) {
            if (popupWindow.isShowing()) {
                dismissDropDown();
            } else {
                showDropDown();
            }
        }
        return handled;
    }

    public void showDropDown() {
        // Measured first so that popupWindow.getHeight below is current.
        measurePopUpDimension();
        animateArrow(true);
        int[] location = new int[2];
        getLocationOnScreen(location);
        int spaceBelow = displayHeight - location[1] - getMeasuredHeight();
        // For example, a display of 2000, a field top of 1500 and a field height of 100 leave 400
        // below. A 600-high popup is then shown with a y offset of -(600 + 100) = -700, which puts
        // its bottom at the field's top.
        if (spaceBelow < popupWindow.getHeight() && location[1] > spaceBelow) {
            popupWindow.showAsDropDown(this, 0, -(popupWindow.getHeight() + getMeasuredHeight()));
        } else {
            popupWindow.showAsDropDown(this);
        }
    }

    public void dismissDropDown() {
        // The arrow turns back at once; the dismiss listener then runs animateArrow(false) as
        // well.
        animateArrow(false);
        popupWindow.dismiss();
    }

    /**
     * Sizes the drop-down: as wide as this field, as tall as its rows up to the larger of the
     * spaces above and below the field.
     */
    protected void measurePopUpDimension() {
        // Width is forced to the field's measured width; height is the list's own height, capped
        // by the larger free space.
        int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(getPopUpHeight(), MeasureSpec.AT_MOST);
        listView.measure(widthSpec, heightSpec);
        popupWindow.setWidth(listView.getMeasuredWidth());
        // For example, a list measuring 500 with a bottom padding of 20 gives a popup 480 high.
        popupWindow.setHeight(listView.getMeasuredHeight() - dropDownListPaddingBottom);
    }

    protected int getPopUpHeight() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The space below is the screen height minus the field's bottom edge; the space above is
        // the field's top.
        int spaceBelow = displayHeight - location[1] - getMeasuredHeight();
        int spaceAbove = location[1];
        return Math.max(spaceBelow, spaceAbove);
    }

    protected void measureDisplayHeight() {
        displayHeight = getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Loads the arrow drawn at the end of the field, tinted with arrowDrawableTint when one was
     * given.
     */
    public void setArrowDrawable(int drawableId) {
        arrowDrawableResId = drawableId;
        Drawable drawable = ContextCompat.getDrawable(getContext(), drawableId);
        // A resource id with no drawable leaves no arrow, so animateArrow skips it and showArrow
        // clears it.
        if (drawable == null) {
            arrowDrawable = null;
            return;
        }
        // mutate keeps the tint from reaching other users of the same resource; wrap lets
        // DrawableCompat apply the tint.
        drawable = DrawableCompat.wrap(drawable.mutate());
        if (arrowDrawableTint != Integer.MAX_VALUE) {
            DrawableCompat.setTint(drawable, arrowDrawableTint);
        }
        // The rotation follows the drawable's level, from 0 degrees at level 0 to 180 degrees at
        // MAX_LEVEL, so animateArrow flips the arrow. Only showArrow puts the result on the field.
        RotateDrawable rotating = new RotateDrawable();
        rotating.setDrawable(drawable);
        rotating.setFromDegrees(0f);
        rotating.setToDegrees(180f);
        // Explicit bounds give the arrow its intrinsic size.
        rotating.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        arrowDrawable = rotating;
    }

    /**
     * Puts the arrow at the end of the field unless the arrow is hidden.
     */
    protected void showArrow() {
        // Relative drawables put the arrow on the end side, so it follows right-to-left layouts.
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, isArrowHidden ? null : arrowDrawable, null);
    }

    private void animateArrow(boolean open) {
        if (arrowDrawable == null || isArrowHidden) {
            return;
        }
        // Animates the level from 0 to MAX_LEVEL on opening and the reverse on closing, each time
        // starting from a fixed value rather than the current level.
        ObjectAnimator.ofInt(arrowDrawable, "level", open ? 0 : MAX_LEVEL, open ? MAX_LEVEL : 0).start();
    }

    private int rowGravity() {
        // START and END map to their gravities; CENTER or any other value centres the text.
        if (horizontalAlignment == PopUpTextAlignment.START) {
            return Gravity.START;
        } else if (horizontalAlignment == PopUpTextAlignment.END) {
            return Gravity.END;
        }
        return Gravity.CENTER_HORIZONTAL;
    }

    /**
     * Converts a drop-down row position into an index into items by skipping the selected entry.
     */
    private int toDataIndex(int position) {
        boolean selectedShown = selectedIndex >= 0 && selectedIndex < items.size();
        // Rows before the selected index keep their number; rows at or after it move up by one.
        return (selectedShown && position >= selectedIndex) ? position + 1 : position;
    }
}
