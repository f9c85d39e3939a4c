/*
 * Lets the user move the whole panel by dragging its handle. Once inflation ends, a touch listener
 * on the handle records the raw screen position on press. On each move it shifts the panel's
 * translation by the distance since the last event, so layout position and size never change.
 */
package fourier.milab.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Root of the chatbot panel (chatbot_layout): the panel can be moved over the screen by dragging its
 * chatbot_btn_drag handle.
 */
public class ChatbotRootLayout extends LinearLayout {

    /**
     * Raw screen coordinates of the last drag event. Raw values are needed because the handle
     * moves with the panel, so coordinates relative to the view would shift under the finger.
     */
    private float mLastX, mLastY;

    public ChatbotRootLayout(Context context) {
        super(context);
    }

    public ChatbotRootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.chatbot_btn_drag).setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getRawX();
                    mLastY = event.getRawY();
                    // Returning true on press claims the gesture, so the move events come to this
                    // listener.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    setTranslationX(getTranslationX() + event.getRawX() - mLastX);
                    setTranslationY(getTranslationY() + event.getRawY() - mLastY);
                    // Reset after every move so each delta counts only new motion: a finger going
                    // from x=100 to 130 adds 30 once, not again on the next event.
                    mLastX = event.getRawX();
                    mLastY = event.getRawY();
                    return true;
                default:
                    return false;
            }
        });
    }
}
