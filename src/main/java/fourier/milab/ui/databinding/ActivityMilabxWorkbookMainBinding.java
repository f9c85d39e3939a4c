/*
 * Binds the workbook main layout, whose root is a DrawerLayout, to a tools list and a right
 * navigation view. Either inflate overload, or a direct bind call, yields an instance whose fields
 * are all non-null, because bind throws on the first missing id. The drawerLayout field is the
 * root itself, not a separate child.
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

public final class ActivityMilabxWorkbookMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Holds the same object as rootView, because bind assigns it from the root instead of looking it
   * up.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final MultiLevelListView listViewTools;

  @NonNull
  public final NavigationView rightNavView;

  private ActivityMilabxWorkbookMainBinding(@NonNull DrawerLayout rootView,
      @NonNull DrawerLayout drawerLayout, @NonNull MultiLevelListView listViewTools,
      @NonNull NavigationView rightNavView) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.listViewTools = listViewTools;
    this.rightNavView = rightNavView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxWorkbookMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, so the caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxWorkbookMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes this return the layout's DrawerLayout root rather than the parent,
    // which is what bind casts.
    View root = inflater.inflate(R.layout.activity_milabx_workbook_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxWorkbookMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Throws ClassCastException before any lookup when the root is not a DrawerLayout.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.listView_Tools;
      // A view with this id that is not a MultiLevelListView throws ClassCastException here. Only
      // an id that is absent from the root's descendants leads to the break.
      MultiLevelListView listViewTools = ViewBindings.findChildViewById(rootView, id);
      if (listViewTools == null) {
        break missingId;
      }

      id = R.id.right_nav_view;
      NavigationView rightNavView = ViewBindings.findChildViewById(rootView, id);
      if (rightNavView == null) {
        break missingId;
      }

      // The root appears twice in this call, as rootView and as drawerLayout.
      return new ActivityMilabxWorkbookMainBinding((DrawerLayout) rootView, drawerLayout,
          listViewTools, rightNavView);
    }
    // Reports the first missing id by its resource name, for example one ending in
    // id/right_nav_view when only that lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
