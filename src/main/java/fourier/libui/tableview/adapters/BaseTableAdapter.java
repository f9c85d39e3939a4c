package fourier.libui.tableview.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Cells for a TableFixHeaders. Row -1 is the header row and column -1 the fixed first column;
 * body rows run from 0 to getRowCount() - 1. getColumnCount() counts every column, the fixed
 * first one included, so body columns run from 0 to getColumnCount() - 2.
 */
public abstract class BaseTableAdapter {

    /**
     * Observers registered here are told of every notifyDataSetChanged call.
     */
    private final DataSetObservable mObservable = new DataSetObservable();

    public abstract int getRowCount();

    public abstract int getColumnCount();

    public abstract View getView(int row, int column, View convertView, ViewGroup parent);

    /**
     * Called for the fixed first column as -1 and for body columns 0 to getColumnCount() - 2.
     */
    public abstract int getWidth(int column);

    /**
     * Called for the header row as -1 and for body rows 0 to getRowCount() - 1.
     */
    public abstract int getHeight(int row);

    /**
     * A cell's view is only reused for cells of the same type.
     */
    public abstract int getItemViewType(int row, int column);

    public abstract int getViewTypeCount();

    public void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    /**
     * Call after the rows, columns, sizes or cell contents change, so each registered observer is
     * told.
     */
    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }
}
