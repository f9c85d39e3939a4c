/*
 * Keeps a LinearLayout of TextView tabs inside a horizontal scroll view and draws a gray underline
 * plus a coloured indicator below them. In pager mode the page listener feeds mCurrentPosition and
 * mCurrentPositionOffset, which scroll the strip and slide the indicator between two tabs, and
 * onPageSelected recolours the tab texts. In provider mode there are no page callbacks, so a tap
 * updates the provider and the strip's own selection directly, and the indicator sits under
 * mSelectedPosition. Tabs are rebuilt only in notifyDataSetChanged, so it must run after the
 * titles change.
 */
package fourier.libui.slidetab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fourier.libui.R;

import java.util.ArrayList;

/**
 * A row of tab titles with a line under the current one. Bound to a ViewPager it shows the pager's
 * page titles, moves its line as the pages scroll and turns the pager when a tab is tapped. Bound
 * to a SlidingTabStringProvider instead, it shows the provider's titles and tells the provider
 * which tab was tapped.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Titles and current tab for a strip that is not bound to a ViewPager.
     */
    public interface SlidingTabStringProvider {
        int getCurrentPosition();

        ArrayList<String> getTitles();

        void updateCurrentItem(int newItem);
    }

    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnderlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Heights and padding in pixels, converted once from 3, 1 and 16 dp.
     */
    private final int mIndicatorHeight;
    private final int mUnderlineHeight;
    private final int mTabPadding;
    private final int mSelectedTextColor;
    private final int mTextColor;

    private ViewPager mPager;
    private SlidingTabStringProvider mProvider;
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    /**
     * The page the pager is scrolling from and the fraction, 0 to 1, of the way to the next page.
     * These drive scrolling and, in pager mode, the indicator.
     */
    private int mCurrentPosition;
    private float mCurrentPositionOffset;
    /**
     * The tab whose text is highlighted; in provider mode the indicator is also drawn here.
     */
    private int mSelectedPosition;

    /**
     * Handles each page event first, then passes it on to mDelegatePageListener.
     */
    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mCurrentPosition = position;
            mCurrentPositionOffset = positionOffset;
            if (position < mTabsContainer.getChildCount()) {
                View tab = mTabsContainer.getChildAt(position);
                // Scrolls the strip by the same fraction of the current tab's width; an offset of
                // 0.5 on a 200 px tab scrolls 100 px past its left edge.
                scrollToTab(position, (int) (positionOffset * tab.getWidth()));
            }
            // Redraws so that onDraw moves the indicator to the new offset.
            invalidate();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
                // When scrolling stops, the offset is reset and the strip settles on the pager's
                // current page.
                mCurrentPosition = mPager.getCurrentItem();
                mCurrentPositionOffset = 0f;
                scrollToTab(mCurrentPosition, 0);
                invalidate();
            }
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Fill viewport stretches the tab row to the strip width when the tabs are narrower, and
        // the weight of 1 in addTab spreads the extra space.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; clearing this flag lets the underline and indicator
        // be drawn.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mIndicatorHeight = dp(3);
        mUnderlineHeight = dp(1);
        mTabPadding = dp(16);
        mIndicatorPaint.setColor(ContextCompat.getColor(context, R.color.indicator_color));
        mUnderlinePaint.setColor(Color.LTGRAY);
        mSelectedTextColor = ContextCompat.getColor(context, R.color.indicator_color);
        mTextColor = Color.DKGRAY;
    }

    public void setViewPager(ViewPager pager) {
        if (mPager != null) {
            // Stops listening to a previously bound pager so that its page events no longer move
            // this strip.
            mPager.removeOnPageChangeListener(mPageListener);
        }
        mPager = pager;
        mProvider = null;
        if (pager.getAdapter() == null) {
            // A pager without an adapter has no titles to show, so binding fails.
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        pager.addOnPageChangeListener(mPageListener);
        notifyDataSetChanged();
    }

    public void setDataProvider(SlidingTabStringProvider provider) {
        // mPager is left as it is, and notifyDataSetChanged prefers a bound pager, so the provider
        // is used only while no pager is bound.
        mProvider = provider;
        notifyDataSetChanged();
    }

    /**
     * Receives the bound ViewPager's page changes after the strip has handled them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    /**
     * Rebuilds the tabs from the pager's adapter or the provider.
     */
    public void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        ArrayList<CharSequence> titles = new ArrayList<>();
        // The pager takes precedence over the provider; with neither, no tabs are built.
        if (mPager != null && mPager.getAdapter() != null) {
            PagerAdapter adapter = mPager.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                CharSequence title = adapter.getPageTitle(i);
                // A page without a title shows its 1-based number, so page 0 reads 1.
                titles.add(title != null ? title : String.valueOf(i + 1));
            }
            mCurrentPosition = mPager.getCurrentItem();
        } else if (mProvider != null) {
            titles.addAll(mProvider.getTitles());
            mCurrentPosition = mProvider.getCurrentPosition();
        }
        for (int i = 0; i < titles.size(); i++) {
            addTab(i, titles.get(i));
        }
        mCurrentPositionOffset = 0f;
        selectTab(mCurrentPosition);
        // Posted because the new tabs have no positions until layout has run, and scrollToTab
        // reads getLeft.
        post(() -> scrollToTab(mCurrentPosition, 0));
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setAllCaps(true);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tab.setPadding(mTabPadding, 0, mTabPadding, 0);
        tab.setFocusable(true);
        tab.setOnClickListener(v -> {
            if (mPager != null) {
                // In pager mode the tap only turns the pager; the page listener then updates the
                // selection and the indicator.
                mPager.setCurrentItem(position);
            } else if (mProvider != null) {
                mProvider.updateCurrentItem(position);
                // Provider mode gets no page callbacks, so the strip updates its own state here.
                mCurrentPosition = position;
                mCurrentPositionOffset = 0f;
                selectTab(position);
            }
        });
        // Width wraps the text, and weight 1 shares any leftover width equally.
        mTabsContainer.addView(tab, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    }

    private void selectTab(int position) {
        mSelectedPosition = position;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            View child = mTabsContainer.getChildAt(i);
            child.setSelected(i == position);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(i == position ? mSelectedTextColor : mTextColor);
            }
        }
        // In pager mode the page callbacks already redraw, so only provider mode invalidates here.
        if (mPager == null) {
            invalidate();
        }
    }

    private void scrollToTab(int position, int offset) {
        // Positions out of range, for example on an empty strip, are ignored.
        if (position < 0 || position >= mTabsContainer.getChildCount()) {
            return;
        }
        int target = mTabsContainer.getChildAt(position).getLeft() + offset;
        // Except for the first tab at rest, the target moves left by a third of the strip width so
        // the tab sits a third of the way in. A tab at 600 px in a 900 px strip scrolls to 300.
        // HorizontalScrollView clamps a negative target to 0.
        if (position > 0 || offset > 0) {
            target -= getWidth() / 3;
        }
        scrollTo(target, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mTabsContainer.getChildCount();
        if (isInEditMode() || count == 0) {
            return;
        }
        int height = getHeight();
        canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mUnderlinePaint);
        // The position is clamped to the existing tabs, so a provider position of -1 draws under
        // the first tab.
        int position = Math.max(0, Math.min(count - 1, mPager != null ? mCurrentPosition : mSelectedPosition));
        View tab = mTabsContainer.getChildAt(position);
        float left = tab.getLeft();
        float right = tab.getRight();
        if (mPager != null && mCurrentPositionOffset > 0f && position < count - 1) {
            View next = mTabsContainer.getChildAt(position + 1);
            // A linear blend between the tab and the next one: offset 0.25 with a tab spanning 0
            // to 200 and the next spanning 200 to 360 gives left 50 and right 240.
            left = mCurrentPositionOffset * next.getLeft() + (1f - mCurrentPositionOffset) * left;
            right = mCurrentPositionOffset * next.getRight() + (1f - mCurrentPositionOffset) * right;
        }
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
    }

    private int dp(float value) {
        // The pixel value is truncated, so 3 dp at density 1.5 gives 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
