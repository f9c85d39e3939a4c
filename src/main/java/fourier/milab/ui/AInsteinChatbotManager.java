package fourier.milab.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Shows the AInstein chatbot over the screen in front: a panel (chatbot_layout) opened by the chatbot button, which
 * can be minimized to a floating button (chatbot_floating_button) that follows the user from screen to screen.
 * The assistant service behind the panel is not part of this program, so the panel's frame holds a plain notice.
 */
public class AInsteinChatbotManager {

    /** Told when the user closes the floating button, so the screen can offer its own chatbot button again. */
    public interface ChatbotListener {
        void onFloatingButtonClosed();
    }

    /**
     * Created lazily on first use and kept for the life of the process, so the flags below carry
     * over from screen to screen.
     */
    private static AInsteinChatbotManager sInstance;

    /**
     * Held weakly, so a finished screen is not kept alive by this long-lived object.
     */
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);
    private boolean mIsPanelOpen = false;
    private boolean mIsFloatingButtonShown = false;
    private View mPanelView;
    private View mFloatingButton;

    public static synchronized AInsteinChatbotManager getInstance() {
        if (sInstance == null) {
            sInstance = new AInsteinChatbotManager();
        }
        return sInstance;
    }

    /**
     * Rebuilds the views on the new screen from the two flags, which is how an open panel or a
     * floating button follows the user onto every screen brought to the front.
     */
    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
        showState();
    }

    /**
     * Only the screen that is still registered clears itself. If the next screen has already
     * called setCurrentActivity, a late call from the old one leaves the new one's views alone.
     */
    public void clearCurrentActivity(Activity activity) {
        if (mCurrentActivity.get() == activity) {
            detachViews();
            mCurrentActivity = new WeakReference<>(null);
        }
    }

    public void onChatbotBtnClick() {
        mIsPanelOpen = true;
        mIsFloatingButtonShown = false;
        showState();
    }

    /** Ends a minimized chat: the floating button is not carried to the next screens. */
    public void resetFloatingButtonFlag() {
        mIsFloatingButtonShown = false;
        showState();
    }

    private void minimize() {
        mIsPanelOpen = false;
        mIsFloatingButtonShown = true;
        showState();
    }

    private void closeFloatingButton() {
        mIsFloatingButtonShown = false;
        showState();
        // The screen is told only after the views are gone, and only when it implements
        // ChatbotListener.
        Activity activity = mCurrentActivity.get();
        if (activity instanceof ChatbotListener) {
            ((ChatbotListener) activity).onFloatingButtonClosed();
        }
    }

    private void showState() {
        // Old views are always removed first, so each call inflates fresh views and never adds
        // them twice.
        detachViews();
        Activity activity = mCurrentActivity.get();
        if (activity == null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (mIsPanelOpen) {
            // Inflated without attaching so content's layout params apply; addView at the end puts
            // it above the screen's own views.
            mPanelView = inflater.inflate(R.layout.chatbot_layout, content, false);
            FrameLayout frame = mPanelView.findViewById(R.id.chatbot_frame);
            TextView notice = new TextView(activity);
            notice.setText(R.string.chatbot_not_available);
            notice.setPadding(24, 24, 24, 24);
            frame.addView(notice);
            mPanelView.findViewById(R.id.chatbot_btn_minimize).setOnClickListener(v -> minimize());
            content.addView(mPanelView);
        } else if (mIsFloatingButtonShown) {
            mFloatingButton = inflater.inflate(R.layout.chatbot_floating_button, content, false);
            // A tap reopens the panel and a long press ends the chat.
            mFloatingButton.setOnClickListener(v -> onChatbotBtnClick());
            mFloatingButton.setOnLongClickListener(v -> {
                closeFloatingButton();
                return true;
            });
            content.addView(mFloatingButton);
        }
    }

    private void detachViews() {
        // Each view is removed from whatever parent it has, even when that parent belongs to an
        // earlier screen.
        for (View view : new View[]{mPanelView, mFloatingButton}) {
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        mPanelView = null;
        mFloatingButton = null;
    }
}
