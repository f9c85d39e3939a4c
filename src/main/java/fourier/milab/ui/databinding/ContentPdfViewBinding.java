/*
 * Binds the content_pdf_view layout: a RelativeLayout root holding a PDFView and a custom PDF view
 * pager, found by the IDs contenPdfViewer and pdfviewfpager. inflate builds the tree and defers to
 * bind. bind checks both children in order before calling the private constructor, so neither
 * field is null in an instance it returns.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.barteksc.pdfviewer.PDFView;

import fourier.milab.ui.R;
import fourier.milab.ui.workbook.ebook.pdf.MiLABXPDFViewPager;

public final class ContentPdfViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final PDFView contenPdfViewer;

  @NonNull
  public final MiLABXPDFViewPager pdfviewfpager;

  private ContentPdfViewBinding(@NonNull RelativeLayout rootView,
      @NonNull PDFView contenPdfViewer, @NonNull MiLABXPDFViewPager pdfviewfpager) {
    this.rootView = rootView;
    this.contenPdfViewer = contenPdfViewer;
    this.pdfviewfpager = pdfviewfpager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentPdfViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent: the root is left detached and without container layout parameters,
    // and the caller attaches getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentPdfViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. Attaching happens manually so that bind
    // receives the inflated root; a true attachToParent with a null parent throws in addView.
    View root = inflater.inflate(R.layout.content_pdf_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentPdfViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in declaration order. If both views are missing, the break happens while id
    // holds R.id.contenPdfViewer, so only that name is reported.
    missingId: {
      id = R.id.contenPdfViewer;
      PDFView contenPdfViewer = ViewBindings.findChildViewById(rootView, id);
      if (contenPdfViewer == null) {
        break missingId;
      }

      id = R.id.pdfviewfpager;
      MiLABXPDFViewPager pdfviewfpager = ViewBindings.findChildViewById(rootView, id);
      if (pdfviewfpager == null) {
        break missingId;
      }

      // Casting requires the layout root to be a RelativeLayout, otherwise a ClassCastException is
      // raised.
      return new ContentPdfViewBinding((RelativeLayout) rootView, contenPdfViewer, pdfviewfpager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
