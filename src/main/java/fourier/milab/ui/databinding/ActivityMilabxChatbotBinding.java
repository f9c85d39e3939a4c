/*
 * Binds the activity_milabx_chatbot layout, whose FrameLayout root also serves as
 * chatbotPhoneContainer, so both fields refer to the same view. The inflate overloads build the
 * tree, attach it if asked, and pass the root to bind, which rejects null and casts without
 * searching any children.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fourier.milab.ui.R;

public final class ActivityMilabxChatbotBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout chatbotPhoneContainer;

    private ActivityMilabxChatbotBinding(@NonNull FrameLayout rootView,
                                         @NonNull FrameLayout chatbotPhoneContainer) {
        this.rootView = rootView;
        this.chatbotPhoneContainer = chatbotPhoneContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMilabxChatbotBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMilabxChatbotBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the returned view as the layout root rather than parent; parent, when given,
        // only supplies layout params here.
        View root = inflater.inflate(R.layout.activity_milabx_chatbot, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMilabxChatbotBinding bind(@NonNull View rootView) {
        // The explicit check throws a NullPointerException naming rootView before the cast can
        // run.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the root is not a FrameLayout, after which the cast on the
        // next line cannot fail.
        FrameLayout chatbotPhoneContainer = (FrameLayout) rootView;

        return new ActivityMilabxChatbotBinding((FrameLayout) rootView, chatbotPhoneContainer);
    }
}
