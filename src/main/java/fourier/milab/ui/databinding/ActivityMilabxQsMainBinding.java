/*
 * Binds the main layout, built around a DrawerLayout root with two NavigationView drawers and a
 * MultiLevelListView. bind takes the root itself as drawerLayout, then looks up the other three by
 * id in a fixed order and throws with the first missing id's name. inflate builds the tree,
 * optionally attaches it, and calls bind.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;

import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.milab.ui.R;

public final class ActivityMilabxQsMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Same object as the one getRoot() returns; bind takes it from a cast of the root, not from a
   * lookup.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final NavigationView leftNavView;

  @NonNull
  public final MultiLevelListView listViewFunctions;

  @NonNull
  public final NavigationView rightNavView;

  /**
   * Private, so only bind builds instances, and it passes the same view as both rootView and
   * drawerLayout.
   */
  private ActivityMilabxQsMainBinding(@NonNull DrawerLayout rootView,
      @NonNull DrawerLayout drawerLayout, @NonNull NavigationView leftNavView,
      @NonNull MultiLevelListView listViewFunctions, @NonNull NavigationView rightNavView) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.leftNavView = leftNavView;
    this.listViewFunctions = listViewFunctions;
    this.rightNavView = rightNavView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxQsMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxQsMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_milabx_qs_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxQsMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a DrawerLayout throws
      // ClassCastException here before any missing child could be reported.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      // Lookups run left drawer, function list, then right drawer. Example: if only right_nav_view
      // is missing, the first two succeed and id ends as R.id.right_nav_view when the break
      // reaches the throw.
      id = R.id.left_nav_view;
      NavigationView leftNavView = ViewBindings.findChildViewById(rootView, id);
      if (leftNavView == null) {
        break missingId;
      }

      id = R.id.listView_Functions;
      MultiLevelListView listViewFunctions = ViewBindings.findChildViewById(rootView, id);
      if (listViewFunctions == null) {
        break missingId;
      }

      id = R.id.right_nav_view;
      NavigationView rightNavView = ViewBindings.findChildViewById(rootView, id);
      if (rightNavView == null) {
        break missingId;
      }

      return new ActivityMilabxQsMainBinding((DrawerLayout) rootView, drawerLayout, leftNavView,
          listViewFunctions, rightNavView);
    }
    // Reached only by a break; getResourceName turns the failing id into its full resource name
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
