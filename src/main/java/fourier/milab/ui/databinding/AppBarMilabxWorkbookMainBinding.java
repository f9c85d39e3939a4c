/*
 * Binds the app_bar_milabx_workbook_main tree, whose root is a CoordinatorLayout, to a Toolbar, a
 * BottomAppBar, a BottomNavigationView and an ImageView. inflate builds the tree and calls bind.
 * bind looks up each of the four views by id and throws with the name of the first absent one;
 * otherwise it wraps the root and views. The getRoot override returns the CoordinatorLayout type,
 * so callers need no cast.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import fourier.milab.ui.R;

public final class AppBarMilabxWorkbookMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNavigationView;

  @NonNull
  public final BottomAppBar bottomToolbar;

  @NonNull
  public final ImageView smartTranslateBtn;

  @NonNull
  public final Toolbar toolbar;

  private AppBarMilabxWorkbookMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomNavigationView bottomNavigationView, @NonNull BottomAppBar bottomToolbar,
      @NonNull ImageView smartTranslateBtn, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bottomNavigationView = bottomNavigationView;
    this.bottomToolbar = bottomToolbar;
    this.smartTranslateBtn = smartTranslateBtn;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppBarMilabxWorkbookMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is neither attached nor given container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppBarMilabxWorkbookMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the result is the CoordinatorLayout root. parent only supplies layout
    // parameters, and the add below needs parent to be non-null.
    View root = inflater.inflate(R.layout.app_bar_milabx_workbook_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If the layout lacks a view, bind throws after the root may already have been added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static AppBarMilabxWorkbookMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in the order bottomNavigationView, bottom_toolbar, smartTranslateBtn, toolbar.
      // id keeps the id of the current lookup, so a break leaves it on the first missing one.
      id = R.id.bottomNavigationView;
      // Only descendants of rootView are searched, so a view whose id sits on the root itself
      // would count as missing.
      BottomNavigationView bottomNavigationView = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigationView == null) {
        break missingId;
      }

      id = R.id.bottom_toolbar;
      BottomAppBar bottomToolbar = ViewBindings.findChildViewById(rootView, id);
      if (bottomToolbar == null) {
        break missingId;
      }

      id = R.id.smartTranslateBtn;
      ImageView smartTranslateBtn = ViewBindings.findChildViewById(rootView, id);
      if (smartTranslateBtn == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is some other kind of view.
      return new AppBarMilabxWorkbookMainBinding((CoordinatorLayout) rootView,
          bottomNavigationView, bottomToolbar, smartTranslateBtn, toolbar);
    }
    // The message names the missing view as package:type/entry, for example one ending in
    // id/bottom_toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
