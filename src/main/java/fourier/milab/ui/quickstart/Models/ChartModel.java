/*
 * Holds one flag recording whether the chart's left panel is open, false until set.
 */
package fourier.milab.ui.quickstart.Models;

import androidx.lifecycle.ViewModel;

public class ChartModel extends ViewModel {
    private boolean isLeftPanelOpen = false;


    public boolean isLeftPanelOpen() {
        return isLeftPanelOpen;
    }

    public void setLeftPanelOpen(boolean leftPanelOpen) {
        isLeftPanelOpen = leftPanelOpen;
    }
}
