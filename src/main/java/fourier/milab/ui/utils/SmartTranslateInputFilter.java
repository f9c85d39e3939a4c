package fourier.milab.ui.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only what a language name is written with into the smart-translate box: letters, spaces,
 * hyphens and parentheses.
 */
public class SmartTranslateInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            // isLetter accepts letters of any script, not only Latin ones. Digits and other
            // punctuation are dropped.
            if (Character.isLetter(c) || c == ' ' || c == '-' || c == '(' || c == ')')
                kept.append(c);
            else
                changed = true;
        }
        // null keeps the input as typed.
        return changed ? kept.toString() : null;
    }
}
