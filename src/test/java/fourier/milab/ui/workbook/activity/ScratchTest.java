package fourier.milab.ui.workbook.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.workbook.WorkbookServerTestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w800dp-h1280dp")
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class ScratchTest extends WorkbookServerTestSupport {
    final Context context = ApplicationProvider.getApplicationContext();

    public void a_first() throws Exception {
        org.robolectric.android.controller.ActivityController<fourier.milab.ui.MiLABXHomeActivity> home = Robolectric.buildActivity(fourier.milab.ui.MiLABXHomeActivity.class).setup();
        home.get().findViewById(R.id.layout_wb).performClick();
        Intent intent = org.robolectric.Shadows.shadowOf(home.get()).getNextStartedActivity();
        home.pause();
        org.robolectric.android.controller.ActivityController<MiLABXWorkbookMainActivity> c = Robolectric.buildActivity(MiLABXWorkbookMainActivity.class, intent).setup().visible();
        MiLABXWorkbookMainActivity a = c.get();
        home.stop();
        waitFor("pg", () -> find(a.mViewPagerAdapter.PAGES.get(0).getView(), "Plant Growth") != null);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(R.id.bottomNavigationView)).getMenu().performIdentifierAction(R.id.profile, 0);
        waitFor("x", () -> true);
        androidx.fragment.app.DialogFragment login = (androidx.fragment.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag("StartLogin");
        View view = login.requireView();
        ((android.widget.EditText) view.findViewById(R.id.editText_Login)).setText("reviewer");
        ((android.widget.EditText) view.findViewById(R.id.editText_Password)).setText("secret43");
        view.findViewById(R.id.button_SignIn).performClick();
        waitFor("in", () -> !MiLABXSharedPreferences.getLoginAsGuest(context));
        waitFor("pg", () -> find(a.mViewPagerAdapter.PAGES.get(2).getView(), "Magnetic Fields") != null);
        c.pause().stop().destroy();
        state();
    }

    static void state() throws Exception {
        Object m = fourier.milab.ui.workbook.model.download.MiLABXDownloadManager.sharedInstance();
        for (String f : new String[]{"mPackageDownloadsQueue", "packageState", "asyncFileDownloadTaskPool"}) {
            java.lang.reflect.Field fl = m.getClass().getDeclaredField(f); fl.setAccessible(true);
            System.out.println("STATE " + f + " = " + fl.get(m));
        }
    }

    @Test
    public void dump() throws Exception {
        state();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        org.robolectric.android.controller.ActivityController<fourier.milab.ui.MiLABXHomeActivity> home = Robolectric.buildActivity(fourier.milab.ui.MiLABXHomeActivity.class).setup();
        home.get().findViewById(R.id.layout_wb).performClick();
        Intent intent = org.robolectric.Shadows.shadowOf(home.get()).getNextStartedActivity();
        home.pause();
        MiLABXWorkbookMainActivity a = Robolectric.buildActivity(MiLABXWorkbookMainActivity.class, intent).setup().visible().get();
        home.stop();
        pause(1500);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(R.id.bottomNavigationView)).getMenu().performIdentifierAction(R.id.filter, 0);
        androidx.drawerlayout.widget.DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        System.out.println("running=" + fourier.milab.ui.common.data.experiment.MiLABXDataHandler.AppData.getActiveExperiment().getIsRunning());
        for (int i = 0; i < 50; i++) { Thread.sleep(20); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); }
        View nav = a.findViewById(R.id.listView_Tools);
        System.out.println("drawer open=" + drawer.isDrawerOpen(androidx.core.view.GravityCompat.END) + " visible=" + drawer.isDrawerVisible(androidx.core.view.GravityCompat.END) + " navshown=" + nav.isShown());
        View v = nav; while (v != null) { System.out.println("  up " + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight()); v = v.getParent() instanceof View ? (View) v.getParent() : null; }
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View r = find(((ViewGroup) v).getChildAt(i), text); if (r != null) return r; }
        return null;
    }

    void pause(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { waitFor("x", () -> true); Thread.sleep(50); }
    }

    static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " " + v.getWidth() + "x" + v.getHeight() + " shown=" + v.isShown();
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
        if (v instanceof RecyclerView) s += " items=" + (((RecyclerView) v).getAdapter() == null ? -1 : ((RecyclerView) v).getAdapter().getItemCount());
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
