/*
 * InputFilter that accepts an edit only when the resulting text is a number in the range from min
 * to max, with the bounds taken in either order and at most two digits after a '.' or ','. A
 * rejected edit returns "", which drops the inserted text. A null return keeps the edit as typed.
 */
package fourier.milab.ui.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class ErrorBarInputFilter implements InputFilter{
    private final int min, max;

    public ErrorBarInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try
        {
            // Build the text as it would be after the edit
            String newVal = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
            // A leading zero is rejected unless a separator follows it, e.g. "05" is rejected
            // while "0", "0.5" and "0,5" pass.
            if (newVal.startsWith("0") && !newVal.startsWith("0.") && !newVal.startsWith("0,") && newVal.length()>1)
                return "";
            int indexDot = Math.max(newVal.indexOf("."), newVal.indexOf(","));
            // Example: "1.234" has its separator at index 1 and length 5, so 5 - 1 - 1 = 3
            // decimals, which exceeds 2 and is rejected.
            if (indexDot >= 0 && newVal.length() - indexDot - 1 > 2)
                return "";
            float val = AppUtils.ParseFloatLocale(newVal);
            if (isInRange(min, max, val)) {
                return null;
            }
        }
        catch (NumberFormatException e) {}
        // Return empty string to remove the change
        return "";
    }

    private boolean isInRange(int a, int b, float c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
