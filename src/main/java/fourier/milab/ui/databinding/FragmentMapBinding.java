/*
 * Binds the fragment_map layout, a FrameLayout root with five Buttons that bind looks up by id
 * beneath it. inflate creates the root and optionally attaches it to parent before calling bind.
 * bind either returns a binding with every button filled in or throws, naming the first id it
 * could not find.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class FragmentMapBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button mapHybridButton;

  @NonNull
  public final Button mapRoadButton;

  @NonNull
  public final Button mapSateliteButton;

  @NonNull
  public final Button mapTerriaButton;

  @NonNull
  public final Button mapToolsButton;

  private FragmentMapBinding(@NonNull FrameLayout rootView, @NonNull Button mapHybridButton,
      @NonNull Button mapRoadButton, @NonNull Button mapSateliteButton,
      @NonNull Button mapTerriaButton, @NonNull Button mapToolsButton) {
    this.rootView = rootView;
    this.mapHybridButton = mapHybridButton;
    this.mapRoadButton = mapRoadButton;
    this.mapSateliteButton = mapSateliteButton;
    this.mapTerriaButton = mapTerriaButton;
    this.mapToolsButton = mapToolsButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the layout root rather than parent, since bind casts it to
    // FrameLayout.
    View root = inflater.inflate(R.layout.fragment_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMapBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is declared outside the labeled block so that after any break it still holds the id whose
    // lookup just failed.
    missingId: {
      id = R.id.map_hybrid_button;
      // The result type is inferred from the variable, so a view with this id but of another class
      // throws ClassCastException at the assignment instead of breaking out.
      Button mapHybridButton = ViewBindings.findChildViewById(rootView, id);
      if (mapHybridButton == null) {
        break missingId;
      }

      id = R.id.map_road_button;
      Button mapRoadButton = ViewBindings.findChildViewById(rootView, id);
      if (mapRoadButton == null) {
        break missingId;
      }

      id = R.id.map_satelite_button;
      Button mapSateliteButton = ViewBindings.findChildViewById(rootView, id);
      if (mapSateliteButton == null) {
        break missingId;
      }

      id = R.id.map_terria_button;
      Button mapTerriaButton = ViewBindings.findChildViewById(rootView, id);
      if (mapTerriaButton == null) {
        break missingId;
      }

      id = R.id.map_tools_button;
      Button mapToolsButton = ViewBindings.findChildViewById(rootView, id);
      if (mapToolsButton == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed; the root itself is cast, not looked up.
      return new FragmentMapBinding((FrameLayout) rootView, mapHybridButton, mapRoadButton,
          mapSateliteButton, mapTerriaButton, mapToolsButton);
    }
    // Example: if map_satelite_button is absent, the first two lookups pass, id is left at
    // R.id.map_satelite_button, and getResourceName turns it into the full resource name used in
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
