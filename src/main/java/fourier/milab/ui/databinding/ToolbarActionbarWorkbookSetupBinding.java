/*
 * Binds the toolbar_actionbar_workbook_setup layout, rooted in a Toolbar, to three image buttons,
 * two separator views, a text view and the toolbar itself. Both inflate overloads create the tree
 * and call bind. bind resolves the six child ids in a fixed order and throws NullPointerException
 * with the resource name of the first one it cannot find. The toolbar field is filled from the
 * root rather than a lookup, so it can never be what the error reports.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ToolbarActionbarWorkbookSetupBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final ImageButton imageButtonBack;

  @NonNull
  public final ImageButton imageButtonLogo;

  @NonNull
  public final ImageButton imageButtonUpload;

  @NonNull
  public final View separatorLeft;

  @NonNull
  public final View separatorRight;

  @NonNull
  public final TextView textViewAppName;

  /**
   * Same object as rootView, exposed as a public field in addition to getRoot.
   */
  @NonNull
  public final Toolbar toolbar;

  private ToolbarActionbarWorkbookSetupBinding(@NonNull Toolbar rootView,
      @NonNull ImageButton imageButtonBack, @NonNull ImageButton imageButtonLogo,
      @NonNull ImageButton imageButtonUpload, @NonNull View separatorLeft,
      @NonNull View separatorRight, @NonNull TextView textViewAppName, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.imageButtonBack = imageButtonBack;
    this.imageButtonLogo = imageButtonLogo;
    this.imageButtonUpload = imageButtonUpload;
    this.separatorLeft = separatorLeft;
    this.separatorRight = separatorRight;
    this.textViewAppName = textViewAppName;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarActionbarWorkbookSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, giving a detached root without
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarActionbarWorkbookSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself. Attaching happens below via addView, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.toolbar_actionbar_workbook_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarActionbarWorkbookSetupBinding bind(@NonNull View rootView) {

    int id;
    // The lookup order is imageButton_Back, imageButton_Logo, imageButton_Upload, separator_left,
    // separator_right, textView_AppName. If both imageButton_Upload and textView_AppName are
    // absent, id stops at R.id.imageButton_Upload and only that name is reported.
    missingId: {
      id = R.id.imageButton_Back;
      ImageButton imageButtonBack = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonBack == null) {
        break missingId;
      }

      id = R.id.imageButton_Logo;
      ImageButton imageButtonLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonLogo == null) {
        break missingId;
      }

      id = R.id.imageButton_Upload;
      ImageButton imageButtonUpload = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonUpload == null) {
        break missingId;
      }

      id = R.id.separator_left;
      View separatorLeft = ViewBindings.findChildViewById(rootView, id);
      if (separatorLeft == null) {
        break missingId;
      }

      id = R.id.separator_right;
      View separatorRight = ViewBindings.findChildViewById(rootView, id);
      if (separatorRight == null) {
        break missingId;
      }

      id = R.id.textView_AppName;
      TextView textViewAppName = ViewBindings.findChildViewById(rootView, id);
      if (textViewAppName == null) {
        break missingId;
      }

      // The unchecked cast throws ClassCastException for a non-Toolbar root, after all six
      // children were found.
      Toolbar toolbar = (Toolbar) rootView;

      return new ToolbarActionbarWorkbookSetupBinding((Toolbar) rootView, imageButtonBack,
          imageButtonLogo, imageButtonUpload, separatorLeft, separatorRight, textViewAppName,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
