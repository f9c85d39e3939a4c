/*
 * Gives typed access to the views of the experiment-setup layout: a distance EditText, an info
 * ImageView, three LinearLayouts, a MultiLevelListView, a NiceSpinner and a TextView under a
 * RelativeLayout root. Both inflate overloads load R.layout.fragment_builder_experiment_setup and
 * pass the new tree to bind, which looks up each required child by id and only then calls the
 * private constructor. bind can also be used on its own, on a tree inflated elsewhere. Because
 * construction happens only after every lookup succeeds, each public field is non-null for the
 * life of the object. If a view is missing, bind throws a NullPointerException that names its
 * resource id.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;

public final class FragmentBuilderExperimentSetupBinding implements ViewBinding {
  /**
   * Root of the inflated tree, exposed only through getRoot. bind casts it to RelativeLayout, so a
   * layout whose root is another type fails there with a ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText editTextDistance;

  @NonNull
  public final ImageView imageViewInfo;

  @NonNull
  public final LinearLayout layoutExperimentType;

  @NonNull
  public final LinearLayout layoutHeader;

  @NonNull
  public final LinearLayout layoutInfo;

  @NonNull
  public final MultiLevelListView listViewExperimentType;

  @NonNull
  public final NiceSpinner spinnerExperimentType;

  @NonNull
  public final TextView textViewExperimentType;

  private FragmentBuilderExperimentSetupBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText editTextDistance, @NonNull ImageView imageViewInfo,
      @NonNull LinearLayout layoutExperimentType, @NonNull LinearLayout layoutHeader,
      @NonNull LinearLayout layoutInfo, @NonNull MultiLevelListView listViewExperimentType,
      @NonNull NiceSpinner spinnerExperimentType, @NonNull TextView textViewExperimentType) {
    this.rootView = rootView;
    this.editTextDistance = editTextDistance;
    this.imageViewInfo = imageViewInfo;
    this.layoutExperimentType = layoutExperimentType;
    this.layoutHeader = layoutHeader;
    this.layoutInfo = layoutInfo;
    this.listViewExperimentType = listViewExperimentType;
    this.spinnerExperimentType = spinnerExperimentType;
    this.textViewExperimentType = textViewExperimentType;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBuilderExperimentSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root keeps no container layout params and stays detached; the
    // caller must add getRoot() to a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBuilderExperimentSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here whatever attachToParent says, because an attaching inflate returns the
    // parent rather than the new root that bind needs. The parent still supplies the root's layout
    // params, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.fragment_builder_experiment_setup, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, so that case needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBuilderExperimentSetupBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // Lookups run in this fixed order, so when several views are absent the error names the
      // first. For example, a tree lacking both editText_Distance and imageView_Info reports
      // editText_Distance.
      id = R.id.editText_Distance;
      // findChildViewById is generic, so assigning to an EditText local casts the result. A view
      // of another class under this id throws ClassCastException here instead of reaching the null
      // check.
      EditText editTextDistance = ViewBindings.findChildViewById(rootView, id);
      if (editTextDistance == null) {
        break missingId;
      }

      id = R.id.imageView_Info;
      ImageView imageViewInfo = ViewBindings.findChildViewById(rootView, id);
      if (imageViewInfo == null) {
        break missingId;
      }

      id = R.id.layout_ExperimentType;
      LinearLayout layoutExperimentType = ViewBindings.findChildViewById(rootView, id);
      if (layoutExperimentType == null) {
        break missingId;
      }

      id = R.id.layout_Header;
      LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.layout_Info;
      LinearLayout layoutInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutInfo == null) {
        break missingId;
      }

      id = R.id.listView_ExperimentType;
      MultiLevelListView listViewExperimentType = ViewBindings.findChildViewById(rootView, id);
      if (listViewExperimentType == null) {
        break missingId;
      }

      id = R.id.spinner_ExperimentType;
      NiceSpinner spinnerExperimentType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerExperimentType == null) {
        break missingId;
      }

      id = R.id.textView_ExperimentType;
      TextView textViewExperimentType = ViewBindings.findChildViewById(rootView, id);
      if (textViewExperimentType == null) {
        break missingId;
      }

      return new FragmentBuilderExperimentSetupBinding((RelativeLayout) rootView, editTextDistance,
          imageViewInfo, layoutExperimentType, layoutHeader, layoutInfo, listViewExperimentType,
          spinnerExperimentType, textViewExperimentType);
    }
    // id still holds the id whose lookup failed, and getResourceName turns it into the
    // package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
