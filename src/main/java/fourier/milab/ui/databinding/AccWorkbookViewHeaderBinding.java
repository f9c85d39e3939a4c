/*
 * Binds the acc_workbook_view_header layout: the RelativeLayout root is exposed both through
 * getRoot and as accordionView, and header_txt as a text view. inflate creates the view unattached
 * and calls bind. bind casts the root and throws a NullPointerException naming header_txt if that
 * child cannot be found.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class AccWorkbookViewHeaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout accordionView;

  @NonNull
  public final TextView headerTxt;

  private AccWorkbookViewHeaderBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout accordionView, @NonNull TextView headerTxt) {
    this.rootView = rootView;
    this.accordionView = accordionView;
    this.headerTxt = headerTxt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccWorkbookViewHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the view is added to it after
   * inflation.
   */
  @NonNull
  public static AccWorkbookViewHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.acc_workbook_view_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Both root fields receive the same RelativeLayout, and the cast throws ClassCastException if
   * the layout root has another type.
   */
  @NonNull
  public static AccWorkbookViewHeaderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    RelativeLayout accordionView = (RelativeLayout) rootView;

    int id;
    // With only one required child, a failed lookup here always reports header_txt.
    missingId: {
      id = R.id.header_txt;
      TextView headerTxt = ViewBindings.findChildViewById(rootView, id);
      if (headerTxt == null) {
        break missingId;
      }

      return new AccWorkbookViewHeaderBinding((RelativeLayout) rootView, accordionView, headerTxt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
