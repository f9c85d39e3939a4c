/*
 * Binds the acc_experiment_view_header layout to a header text view. Its root RelativeLayout is
 * also exposed as accordionView. The inflate overloads inflate the layout and pass it to bind.
 * bind casts the root and looks up header_txt, and fails with a NullPointerException naming that
 * ID if it is absent.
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

public final class AccExperimentViewHeaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout accordionView;

  @NonNull
  public final TextView headerTxt;

  private AccExperimentViewHeaderBinding(@NonNull RelativeLayout rootView,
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
  public static AccExperimentViewHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null, because the view is inflated unattached and
   * then added to it.
   */
  @NonNull
  public static AccExperimentViewHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.acc_experiment_view_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * accordionView and rootView end up as the same object. The cast throws ClassCastException if
   * the root is not a RelativeLayout.
   */
  @NonNull
  public static AccExperimentViewHeaderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    RelativeLayout accordionView = (RelativeLayout) rootView;

    int id;
    // There is only one child lookup here, so a failure always reports header_txt.
    missingId: {
      id = R.id.header_txt;
      TextView headerTxt = ViewBindings.findChildViewById(rootView, id);
      if (headerTxt == null) {
        break missingId;
      }

      return new AccExperimentViewHeaderBinding((RelativeLayout) rootView, accordionView,
          headerTxt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
