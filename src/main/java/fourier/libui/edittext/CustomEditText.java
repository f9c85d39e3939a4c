/*
 * Draws rule lines in onDraw before the text, so the text lies over them, and clears the focus
 * when the back key is released while the editor is focused.
 */
package fourier.libui.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * A note editor drawn as ruled paper, a line under each line of text down to the bottom of the
 * view. Hiding the keyboard with the back key also takes the focus away from the editor.
 */
public class CustomEditText extends EditText {

    private final Paint mRulePaint = new Paint();

    public CustomEditText(Context context) {
        super(context);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mRulePaint.setStyle(Paint.Style.STROKE);
        mRulePaint.setColor(Color.LTGRAY);
        mRulePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lineHeight = getLineHeight();
        if (lineHeight > 0) {
            int left = getPaddingLeft();
            int right = getWidth() - getPaddingRight();
            // Rules reach the view's bottom, or the end of the text when the text is taller.
            int bottom = Math.max(getHeight(), getLineCount() * lineHeight + getPaddingTop() + getPaddingBottom());
            // getLineBounds returns the baseline of the first line; with no lines a baseline one
            // line height below the top padding is assumed.
            int baseline = getLineCount() > 0 ? getLineBounds(0, null) : getPaddingTop() + lineHeight;
            // Each rule sits one pixel under a baseline, one line height apart.
            for (int y = baseline + 1; y < bottom; y += lineHeight) {
                canvas.drawLine(left, y, right, y, mRulePaint);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && hasFocus()) {
            clearFocus();
        }
        // The key still goes on to the normal handling, so the keyboard also closes.
        return super.onKeyPreIme(keyCode, event);
    }
}
