/*
 * Binds the nine LinearLayouts of the qs content layout, one center group and one right group, to
 * public fields of a binding whose root is also a LinearLayout. inflate loads the layout and
 * passes its root to bind. bind looks each id up in a fixed order and returns an instance only
 * when all nine are found. Otherwise it throws NullPointerException with the resource name of the
 * first missing id.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class FragmentMilabxQsContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout centerLayout;

  @NonNull
  public final LinearLayout centerMainLayout;

  @NonNull
  public final LinearLayout centerPdfLayout;

  @NonNull
  public final LinearLayout centerVideoLayout;

  /**
   * right_layout and right_layout_0 to right_layout_3 are separate ids, each found on its own.
   * Nothing here requires the numbered ones to sit inside right_layout.
   */
  @NonNull
  public final LinearLayout rightLayout;

  @NonNull
  public final LinearLayout rightLayout0;

  @NonNull
  public final LinearLayout rightLayout1;

  @NonNull
  public final LinearLayout rightLayout2;

  @NonNull
  public final LinearLayout rightLayout3;

  /**
   * Every argument is a LinearLayout, so any order mismatch with the call in bind would compile
   * and silently swap fields. Keep both lists in the same order.
   */
  private FragmentMilabxQsContentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout centerLayout, @NonNull LinearLayout centerMainLayout,
      @NonNull LinearLayout centerPdfLayout, @NonNull LinearLayout centerVideoLayout,
      @NonNull LinearLayout rightLayout, @NonNull LinearLayout rightLayout0,
      @NonNull LinearLayout rightLayout1, @NonNull LinearLayout rightLayout2,
      @NonNull LinearLayout rightLayout3) {
    this.rootView = rootView;
    this.centerLayout = centerLayout;
    this.centerMainLayout = centerMainLayout;
    this.centerPdfLayout = centerPdfLayout;
    this.centerVideoLayout = centerVideoLayout;
    this.rightLayout = rightLayout;
    this.rightLayout0 = rightLayout0;
    this.rightLayout1 = rightLayout1;
    this.rightLayout2 = rightLayout2;
    this.rightLayout3 = rightLayout3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMilabxQsContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMilabxQsContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false and then calls addView, so root stays the layout's own root for
    // bind. A true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_milabx_qs_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMilabxQsContentBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    // The label lets any failed lookup skip the return. id keeps the failing value for the message
    // below.
    missingId: {
      id = R.id.center_layout;
      LinearLayout centerLayout = ViewBindings.findChildViewById(rootView, id);
      if (centerLayout == null) {
        break missingId;
      }

      id = R.id.center_main_layout;
      LinearLayout centerMainLayout = ViewBindings.findChildViewById(rootView, id);
      if (centerMainLayout == null) {
        break missingId;
      }

      id = R.id.center_pdf_layout;
      LinearLayout centerPdfLayout = ViewBindings.findChildViewById(rootView, id);
      if (centerPdfLayout == null) {
        break missingId;
      }

      id = R.id.center_video_layout;
      LinearLayout centerVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (centerVideoLayout == null) {
        break missingId;
      }

      id = R.id.right_layout;
      LinearLayout rightLayout = ViewBindings.findChildViewById(rootView, id);
      if (rightLayout == null) {
        break missingId;
      }

      id = R.id.right_layout_0;
      LinearLayout rightLayout0 = ViewBindings.findChildViewById(rootView, id);
      if (rightLayout0 == null) {
        break missingId;
      }

      id = R.id.right_layout_1;
      LinearLayout rightLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (rightLayout1 == null) {
        break missingId;
      }

      id = R.id.right_layout_2;
      LinearLayout rightLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (rightLayout2 == null) {
        break missingId;
      }

      id = R.id.right_layout_3;
      LinearLayout rightLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (rightLayout3 == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout. getRoot later returns this same
      // view.
      return new FragmentMilabxQsContentBinding((LinearLayout) rootView, centerLayout,
          centerMainLayout, centerPdfLayout, centerVideoLayout, rightLayout, rightLayout0,
          rightLayout1, rightLayout2, rightLayout3);
    }
    // For example, if center_layout and center_main_layout are found but center_pdf_layout is
    // absent, the third lookup breaks out. The message names id/center_pdf_layout even if later
    // ids are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
