/*
 * Binds the shared workbooks layout, a FrameLayout root holding one LinearLayout used as a
 * progress bar container, to a typed field. Callers either inflate through one of the inflate
 * overloads or call bind on an existing root. Both paths return a holder only if the progress bar
 * container is found, and otherwise throw with its resource name.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class FragmentMilabxWorkbooksCommonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout progressbarLayout;

  private FragmentMilabxWorkbooksCommonBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout progressbarLayout) {
    this.rootView = rootView;
    this.progressbarLayout = progressbarLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMilabxWorkbooksCommonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMilabxWorkbooksCommonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attaching off and adding the view afterwards means parent only supplies
    // layout params here, and when attachToParent is true parent must not be null.
    View root = inflater.inflate(R.layout.fragment_milabx_workbooks_common, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMilabxWorkbooksCommonBinding bind(@NonNull View rootView) {
    // On a missing view, the block is left with id holding that view's id.
    int id;
    missingId: {
      id = R.id.progressbar_layout;
      LinearLayout progressbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressbarLayout == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast with ClassCastException.
      return new FragmentMilabxWorkbooksCommonBinding((FrameLayout) rootView, progressbarLayout);
    }
    // Runs only after the break above, with id still set to R.id.progressbar_layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
