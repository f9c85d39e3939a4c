package fourier.milab.ui.workbook.ebook.pdf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the pages of a PDF file, one page a view. It swipes sideways, or up and down when
 * set vertical.
 */
public class MiLABXPDFViewPager extends ViewPager {

    private boolean mVertical = false;

    public MiLABXPDFViewPager(@NonNull Context context) {
        super(context);
    }

    public MiLABXPDFViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A vertical pager lays each page where the next one slides in from below, and reads a
     * vertical drag as the sideways drag the base pager expects.
     */
    public void setVertical(boolean vertical) {
        mVertical = vertical;
        // Cancels the sideways slide the base pager applies and moves the page by the same
        // fraction of its height, so at position 1 a page sits one full height below.
        setPageTransformer(false, vertical ? new PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        } : null);
        // No edge glow while pages move vertically; the base pager's glow follows its sideways
        // scroll.
        setOverScrollMode(vertical ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0)
            ev.setLocation((ev.getY() / height) * width, (ev.getX() / width) * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mVertical)
            return super.onInterceptTouchEvent(ev);
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swaps the event back because the same event still goes on to the children; applying the
        // mapping twice restores the original point.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(mVertical ? swapXY(ev) : ev);
    }
}
