/*
 * Gives typed access to the dialog_smart_translation_animation layout: a ConstraintLayout root
 * holding an ImageView, a TextView and a WebView. Callers either inflate a new copy, optionally
 * adding it to a parent, or hand an existing root to bind. Both paths meet in bind, which looks up
 * the three children in order and throws NullPointerException naming the first id it cannot find.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class DialogSmartTranslationAnimationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageviewSmartTranslationLoadingBar;

  @NonNull
  public final TextView textViewSmartTranslationProgress;

  /**
   * Assigning the generic lookup result here casts it, so the view with this id must be a WebView
   * or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final WebView webviewRobotGif;

  /**
   * Only bind calls this, after checking each argument for null.
   */
  private DialogSmartTranslationAnimationBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageviewSmartTranslationLoadingBar,
      @NonNull TextView textViewSmartTranslationProgress, @NonNull WebView webviewRobotGif) {
    this.rootView = rootView;
    this.imageviewSmartTranslationLoadingBar = imageviewSmartTranslationLoadingBar;
    this.textViewSmartTranslationProgress = textViewSmartTranslationProgress;
    this.webviewRobotGif = webviewRobotGif;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSmartTranslationAnimationBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attachment; the caller adds getRoot to a hierarchy itself if
    // needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSmartTranslationAnimationBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed but attachment is refused, so inflate returns the ConstraintLayout root
    // that bind expects. Adding to the parent happens on the next line, which fails on a null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_smart_translation_animation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSmartTranslationAnimationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The lookup order is loading bar, progress text, then web view. For example, a layout lacking
    // both the progress text and the web view reports only text_view_smart_translation_progress.
    missingId: {
      id = R.id.imageview_smart_translation_loading_bar;
      ImageView imageviewSmartTranslationLoadingBar = ViewBindings.findChildViewById(rootView, id);
      if (imageviewSmartTranslationLoadingBar == null) {
        break missingId;
      }

      id = R.id.text_view_smart_translation_progress;
      TextView textViewSmartTranslationProgress = ViewBindings.findChildViewById(rootView, id);
      if (textViewSmartTranslationProgress == null) {
        break missingId;
      }

      id = R.id.webview_robot_gif;
      WebView webviewRobotGif = ViewBindings.findChildViewById(rootView, id);
      if (webviewRobotGif == null) {
        break missingId;
      }

      // The root itself is not looked up; it is cast, so it must be a ConstraintLayout.
      return new DialogSmartTranslationAnimationBinding((ConstraintLayout) rootView,
          imageviewSmartTranslationLoadingBar, textViewSmartTranslationProgress, webviewRobotGif);
    }
    // id here is the last one assigned before the break, which is the missing view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
