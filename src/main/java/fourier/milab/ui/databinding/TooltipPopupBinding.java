/*
 * Wraps the tooltip_popup layout, whose root is itself the TextView exposed as popupTxt, so
 * binding needs no child lookups: inflate creates the view and bind only checks for null and
 * casts.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fourier.milab.ui.R;

public final class TooltipPopupBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView popupTxt;

  private TooltipPopupBinding(@NonNull TextView rootView, @NonNull TextView popupTxt) {
    this.rootView = rootView;
    this.popupTxt = popupTxt;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TooltipPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TooltipPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tooltip_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TooltipPopupBinding bind(@NonNull View rootView) {
    // Casting null succeeds in Java, so without this check a binding holding null fields could be
    // built.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // popupTxt and rootView are the same object; a root of another view class throws
    // ClassCastException.
    TextView popupTxt = (TextView) rootView;

    return new TooltipPopupBinding((TextView) rootView, popupTxt);
  }
}
