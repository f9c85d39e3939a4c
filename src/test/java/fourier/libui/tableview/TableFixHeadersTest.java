/*
 * Checks the table with a fixed header row and a fixed first column. The adapter serves 50 rows
 * and four titles with 100 by 40 cells, and the test maps each child's text to its view to see
 * which cells exist and where they sit. The fixed column is column -1, so data columns run from 0
 * to 2 and titles are shifted by one. After a scroll the headers keep their fixed edge while body
 * cells move, and a very large scroll is expected to stop at the last rows. getItemViewType also
 * records the static clear flag to check that only the first call sees it set.
 */
package fourier.libui.tableview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fourier.libui.tableview.adapters.BaseTableAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TableFixHeadersTest {

    @Test
    public void headersStayInPlaceWhileTheBodyScrolls() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TableFixHeaders table = new TableFixHeaders(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(table, new FrameLayout.LayoutParams(300, 200));
        activity.setContentView(root);
        // Gets one entry each time getItemViewType is called.
        List<Boolean> clearFlags = new ArrayList<>();
        // "#", Time and two sensors, as the table fragments build their titles: 4 columns, the
        // fixed first one included.
        List<String> titles = Arrays.asList("#", "Time", "Light", "Sound");
        table.setAdapter(new BaseTableAdapter() {
            @Override
            public int getRowCount() {
                return 50;
            }

            @Override
            public int getColumnCount() {
                return titles.size();
            }

            @Override
            public View getView(int row, int column, View convertView, ViewGroup parent) {
                TextView cell = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
                // Row -1 is the header row. There, column -1 is the corner and gets titles[0],
                // "#", and column c gets titles[c + 1].
                if (row == -1) {
                    cell.setText(titles.get(column + 1));
                } else if (column == -1) {
                    // Column -1 of a body row shows the row number counted from 1, so row 0 shows
                    // "1".
                    cell.setText(String.valueOf(row + 1));
                } else {
                    // Body cells show "row,column", which the test uses as its lookup keys.
                    cell.setText(row + "," + column);
                }
                return cell;
            }

            @Override
            public int getWidth(int column) {
                return 100;
            }

            @Override
            public int getHeight(int row) {
                return 40;
            }

            @Override
            public int getItemViewType(int row, int column) {
                clearFlags.add(TableFixHeaders.getTableIndexListClearFlag());
                // Headers and the fixed column share type 1 and body cells use type 0, matching
                // the two view types declared below.
                return row == -1 || column == -1 ? 1 : 0;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // A 300 by 200 table with 100 by 40 cells fits the fixed column plus two body columns
        // across, and the header plus four body rows down. So body row 3, column 1 sits at 100 +
        // 100 = 200, 40 + 3 × 40 = 160.
        Map<String, View> cells = cells(table);
        assertPlace(cells.get("#"), 0, 0);
        assertPlace(cells.get("Time"), 100, 0);
        assertPlace(cells.get("Light"), 200, 0);
        assertPlace(cells.get("1"), 0, 40);
        assertPlace(cells.get("0,0"), 100, 40);
        assertPlace(cells.get("3,1"), 200, 160);
        // Row 10 would start at 40 + 400 = 440, past the 200-pixel height, and column 3 would need
        // a fifth title, so neither cell exists.
        assertNull("only cells in view exist", cells.get("10,0"));
        assertNull("the last column is the third title's", cells.get("0,3"));
        // Only the first recorded flag is true; every later call sees false.
        assertEquals(Boolean.TRUE, clearFlags.get(0));
        assertFalse(clearFlags.subList(1, clearFlags.size()).contains(Boolean.TRUE));

        // Scrolls 50 right and 400 down. Body x shifts by 50, so "Time" moves to 50, and 400 / 40
        // = 10 rows leave the top, so row 10 (labelled "11") comes right under the header at 40.
        table.scrollBy(50, 400);

        cells = cells(table);
        assertPlace(cells.get("#"), 0, 0);
        assertPlace(cells.get("Time"), 50, 0);
        assertPlace(cells.get("11"), 0, 40);
        assertPlace(cells.get("10,0"), 50, 40);
        assertNull(cells.get("0,0"));

        // A scroll far past the content should stop at the end: 40 + 50 × 40 = 2040 high minus 200
        // gives 1840, so row 49 (labelled "50") has top 40 + 1960 - 1840 = 160. x stays at 50, so
        // column 2 starts at 100 + 200 - 50 = 250.
        table.scrollBy(0, 100000);
        cells = cells(table);
        assertPlace(cells.get("50"), 0, 160);
        assertPlace(cells.get("49,2"), 250, 160);
    }

    /**
     * Every child is expected to be a TextView with unique text; a repeated text would keep only
     * the last view.
     */
    private static Map<String, View> cells(ViewGroup table) {
        Map<String, View> cells = new HashMap<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView cell = (TextView) table.getChildAt(i);
            cells.put(cell.getText().toString(), cell);
        }
        return cells;
    }

    /**
     * Left and top are relative to the table, not the screen.
     */
    private static void assertPlace(View cell, int left, int top) {
        assertEquals(left, cell.getLeft());
        assertEquals(top, cell.getTop());
    }
}
