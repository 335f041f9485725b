/*
 * Tracks how far a list has scrolled, in pixels from its top, even though lists only report item
 * positions. Each onScroll stores the heights of the children it sees in itemHeights. It then adds
 * up the heights of every position above the first visible one and passes the total to setScroll.
 * The overlay is meant to be set as the list's scroll listener.
 */
package com.zalterix.list.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A layout laid over a list: set it as the list's scroll listener and it follows how far the list
 * has scrolled through setScroll.
 */
public class OverlayLayout extends FrameLayout implements AbsListView.OnScrollListener {
    /** Each list position's height (with the divider) as last measured. */
    private final SparseIntArray itemHeights = new SparseIntArray();

    public OverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayLayout(Context context) {
        this(context, null);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    /**
     * The scroll is the heights of the positions above the first visible one plus how far that
     * one is scrolled out; positions never measured count as high as the first visible one.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = absListView.getChildAt(0);
        if (first == null) {
            setScroll(0);
            return;
        }
        // The divider is counted into each height because the next item starts below it.
        int divider = absListView instanceof ListView ? ((ListView) absListView).getDividerHeight() : 0;
        for (int i = 0; i < absListView.getChildCount(); i++) {
            // Heights are stored by list position, so an item that changes size corrects its entry
            // the next time it is on screen.
            itemHeights.put(firstVisibleItem + i, absListView.getChildAt(i).getHeight() + divider);
        }
        // This is how much of the first visible child has scrolled under the top padding.
        int scroll = absListView.getPaddingTop() - first.getTop();
        for (int position = 0; position < firstVisibleItem; position++) {
            // For example, with firstVisibleItem 2, rows 0 and 1 measured at 100 with a divider of
            // 1, padding 0 and first.getTop() -30, the scroll is 30 + 101 + 101 = 232.
            scroll += itemHeights.get(position, first.getHeight() + divider);
        }
        setScroll(scroll);
    }

    /**
     * Called with the list's scroll in pixels; subclasses react to it.
     */
    public void setScroll(int scroll) {
    }
}
