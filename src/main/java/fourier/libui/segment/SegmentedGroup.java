/*
 * Restyles every child that is not gone whenever children are added or removed or the orientation
 * changes, because those events change which segment is first or last. Each child gets a
 * StateListDrawable built from two GradientDrawables with the same corner radii. One is filled
 * with the tint for the checked state, the other is transparent, and both have a 1 dp stroke in
 * the tint. RadioButton children also lose their radio circle and get white text when checked and
 * tinted text otherwise.
 */
package fourier.libui.segment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import fourier.libui.R;

/**
 * A RadioGroup drawn as one bar of joined buttons: the checked button is filled, the others are
 * outlined, and the outer corners of the first and last buttons are rounded.
 */
public class SegmentedGroup extends RadioGroup {

    private final int mStrokeWidth;
    private final float mCornerRadius;
    private final int mTintColor;

    public SegmentedGroup(Context context) {
        this(context, null);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width, corner radius and tint are resolved once, from dp and the colorPrimary
        // resource; at density 2 the stroke is 2 px and the radius 10 px.
        mStrokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        mTintColor = ContextCompat.getColor(context, R.color.colorPrimary);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Adding or removing a child changes which segment is last, so all backgrounds are
        // rebuilt.
        updateBackground();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        updateBackground();
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // Orientation decides whether the end segments round their left and right corners or their
        // top and bottom corners.
        updateBackground();
    }

    private void updateBackground() {
        int count = getChildCount();
        // Gone children are left out of the count so that the last visible child, not the last
        // child, gets the end corners. With three children and the middle one gone, visible is 2
        // and the third child is index 1, the last.
        int visible = 0;
        for (int i = 0; i < count; i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                visible++;
            }
        }
        int index = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            float[] radii = radii(index, visible);
            StateListDrawable background = new StateListDrawable();
            // The checked state is added before the empty state set, which matches every state.
            // StateListDrawable takes the first match, so the reverse order would never show the
            // filled segment.
            background.addState(new int[]{android.R.attr.state_checked}, segment(radii, true));
            background.addState(new int[]{}, segment(radii, false));
            child.setBackground(background);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                // Removing the button drawable leaves only the text on the segment background.
                button.setButtonDrawable(null);
                button.setTextColor(new ColorStateList(
                        new int[][]{{android.R.attr.state_checked}, {}},
                        new int[]{Color.WHITE, mTintColor}));
            }
            // index counts only visible children, matching the count in visible.
            index++;
        }
    }

    private GradientDrawable segment(float[] radii, boolean checked) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(radii);
        drawable.setColor(checked ? mTintColor : Color.TRANSPARENT);
        drawable.setStroke(mStrokeWidth, mTintColor);
        return drawable;
    }

    /**
     * Corner radii (top-left, top-right, bottom-right, bottom-left, each as x and y) of the
     * segment at index among count, rounding only the group's outer corners.
     */
    private float[] radii(int index, int count) {
        float r = mCornerRadius;
        boolean first = index == 0;
        boolean last = index == count - 1;
        // Horizontal: the first segment rounds its top-left and bottom-left corners and the last
        // its right ones. A single visible segment is both first and last and rounds all four.
        if (getOrientation() == HORIZONTAL) {
            return new float[]{first ? r : 0, first ? r : 0, last ? r : 0, last ? r : 0,
                    last ? r : 0, last ? r : 0, first ? r : 0, first ? r : 0};
        }
        // Vertical: the first segment rounds its top corners and the last its bottom corners;
        // middle segments get all zeros.
        return new float[]{first ? r : 0, first ? r : 0, first ? r : 0, first ? r : 0,
                last ? r : 0, last ? r : 0, last ? r : 0, last ? r : 0};
    }
}
