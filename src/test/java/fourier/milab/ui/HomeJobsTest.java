/*
 * Drives the app's start chain and home screen under Robolectric, with a WorkbookStandInServer
 * started once for the whole class. Its promo and image URLs reach the app through system
 * properties. Each test starts from a grant of every manifest-requested permission, then builds a
 * screen and follows the intents it starts with next(). Along the way it checks views, dialogs and
 * the intents started. Work that finishes in the background is waited on with until(), which
 * alternates real sleeps with advancing the main looper. Buttons, labels and promo items are found
 * by their text or content description through recursive view-tree searches.
 */
package fourier.milab.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import fourier.milab.ui.research.activity.MiLABXResearchActivity;
import fourier.milab.ui.research.viewmodel.MiLABXResearchViewModel;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.weather.activity.MiLABXWeatherStationMainActivity;
import fourier.milab.ui.workbook.activity.MiLABXWorkbookMainActivity;
import fourier.milabx.LaunchActivity;
import workbookserver.WorkbookStandInServer;

/** The start chain and the home screen, with the stand-in promo server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * One server for all tests in the class: created in startServer before any test and stopped in
     * stopServer after the last one.
     */
    private static WorkbookStandInServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // The seed path is relative to the working directory, so running from another directory
        // throws FileNotFoundException here and fails every test in the class.
        server = WorkbookStandInServer.start(new FileInputStream("stubs/workbookserver/seed.json"));
        // JUnit runs this before any test builds an activity, so every screen created in this
        // class can see both URLs.
        System.setProperty(MiLABXApplication.PROMO_URL_PROPERTY, server.promoUrl());
        System.setProperty("milabx.promo.images", server.promoImageBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing both properties keeps the server's URLs from leaking into test classes that run
        // later in the same JVM.
        System.clearProperty(MiLABXApplication.PROMO_URL_PROPERTY);
        System.clearProperty("milabx.promo.images");
    }

    @Before
    public void grantPermissions() throws Exception {
        // Fetched again before every test, since Robolectric gives each test a fresh application.
        app = ApplicationProvider.getApplicationContext();
        // Grants exactly what the manifest requests, so permission checks pass by default; a test
        // that needs a refusal revokes one afterwards, as the camera test does.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @Test
    public void firstLaunchShowsTheTermsAndAcceptingThemLeadsThroughTheSplashToHome() {
        // With no saved preference, the launch screen starts the terms screen, which next()
        // consumes and builds.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        MiLABXTermsOfUseActivity terms = next(MiLABXTermsOfUseActivity.class);
        ListView list = terms.findViewById(R.id.listViewTermsOfUse);
        // The list shows one row per entry of the terms string array.
        assertEquals(app.getResources().getStringArray(R.array.terms_of_use_content).length, list.getAdapter().getCount());

        // The accept button is found by its label, so a change to that string resource changes
        // what is clicked.
        withText(terms.getWindow().getDecorView(), app.getString(R.string.lbl_accept)).performClick();
        next(MiLABXSplashActivity.class);
        // The splash starts home only after background work. peek leaves the intent queued so
        // next() on the following line can still consume it.
        assertTrue(until(() -> shadowOf(app).peekNextStartedActivity() != null));
        next(MiLABXHomeActivity.class);
    }

    @Test
    public void aSecondLaunchSkipsTheTerms() {
        // commit() writes synchronously, so the flag is stored before LaunchActivity reads it;
        // with it false the launch goes straight to the splash.
        app.getSharedPreferences(app.getString(R.string.key_shared_prefs), Context.MODE_PRIVATE).edit()
                .putBoolean("displayTermsOfConditions", false).commit();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        next(MiLABXSplashActivity.class);
    }

    @Test
    public void aRefusedPermissionShowsTheDialogThatOpensTheAppsSettings() {
        // Revokes the camera after the @Before grant, so it is the only permission missing.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MiLABXSplashActivity splash = Robolectric.buildActivity(MiLABXSplashActivity.class).setup().get();
        // the walk stops at the camera and explains why it is asked for
        assertTrue(until(() -> dialogShowing() instanceof AlertDialog
                && app.getString(R.string.common_camera_use_policy_message).equals(messageOf(dialogShowing()))));
        ((AlertDialog) dialogShowing()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work posted by the click before the recorded permission request is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // Robolectric shows no system permission prompt, so the test calls the result callback
        // itself, reusing the recorded request code so the screen matches it to its request.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // After the refusal a second dialog is showing; its message must mention the camera.
        AlertDialog missing = (AlertDialog) dialogShowing();
        assertTrue(messageOf(missing).contains("camera"));
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button of that dialog opens the app's details page in system settings, and
        // the app is still not marked online.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertFalse(MiLABXApplication.sharedInstance().isApplicationOnline());
    }

    @Test
    public void aSplashStartedWhileTheAppIsOnlineClosesOverTheRunningApp() {
        // The flag lives on the shared application instance; with it set, the splash finishes
        // during setup instead of continuing the chain.
        MiLABXApplication.sharedInstance().setIsApplicationOnline(true);
        MiLABXSplashActivity splash = Robolectric.buildActivity(MiLABXSplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void homesTilesOpenTheLabWeatherWorkbookAndResearchScreens() {
        MiLABXHomeActivity home = Robolectric.buildActivity(MiLABXHomeActivity.class).setup().get();
        // tiles and screens are paired by index, so both arrays must stay the same length and in
        // the same order.
        int[] tiles = {R.id.layout_exp, R.id.layout_ws, R.id.layout_wb, R.id.layout_research};
        Class<?>[] screens = {MiLABXQSMainActivity.class, MiLABXWeatherStationMainActivity.class,
                MiLABXWorkbookMainActivity.class, MiLABXResearchActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            // Idling runs click work posted to the main looper. Each getNextStartedActivity call
            // consumes its intent, so every round sees only the screen its own tile started.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void thePromoBannerShowsTheServersItemsAndOpensTheirLinks() {
        MiLABXHomeActivity home = Robolectric.buildActivity(MiLABXHomeActivity.class).setup().get();
        RecyclerView promo = home.findViewById(R.id.recycler_view_promo);
        // Promo items load from the server in the background; this waits until at least two item
        // views are laid out.
        assertTrue(until(() -> promo.getChildCount() >= 2));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < promo.getChildCount(); i++) shown.add(descriptionIn(promo.getChildAt(i)));
        // containsAll ignores the order in which the items are shown.
        assertTrue(shown.containsAll(Arrays.asList("Science fair kits", "Weather station kit")));

        View first = promo.getChildAt(0);
        first.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Clicking an item opens its link with ACTION_VIEW, and the address must start with the
        // promo host's prefix.
        assertTrue(open.getData().toString().startsWith("https://promo-host.example/"));
    }

    @Test
    public void backClosesTheMyqPageFirstThenAsksBeforeExiting() {
        MiLABXHomeActivity home = Robolectric.buildActivity(MiLABXHomeActivity.class).setup().get();
        // The myq button adds a page whose join button only exists while the page is shown.
        home.findViewById(R.id.myq_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.findViewById(R.id.join_now_btn));

        // The first back press only removes the page: the join button is gone and no dialog is
        // showing.
        home.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.findViewById(R.id.join_now_btn) == null);
        assertTrue(dialogShowing() == null);

        // The second back press asks first: the activity keeps running until the exit button in
        // the dialog is clicked.
        home.getOnBackPressedDispatcher().onBackPressed();
        Dialog ask = dialogShowing();
        assertNotNull(withText(ask.getWindow().getDecorView(), app.getString(R.string.app_close_milabx)));
        assertFalse(home.isFinishing());
        withText(ask.getWindow().getDecorView(), app.getString(R.string.common_exit)).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void theChatbotPanelMinimizesToAFloatingButtonWhoseClosingTheScreenHears() {
        MiLABXResearchActivity research = Robolectric.buildActivity(MiLABXResearchActivity.class).setup().get();
        // The chatbot manager is a singleton, called directly here; its panel is added to the
        // research screen's content view.
        AInsteinChatbotManager.getInstance().onChatbotBtnClick();
        ViewGroup content = research.findViewById(android.R.id.content);
        assertNotNull(content.findViewById(R.id.chatbot_frame));

        // Minimizing swaps the panel for a floating button; a long click on that button removes
        // it. The screen's view model then asks for the chatbot top-bar button.
        content.findViewById(R.id.chatbot_btn_minimize).performClick();
        assertTrue(content.findViewById(R.id.chatbot_frame) == null);
        View floating = content.findViewById(R.id.ainstein_floating_button);
        floating.performLongClick();
        assertTrue(content.findViewById(R.id.ainstein_floating_button) == null);
        // ViewModelProvider on the activity returns the same activity-scoped instance the screen
        // itself uses.
        assertTrue(new ViewModelProvider(research).get(MiLABXResearchViewModel.class).getShowChatbotTopBarButton());
    }

    @Test
    public void forgotPasswordOpensTheAccountPageOfTheServerInUse() {
        MiLABXHomeActivity home = Robolectric.buildActivity(MiLABXHomeActivity.class).setup().get();
        // Called directly with the home screen as context; the started intent must point at the
        // account host's prefix.
        AppUtils.handleForgotPassword(home);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertTrue(open.getData().toString().startsWith("https://account.labportal.example/"));
    }

    /**
     * Consumes the next started intent and fails with "no screen started" if there is none. It
     * checks that the intent targets the expected class and builds that activity from the same
     * intent, so its extras arrive.
     */
    private <T extends Activity> T next(Class<T> screen) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /**
     * Checks up to 250 times, about 5 s. In each round the real 20 ms sleep lets worker threads
     * progress, and idleFor advances the main looper's clock 20 ms so delayed main-thread tasks
     * run.
     */
    private static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // A last check after the final round, so a condition met during that round still counts.
        return condition.getAsBoolean();
    }

    private static Dialog dialogShowing() {
        // Only the most recent dialog is considered, and one that was dismissed reads as none.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static String messageOf(Dialog d) {
        // android.R.id.message is the message view of an AlertDialog; the result is null when the
        // dialog has no such view.
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Depth-first: a view's own content description wins over its children's, and the first match
     * in child order is returned.
     */
    private static String descriptionIn(View v) {
        if (v.getContentDescription() != null) return v.getContentDescription().toString();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String d = descriptionIn(((ViewGroup) v).getChildAt(i));
                if (d != null) return d;
            }
        return null;
    }

    /**
     * Depth-first search for a TextView whose text equals the given string character for
     * character; contentEquals also matches styled text.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
