/*
 * Provides one static method that takes a Context and has an empty body, so calling it has no
 * effect.
 */
package fourier.milabx.data.persistence;

import android.content.Context;

public class DatabaseHelper {

    public static void setCustomDatabaseFiles(Context context) {
    }
}
