/*
 * Binds the export_share_to_compare_main_dialog layout, handing out its LinearLayout root, two
 * TextViews, a ProgressBar and a ViewPager2. The inflate overloads build the tree, attach it to a
 * parent only on request, and pass the root to bind. bind finds the four children in declaration
 * order and throws with the name of the first one missing, so a returned binding never holds a
 * null view.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import fourier.milab.ui.R;

public final class ExportShareToCompareMainDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The lookup assigns this into a TextView variable, so the view with this id must be a TextView
   * or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final TextView cancelShareToCompareBtn;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final ProgressBar shareProgressBar;

  /**
   * A ViewPager2 from androidx. The binding only locates it; adapters and page callbacks are left
   * to callers.
   */
  @NonNull
  public final ViewPager2 shareToCompareViewpager;

  /**
   * Private, so instances come only from bind, after every argument has been null-checked.
   */
  private ExportShareToCompareMainDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView cancelShareToCompareBtn, @NonNull TextView dialogTitle,
      @NonNull ProgressBar shareProgressBar, @NonNull ViewPager2 shareToCompareViewpager) {
    this.rootView = rootView;
    this.cancelShareToCompareBtn = cancelShareToCompareBtn;
    this.dialogTitle = dialogTitle;
    this.shareProgressBar = shareProgressBar;
    this.shareToCompareViewpager = shareToCompareViewpager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExportShareToCompareMainDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached tree with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExportShareToCompareMainDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as this layout's root instead of the parent. The
    // addView below then needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.export_share_to_compare_main_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExportShareToCompareMainDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The checks run cancel button, title, progress bar, then pager. A layout missing only the
    // pager fails after the first three lookups succeed, naming share_to_compare_viewpager.
    missingId: {
      id = R.id.cancel_share_to_compare_btn;
      TextView cancelShareToCompareBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelShareToCompareBtn == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.share_progress_bar;
      ProgressBar shareProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (shareProgressBar == null) {
        break missingId;
      }

      id = R.id.share_to_compare_viewpager;
      ViewPager2 shareToCompareViewpager = ViewBindings.findChildViewById(rootView, id);
      if (shareToCompareViewpager == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ExportShareToCompareMainDialogBinding((LinearLayout) rootView,
          cancelShareToCompareBtn, dialogTitle, shareProgressBar, shareToCompareViewpager);
    }
    // Converts the numeric id kept from the failed lookup into a resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
