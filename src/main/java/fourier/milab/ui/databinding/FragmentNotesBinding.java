/*
 * Binds the notes layout, a FrameLayout root containing one CustomEditText note editor, to a typed
 * field. inflate builds the views and calls bind, which either returns the holder with the editor
 * found under the root or throws, naming the missing id.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.libui.edittext.CustomEditText;
import fourier.milab.ui.R;

public final class FragmentNotesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CustomEditText noteEditor;

  private FragmentNotesBinding(@NonNull FrameLayout rootView, @NonNull CustomEditText noteEditor) {
    this.rootView = rootView;
    this.noteEditor = noteEditor;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNotesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and then attaching with addView gives the same tree as attaching during
    // inflation, while bind still receives the layout's own root rather than parent.
    View root = inflater.inflate(R.layout.fragment_notes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNotesBinding bind(@NonNull View rootView) {
    // On a missing view, the block is left with id holding that view's id.
    int id;
    missingId: {
      id = R.id.note_editor;
      CustomEditText noteEditor = ViewBindings.findChildViewById(rootView, id);
      if (noteEditor == null) {
        break missingId;
      }

      return new FragmentNotesBinding((FrameLayout) rootView, noteEditor);
    }
    // Only reached through the break, and the message carries the full resource name of
    // note_editor.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
