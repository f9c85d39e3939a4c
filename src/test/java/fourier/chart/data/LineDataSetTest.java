/*
 * Checks that LineDataSet keeps entries ordered by x and keeps its x and y bounds current as
 * entries are added and removed. It also checks that Entry.getInstance hands back a recycled
 * object with fresh values and no leftover data.
 */
package fourier.chart.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LineDataSetTest {

    @Test
    public void orderedAddsKeepXOrderAndTheRangeFollowsAddsAndRemoves() {
        LineDataSet set = new LineDataSet(new ArrayList<Entry>(), "s", "V");
        // The first two adds append in x order, while addEntryOrdered and addEntrySorted insert by
        // x, so the result is 0, 1, 2, 3, 4.
        set.addEntry(Entry.getInstance(1f, 5f));
        set.addEntry(Entry.getInstance(4f, -2f));
        set.addEntryOrdered(Entry.getInstance(2f, 9f));
        set.addEntrySorted(Entry.getInstance(0f, 3f));
        set.addEntrySorted(Entry.getInstance(3f, 1f));

        float[] xs = new float[set.getEntryCount()];
        for (int i = 0; i < xs.length; i++)
            xs[i] = set.getEntryForIndex(i).getX();
        assertEquals("[0.0, 1.0, 2.0, 3.0, 4.0]", java.util.Arrays.toString(xs));
        assertEquals(0f, set.getXMin(), 0f);
        assertEquals(4f, set.getXMax(), 0f);
        assertEquals(-2f, set.getYMin(), 0f);
        assertEquals(9f, set.getYMax(), 0f);

        // Removing index 2 drops (2,9), and removing the last entry drops (4,-2). The remaining y
        // values 3, 5 and 1 give a max of 5, a min of 1 and an x max of 3.
        set.removeEntry(2);
        set.removeEntry(set.getEntryForIndex(set.getEntryCount() - 1));
        assertEquals(5f, set.getYMax(), 0f);
        assertEquals(1f, set.getYMin(), 0f);
        assertEquals(3f, set.getXMax(), 0f);
    }

    @Test
    public void recycledEntriesAreHandedOutAgainWithNewValues() {
        Entry old = Entry.getInstance(1f, 2f);
        old.setData("payload");
        // The recycled entry goes back into the pool; the next getInstance returns that same
        // object with x, y reset and its data cleared.
        Entry.recycleInstances(Collections.singletonList(old));

        Entry reused = Entry.getInstance(7f, 8f);
        assertSame(old, reused);
        assertEquals(7f, reused.getX(), 0f);
        assertEquals(8f, reused.getY(), 0f);
        assertEquals(null, reused.getData());
    }
}
