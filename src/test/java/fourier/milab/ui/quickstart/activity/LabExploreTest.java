package fourier.milab.ui.quickstart.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.milab.ui.R;

import org.junit.Test;

public class LabExploreTest extends LabScreenTest {
    @Test
    public void explore() {
        openLab();
        selectChannels(2);
        host.findViewById(R.id.textView_ExperimentSettingsInfo).performClick();
        Intent request = nextRequest();
        Activity screen = org.robolectric.Robolectric.buildActivity(classOf(request), request).setup().get();
        idle();
        ListView rows = ((MultiLevelListView) screen.findViewById(R.id.listView_ExperimentType)).getListView();
        System.out.println("rows " + rows.getAdapter().getCount() + " children " + rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) System.out.println("row " + i + " " + LabJobsTest.texts(rows.getChildAt(i)));
    }
}
