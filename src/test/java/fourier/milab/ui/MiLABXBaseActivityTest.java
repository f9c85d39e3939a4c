/*
 * Builds a screen the way the app's screens are built, wrapping its base context with Language.set
 * for the chosen language. It checks that the layout lands inside content_root and that resources
 * use that locale. The After method restores the default locale and clears the selected language,
 * since both are shared by the whole process.
 */
package fourier.milab.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import fourier.milab.ui.common.data.preferences.language.Language;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MiLABXBaseActivityTest {

    /** A screen built as the app's screens are. */
    public static class Screen extends MiLABXBaseActivity {
        @Override
        protected void attachBaseContext(Context newBase) {
            // Wraps the context before super stores it, so the screen's resources come from the
            // chosen language.
            super.attachBaseContext(Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_milabx_launch);
        }
    }

    private final Locale mDefault = Locale.getDefault();

    @After
    public void restoreTheLanguage() {
        Locale.setDefault(mDefault);
        Language.sSelectedLanguage = null;
    }

    @Test
    public void aScreenShowsInContentRootInTheChosenLanguage() {
        // Set before the activity is built, because attachBaseContext reads it.
        Language.sSelectedLanguage = "de";
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        ViewGroup contentRoot = screen.findViewById(R.id.content_root);
        // The launch layout is expected as the single child of content_root, with a
        // ConstraintLayout at its top.
        assertEquals(1, contentRoot.getChildCount());
        assertTrue(contentRoot.getChildAt(0) instanceof ConstraintLayout);
        assertEquals(Locale.GERMAN, screen.getResources().getConfiguration().getLocales().get(0));
    }
}
