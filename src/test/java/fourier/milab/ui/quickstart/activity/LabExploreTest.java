package fourier.milab.ui.quickstart.activity;

import androidx.fragment.app.Fragment;

import fourier.milab.ui.R;
import fourier.milab.ui.quickstart.fragment.MiLABXQSContentFragment;

import org.junit.Test;

public class LabExploreTest extends LabScreenTest {
    @Test
    public void explore() {
        openLab();
        selectChannels(1, 2);
        System.out.println("tablet " + fourier.milab.ui.logger.LoggerEventHandler.isTablet(host) + " first " + fourier.milab.ui.logger.LoggerEventHandler.sharedInstance().getIsFirstPacketArrived());
        host.findViewById(R.id.imageButton_TableView).performClick();
        idle();
        MiLABXQSContentFragment page = host.getCurrentPage();
        System.out.println("table selected " + page.isTableSelected + " page " + page + " pages " + host.PAGES.size());
        for (Fragment f : page.getChildFragmentManager().getFragments()) System.out.println("child " + f);
    }
}
