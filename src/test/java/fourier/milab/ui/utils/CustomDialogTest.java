/*
 * Checks, under Robolectric with a plain Application, how CustomDialog.createDialogMessage places
 * its two button labels and its listener on the dialog's buttons. One shared listener writes each
 * callback's name into a StringBuilder, so the test reads back which button's click reached it.
 */
package fourier.milab.ui.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import androidx.test.core.app.ApplicationProvider;

import fourier.milab.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomDialogTest {

    /**
     * Keeps callback names in click order, so a wrong or repeated callback shows up as a different
     * string, such as "positivenegative".
     */
    private final StringBuilder mPressed = new StringBuilder();
    private final CustomDialog.DialogListener mListener = new CustomDialog.DialogListener() {
        @Override
        public void onPositiveButton() {
            mPressed.append("positive");
        }

        @Override
        public void onNegativeButton() {
            mPressed.append("negative");
        }
    };

    @Test
    public void theFirstButtonIsTheNegativeOneAndAloneWithoutASecond() {
        // The second label ("Yes") goes on btn_positive and calls onPositiveButton, while the
        // first ("No") is the negative one.
        Dialog noYes = CustomDialog.createDialogMessage(ApplicationProvider.getApplicationContext(), "Delete", "Sure?", "No", "Yes", false, mListener);
        Button yes = noYes.findViewById(R.id.btn_positive);
        assertEquals("Yes", yes.getText().toString());
        yes.performClick();
        assertEquals("positive", mPressed.toString());

        // Without this reset, the second check would read "positivenegative".
        mPressed.setLength(0);
        // With a null second label, btn_positive is hidden (GONE) and the first label alone sits
        // on btn_negative.
        Dialog close = CustomDialog.createDialogMessage(ApplicationProvider.getApplicationContext(), "", "Low battery", "Close", null, false, mListener);
        assertEquals(View.GONE, close.findViewById(R.id.btn_positive).getVisibility());
        Button only = close.findViewById(R.id.btn_negative);
        assertEquals("Close", only.getText().toString());
        only.performClick();
        assertEquals("negative", mPressed.toString());
    }
}
