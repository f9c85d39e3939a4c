/*
 * Holds typed references to the views of layout_builder_main_pager_item: two progress bars, an
 * OrientationAwareRecyclerView and a TextView under a RelativeLayout root. The inflate overloads
 * build the tree and delegate to bind. bind looks up each child in a fixed order and returns a
 * holder only when all four exist; otherwise it throws, naming the first absent ID.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.pagersnap.OrientationAwareRecyclerView;
import fourier.milab.ui.R;

public final class LayoutBuilderMainPagerItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progressBar2;

  @NonNull
  public final ProgressBar progressBarWaitDataArrived;

  @NonNull
  public final OrientationAwareRecyclerView recyclerView;

  @NonNull
  public final TextView textViewWaring;

  private LayoutBuilderMainPagerItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar progressBar2, @NonNull ProgressBar progressBarWaitDataArrived,
      @NonNull OrientationAwareRecyclerView recyclerView, @NonNull TextView textViewWaring) {
    this.rootView = rootView;
    this.progressBar2 = progressBar2;
    this.progressBarWaitDataArrived = progressBarWaitDataArrived;
    this.recyclerView = recyclerView;
    this.textViewWaring = textViewWaring;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBuilderMainPagerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBuilderMainPagerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is supplied only for layout parameters; attaching is left to the flag check
    // below, which needs a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.layout_builder_main_pager_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBuilderMainPagerItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first miss: with both progress bars present but no recyclerView child,
    // textView_Waring is never searched and the message reports recyclerView.
    missingId: {
      id = R.id.progressBar2;
      ProgressBar progressBar2 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar2 == null) {
        break missingId;
      }

      id = R.id.progressBar_WaitDataArrived;
      ProgressBar progressBarWaitDataArrived = ViewBindings.findChildViewById(rootView, id);
      if (progressBarWaitDataArrived == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      // Assigning the generic result to OrientationAwareRecyclerView casts it, so a view of
      // another type at this ID raises ClassCastException rather than the missing-ID exception.
      OrientationAwareRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.textView_Waring;
      TextView textViewWaring = ViewBindings.findChildViewById(rootView, id);
      if (textViewWaring == null) {
        break missingId;
      }

      // The root is cast, not searched for; a root that is not a RelativeLayout raises
      // ClassCastException here, after every child was found.
      return new LayoutBuilderMainPagerItemBinding((RelativeLayout) rootView, progressBar2,
          progressBarWaitDataArrived, recyclerView, textViewWaring);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
