/*
 * Binds the toolbar_common_connection layout, a Toolbar root with a TextView child under
 * textView_BluetoothStatus. bind makes a single lookup, and the toolbarConnections field is the
 * root itself.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class ToolbarCommonConnectionBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final TextView textViewBluetoothStatus;

  /**
   * Holds the same instance as rootView, so changes made through either field affect the same
   * view.
   */
  @NonNull
  public final Toolbar toolbarConnections;

  private ToolbarCommonConnectionBinding(@NonNull Toolbar rootView,
      @NonNull TextView textViewBluetoothStatus, @NonNull Toolbar toolbarConnections) {
    this.rootView = rootView;
    this.textViewBluetoothStatus = textViewBluetoothStatus;
    this.toolbarConnections = toolbarConnections;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarCommonConnectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarCommonConnectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only informs the layout params. addView below requires
    // the parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.toolbar_common_connection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarCommonConnectionBinding bind(@NonNull View rootView) {

    int id;
    // Only one id can fail here, so any exception message names textView_BluetoothStatus.
    missingId: {
      id = R.id.textView_BluetoothStatus;
      TextView textViewBluetoothStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewBluetoothStatus == null) {
        break missingId;
      }

      // Not looked up: the root is cast, which throws ClassCastException if it is not a Toolbar.
      Toolbar toolbarConnections = (Toolbar) rootView;

      return new ToolbarCommonConnectionBinding((Toolbar) rootView, textViewBluetoothStatus,
          toolbarConnections);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
