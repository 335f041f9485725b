/*
 * Wraps a ListAdapter so that a list shows its items in rows. Row r holds items r*columnCount up
 * to r*columnCount+columnCount-1, each drawn in its own equal-width cell by the wrapped adapter.
 * The wrapped adapter's change events are forwarded, so the list refreshes when its items change.
 * columnCount must be positive; at 0 getCount divides by zero.
 */
package com.zalterix.list;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Lays another adapter's items out in rows of columnCount cells. Each row view is tagged GRID_ROW;
 * each cell is a ViewGroup holding the item's view; cells past the last item are hidden.
 */
public class DivideColumnAdapter extends BaseAdapter {
    public static final String GRID_ROW = "gridRow";

    private final ListAdapter adapter;
    private final int columnCount;

    public DivideColumnAdapter(ListAdapter adapter, int columnCount) {
        this.adapter = adapter;
        this.columnCount = columnCount;
        // The observer is registered for good and is never unregistered, so the wrapped adapter
        // holds on to this one.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        // This rounds up. For example, 7 items in 3 columns give (7+2)/3 = 3 rows, and the last
        // row has one item.
        return (adapter.getCount() + columnCount - 1) / columnCount;
    }

    /**
     * The first item of the row.
     */
    @Override
    public Object getItem(int position) {
        // This relies on every row having at least one item, which getCount ensures.
        return adapter.getItem(position * columnCount);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        // A reused row is expected to be one this method built, a LinearLayout with exactly
        // columnCount cells.
        if (convertView != null) {
            row = (LinearLayout) convertView;
        } else {
            row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setTag(GRID_ROW);
            for (int i = 0; i < columnCount; i++) {
                row.addView(new FrameLayout(parent.getContext()),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
        for (int i = 0; i < columnCount; i++) {
            ViewGroup cell = (ViewGroup) row.getChildAt(i);
            // For example, with 3 columns, row 2 asks for items 6, 7 and 8. With 7 items, only the
            // cell for item 6 is shown.
            int index = position * columnCount + i;
            if (index >= adapter.getCount()) {
                // Hidden but still holding its old view, so the grid keeps its columns.
                cell.setVisibility(View.INVISIBLE);
                continue;
            }
            cell.setVisibility(View.VISIBLE);
            View old = cell.getChildAt(0);
            View view = adapter.getView(index, old, cell);
            // The wrapped adapter gets the cell's old child to reuse. The cell is rebuilt only
            // when the adapter returns a different view.
            if (view != old) {
                cell.removeAllViews();
                cell.addView(view);
            }
        }
        return row;
    }
}
