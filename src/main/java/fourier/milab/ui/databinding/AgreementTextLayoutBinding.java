/*
 * Binds the agreement_text_layout tree, a RelativeLayout root holding a ScrollView and a TextView,
 * to typed fields. inflate creates the tree and passes it to bind. bind looks up both views in
 * order and throws naming the first absent one, or else wraps the root and views in a new
 * instance.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class AgreementTextLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ScrollView scrollViewId;

  @NonNull
  public final TextView textViewId;

  private AgreementTextLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull ScrollView scrollViewId, @NonNull TextView textViewId) {
    this.rootView = rootView;
    this.scrollViewId = scrollViewId;
    this.textViewId = textViewId;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AgreementTextLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AgreementTextLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout parameters. Attaching is done by addView below so the
    // returned view is the layout root, and a true attachToParent with a null parent throws.
    View root = inflater.inflate(R.layout.agreement_text_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AgreementTextLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // scrollViewId is checked first, so if both views are absent the error names scrollViewId.
      id = R.id.scrollViewId;
      ScrollView scrollViewId = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewId == null) {
        break missingId;
      }

      id = R.id.textViewId;
      TextView textViewId = ViewBindings.findChildViewById(rootView, id);
      if (textViewId == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new AgreementTextLayoutBinding((RelativeLayout) rootView, scrollViewId, textViewId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
