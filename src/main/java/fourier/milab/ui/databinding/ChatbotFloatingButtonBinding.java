/*
 * Wraps the chatbot_floating_button layout, whose root is itself an ImageButton. The same button
 * is exposed both as the root and as the AinsteinFloatingButton field.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fourier.milab.ui.R;

public final class ChatbotFloatingButtonBinding implements ViewBinding {
  @NonNull
  private final ImageButton rootView;

  @NonNull
  public final ImageButton AinsteinFloatingButton;

  private ChatbotFloatingButtonBinding(@NonNull ImageButton rootView,
      @NonNull ImageButton AinsteinFloatingButton) {
    this.rootView = rootView;
    // Same object as rootView, because bind passes the root in for both arguments.
    this.AinsteinFloatingButton = AinsteinFloatingButton;
  }

  @Override
  @NonNull
  public ImageButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatbotFloatingButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatbotFloatingButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chatbot_floating_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatbotFloatingButtonBinding bind(@NonNull View rootView) {
    // An explicit null check, since the casts below would let null through without error.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No id lookup is done, because findChildViewById searches only below the root. The button is
    // taken by cast instead, which throws ClassCastException if the root is not an ImageButton.
    ImageButton AinsteinFloatingButton = (ImageButton) rootView;

    return new ChatbotFloatingButtonBinding((ImageButton) rootView, AinsteinFloatingButton);
  }
}
