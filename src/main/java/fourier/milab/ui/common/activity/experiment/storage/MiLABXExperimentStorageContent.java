/*
 * Builds a static, in-memory index of the stored experiments from the database, as a list and as a
 * map keyed by name. buildStorageContent empties both and then refills them from one row per
 * experiment, reading the _NAME and _id columns. When the query returns null, both stay empty.
 */
package fourier.milab.ui.common.activity.experiment.storage;

import android.content.Context;
import android.database.Cursor;

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiLABXExperimentStorageContent {

    /**
     * Kept in cursor order.
     */
    public static final List<ExperimentItem> ITEMS = new ArrayList<ExperimentItem>();
    public static final Map<String, ExperimentItem> ITEM_MAP = new HashMap<String, ExperimentItem>();

    private static void addItem(ExperimentItem item) {
        ITEMS.add(item);
        // Keyed by name: if two rows share a name, the later one replaces the earlier in the map,
        // while the list keeps both.
        ITEM_MAP.put(item.name, item);
    }

    private static ExperimentItem createExperimentItem(Cursor cursor) {
        return new ExperimentItem(cursor.getString(cursor.getColumnIndex("_NAME")),
                (int) cursor.getLong(cursor.getColumnIndex("_id")));
    }

    public static void buildStorageContent() {
        ITEMS.clear();
        ITEM_MAP.clear();

        Cursor cursor = MiLABXDataHandler.Database.getAllExperiments();
        if (cursor == null) {
            return;
        }
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop adds
        // nothing. The cursor is closed once the loop ends.
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                addItem(createExperimentItem(cursor));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Holds one stored experiment. The card adapter fills in rename and context before posting the
     * item in a notification.
     */
    public static class ExperimentItem {
        public final String name;
        public final int recordId;
        public String rename;
        public Context context;

        public ExperimentItem(String name, int recordId) {
            this.name = name;
            this.recordId = recordId;
            // Starts empty until a rename sets it.
            this.rename = "";
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
