/*
 * Shows a SpotsDialog built with a message resource in a Robolectric activity, sets a title and
 * later a new message, and checks the visible texts by walking the dialog's view tree. It ends by
 * dismissing the dialog.
 */
package fourier.libui.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fourier.libui.R;
import fourier.libui.dialog.progress.SpotsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpotsDialogTest {

    @Test
    public void showsItsTextsAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = new SpotsDialog.Builder().setContext(activity).setMessage(R.string.dialog_update_btn).build();
        dialog.setTitle("Firmware");
        dialog.show();
        // Idling the main looper runs any work the show posted before the view tree is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        View content = dialog.getWindow().getDecorView();
        assertTrue(hasText(content, "Firmware"));
        assertTrue(hasText(content, activity.getString(R.string.dialog_update_btn)));

        // The message is changed after showing to check that the displayed text follows it.
        dialog.setMessage("Updating the logger");
        assertTrue(hasText(content, "Updating the logger"));

        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    /**
     * Depth-first search for a visible TextView whose text equals the given string. contentEquals
     * also matches styled CharSequences, and only the view's own visibility is checked, not its
     * parents'.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
