/*
 * Lists the objects a list currently shows, for impression logging. collect walks the list's
 * visible children and passes each one to findImpressionObject. That method hands each cell to
 * addImpressionCell, which keeps the cell's tag if it is one of the adapter's objects or an
 * instance of the given class. Subclasses can override findImpressionObject to look into children
 * that hold several cells.
 */
package com.zalterix.logging.Impression;

import android.view.View;
import android.widget.AbsListView;

import com.zalterix.list.NVPagedAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the objects a list shows in its visible children. A cell view shows the object it is
 * tagged with: one of the adapter's objects, or an instance of the object class.
 */
public class ImpressionCollector {
    private NVPagedAdapter adapter;
    /**
     * Only one of adapter and objectClass is set, by whichever constructor was used. The adapter
     * is checked first.
     */
    private Class objectClass;

    public ImpressionCollector(NVPagedAdapter adapter) {
        this.adapter = adapter;
    }

    public ImpressionCollector(Class objectClass) {
        this.objectClass = objectClass;
    }

    /**
     * The objects shown by listView's visible children, each once, in the order shown.
     */
    public List collect(AbsListView listView) {
        List cells = new ArrayList();
        for (int i = 0; i < listView.getChildCount(); i++) {
            findImpressionObject(listView.getChildAt(i), cells);
        }
        return cells;
    }

    /**
     * Adds the objects shown by one child of the list; by default the child is one cell.
     */
    protected void findImpressionObject(View view, List cells) {
        addImpressionCell(view, cells);
    }

    protected void addImpressionCell(View cell, List cells) {
        Object object = cell == null ? null : cell.getTag();
        // A view with no tag, or a null cell, passes neither test, so it is skipped. Adapter
        // membership is decided by equals.
        boolean shown = adapter != null ? adapter.getList().contains(object) : objectClass.isInstance(object);
        // An object shown in two cells is added only once, at its first place.
        if (shown && !cells.contains(object)) {
            cells.add(object);
        }
    }
}
