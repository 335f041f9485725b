/*
 * Gathers impression cells from grid rows. Only a ViewGroup tagged with
 * DivideColumnAdapter.GRID_ROW is examined, and for each visible child ViewGroup its first child
 * is handed to addImpressionCell.
 */
package com.zalterix.logging.Impression;

import android.view.View;
import android.view.ViewGroup;

import com.zalterix.list.DivideColumnAdapter;
import com.zalterix.list.NVPagedAdapter;

import java.util.List;

public class GridImpressionCollector extends ImpressionCollector {
    public GridImpressionCollector(NVPagedAdapter adapter) {
        super(adapter);
    }

    public GridImpressionCollector(Class productClass) { super(productClass); }

    @Override
    protected void findImpressionObject(View view, List cells) {
        // The tag is compared by reference, so only the GRID_ROW object itself matches.
        if (!(view instanceof ViewGroup) || view.getTag() != DivideColumnAdapter.GRID_ROW)
            return;
        ViewGroup gridRow = (ViewGroup)view;
        for(int i = 0; i < gridRow.getChildCount(); ++i) {
            View cell = gridRow.getChildAt(i);
            if(cell instanceof ViewGroup && cell.getVisibility() == View.VISIBLE)
                addImpressionCell(((ViewGroup)cell).getChildAt(0), cells);
        }
    }
}
