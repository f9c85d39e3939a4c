/*
 * Holds one list row: the adapter's content view at child index 0, and a horizontal LinearLayout
 * with one image button per SwipeMenuItem. bind rebuilds the buttons for a menu and registers
 * refreshMenuViews with that menu, so later item changes restyle them. mOffset is clamped between
 * 0 and the summed item widths. It places the content at -mOffset and the menu at the row's width
 * minus mOffset. setOffset moves both at once and animateOffset animates them; each cancels any
 * running animation. A tap on an enabled button is passed to the OnMenuItemTapListener.
 */
package fourier.libui.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * One row of a SwipeMenuListView: the adapter's row view on top and the row's menu buttons to its
 * right. Sliding the row view left by up to the menu's width uncovers the menu.
 */
class SwipeMenuLayout extends ViewGroup {

    /**
     * Receives taps on enabled buttons, with the row, its menu and the item's index.
     */
    interface OnMenuItemTapListener {
        void onMenuItemTap(SwipeMenuLayout layout, SwipeMenu menu, int index);
    }

    private static final long ANIMATION_DURATION = 250;

    private final LinearLayout mMenuView;
    private final OnMenuItemTapListener mTapListener;
    private View mContentView;
    private SwipeMenu mMenu;
    private int mPosition;
    /**
     * How far the content is slid left, in pixels; kept between 0 and getMenuWidth.
     */
    private int mOffset;
    private ValueAnimator mAnimator;

    SwipeMenuLayout(Context context, OnMenuItemTapListener tapListener) {
        super(context);
        mTapListener = tapListener;
        mMenuView = new LinearLayout(context);
        mMenuView.setOrientation(LinearLayout.HORIZONTAL);
        addView(mMenuView);
    }

    View getContentView() {
        return mContentView;
    }

    void setContentView(View content) {
        // Adding the view that is already the content is skipped.
        if (content == mContentView) {
            return;
        }
        if (mContentView != null) {
            removeView(mContentView);
        }
        mContentView = content;
        // A view can have only one parent, so it is first detached from any other.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        LayoutParams params = content.getLayoutParams();
        // Index 0 keeps the content drawn before the menu view, and its layout params are copied
        // into this group's type.
        addView(content, 0, params != null ? new LayoutParams(params) : generateDefaultLayoutParams());
    }

    void bind(int position, SwipeMenu menu) {
        mPosition = position;
        mMenu = menu;
        // The menu's change callback now points at this row, so item setters restyle these
        // buttons.
        menu.setOnChanged(this::refreshMenuViews);
        mMenuView.removeAllViews();
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            ImageView button = new ImageView(getContext());
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setOnClickListener(v -> {
                // mMenu is read at tap time, so a rebound row reports its current menu.
                if (mMenu.getMenuItem(index).isEnabled()) {
                    mTapListener.onMenuItemTap(this, mMenu, index);
                }
            });
            // The width starts at 0 and is set from the item by refreshMenuViews below.
            mMenuView.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        refreshMenuViews();
    }

    int getPosition() {
        return mPosition;
    }

    boolean hasMenu() {
        return getMenuWidth() > 0;
    }

    int getMenuWidth() {
        // Sum of the item widths; for example, 120 and 80 give 200. It is 0 without a menu, which
        // hasMenu reads as having no menu.
        int width = 0;
        if (mMenu != null) {
            for (SwipeMenuItem item : mMenu.getMenuItems()) {
                width += item.getWidth();
            }
        }
        return width;
    }

    int getOffset() {
        return mOffset;
    }

    void setOffset(int offset) {
        stopAnimation();
        applyOffset(offset);
    }

    void animateOffset(int target) {
        stopAnimation();
        // The target is clamped first so the animation ends inside the allowed range, and it
        // starts from the current offset.
        mAnimator = ValueAnimator.ofInt(mOffset, Math.max(0, Math.min(getMenuWidth(), target)));
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(animation -> applyOffset((int) animation.getAnimatedValue()));
        mAnimator.start();
    }

    private void stopAnimation() {
        // Cancelled so that an old animation does not keep overwriting the offset.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void applyOffset(int offset) {
        mOffset = Math.max(0, Math.min(getMenuWidth(), offset));
        if (mContentView != null) {
            // offsetLeftAndRight moves a view by a delta, so subtracting the current left places
            // the content at -mOffset without a layout pass. For example, a row width of 1000 and
            // an offset of 200 put the content at -200 and the menu at 800.
            mContentView.offsetLeftAndRight(-mOffset - mContentView.getLeft());
        }
        mMenuView.offsetLeftAndRight(getWidth() - mOffset - mMenuView.getLeft());
        invalidate();
    }

    private void refreshMenuViews() {
        if (mMenu == null) {
            return;
        }
        List<SwipeMenuItem> items = mMenu.getMenuItems();
        boolean sizeChanged = false;
        // Bounded by both counts, so an item added after the last bind has no button until the row
        // is bound again.
        for (int i = 0; i < items.size() && i < mMenuView.getChildCount(); i++) {
            SwipeMenuItem item = items.get(i);
            ImageView button = (ImageView) mMenuView.getChildAt(i);
            button.setBackground(item.getBackground());
            button.setImageDrawable(item.getIcon());
            button.setEnabled(item.isEnabled());
            // Disabled items are drawn at half opacity.
            button.setAlpha(item.isEnabled() ? 1f : 0.5f);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            if (params.width != item.getWidth()) {
                params.width = item.getWidth();
                sizeChanged = true;
            }
        }
        // Only a width change needs a new layout; backgrounds and icons just redraw.
        if (sizeChanged) {
            requestLayout();
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row takes the spec's size as its width, and its height follows the content's own
        // height params.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (mContentView != null) {
            LayoutParams params = mContentView.getLayoutParams();
            mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, params.height));
            height = mContentView.getMeasuredHeight();
        }
        // The menu is exactly as wide as its items and as tall as the content, so the buttons fill
        // the row's height.
        mMenuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // Re-clamped because item widths may have shrunk since the offset was set.
        mOffset = Math.max(0, Math.min(getMenuWidth(), mOffset));
        if (mContentView != null) {
            mContentView.layout(-mOffset, 0, width - mOffset, height);
        }
        mMenuView.layout(width - mOffset, 0, width - mOffset + mMenuView.getMeasuredWidth(), height);
    }
}
