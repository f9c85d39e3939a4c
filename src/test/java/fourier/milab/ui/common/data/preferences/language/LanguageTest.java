/*
 * Tests for Language.set, which returns a context in the requested locale and records the choice
 * in the static sSelectedLanguage, and for setFromPreference, which reads the stored choice back.
 * The tests change process-wide state, the default locale and that static field, so an @After step
 * restores both.
 */
package fourier.milab.ui.common.data.preferences.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /**
     * Captured when the test instance is created, before the test body can change it.
     */
    private final Locale mDefault = Locale.getDefault();

    @After
    public void restoreTheDefaultLocale() {
        Locale.setDefault(mDefault);
        Language.sSelectedLanguage = null;
    }

    @Test
    public void setReturnsAContextInTheChosenLocaleAndStoresIt() {
        Context app = ApplicationProvider.getApplicationContext();

        Context french = Language.set(app, "fr", true);
        assertEquals(Locale.FRENCH, french.getResources().getConfiguration().getLocales().get(0));
        // The code passed in is recorded as the selected language.
        assertEquals("fr", Language.sSelectedLanguage);

        // a region is given as "xx-rYY" or "xx-YY"
        Context brazil = Language.set(app, "pt-rBR", true);
        // The "pt-rBR" form yields a Locale with language pt and country BR.
        assertEquals(new Locale("pt", "BR"), brazil.getResources().getConfiguration().getLocales().get(0));

        // the choice is stored and read back at the next start
        Language.sSelectedLanguage = null;
        Language.setFromPreference((android.content.ContextWrapper) app, Language.sLanguagePreferenceKey);
        // Only the language part of the stored choice, "pt", comes back as the selected language.
        assertEquals("pt", Language.sSelectedLanguage);
    }

    @Test
    public void noLanguageWithoutForceKeepsTheContextAndTheDeviceLanguage() {
        Context app = ApplicationProvider.getApplicationContext();
        Language.sSelectedLanguage = null;

        // With no language and force off, the same context object is returned unchanged, and the
        // selection falls back to the language of the original device locale.
        assertSame(app, Language.set(app, null, false));
        assertEquals(Language.sOriginalLocale.getLanguage(), Language.sSelectedLanguage);
    }
}
