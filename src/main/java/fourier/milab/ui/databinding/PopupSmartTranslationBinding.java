/*
 * Binds the popup_smart_translation layout: a ConstraintLayout holding an autocomplete text input,
 * a button, and a message text view. inflate creates the tree and passes the root to bind, which
 * finds the three children in that order. bind stops at the first one not present and throws
 * NullPointerException naming it, and otherwise returns an instance whose fields are all non-null.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class PopupSmartTranslationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AutoCompleteTextView popupTranslateAutocompleteTextView;

  @NonNull
  public final Button popupTranslateBtn;

  @NonNull
  public final TextView popupTranslateMessage;

  private PopupSmartTranslationBinding(@NonNull ConstraintLayout rootView,
      @NonNull AutoCompleteTextView popupTranslateAutocompleteTextView,
      @NonNull Button popupTranslateBtn, @NonNull TextView popupTranslateMessage) {
    this.rootView = rootView;
    this.popupTranslateAutocompleteTextView = popupTranslateAutocompleteTextView;
    this.popupTranslateBtn = popupTranslateBtn;
    this.popupTranslateMessage = popupTranslateMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupSmartTranslationBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root built without a parent, leaving placement to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupSmartTranslationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_smart_translation, parent, false);
    // Only this call attaches the root, and a null parent here throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupSmartTranslationBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its ID for the error message.
    int id;
    missingId: {
      id = R.id.popup_translate_autocomplete_text_view;
      AutoCompleteTextView popupTranslateAutocompleteTextView = ViewBindings.findChildViewById(rootView, id);
      if (popupTranslateAutocompleteTextView == null) {
        break missingId;
      }

      id = R.id.popup_translate_btn;
      Button popupTranslateBtn = ViewBindings.findChildViewById(rootView, id);
      // Reaching this check means the autocomplete input was found. If the button is missing, id
      // now holds R.id.popup_translate_btn and that name ends the message.
      if (popupTranslateBtn == null) {
        break missingId;
      }

      id = R.id.popup_translate_message;
      TextView popupTranslateMessage = ViewBindings.findChildViewById(rootView, id);
      if (popupTranslateMessage == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new PopupSmartTranslationBinding((ConstraintLayout) rootView,
          popupTranslateAutocompleteTextView, popupTranslateBtn, popupTranslateMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
