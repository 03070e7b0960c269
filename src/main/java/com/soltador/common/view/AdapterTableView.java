/*
 * Lays out an ArrayAdapter's items as a grid: a TableLayout whose TableRow children each hold
 * photosPerRow views. After setAdapter registers the observer, each data change places item i at
 * row i / photosPerRow and column i % photosPerRow. The view already in that cell is passed back
 * to the adapter for reuse, missing rows are added on demand, and cells beyond the new count are
 * removed. Each child of the table is treated as a TableRow.
 */
package com.soltador.common.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.soltador.utilities.Log;

/**
 * This class is a Grid view with N number of column.
 * The layout of each item is defined in the adapter.
 * 
 */
public class AdapterTableView<T> extends TableLayout {

    private static final String TAG = AdapterTableView.class.getSimpleName();
    private ArrayAdapter<T> adapter;
    private int maxPhotos = 4;
    private int photosPerRow = 2;
    public AdapterTableView(Context context) {
        super(context);
    }

    public AdapterTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private DataSetObserver observer = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            Log.e(TAG, "onChanged()");
            for (int i = 0; i < adapter.getCount(); i++) {
                // With two per row, item 5 goes to row 2, column 1.
                int column = i % photosPerRow;
                int row = i / photosPerRow;
                TableRow tableRow = getTableRow(row);
                // getTableRow has just ensured the row exists, so getPhotoItem can read it; an
                // empty cell gives null, so the adapter builds a fresh view.
                View v = adapter.getView(i, getPhotoItem(row, column), tableRow);
                // A view already in this row is left in place. A view held by another parent is
                // detached first, because adding a view that still has a parent throws.
                if (v.getParent() == null) {
                    tableRow.addView(v, column);
                } else if (v.getParent() != null && v.getParent() != tableRow) {
                    ((ViewGroup) v.getParent()).removeView(v);
                    tableRow.addView(v, column);
                }
            }

            // Removes from the last shown cell downward, so a removal never shifts the column of a
            // cell still to be removed. For example, 6 shown and 4 items removes indexes 5 and 4;
            // emptied rows are kept.
            for (int i = getCurrentItems() - 1; i > adapter.getCount() - 1; i--) {
                int column = i % photosPerRow;
                int row = i / photosPerRow;
                TableRow tableRow = (TableRow) getChildAt(row);
                tableRow.removeViewAt(column);
            }
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            Log.e(TAG, "onInvalidated()");
        }
    };

    public void setAdapter(ArrayAdapter<T> adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
    }

    public ArrayAdapter<T> getAdapter() {
        return adapter;
    }

    private int getCurrentItems() {
        int currentItemCount = 0;
        int rows = getChildCount();
        for (int i = 0; i < rows; i++) {
            TableRow tableRow = (TableRow) getChildAt(i);
            currentItemCount += tableRow.getChildCount();
        }

        return currentItemCount;
    }

    private TableRow getTableRow(int row) {
        TableRow tableRow = (TableRow) getChildAt(row);
        if (tableRow == null) {
            tableRow = new TableRow(getContext());
            addView(tableRow, row);
        }
        return tableRow;
    }

    private View getPhotoItem(int row, int column) {
        TableRow tableRow = (TableRow) getChildAt(row);
        return tableRow.getChildAt(column);
    }

    public int getPhotosPerRow() {
        return photosPerRow;
    }

    public void setPhotosPerRow(int photosPerRow) {
        this.photosPerRow = photosPerRow;
    }

    public int getMaxPhotos() {
        return maxPhotos;
    }

    public void setMaxPhotos(int maxPhotos) {
        this.maxPhotos = maxPhotos;
    }

}
