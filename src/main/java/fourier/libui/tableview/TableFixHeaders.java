/*
 * Lays out a table from a BaseTableAdapter that scrolls both ways, keeping a view only for each
 * cell in view and pooling the rest by view type. Drags, flings and scrollTo set the scroll
 * offsets, which are clamped to the content size; each change runs fillCells, which places the
 * corner, header row, fixed column and body cells at their scrolled positions. A data change, a
 * new adapter or a resize sets mNeedsFullPass, so the next layout binds every visible cell again
 * through the adapter; a plain scroll binds only cells newly in view. A drawing-order table keeps
 * the fixed headers over the body cells.
 */
package fourier.libui.tableview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import fourier.libui.R;
import fourier.libui.tableview.adapters.BaseTableAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A table that scrolls both ways while its header row stays at the top and its first column at
 * the left. Only the cells in view exist; views that leave the view are reused for cells of the
 * same type.
 */
public class TableFixHeaders extends ViewGroup {

    /**
     * True while the table binds the first cell of a pass that lays out all visible cells anew
     * (after the data changed or the table was resized); adapters that read their data in order
     * cell by cell restart their reading there.
     */
    private static boolean sTableIndexListClearFlag = false;

    /**
     * Adapters read this inside getView; it is true only during fillCells's call for the corner
     * cell on a full pass, and a finally block resets it right after.
     */
    public static boolean getTableIndexListClearFlag() {
        return sTableIndexListClearFlag;
    }

    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private final OverScroller mScroller;
    /**
     * Views that left the view, pooled by the type stored in their CellTag; placeCell takes the
     * last view of the matching list.
     */
    private final SparseArray<ArrayList<View>> mRecycled = new SparseArray<>();
    /**
     * The views now shown, keyed by key(row, column); fillCells builds this map anew on each pass.
     */
    private final HashMap<Long, View> mCells = new HashMap<>();
    /**
     * The child index for each drawing position, built by updateDrawingOrder; it is empty when no
     * cells are placed.
     */
    private int[] mDrawingOrder = new int[0];
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Sets a flag instead of filling at once, so the next onLayout binds every visible
            // cell once with the new data.
            mNeedsFullPass = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private BaseTableAdapter mAdapter;
    private int mScrollX;
    private int mScrollY;
    /**
     * Starts true so the first layout binds every cell.
     */
    private boolean mNeedsFullPass = true;
    /**
     * The last touch point; each drag step scrolls by the distance from here and then moves it.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Becomes true once movement passes the touch slop, or at a touch down that stops a running
     * fling; while true the table takes the touch stream from its children.
     */
    private boolean mDragging;
    private VelocityTracker mVelocityTracker;

    public TableFixHeaders(Context context) {
        this(context, null);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
        setWillNotDraw(false);
        // Needed so the framework asks getChildDrawingOrder for the order in which children are
        // drawn.
        setChildrenDrawingOrderEnabled(true);
    }

    public void setAdapter(BaseTableAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        // Current cells go to the pools first and the pools are then emptied, since the old
        // adapter's view types need not match the new adapter's.
        recycleAll();
        mRecycled.clear();
        mScrollX = 0;
        mScrollY = 0;
        mNeedsFullPass = true;
        requestLayout();
    }

    /**
     * Scrolls the body so that its content offset becomes (x, y), kept within the table.
     */
    @Override
    public void scrollTo(int x, int y) {
        // Keeps the offsets in its own fields instead of shifting the canvas, so the headers stay
        // put and only cell positions change.
        mScrollX = x;
        mScrollY = y;
        clampScroll();
        // A non-full pass: cells still in view keep their views and are only moved.
        fillCells(false);
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollTo(mScrollX + x, mScrollY + y);
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return mScrollX;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return mScrollY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (mAdapter != null) {
            // Column -1 is the fixed first column, then body columns 0 to count - 2; with
            // getColumnCount() 4 and every width 100 the total is 400.
            for (int column = -1; column < bodyColumnCount(); column++) {
                width += mAdapter.getWidth(column);
            }
            for (int row = -1; row < mAdapter.getRowCount(); row++) {
                height += mAdapter.getHeight(row);
            }
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mNeedsFullPass = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // changed is true when the parent gave a new position or size.
        boolean full = mNeedsFullPass || changed;
        mNeedsFullPass = false;
        clampScroll();
        fillCells(full);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                mLastY = ev.getY();
                // A touch down during a fling stops it and takes the gesture, so that touch does
                // not reach a cell as a click.
                mDragging = !mScroller.isFinished();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Past the slop the gesture is taken; resetting the last point makes the first
                // scroll step in onTouchEvent count from here instead of from the down point.
                if (Math.abs(ev.getX() - mLastX) > mTouchSlop || Math.abs(ev.getY() - mLastY) > mTouchSlop) {
                    mDragging = true;
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                }
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastX = ev.getX();
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left gives a positive dx, which raises the offset and shows
                // columns further right.
                float dx = mLastX - ev.getX();
                float dy = mLastY - ev.getY();
                if (!mDragging && (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) {
                    mDragging = true;
                }
                if (mDragging) {
                    scrollBy((int) dx, (int) dy);
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Velocity in pixels per second, capped at the system maximum.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                int vx = (int) mVelocityTracker.getXVelocity();
                int vy = (int) mVelocityTracker.getYVelocity();
                if (mDragging && (Math.abs(vx) > mMinimumVelocity || Math.abs(vy) > mMinimumVelocity)) {
                    // The velocities are negated because a finger moving right scrolls back toward
                    // offset 0; the bounds are the same as clampScroll uses, and computeScroll
                    // then moves the table frame by frame.
                    mScroller.fling(mScrollX, mScrollY, -vx, -vy, 0, maxScrollX(), 0, maxScrollY());
                    postInvalidateOnAnimation();
                } else if (!mDragging) {
                    performClick();
                }
                releaseTracker();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                releaseTracker();
                mDragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void computeScroll() {
        // On each animation frame of a fling the scroller gives the next position, scrollTo places
        // cells for it, and the frame is requested again until the scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    private void releaseTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private int bodyColumnCount() {
        // The columns minus the fixed first one, never below zero; an adapter with one column has
        // no body columns.
        return mAdapter == null ? 0 : Math.max(0, mAdapter.getColumnCount() - 1);
    }

    private int maxScrollX() {
        if (mAdapter == null) {
            return 0;
        }
        int total = 0;
        for (int column = -1; column < bodyColumnCount(); column++) {
            total += mAdapter.getWidth(column);
        }
        // Content width minus view width; widths summing to 1200 in a 1000 px table give 200, and
        // content narrower than the table gives 0.
        return Math.max(0, total - getWidth());
    }

    private int maxScrollY() {
        if (mAdapter == null) {
            return 0;
        }
        int total = 0;
        for (int row = -1; row < mAdapter.getRowCount(); row++) {
            total += mAdapter.getHeight(row);
        }
        return Math.max(0, total - getHeight());
    }

    private void clampScroll() {
        mScrollX = Math.max(0, Math.min(mScrollX, maxScrollX()));
        mScrollY = Math.max(0, Math.min(mScrollY, maxScrollY()));
    }

    /**
     * Lays out the cells in view: the corner, the header cells and first-column cells in view,
     * and the body cells in view, each at its place for the current scroll offsets. A cell still
     * in view keeps its view; on a full pass every cell in view is bound again.
     */
    private void fillCells(boolean full) {
        // With no adapter or a zero size nothing can be placed, so any cells go back to the pools.
        if (mAdapter == null || getWidth() == 0 || getHeight() == 0) {
            recycleAll();
            return;
        }
        int columns = bodyColumnCount();
        int rows = mAdapter.getRowCount();
        int headerWidth = mAdapter.getWidth(-1);
        int headerHeight = mAdapter.getHeight(-1);

        // Whole column widths are taken off the offset until the next column would not fit; with
        // widths of 100 and mScrollX 250 this gives firstColumn 2 and skipX 50, so that column
        // starts 50 px to the left of the fixed column's right edge.
        int firstColumn = 0;
        int skipX = mScrollX;
        while (firstColumn < columns && skipX >= mAdapter.getWidth(firstColumn)) {
            skipX -= mAdapter.getWidth(firstColumn);
            firstColumn++;
        }
        int columnLeft = headerWidth - skipX;
        int firstRow = 0;
        int skipY = mScrollY;
        while (firstRow < rows && skipY >= mAdapter.getHeight(firstRow)) {
            skipY -= mAdapter.getHeight(firstRow);
            firstRow++;
        }
        int rowTop = headerHeight - skipY;

        // A copy of the last pass's cells; placeCell removes each view it reuses, so whatever is
        // left afterwards has left the view.
        HashMap<Long, View> old = new HashMap<>(mCells);
        mCells.clear();
        // Reset in finally so an exception from the adapter cannot leave the flag set for later
        // cells.
        sTableIndexListClearFlag = full;
        try {
            placeCell(old, full, -1, -1, 0, 0, headerWidth, headerHeight);
        } finally {
            sTableIndexListClearFlag = false;
        }
        // Header cells run from the first visible column until the columns end or the right edge
        // is reached.
        for (int column = firstColumn, left = columnLeft; column < columns && left < getWidth(); column++) {
            int width = mAdapter.getWidth(column);
            placeCell(old, full, -1, column, left, 0, width, headerHeight);
            left += width;
        }
        // Each visible row gets its fixed-column cell and then its body cells across.
        for (int row = firstRow, top = rowTop; row < rows && top < getHeight(); row++) {
            int height = mAdapter.getHeight(row);
            placeCell(old, full, row, -1, 0, top, headerWidth, height);
            for (int column = firstColumn, left = columnLeft; column < columns && left < getWidth(); column++) {
                int width = mAdapter.getWidth(column);
                placeCell(old, full, row, column, left, top, width, height);
                left += width;
            }
            top += height;
        }
        for (View cell : old.values()) {
            recycle(cell);
        }
        // The set of children changed, so the drawing order is built again.
        updateDrawingOrder();
        invalidate();
    }

    private void placeCell(HashMap<Long, View> old, boolean full, int row, int column, int left, int top, int width, int height) {
        long key = key(row, column);
        View cell = old.remove(key);
        // A cell newly in view, or every cell on a full pass, is bound by the adapter.
        if (cell == null || full) {
            int type = mAdapter.getItemViewType(row, column);
            View convert = null;
            // A view of the same type is handed back as convertView; otherwise it goes to its pool
            // and a pooled view of the new type is used. Views from mCells always carry a tag, set
            // further below.
            if (cell != null && ((CellTag) cell.getTag(R.id.libui_table_cell)).type == type) {
                convert = cell;
            } else {
                if (cell != null) {
                    recycle(cell);
                }
                ArrayList<View> pool = mRecycled.get(type);
                convert = (pool != null && !pool.isEmpty()) ? pool.remove(pool.size() - 1) : null;
            }
            View bound = mAdapter.getView(row, column, convert, this);
            // The adapter may return a view other than convertView; the unused one goes back to
            // its pool.
            if (convert != null && bound != convert) {
                recycle(convert);
            }
            cell = bound;
            // The tag holds position and type, which recycle, layer and the type check above read.
            cell.setTag(R.id.libui_table_cell, new CellTag(row, column, type));
            if (cell.getParent() != this) {
                if (cell.getParent() instanceof ViewGroup) {
                    ((ViewGroup) cell.getParent()).removeView(cell);
                }
                LayoutParams params = cell.getLayoutParams();
                // addViewInLayout with true does not request another layout, which matters since
                // this runs during layout and scrolling.
                addViewInLayout(cell, -1, params != null ? params : generateDefaultLayoutParams(), true);
            }
        }
        // A cell is measured only when its size changed or it asked for layout, so scrolling does
        // not measure every cell on each frame.
        if (cell.getMeasuredWidth() != width || cell.getMeasuredHeight() != height || cell.isLayoutRequested()) {
            cell.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        cell.layout(left, top, left + width, top + height);
        mCells.put(key, cell);
    }

    private void recycle(View cell) {
        // A view without a tag is only detached, not pooled.
        CellTag tag = (CellTag) cell.getTag(R.id.libui_table_cell);
        if (tag != null) {
            ArrayList<View> pool = mRecycled.get(tag.type);
            if (pool == null) {
                pool = new ArrayList<>();
                mRecycled.put(tag.type, pool);
            }
            pool.add(cell);
        }
        if (cell.getParent() == this) {
            removeViewInLayout(cell);
        }
    }

    private void recycleAll() {
        for (View cell : new ArrayList<>(mCells.values())) {
            recycle(cell);
        }
        mCells.clear();
        // An empty order makes getChildDrawingOrder fall back to index order.
        mDrawingOrder = new int[0];
    }

    /**
     * Body cells are drawn (and touched) beneath the first column, the first column beneath the
     * header row, and the corner over all.
     */
    private void updateDrawingOrder() {
        int count = getChildCount();
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        // Lower layers are drawn first; Arrays.sort on objects is stable, so children of one layer
        // keep their index order.
        Arrays.sort(order, (a, b) -> Integer.compare(layer(getChildAt(a)), layer(getChildAt(b))));
        mDrawingOrder = new int[count];
        for (int i = 0; i < count; i++) {
            mDrawingOrder[i] = order[i];
        }
    }

    private static int layer(View cell) {
        CellTag tag = (CellTag) cell.getTag(R.id.libui_table_cell);
        if (tag == null) {
            return 0;
        }
        // Body cells give 0, fixed-column cells 1, header-row cells 2 and the corner (-1, -1)
        // gives 3.
        return (tag.row == -1 ? 2 : 0) + (tag.column == -1 ? 1 : 0);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        // If children were added or removed since the order was built, index order is used.
        if (mDrawingOrder.length != childCount) {
            return drawingPosition;
        }
        return mDrawingOrder[drawingPosition];
    }

    private static long key(int row, int column) {
        // Row goes in the high 32 bits and column in the low 32; the mask stops a column of -1
        // from filling the high bits, so key(0, -1) is 0x00000000FFFFFFFF while key(-1, -1) has
        // all bits set.
        return ((long) row << 32) ^ (column & 0xFFFFFFFFL);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Used for cells without layout params; measure imposes the cell size in either case.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Stored under R.id.libui_table_cell on each placed view: its row, column and view type.
     */
    private static final class CellTag {
        final int row;
        final int column;
        final int type;

        CellTag(int row, int column, int type) {
            this.row = row;
            this.column = column;
            this.type = type;
        }
    }
}
