/*
 * Installs one internal OnScrollListener in every constructor and fans its calls out to any number
 * of added listeners, because ListView holds only one. Overscroll listeners are called after each
 * onOverScrolled with the list's current scroll offset. Both dispatch loops iterate over a copy,
 * so a listener may add or remove listeners during a call; the change applies from the next event.
 */
package com.zalterix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView that hands its scroll events to any number of scroll listeners, and tells
 * overscroll listeners how far the content is pulled past an edge (the list's scrollY: negative
 * past the top, positive past the bottom).
 */
public class NVListView extends ListView {

    public interface OnOverscrollListener {
        void onOverscroll(NVListView view, int overscroll);
    }

    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final List<OnOverscrollListener> overscrollListeners = new ArrayList<>();

    private final OnScrollListener dispatcher = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            for (OnScrollListener l : new ArrayList<>(scrollListeners)) {
                l.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            for (OnScrollListener l : new ArrayList<>(scrollListeners)) {
                l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    public NVListView(Context context) {
        super(context);
        // A later setOnScrollListener call from outside would replace the dispatcher and cut off
        // every added listener.
        setOnScrollListener(dispatcher);
    }

    public NVListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(dispatcher);
    }

    public NVListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnScrollListener(dispatcher);
    }

    public void addOnScrollListener(OnScrollListener listener) {
        // Duplicates are kept and then called once per add; removeOnScrollListener takes out one
        // occurrence.
        scrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        scrollListeners.remove(listener);
    }

    public void addOnOverscrollListener(OnOverscrollListener listener) {
        overscrollListeners.add(listener);
    }

    public void removeOnOverscrollListener(OnOverscrollListener listener) {
        overscrollListeners.remove(listener);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        for (OnOverscrollListener l : new ArrayList<>(overscrollListeners)) {
            // Passes getScrollY() as read after super.onOverScrolled has run, not the scrollY
            // argument.
            l.onOverscroll(this, getScrollY());
        }
    }
}
