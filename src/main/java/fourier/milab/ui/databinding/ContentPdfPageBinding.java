/*
 * Wraps the content_pdf_page layout, whose LinearLayout root holds one zoomable PDF image view
 * with the ID image. The inflate overloads create the tree and hand it to bind, the only path to
 * the private constructor, so a binding exists only when that view was found.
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
import fourier.milab.ui.workbook.ebook.pdf.MiLABXPDFZoomImageView;

public final class ContentPdfPageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MiLABXPDFZoomImageView image;

  private ContentPdfPageBinding(@NonNull LinearLayout rootView,
      @NonNull MiLABXPDFZoomImageView image) {
    this.rootView = rootView;
    this.image = image;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentPdfPageBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate: the root gets no container layout parameters, and the caller must attach
    // getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentPdfPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when a parent is given, so inflate returns the layout root
    // that bind expects. A true attachToParent with a null parent fails in addView.
    View root = inflater.inflate(R.layout.content_pdf_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentPdfPageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // There is only one lookup, so reaching the error path means the image view was absent, and id
    // makes the message name R.id.image.
    missingId: {
      id = R.id.image;
      MiLABXPDFZoomImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // Throws a ClassCastException if the layout root is not a LinearLayout.
      return new ContentPdfPageBinding((LinearLayout) rootView, image);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
