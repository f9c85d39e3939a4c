package fourier.libui.listview.NLevelListView;

import android.view.View;

/**
 * Builds the row of one item of an NLevelAdapter.
 */
public interface NLevelView {

    /**
     * Called on every adapter getView, with no view offered for reuse.
     */
    View getView(NLevelItem item);
}
