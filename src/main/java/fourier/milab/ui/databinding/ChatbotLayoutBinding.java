/*
 * Gives typed, final references to the views of the chatbot_layout resource. Both inflate methods
 * build the view tree and pass its root to bind. bind looks up three required buttons or frames
 * and the top bar by ID, casts the root to ChatbotRootLayout, and returns the instance. A missing
 * child ends in a NullPointerException that names its ID.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.ChatbotRootLayout;
import fourier.milab.ui.R;

public final class ChatbotLayoutBinding implements ViewBinding {
  @NonNull
  private final ChatbotRootLayout rootView;

  @NonNull
  public final ImageButton chatbotBtnDrag;

  @NonNull
  public final ImageButton chatbotBtnMinimize;

  @NonNull
  public final FrameLayout chatbotFrame;

  /**
   * This is the same object as rootView, exposed under its layout name; bind takes it by casting
   * rootView, not by a lookup.
   */
  @NonNull
  public final ChatbotRootLayout chatbotRoot;

  @NonNull
  public final RelativeLayout chatbotTopBar;

  private ChatbotLayoutBinding(@NonNull ChatbotRootLayout rootView,
      @NonNull ImageButton chatbotBtnDrag, @NonNull ImageButton chatbotBtnMinimize,
      @NonNull FrameLayout chatbotFrame, @NonNull ChatbotRootLayout chatbotRoot,
      @NonNull RelativeLayout chatbotTopBar) {
    this.rootView = rootView;
    this.chatbotBtnDrag = chatbotBtnDrag;
    this.chatbotBtnMinimize = chatbotBtnMinimize;
    this.chatbotFrame = chatbotFrame;
    this.chatbotRoot = chatbotRoot;
    this.chatbotTopBar = chatbotTopBar;
  }

  @Override
  @NonNull
  public ChatbotRootLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatbotLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatbotLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching makes the call return the layout's own root rather than the
    // parent, and bind needs that root; attaching is done by hand below.
    View root = inflater.inflate(R.layout.chatbot_layout, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent; the one-argument inflate passes null with
      // false, so it never gets here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatbotLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching, so a break leaves id naming the first
    // missing view in the order listed here.
    missingId: {
      id = R.id.chatbot_btn_drag;
      ImageButton chatbotBtnDrag = ViewBindings.findChildViewById(rootView, id);
      if (chatbotBtnDrag == null) {
        break missingId;
      }

      id = R.id.chatbot_btn_minimize;
      ImageButton chatbotBtnMinimize = ViewBindings.findChildViewById(rootView, id);
      if (chatbotBtnMinimize == null) {
        break missingId;
      }

      id = R.id.chatbot_frame;
      FrameLayout chatbotFrame = ViewBindings.findChildViewById(rootView, id);
      if (chatbotFrame == null) {
        break missingId;
      }

      // A root that is not a ChatbotRootLayout throws ClassCastException here, before the top bar
      // is checked.
      ChatbotRootLayout chatbotRoot = (ChatbotRootLayout) rootView;

      id = R.id.chatbot_top_bar;
      RelativeLayout chatbotTopBar = ViewBindings.findChildViewById(rootView, id);
      if (chatbotTopBar == null) {
        break missingId;
      }

      return new ChatbotLayoutBinding((ChatbotRootLayout) rootView, chatbotBtnDrag,
          chatbotBtnMinimize, chatbotFrame, chatbotRoot, chatbotTopBar);
    }
    // Only a break reaches this line; for example, a missing frame gives a message ending in a
    // name of the form package:id/chatbot_frame.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
