/*
 * Turns horizontal drags on list rows into sliding a menu open or shut, and leaves vertical drags
 * to the list. dispatchTouchEvent records where a touch starts and which row holds it. startSwipe
 * decides from later moves whether the gesture becomes a swipe, and continueSwipe moves the row
 * and settles it open or closed on release. mOpenLayout and mOpenPosition record the single open
 * row; MenuAdapter keeps them right as rows are recycled, and openMenu, closeMenu and closeMenuNow
 * are the only other places that change them.
 */
package fourier.libui.swipe;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows slide left under a finger to uncover a menu of buttons. The menu of each
 * row comes from the SwipeMenuCreator each time the row is shown; a BaseSwipListAdapter can keep
 * a row from sliding. One row is open at a time: touching another row closes it.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * Returning false closes the menu; returning true leaves it open.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    /**
     * NONE until a gesture turns into a swipe; SWIPE from then until the finger lifts or the
     * gesture is cancelled.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_SWIPE = 1;

    /**
     * Distance in pixels a finger must move sideways before a drag becomes a swipe.
     */
    private final int mTouchSlop;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;
    private OnMenuStateChangeListener mOnMenuStateChangeListener;

    private int mState = STATE_NONE;
    private float mDownX;
    private float mDownY;
    /**
     * Row offset at touch down, so dragging an open row goes on from its open position instead of
     * jumping shut.
     */
    private int mStartOffset;
    /**
     * Adapter position under the touch; INVALID_POSITION when the touch missed every row.
     */
    private int mTouchPosition = INVALID_POSITION;
    private SwipeMenuLayout mTouchLayout;
    /**
     * Position of the open row, kept alongside mOpenLayout because a recycled layout can end up
     * showing another position.
     */
    private int mOpenPosition = INVALID_POSITION;
    private SwipeMenuLayout mOpenLayout;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Positions from the old adapter mean nothing for the new one, so the open row is shut
        // without animation.
        closeMenuNow();
        super.setAdapter(adapter != null ? new MenuAdapter(adapter) : null);
    }

    /**
     * A null creator leaves every row without a menu.
     */
    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
        closeMenuNow();
        ListAdapter adapter = getAdapter();
        // getAdapter can return a header and footer wrapper around MenuAdapter, so one level is
        // unwrapped to reach it.
        if (adapter instanceof WrapperListAdapter && !(adapter instanceof MenuAdapter)) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        // Notifying makes the list call getView again, so every row gets a menu from the new
        // creator.
        if (adapter instanceof MenuAdapter) {
            ((MenuAdapter) adapter).notifyChanged();
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        mOnMenuStateChangeListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each new touch starts with no swipe, whatever the last gesture left behind.
            mState = STATE_NONE;
            mDownX = ev.getX();
            mDownY = ev.getY();
            mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
            // Child indices count from the first visible row, which is child 0.
            View child = mTouchPosition == INVALID_POSITION ? null : getChildAt(mTouchPosition - getFirstVisiblePosition());
            mTouchLayout = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
            // Touching any other row, or empty space, closes the open menu before the list handles
            // the touch.
            if (mOpenLayout != null && mOpenLayout != mTouchLayout) {
                closeMenu();
            }
            mStartOffset = mTouchLayout != null ? mTouchLayout.getOffset() : 0;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking the gesture here keeps child views inside the row from getting the rest of it
        // once it is a swipe.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mState == STATE_SWIPE) {
            continueSwipe(ev);
            return true;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            // The list gets a cancel so it drops its own handling of the gesture, such as a
            // pending press on the row.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            continueSwipe(ev);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean startSwipe(MotionEvent ev) {
        // Only a row that has a menu can start a swipe, and only once per gesture.
        if (mState != STATE_NONE || mTouchLayout == null || !mTouchLayout.hasMenu()) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // Example: with a slop of 8, dx 12 and dy 5 start a swipe, while dx 12 and dy 15 leave the
        // gesture to the list.
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        mState = STATE_SWIPE;
        if (getParent() != null) {
            // Keeps a scrolling parent from taking over the horizontal drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeStart(mTouchPosition);
        }
        return true;
    }

    private void continueSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Dragging left makes dx negative and the offset larger: from offset 0, a drag to
                // dx -60 gives 60.
                mTouchLayout.setOffset(mStartOffset - (int) (ev.getX() - mDownX));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mState = STATE_NONE;
                SwipeMenuLayout layout = mTouchLayout;
                // A row open past half its menu width snaps fully open; for example, with a 200 px
                // menu an offset of 120 opens and 80 shuts.
                if (layout.getOffset() > layout.getMenuWidth() / 2) {
                    openMenu(layout);
                } else if (layout == mOpenLayout) {
                    closeMenu();
                } else {
                    // A row that was never open just slides back, with no close callback.
                    layout.animateOffset(0);
                }
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeEnd(layout.getPosition());
                }
                break;
        }
    }

    private void openMenu(SwipeMenuLayout layout) {
        // Animated even when the row is already open, so a partly dragged open row snaps back to
        // full width.
        layout.animateOffset(layout.getMenuWidth());
        // Opening the row that is already open does not report onMenuOpen a second time.
        if (mOpenLayout == layout) {
            return;
        }
        mOpenLayout = layout;
        mOpenPosition = layout.getPosition();
        if (mOnMenuStateChangeListener != null) {
            mOnMenuStateChangeListener.onMenuOpen(mOpenPosition);
        }
    }

    private void closeMenu() {
        if (mOpenLayout == null) {
            return;
        }
        SwipeMenuLayout layout = mOpenLayout;
        int position = mOpenPosition;
        // Cleared before the callback, so the listener sees no open row.
        mOpenLayout = null;
        mOpenPosition = INVALID_POSITION;
        layout.animateOffset(0);
        if (mOnMenuStateChangeListener != null) {
            mOnMenuStateChangeListener.onMenuClose(position);
        }
    }

    /**
     * Shuts the open row at once, without animation and without onMenuClose.
     */
    private void closeMenuNow() {
        if (mOpenLayout != null) {
            mOpenLayout.setOffset(0);
        }
        mOpenLayout = null;
        mOpenPosition = INVALID_POSITION;
    }

    private void onMenuItemTap(SwipeMenuLayout layout, SwipeMenu menu, int index) {
        boolean keepOpen = mOnMenuItemClickListener != null
                && mOnMenuItemClickListener.onMenuItemClick(layout.getPosition(), menu, index);
        if (!keepOpen && layout == mOpenLayout) {
            closeMenu();
        }
    }

    /**
     * Wraps each row view of the caller's adapter in a SwipeMenuLayout with the row's menu.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;
        /**
         * Own observers let notifyChanged refresh the rows when only the menus change and the
         * wrapped adapter has not.
         */
        private final android.database.DataSetObservable mObservers = new android.database.DataSetObservable();

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        void notifyChanged() {
            mObservers.notifyChanged();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : null;
            // The caller's adapter gets its own row view back for reuse, not the wrapping layout.
            View content = mAdapter.getView(position, layout != null ? layout.getContentView() : null, parent);
            if (layout == null) {
                layout = new SwipeMenuLayout(getContext(), SwipeMenuListView.this::onMenuItemTap);
            }
            layout.setContentView(content);
            // A fresh menu is built on every bind, so the creator sees the current position each
            // time.
            SwipeMenu menu = new SwipeMenu();
            boolean swipeEnabled = !(mAdapter instanceof BaseSwipListAdapter)
                    || ((BaseSwipListAdapter) mAdapter).getSwipEnableByPosition(position);
            if (mMenuCreator != null && swipeEnabled) {
                mMenuCreator.create(menu, position);
            }
            layout.bind(position, menu);
            // Open state belongs to a position: the row bound to it is shown open, and a layout
            // recycled to another position is shut and dropped as the open one.
            if (position == mOpenPosition && layout.hasMenu()) {
                layout.setOffset(layout.getMenuWidth());
                mOpenLayout = layout;
            } else {
                layout.setOffset(0);
                if (mOpenLayout == layout) {
                    mOpenLayout = null;
                }
            }
            return layout;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mObservers.registerObserver(observer);
            // Registered on both sides, so changes from the caller's adapter and from
            // notifyChanged both reach the list.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mObservers.unregisterObserver(observer);
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
