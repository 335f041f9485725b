/*
 * Overlay layout whose opacity follows list scrolling. onScroll measures the first visible list
 * item, and setScroll turns a scroll offset into a progress value against that height, capped at
 * 1. It fades the view in over the first half of that progress and reports the progress to an
 * optional listener.
 */
package com.zalterix.monetization.store;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.zalterix.list.overlay.OverlayLayout;

public class HeaderOverlayLayout extends OverlayLayout {
    private int firstHeight;
    private HeaderOverlayScrollChanged listener;

    public interface HeaderOverlayScrollChanged{
        void onScroll(float degree);
    }

    public HeaderOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        firstHeight = 0;
    }

    public HeaderOverlayLayout(Context context) {
        this(context, null);
    }

    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        if (absListView.getChildCount() < 2) {
            firstHeight = 0;
        } else {
            // The height is the gap between the tops of the first two children, so it includes any
            // divider; fewer than two children gives 0.
            firstHeight = absListView.getChildAt(1).getTop() - absListView.getChildAt(0).getTop();
        }
    }

    public void setScroll(int scroll) {

        // Example: firstHeight 200 and scroll 50 give degree 0.25 and alpha 0.5, while scroll 100
        // or more gives alpha 1; with firstHeight 0, degree stays 0.
        float degree = (float) Math.min(1.0, firstHeight == 0? 0 : scroll*1.0/firstHeight);
        setAlpha((float)Math.min(1.0, (degree * 2)));
        super.setScroll(scroll);
        if(listener != null) {
            listener.onScroll(degree);
        }
    }

    public void setScrollStatusListener(HeaderOverlayScrollChanged listener) {
        this.listener = listener;
    }
}
