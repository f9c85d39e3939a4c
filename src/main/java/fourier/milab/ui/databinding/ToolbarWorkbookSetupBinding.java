/*
 * Wraps the toolbar_workbook_setup layout, whose root is a Toolbar, and holds typed references to
 * ten of its views. Both inflate overloads end in bind. bind looks up each required child by id in
 * a fixed order. It either builds the binding through the private constructor or throws with the
 * name of the first id it could not find. The fields are final, so a binding always refers to the
 * view tree it was bound to, and binding a new tree gives a new object.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ToolbarWorkbookSetupBinding implements ViewBinding {
  /**
   * Same object as toolbarExperiment, and the value getRoot returns.
   */
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final ImageButton imageButtonAdd;

  @NonNull
  public final ImageButton imageButtonChartView;

  @NonNull
  public final ImageButton imageButtonGpsView;

  @NonNull
  public final ImageButton imageButtonMetersView;

  @NonNull
  public final ImageButton imageButtonNotesView;

  @NonNull
  public final ImageButton imageButtonRunExperiment;

  @NonNull
  public final ImageButton imageButtonTableView;

  @NonNull
  public final RelativeLayout layoutExperimentViews;

  @NonNull
  public final TextView textViewApprove;

  @NonNull
  public final TextView textViewReject;

  /**
   * Not found by id lookup: bind casts the root itself, so this field and getRoot() refer to the
   * same view.
   */
  @NonNull
  public final Toolbar toolbarExperiment;

  private ToolbarWorkbookSetupBinding(@NonNull Toolbar rootView,
      @NonNull ImageButton imageButtonAdd, @NonNull ImageButton imageButtonChartView,
      @NonNull ImageButton imageButtonGpsView, @NonNull ImageButton imageButtonMetersView,
      @NonNull ImageButton imageButtonNotesView, @NonNull ImageButton imageButtonRunExperiment,
      @NonNull ImageButton imageButtonTableView, @NonNull RelativeLayout layoutExperimentViews,
      @NonNull TextView textViewApprove, @NonNull TextView textViewReject,
      @NonNull Toolbar toolbarExperiment) {
    this.rootView = rootView;
    this.imageButtonAdd = imageButtonAdd;
    this.imageButtonChartView = imageButtonChartView;
    this.imageButtonGpsView = imageButtonGpsView;
    this.imageButtonMetersView = imageButtonMetersView;
    this.imageButtonNotesView = imageButtonNotesView;
    this.imageButtonRunExperiment = imageButtonRunExperiment;
    this.imageButtonTableView = imageButtonTableView;
    this.layoutExperimentViews = layoutExperimentViews;
    this.textViewApprove = textViewApprove;
    this.textViewReject = textViewReject;
    this.toolbarExperiment = toolbarExperiment;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarWorkbookSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarWorkbookSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToRoot false lets the inflater build layout params from
    // parent without adding the view. The add is done below only when asked, so a caller passing
    // true must also pass a non-null parent.
    View root = inflater.inflate(R.layout.toolbar_workbook_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarWorkbookSetupBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block gives every failure a single exit. Each lookup stores its id before
    // searching, so a break leaves id holding the first missing one. For example, if
    // imageButton_Add is found but imageButton_ChartView is not, id is R.id.imageButton_ChartView
    // and the remaining lookups are skipped.
    missingId: {
      id = R.id.imageButton_Add;
      // findChildViewById searches the root's descendants; null means the inflated tree has no
      // view with this id.
      ImageButton imageButtonAdd = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonAdd == null) {
        break missingId;
      }

      id = R.id.imageButton_ChartView;
      ImageButton imageButtonChartView = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonChartView == null) {
        break missingId;
      }

      id = R.id.imageButton_GpsView;
      ImageButton imageButtonGpsView = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonGpsView == null) {
        break missingId;
      }

      id = R.id.imageButton_MetersView;
      ImageButton imageButtonMetersView = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonMetersView == null) {
        break missingId;
      }

      id = R.id.imageButton_NotesView;
      ImageButton imageButtonNotesView = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonNotesView == null) {
        break missingId;
      }

      id = R.id.imageButton_RunExperiment;
      ImageButton imageButtonRunExperiment = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonRunExperiment == null) {
        break missingId;
      }

      id = R.id.imageButton_TableView;
      ImageButton imageButtonTableView = ViewBindings.findChildViewById(rootView, id);
      if (imageButtonTableView == null) {
        break missingId;
      }

      id = R.id.layout_ExperimentViews;
      RelativeLayout layoutExperimentViews = ViewBindings.findChildViewById(rootView, id);
      if (layoutExperimentViews == null) {
        break missingId;
      }

      id = R.id.textView_Approve;
      TextView textViewApprove = ViewBindings.findChildViewById(rootView, id);
      if (textViewApprove == null) {
        break missingId;
      }

      id = R.id.textView_Reject;
      TextView textViewReject = ViewBindings.findChildViewById(rootView, id);
      if (textViewReject == null) {
        break missingId;
      }

      // The root is cast, not searched for; a root that is not a Toolbar throws ClassCastException
      // here, after all child lookups have succeeded.
      Toolbar toolbarExperiment = (Toolbar) rootView;

      return new ToolbarWorkbookSetupBinding((Toolbar) rootView, imageButtonAdd,
          imageButtonChartView, imageButtonGpsView, imageButtonMetersView, imageButtonNotesView,
          imageButtonRunExperiment, imageButtonTableView, layoutExperimentViews, textViewApprove,
          textViewReject, toolbarExperiment);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name, so the message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
