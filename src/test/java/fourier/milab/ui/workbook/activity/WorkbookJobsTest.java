/*
 * Drives the workbook screen through whole user jobs under Robolectric, each begun the way Home's
 * workbook tile begins it, against the workbook server the support class runs. Each test opens the
 * screen with openFromHome, which keeps its controller for the teardown, then acts through real
 * views, dialogs, popups and started-for-result screens. The tests wait on visible text or
 * preference values through waitFor. The helpers share one rule: views are looked up again on
 * every poll, because pages and dialogs are rebuilt while work runs. Results of screens started
 * for result are handed back by hand with receiveResult.
 */
package fourier.milab.ui.workbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.milab.ui.MiLABXHomeActivity;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.crop.MiLABXCropMainActivity;
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity;
import fourier.milab.ui.server.MiLABXJsonResponseParser;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.workbook.WorkbookServerTestSupport;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.workbook.activity.setup.MiLABXWorkbookFormActivity;
import fourier.milab.ui.workbook.fragment.MiLABXMyWorkbooksTabFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

import workbookserver.WorkbookStandInServer;

/**
 * The workbook jobs, each started as Home's workbook tile starts the workbook screen (guest mode),
 * against the stand-in workbook server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp") // a tablet: the store's topic rows fit on the screen
public class WorkbookJobsTest extends WorkbookServerTestSupport {

    /**
     * Application context, used for string resources and preference reads that stay valid
     * whichever screen is showing.
     */
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Set only by openFromHome, so it stays null in the crop tests, which never open the workbook
     * screen.
     */
    private ActivityController<MiLABXWorkbookMainActivity> controller;

    @After
    public void closeScreen() {
        // Tests that never opened the workbook screen have nothing to tear down.
        if (controller != null) {
            // Lets pending work finish before the lifecycle is taken down, so callbacks do not
            // land on a destroyed screen.
            settle();
            // Runs the lifecycle down in Android's order: pause, then stop, then destroy.
            controller.pause().stop().destroy();
        }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void guestBrowsesTheStore() {
        MiLABXWorkbookMainActivity activity = openFromHome();

        // Waiting on one title is enough to know the store list has loaded; the second title is
        // then checked at once.
        waitForText(store(activity), "Plant Growth");
        assertNotNull(findText(store(activity).get(), "Acids and Bases"));
        // Opening the store must leave the support class's server setting in place.
        assertTrue(serverIsSet());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneSignsIn() {
        MiLABXWorkbookMainActivity activity = openFromHome();

        View login = openLogin(activity);
        signIn(login, "teacher", "wrong-pass");
        // The refusal shows as a toast with the incorrect-login string, and the parser keeps the
        // server's message text.
        waitFor("refusal", () -> context.getString(R.string.online_incorrect).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("Wrong user name or password", MiLABXJsonResponseParser.loginErrorText);
        // A refused sign-in leaves the app in guest mode.
        assertTrue(MiLABXSharedPreferences.getLoginAsGuest(context));

        // Reuses the same login view, so this sign-in goes through the dialog that refused the
        // first attempt.
        signIn(login, "teacher", "secret42");
        waitFor("sign-in", () -> !MiLABXSharedPreferences.getLoginAsGuest(context));
        waitForText(my(activity), "Motion on a Ramp");
        // The My activities tab label appears only after a signed-in list has loaded.
        assertNotNull(findText(activity, context.getString(R.string.my_activities_tab)));
    }

    @Test
    public void signOutReturnsToGuest() {
        MiLABXWorkbookMainActivity activity = openFromHome();
        signIn(activity, "teacher", "secret42");
        waitFor("sign-in", () -> !MiLABXSharedPreferences.getLoginAsGuest(context));

        selectBottomItem(activity, R.id.profile);
        // The profile item asks whether to sign out; the positive button confirms it.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitFor("guest mode", () -> MiLABXSharedPreferences.getLoginAsGuest(context));
        // A user id of -1 means no user is signed in.
        assertEquals(-1L, MiLABXDataHandler.Database.getCurrentLoggedInUserId());
        // Guest mode shows the downloaded tab label instead of the signed-in one.
        waitForText(activity, context.getString(R.string.downloaded_activities_tab));
    }

    @Test
    public void deleteAccountRemovesItFromTheServer() {
        MiLABXWorkbookMainActivity activity = openFromHome();
        signIn(activity, "student", "secret44");
        waitFor("sign-in", () -> !MiLABXSharedPreferences.getLoginAsGuest(context));

        selectBottomItem(activity, R.id.profile);
        // The neutral button of the profile dialog leads to the password-confirmed delete dialog.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        Dialog deleteDialog = ShadowDialog.getLatestDialog();
        ((EditText) deleteDialog.findViewById(R.id.password_ET)).setText("secret44");
        deleteDialog.findViewById(R.id.button_delete).performClick();

        // The success message comes in a new dialog, so the wait insists on one that differs from
        // the delete dialog and is showing.
        waitFor("account removal", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != deleteDialog && d.isShowing() && findText(d.getWindow().getDecorView(), context.getString(R.string.account_remove_successful)) != null;
        });
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("guest mode", () -> MiLABXSharedPreferences.getLoginAsGuest(context));

        // With the account gone, the same credentials must now be refused with the server's
        // wrong-password text.
        signIn(activity, "student", "secret44");
        waitFor("refusal", () -> "Wrong user name or password".equals(MiLABXJsonResponseParser.loginErrorText));
    }

    @Test
    public void categoryAndGradeFiltersNarrowTheStore() {
        MiLABXWorkbookMainActivity activity = openFromHome();
        // Both titles must be on the page before filtering, or their absence later would prove
        // nothing.
        waitForText(store(activity), "Plant Growth");
        waitForText(store(activity), "Acids and Bases");
        openFilters(activity);

        tapFilter(activity, context.getString(R.string.app_category), context.getString(R.string.app_category_biology));
        // Ticking Biology takes Plant Growth off the store, while Acids and Bases stays.
        waitFor("category filter", () -> findText(store(activity).get(), "Plant Growth") == null);
        assertNotNull(findText(store(activity).get(), "Acids and Bases"));

        // The same tap again unticks Biology, so only the grade filter applies after the next tap.
        tapFilter(activity, context.getString(R.string.app_category), context.getString(R.string.app_category_biology));
        tapFilter(activity, context.getString(R.string.app_grade_level), context.getString(R.string.app_grade_high_school));
        waitFor("grade filter", () -> findText(store(activity).get(), "Acids and Bases") == null);
        assertNotNull(findText(store(activity).get(), "Plant Growth"));
    }

    @Test
    public void searchingAWorkgroupIdShowsItsWorkbooks() {
        MiLABXWorkbookMainActivity activity = openFromHome();
        waitForText(store(activity), "Plant Growth");
        // The workgroup's workbook is not in the store until its id is searched.
        assertEquals(null, findText(store(activity).get(), "Group Pendulum"));

        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The search view is the action view of the toolbar's search item, and its text field has
        // the AppCompat search_src_text id.
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        EditText searchText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchText.setText("WG-7");
        // The IME search action submits the query as the keyboard's search key would.
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        waitForText(store(activity), "Group Pendulum");
        // A submitted workgroup id is kept as the last one searched.
        assertEquals("WG-7", MiLABXSharedPreferences.getLastWorkgroupId(context));
    }

    @Test
    public void smartTranslationShowsTheStoreInAnotherLanguage() {
        MiLABXWorkbookMainActivity activity = openFromHome();
        waitForText(store(activity), "Plant Growth");

        activity.findViewById(R.id.smartTranslateBtn).performClick();
        // The translate button opens a PopupWindow, which Robolectric records as the application's
        // latest popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        ((TextView) content.findViewById(R.id.popup_translate_autocomplete_text_view)).setText("German");
        content.findViewById(R.id.popup_translate_btn).performClick();

        waitForText(store(activity), "Pflanzenwachstum");
        // Choosing German stores the language code de.
        assertEquals("de", MiLABXSharedPreferences.getSmartTranslationLanguage(context));
    }

    @Test
    public void downloadedWorkbookOpensInTheLab() throws Exception {
        MiLABXWorkbookMainActivity activity = openFromHome();
        openInfo(waitForText(store(activity), "Plant Growth"));
        Dialog info = ShadowDialog.getLatestDialog();
        // For a guest, the info dialog's main action downloads the workbook and then starts the
        // lab.
        info.findViewById(R.id.textView_Action).performClick();

        waitFor("the lab", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && MiLABXQSMainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // Downloaded files go under the local storage workbook folder, in a subfolder named by the
        // workbook's server id 1001.
        File folder = new File(AppUtils.geLocalStoragePath(context) + MiLABXFilePersister.WORKBOOK_FOLDER_NAME, "1001");
        // File.length() is 0 for a missing file, so each check proves the file exists and is not
        // empty.
        assertTrue(new File(folder, AppUtils.getFileNameBasedOnType(context, "1001", AppUtils.EnumStoreFileTypes.en_activityResourcesArchive) + ".zip").length() > 0);
        assertTrue(new File(folder, AppUtils.getFileNameBasedOnType(context, "1001", AppUtils.EnumStoreFileTypes.en_activityIcon) + ".png").length() > 0);
        assertTrue(new File(folder, AppUtils.getFileNameBasedOnType(context, "1001", AppUtils.EnumStoreFileTypes.en_Thumb1) + ".png").length() > 0);
        assertTrue(new File(folder, AppUtils.getFileNameBasedOnType(context, "1001", AppUtils.EnumStoreFileTypes.en_Thumb2) + ".png").length() > 0);
        // the lab is given the workbook's book, unpacked from the zip
        byte[] book = Files.readAllBytes(new File(MiLABXDataHandler.AppData.getActiveExperiment().getPdfPath()).toPath());
        // Its first four bytes must read %PDF.
        assertEquals("%PDF", new String(book, 0, 4, "US-ASCII"));
    }

    @Test
    public void createdWorkbookIsUploadedListedEditedAndUploadedAgain() throws Exception {
        MiLABXWorkbookMainActivity activity = openFromHome();
        signIn(activity, "teacher", "secret42");
        waitFor("sign-in", () -> !MiLABXSharedPreferences.getLoginAsGuest(context));

        selectBottomItem(activity, R.id.add_activity);
        // The add item starts the form for a result; its intent is kept to pass the result back
        // later.
        Intent formIntent = startedForResult(activity, MiLABXWorkbookFormActivity.class);
        MiLABXWorkbookFormActivity form = Robolectric.buildActivity(MiLABXWorkbookFormActivity.class, formIntent).setup().get();

        ((EditText) form.findViewById(R.id.editText_Name)).setText("Falling Balls");
        ((EditText) form.findViewById(R.id.customEditText_Description)).setText("Drop two balls.");
        form.findViewById(R.id.spinner_grade).performClick();
        PopupWindow grades = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView options = grades.getContentView().findViewById(R.id.recycler_view_options);
        // A RecyclerView creates no row views until it is measured and laid out, so it is sized
        // here by hand to make the second row exist.
        options.measure(0, 0);
        options.layout(0, 0, 600, 600);
        // Child 1 is the second grade option shown.
        options.getChildAt(1).performClick();
        grades.dismiss();
        // Fills the icon and the first thumbnail from the crop screen's result, without running
        // the crop screen.
        cropResult(form, R.id.imageButton_WorkbookIcon);
        cropResult(form, R.id.imageButton_Thumn1);
        File pdf = new File(context.getCacheDir(), "falling.pdf");
        // A minimal PDF, enough for the form's book field.
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        form.findViewById(R.id.imageButton_Add).performClick();
        // Answers the file pick the add button started with the PDF's file Uri.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        upload(activity, form, formIntent);
        // The uploaded workbook must show up in My workbooks.
        View card = waitForText(my(activity), "Falling Balls");

        // the author edits it from My workbooks
        openInfo(card);
        // For the author, the info dialog's other action opens the form for editing.
        ShadowDialog.getLatestDialog().findViewById(R.id.textView_OtherAction).performClick();
        Intent editIntent = startedForResult(activity, MiLABXWorkbookFormActivity.class);
        // The edit form is started with the edit-mode extra set.
        assertTrue(editIntent.getBooleanExtra(MiLABXWorkbookFormActivity.EXTRA_EDIT_MODE, false));
        MiLABXWorkbookFormActivity edit = Robolectric.buildActivity(MiLABXWorkbookFormActivity.class, editIntent).setup().get();
        EditText name = edit.findViewById(R.id.editText_Name);
        // The edit form is filled from the stored workbook.
        assertEquals("Falling Balls", name.getText().toString());
        name.setText("Falling Balls 2");
        upload(activity, edit, editIntent);

        waitForText(my(activity), "Falling Balls 2");
        // After the edit the old title is gone, so the edit replaced the workbook rather than
        // adding a second one.
        assertNull(findText(my(activity).get(), "Falling Balls"));
    }

    @Test
    public void aWorkbookSavedOnTheDeviceIsReportedWhenTheFormIsLeftWithBack() throws Exception {
        MiLABXWorkbookMainActivity activity = openFromHome();
        signIn(activity, "teacher", "secret42");
        waitFor("sign-in", () -> !MiLABXSharedPreferences.getLoginAsGuest(context));
        selectBottomItem(activity, R.id.add_activity);
        Intent formIntent = startedForResult(activity, MiLABXWorkbookFormActivity.class);
        MiLABXWorkbookFormActivity form = Robolectric.buildActivity(MiLABXWorkbookFormActivity.class, formIntent).setup().get();
        File pdf = new File(context.getCacheDir(), "saved.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        form.findViewById(R.id.imageButton_Add).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));

        // Menu item 2 saves on the device; the saved toast confirms it.
        shadowOf(form).clickMenuItem(2);
        waitFor("save", () -> context.getString(R.string.workbook_form_saved).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        form.getOnBackPressedDispatcher().onBackPressed();

        // Leaving with back after a save finishes the form with RESULT_OK, so the workbook screen
        // learns of the saved workbook.
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void cropScreenReturnsThePickedImageCropped() throws Exception {
        MiLABXCropMainActivity crop = cropScreenWithPickedImage();
        // Menu item 1 finishes the crop and returns the image.
        shadowOf(crop).clickMenuItem(1);

        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The cropped image comes back as PNG bytes in the ImageData extra.
        assertTrue(shadowOf(crop).getResultIntent().getByteArrayExtra("ImageData").length > 0);
    }

    @Test
    public void theCropScreenReturnsThePartOfTheImageTheFrameWasDraggedTo() throws Exception {
        MiLABXCropMainActivity crop = cropScreenWithPickedImage();
        View view = crop.findViewById(R.id.crop_image_view);
        // The drawable's bounds mapped through the image matrix give where the image sits on
        // screen, so the touches below land on the image.
        RectF image = new RectF(((ImageView) view).getDrawable().getBounds());
        ((ImageView) view).getImageMatrix().mapRect(image);
        // the frame's top left corner, a tenth of each side in, dragged to the image's top left corner
        long down = SystemClock.uptimeMillis();
        // Down, move and up share one down time, making one drag gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, image.left + image.width() / 10, image.top + image.height() / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, image.left, image.top, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, image.left, image.top, 0));
        // Returns the crop of the dragged frame.
        shadowOf(crop).clickMenuItem(1);

        byte[] png = shadowOf(crop).getResultIntent().getByteArrayExtra("ImageData");
        Bitmap cropped = BitmapFactory.decodeByteArray(png, 0, png.length);
        // 90x45 is what is left of the 100x50 image once the frame's top-left corner sits at the
        // image's corner and the far corner stays a tenth of each side in.
        assertEquals("the crop ignores the frame the user dragged", "90x45", cropped.getWidth() + "x" + cropped.getHeight());
    }

    /**
     * The crop screen with a 100x50 image picked.
     */
    private MiLABXCropMainActivity cropScreenWithPickedImage() throws Exception {
        // Writes a blank 100x50 PNG to the cache folder to stand as the user's picked file.
        File picked = new File(context.getCacheDir(), "picked.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(picked.toPath(), png.toByteArray());

        // On start the crop screen asks for an image with ACTION_GET_CONTENT.
        MiLABXCropMainActivity crop = Robolectric.buildActivity(MiLABXCropMainActivity.class).setup().get();
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers that request with the file's Uri.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Runs the main looper's queued tasks so the picked image is loaded into the view before
        // the test touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    @Test
    public void removedAndFullyDeletedWorkbooksLeaveMyWorkbooks() throws Exception {
        MiLABXWorkbookMainActivity activity = openFromHome();
        signIn(activity, "teacher", "secret42");
        waitFor("sign-in", () -> !MiLABXSharedPreferences.getLoginAsGuest(context));

        // removed from My workbooks, it is offered in the store again
        openInfo(waitForText(my(activity), "Acids and Bases"));
        // For a workbook the teacher did not write, remove only takes it off My workbooks.
        ShadowDialog.getLatestDialog().findViewById(R.id.textView_remove).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("removal", () -> findText(my(activity).get(), "Acids and Bases") == null);
        waitFor("offered in the store", () -> {
            View name = findText(store(activity).get(), "Acids and Bases");
            // The store card's status reads the install label again, so the workbook is offered as
            // not installed.
            return name != null && context.getString(R.string.app_install)
                    .contentEquals(((TextView) cardOf(name).findViewById(R.id.textView_Status)).getText());
        });

        // the author's full delete takes it off the server too
        openInfo(waitForText(my(activity), "Motion on a Ramp"));
        // For the author's own workbook, the same remove deletes it fully.
        ShadowDialog.getLatestDialog().findViewById(R.id.textView_remove).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A record id below zero means the local database no longer holds the workbook with server
        // id 1005.
        waitFor("full delete", () -> MiLABXDataHandler.Database.getActivityRecordIdByIdOnServerId("1005") < 0);
        waitFor("list refresh", () -> findText(my(activity).get(), "Motion on a Ramp") == null);
        // The server answers 404 for the workbook's resources file once it has been deleted there.
        waitFor("deletion on the server", () -> responseCode(server.hostUrl() + WorkbookStandInServer.FILES_PATH + "1005_resources.zip") == 404);
    }

    @Test
    public void signedInUserInstallsAStoreWorkbook() {
        MiLABXWorkbookMainActivity activity = openFromHome();
        signIn(activity, "teacher", "secret42");
        waitFor("sign-in", () -> !MiLABXSharedPreferences.getLoginAsGuest(context));
        // The card's progress bar hides once its icon download has ended; the info dialog is
        // opened only after that.
        waitFor("the card's icon", () -> {
            View name = findText(store(activity).get(), "Plant Growth");
            return name != null && cardOf(name).findViewById(R.id.progressBar_WaitDownloadStarted).getVisibility() != View.VISIBLE;
        });

        openInfo(findText(store(activity).get(), "Plant Growth"));
        ShadowDialog.getLatestDialog().findViewById(R.id.textView_Action).performClick();
        // The install ends with a success message dialog.
        View message = waitForDialogText(context.getString(R.string.app_success_to_install_workbook));
        // The message's negative button closes it.
        message.getRootView().findViewById(R.id.btn_negative).performClick();

        // signed in again, the server lists it among the teacher's workbooks
        waitForText(my(activity), "Plant Growth");
    }

    @Test
    public void reviewerApprovesOneWorkbookAndRejectsAnother() throws Exception {
        MiLABXWorkbookMainActivity activity = openFromHome();
        signIn(activity, "reviewer", "secret43");
        waitFor("sign-in", () -> !MiLABXSharedPreferences.getLoginAsGuest(context));
        // Only a reviewer's screen has the In review tab.
        waitForText(activity, context.getString(R.string.in_review_tab));

        MiLABXWorkbookFormActivity form = openForReview(activity, "Magnetic Fields");
        // The review form offers Reject as well as Approve.
        assertEquals(View.VISIBLE, form.findViewById(R.id.textView_Reject).getVisibility());
        form.findViewById(R.id.textView_Approve).performClick();
        endReview(activity, form);
        // An approved workbook appears in the store.
        waitForText(store(activity), "Magnetic Fields");

        form = openForReview(activity, "Sound Waves");
        form.findViewById(R.id.textView_Reject).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.input_inputText)).setText("Add the sensor setup.");
        comment.findViewById(R.id.input_create_b).performClick();
        endReview(activity, form);

        // signed in again, the server lists neither for review any more
        settle();
        assertNull(findText(review(activity).get(), "Magnetic Fields"));
        assertNull(findText(review(activity).get(), "Sound Waves"));
        assertNull(findText(store(activity).get(), "Sound Waves"));
        assertNotNull(findText(store(activity).get(), "Magnetic Fields"));
        // the author is given the comment
        assertTrue(post(server.baseUrl() + "logins.json", "username=student&password=secret44").contains("Add the sensor setup."));
    }

    @Test
    public void offlineTheRebuiltScreenShowsMyWorkbooksAndTakesAFilter() {
        MiLABXWorkbookMainActivity activity = openFromHome();
        signIn(activity, "teacher", "secret42");
        waitFor("sign-in", () -> !MiLABXSharedPreferences.getLoginAsGuest(context));
        waitForText(my(activity), "Motion on a Ramp");
        settle();

        // the connection drops and the screen is built again: only My workbooks is left
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The live network info is kept so it can be put back after the offline part.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network info is how the screen sees being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Rebuilding the pages by hand stands for the screen being built again.
        activity.buildUI();
        // Offline, My workbooks is the only page, so it sits at index 0.
        waitForText(() -> page(activity, 0), "Motion on a Ramp");

        openFilters(activity);
        tapFilter(activity, context.getString(R.string.app_category), context.getString(R.string.app_category_physics));
        // The Physics filter must work on the offline My workbooks page too.
        waitFor("category filter", () -> findText(my(activity).get(), "Motion on a Ramp") == null);

        // back online, the screen is built with all its pages again (their indices are shared by every screen)
        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.buildUI();
        // Back online, the store page is back at its usual index.
        waitForText(store(activity), "Plant Growth");
    }

    @Test
    public void aMyActivitiesLoadEndingAfterItsPageLeftIsThrownAway() throws Exception {
        MiLABXWorkbookMainActivity activity = openFromHome();
        signIn(activity, "teacher", "secret42");
        waitFor("sign-in", () -> !MiLABXSharedPreferences.getLoginAsGuest(context));
        waitForText(my(activity), "Motion on a Ramp");
        settle();

        // Reaches the My workbooks fragment through the adapter's page list, at its shared index.
        MiLABXMyWorkbooksTabFragment page = (MiLABXMyWorkbooksTabFragment) activity.mViewPagerAdapter.PAGES.get(MiLABXWorkbookMainActivity.MainWorkbookPagerAdapter.MY_WORKBOOK_INDEX);
        // Threads that exist before the load starts, so the new one can be told apart.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Starts a load with the screen's current filter states.
        page.fillDataSourceAndNotify(activity.mCategoryItemListStateHash, activity.mLanguageItemListStateHash, activity.mMeasurementItemListStateHash, activity.mGradeItemListStateHash);
        // the load's thread posts its result to the main thread; the page leaves (the pages are rebuilt) before it runs
        for (Thread load : Thread.getAllStackTraces().keySet()) {
            // New threads with the default Thread- name are taken to be the load; each is joined
            // for up to ten seconds so its result is already posted.
            if (!before.contains(load) && load.getName().startsWith("Thread-")) load.join(10000);
        }
        // Removes the page at once, before the posted result runs.
        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // Runs the posted result against the removed page; the test has no assertion, so it passes
        // as long as this throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ steps

    /**
     * A reviewer opens a workbook of the review list: the form, in review mode.
     */
    private MiLABXWorkbookFormActivity openForReview(MiLABXWorkbookMainActivity activity, String name) {
        // The review list's info dialog starts the form for the chosen workbook.
        openInfo(waitForText(review(activity), name));
        ShadowDialog.getLatestDialog().findViewById(R.id.textView_Action).performClick();
        Intent formIntent = startedForResult(activity, MiLABXWorkbookFormActivity.class);
        // The form must be started with the from-review extra, which puts it in review mode.
        assertTrue(formIntent.getBooleanExtra(MiLABXWorkbookFormActivity.EXTRA_FROM_REVIEW, false));
        // Kept for endReview, which must answer this same request.
        reviewIntent = formIntent;
        return Robolectric.buildActivity(MiLABXWorkbookFormActivity.class, formIntent).setup().get();
    }

    /**
     * The intent of the review form opened last; set by openForReview and read by endReview.
     */
    private Intent reviewIntent;

    /**
     * The status is sent; the form ends and the workbook screen gets its result.
     */
    private void endReview(MiLABXWorkbookMainActivity activity, MiLABXWorkbookFormActivity form) {
        // The form finishes once the status has been sent.
        waitFor("the status sent", form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Passes RESULT_OK back to the workbook screen against the request that started the form.
        shadowOf(activity).receiveResult(reviewIntent, Activity.RESULT_OK, null);
    }

    private View waitForDialogText(String text) {
        // A one-element array lets the lambda hand back the view it found.
        View[] found = new View[1];
        waitFor("\"" + text + "\" in a dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Looks only in the latest dialog, and only while it is showing.
            return d != null && d.isShowing() && (found[0] = findText(d.getWindow().getDecorView(), text)) != null;
        });
        return found[0];
    }

    /**
     * Home's workbook tile: guest mode, then the workbook screen it starts.
     */
    private MiLABXWorkbookMainActivity openFromHome() {
        ActivityController<MiLABXHomeActivity> home = Robolectric.buildActivity(MiLABXHomeActivity.class).setup();
        // Taps the workbook tile and takes the intent it starts, so the screen opens as Home would
        // open it.
        home.get().findViewById(R.id.layout_wb).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(MiLABXWorkbookMainActivity.class.getName(), intent.getComponent().getClassName());
        // Home is paused before the new screen is created and stopped after it is visible, the
        // order Android uses when one screen starts another.
        home.pause();
        controller = Robolectric.buildActivity(MiLABXWorkbookMainActivity.class, intent).setup().visible();
        home.stop();
        return controller.get();
    }

    /**
     * The bottom bar's filter: the drawer slides open on each frame's computeScroll, and
     * Robolectric draws no frames.
     */
    private void openFilters(MiLABXWorkbookMainActivity activity) {
        selectBottomItem(activity, R.id.filter);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        waitFor("the filter drawer", () -> {
            // Each poll advances the drawer's slide by one step until it is open.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.END);
        });
    }

    private void selectBottomItem(MiLABXWorkbookMainActivity activity, int itemId) {
        BottomNavigationView nav = activity.findViewById(R.id.bottomNavigationView);
        // Acts as a tap on the bottom bar item with that id.
        nav.getMenu().performIdentifierAction(itemId, 0);
        // A condition that holds at once, so the step waits only for waitFor's own pass.
        waitFor("idle", () -> true);
    }

    private View openLogin(MiLABXWorkbookMainActivity activity) {
        selectBottomItem(activity, R.id.profile);
        // The login form is a DialogFragment added with the tag StartLogin.
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("StartLogin");
        assertNotNull(login);
        // requireView throws if the dialog's view has not been created.
        return login.requireView();
    }

    private static void signIn(View login, String user, String password) {
        ((EditText) login.findViewById(R.id.editText_Login)).setText(user);
        ((EditText) login.findViewById(R.id.editText_Password)).setText(password);
        login.findViewById(R.id.button_SignIn).performClick();
    }

    private void signIn(MiLABXWorkbookMainActivity activity, String user, String password) {
        // Opens the login form from the profile item, then fills it.
        signIn(openLogin(activity), user, password);
    }

    private static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be either the AppCompat or the platform AlertDialog, and each has
        // its own getButton.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        waitFor("idle", () -> true);
    }

    /**
     * Ticks or unticks an item's box in the filter drawer, opening its section first.
     */
    private static void tapFilter(MiLABXWorkbookMainActivity activity, String section, String item) {
        ListView list = ((MultiLevelListView) activity.findViewById(R.id.listView_Tools)).getListView();
        View row = findText(list, item);
        // Items of a closed section are not in the list, so the section row is clicked to open it
        // first.
        if (row == null) {
            View sectionRow = rowOf(list, waitForText(() -> list, section));
            list.performItemClick(sectionRow, list.getPositionForView(sectionRow), 0);
            row = waitForText(() -> list, item);
        }
        // The tap goes to the row's checkbox, not to the row itself.
        rowOf(list, row).findViewById(R.id.checkbox).performClick();
    }

    private static View rowOf(ListView list, View child) {
        View v = child;
        // Climbs from the text view to the list's direct child, which is the row.
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static View page(MiLABXWorkbookMainActivity activity, int index) {
        // Null until the page's fragment has created its view.
        return activity.mViewPagerAdapter.PAGES.get(index).getView();
    }

    private static void cropResult(MiLABXWorkbookFormActivity form, int imageButtonId) {
        form.findViewById(imageButtonId).performClick();
        // The image button starts the crop screen for a result.
        Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MiLABXCropMainActivity.class.getName(), crop.getComponent().getClassName());
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Answers as the crop screen would, with an 8x8 PNG in the ImageData extra.
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("ImageData", png.toByteArray()));
    }

    /**
     * The screen the activity started last (Robolectric lists every start there, newest last).
     */
    private static Intent startedForResult(Activity activity, Class<?> screen) {
        waitFor(screen.getSimpleName(), () -> {
            // Peeks, so polling leaves the recorded start in place.
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            return next != null && screen.getName().equals(next.intent.getComponent().getClassName());
        });
        // Takes the start off Robolectric's record, so later calls see only newer starts.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Uploads from the form's menu; the form ends and the workbook screen gets its result.
     */
    private static void upload(MiLABXWorkbookMainActivity activity, MiLABXWorkbookFormActivity form, Intent formIntent) {
        // Menu item 3 uploads the workbook.
        shadowOf(form).clickMenuItem(3);
        waitFor("upload", form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Returns the result to the workbook screen, which reloads its lists from it.
        shadowOf(activity).receiveResult(formIntent, Activity.RESULT_OK, null);
    }

    private static int responseCode(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                // An error status such as 404 comes back as a code here, not as an exception.
                return c.getResponseCode();
            } finally {
                c.disconnect();
            }
        } catch (java.io.IOException e) {
            // A failed connection fails the test instead of giving a code.
            throw new AssertionError(e);
        }
    }

    /**
     * A person opens a card once the list has loaded: the card's icon download has ended, and the
     * screen has taken its result (the download manager starts no second task for a workbook while
     * its first is in the pool).
     */
    private static void openInfo(View nameView) {
        settle();
        // The card's clickable area opens the info dialog.
        cardOf(nameView).findViewById(R.id.layout_ClickableArea).performClick();
        waitFor("idle", () -> true);
    }

    private static Supplier<View> store(MiLABXWorkbookMainActivity activity) {
        // A supplier and not a view, so each poll fetches the page again, even after the pages are
        // rebuilt.
        return () -> page(activity, MiLABXWorkbookMainActivity.MainWorkbookPagerAdapter.STORE_INDEX);
    }

    private static Supplier<View> my(MiLABXWorkbookMainActivity activity) {
        return () -> page(activity, MiLABXWorkbookMainActivity.MainWorkbookPagerAdapter.MY_WORKBOOK_INDEX);
    }

    private static Supplier<View> review(MiLABXWorkbookMainActivity activity) {
        return () -> page(activity, MiLABXWorkbookMainActivity.MainWorkbookPagerAdapter.IN_REVIEW_INDEX);
    }

    private static View waitForText(Supplier<View> root, String text) {
        View[] found = new View[1];
        // Checks for null first, because the page's view does not exist until its fragment has
        // created it.
        waitFor("\"" + text + "\" on the page", () -> root.get() != null && (found[0] = findText(root.get(), text)) != null);
        return found[0];
    }

    private static View cardOf(View nameView) {
        View v = nameView;
        // Climbs until a view holds the card's clickable area, or stops at the top of the tree.
        while (v.getParent() instanceof View && v.findViewById(R.id.layout_ClickableArea) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static View waitForText(Activity activity, String text) {
        View[] found = new View[1];
        // Searches the whole window each poll, for text outside any one page such as tab labels.
        waitFor("\"" + text + "\" on screen", () -> (found[0] = findText(activity, text)) != null);
        return found[0];
    }

    private static View findText(Activity activity, String text) {
        // Starts at the decor view so the search covers the window's whole tree.
        return findText(activity.getWindow().getDecorView(), text);
    }

    private static View findText(View root, String text) {
        // Searches depth first with a list used as a stack instead of recursion; children are
        // pushed in order, so later children are searched first.
        List<View> stack = new ArrayList<>();
        stack.add(root);
        while (!stack.isEmpty()) {
            View v = stack.remove(stack.size() - 1);
            // A view that is not shown is skipped along with all of its children, so hidden pages
            // and collapsed rows never match.
            if (!v.isShown()) {
                continue;
            }
            // contentEquals compares the text as a CharSequence, so styled text matches too, but
            // only the whole text and not part of it.
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    stack.add(g.getChildAt(i));
                }
            }
        }
        // Null when no shown TextView has exactly this text.
        return null;
    }
}
