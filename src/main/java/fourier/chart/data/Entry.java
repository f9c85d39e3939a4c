package fourier.chart.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One point of a data set: an x and a y value and an optional payload object.
 *
 * Live runs create and drop entries by the thousand, so entries can be taken from and returned to
 * a shared pool (getInstance, recycleInstances).
 */
public class Entry {

    private float x = 0f;
    private float y = 0f;
    private Object mData = null;

    /**
     * Largest number of entries the pool keeps; returned entries beyond it are left to the
     * garbage collector.
     */
    private static final int POOL_CAPACITY = 100000;

    /**
     * Shared by all threads. Every read and write goes through a lock on the list itself.
     */
    private static final ArrayList<Entry> sPool = new ArrayList<>();

    public Entry() {
    }

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.mData = data;
    }

    /**
     * Returns an entry with the given values, reusing a pooled one when the pool has any.
     */
    public static Entry getInstance(float x, float y) {
        Entry e = null;
        synchronized (sPool) {
            int size = sPool.size();
            if (size > 0)
                e = sPool.remove(size - 1);
        }
        // A new entry is built outside the lock when the pool is empty.
        if (e == null)
            return new Entry(x, y);
        e.x = x;
        e.y = y;
        // The payload is cleared again, so a pooled entry never carries an old payload.
        e.mData = null;
        return e;
    }

    /**
     * Puts the given entries into the pool. The caller must drop its own references to them (for
     * example by clearing the list) since they will be handed out again.
     */
    public static void recycleInstances(List<? extends Entry> entries) {
        if (entries == null)
            return;
        synchronized (sPool) {
            for (Entry e : entries) {
                // Stops at capacity. The rest of the list is then left out of the pool.
                if (sPool.size() >= POOL_CAPACITY)
                    break;
                // Only plain entries are pooled; getInstance must hand out an Entry, not a subclass.
                if (e != null && e.getClass() == Entry.class) {
                    // Drops the payload so the pool does not keep those objects alive.
                    e.mData = null;
                    sPool.add(e);
                }
            }
        }
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        this.mData = data;
    }

    public Entry copy() {
        return new Entry(x, y, mData);
    }

    @Override
    public String toString() {
        return "Entry, x: " + x + " y: " + y;
    }
}
