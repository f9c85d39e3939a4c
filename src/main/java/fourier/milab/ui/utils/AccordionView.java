package fourier.milab.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fourier.milab.ui.R;

/**
 * A header that opens and closes the body under it (layout view_accordion). In a layout, the
 * first child of the AccordionView is its header and the other children are its body. The body
 * starts closed; tapping the header toggles it.
 */
public class AccordionView extends LinearLayout {

    private LinearLayout mHeaderContent;
    private LinearLayout mBody;
    private LinearLayout mBodyContent;
    private ImageView mHeaderIcon;
    private boolean mExpanded = false;
    private OnStateChangeListener mListener;

    public AccordionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public AccordionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children from the layout are collected first, because removeAllViews below detaches
        // them before they are re-added inside the inflated frame.
        View[] children = new View[getChildCount()];
        for (int i = 0; i < children.length; i++)
            children[i] = getChildAt(i);
        removeAllViews();

        // attachToRoot is false because the frame is added once, just below, with explicit layout
        // params.
        View accordion = LayoutInflater.from(getContext()).inflate(R.layout.view_accordion, this, false);
        addView(accordion, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHeaderContent = accordion.findViewById(R.id.accordion_header_content);
        mBody = accordion.findViewById(R.id.accordion_body);
        mBodyContent = accordion.findViewById(R.id.accordion_body_content);
        mHeaderIcon = accordion.findViewById(R.id.accordion_header_icon);

        // Child 0 becomes the header, and every later child goes into the body in layout order.
        // With no children, both stay empty.
        for (int i = 0; i < children.length; i++)
            (i == 0 ? mHeaderContent : mBodyContent).addView(children[i]);

        accordion.findViewById(R.id.accordion_header).setOnClickListener(v -> toggle());
        // Starts hidden to match mExpanded being false; toggle relies on the two staying in step.
        mBody.setVisibility(GONE);
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /**
     * Opens a closed body or closes an open one, and tells the listener.
     */
    public void toggle() {
        mExpanded = !mExpanded;
        mBody.setVisibility(mExpanded ? VISIBLE : GONE);
        // At 180 degrees the header icon is turned upside down while the body is open.
        mHeaderIcon.setRotation(mExpanded ? 180 : 0);
        if (mListener != null) {
            if (mExpanded)
                mListener.onExpand(this);
            else
                mListener.onCollapse(this);
        }
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mListener = listener;
    }
}
