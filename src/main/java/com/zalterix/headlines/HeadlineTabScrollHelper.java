/*
 * Moves a master tab bar, a headline tab view and a headline container's clip offset together as
 * the list view of a list fragment scrolls. attachListView registers the scroll listener and takes
 * the related views from the parent and grandparent fragments, so it must run before scrolling has
 * any effect. Each scroll callback compares the first visible position and its top with the
 * previous call to decide the direction. At position 0 the views follow the first child's top
 * directly; further down, scrolling toward the end animates the master tab up by its full height
 * over 200 ms. The static curOffset holds the last applied offset and is shared by every instance.
 */
package com.zalterix.headlines;

import android.animation.ValueAnimator;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AbsListView;

import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.list.NVListFragment;
import com.zalterix.master.MasterTabFragment;
import com.zalterix.widget.NVListView;

public class HeadlineTabScrollHelper {


    private NVListFragment listFragment;
    private HeadlineContainer headlineContainer;
    private View masterTab;
    private View headlineTab;
    /**
     * Offset recorded at position 0 while scrolling toward the end; it is cleared when the hide
     * animation starts.
     */
    int offsetOutFirstVisible = 0;
    public int firstVisiblePosition;
    public int localOffset;
    private int oldFirstVisibleItem;
    private int oldTop;
    private static final int THRESHOLD = 5;

    /**
     * Static, so every instance writes the same value.
     */
    public static int curOffset;
    private int masterTabHeight;
    private ValueAnimator barAnimator;

    /**
     * Base clip offset of the headline container, to which each scroll offset is added.
     */
    private int headlineTopOriginOffset;

    public HeadlineTabScrollHelper(NVListFragment listFragment) {
        this.listFragment = listFragment;

    }


    public void attachListView(NVListView listView) {
        if (listView == null) return;

        listView.addOnScrollListener(onScrollListener);
        final Fragment parent = listFragment.getParentFragment();
        if (parent instanceof HeadlineTabFragment) {
            final HeadlineTabFragment headlineTabFragment = (HeadlineTabFragment) parent;
            headlineContainer = headlineTabFragment.getHeadlineContentContainer();
            headlineTab = headlineTabFragment.getTopOffsetView();
            headlineTopOriginOffset = headlineTabFragment.getHeadlineTopOriginOffset();
        }
        // masterTab stays null if there is no MasterTabFragment grandparent, and both scroll
        // handlers then return at once.
        if (parent.getParentFragment() instanceof MasterTabFragment) {
            masterTab = ((MasterTabFragment)parent.getParentFragment()).getMasterTabTopOffset();
    }
        masterTabHeight = listFragment.getContext().getResources().getDimensionPixelSize(R.dimen.master_home_top_tab_height);
    }

    private void autoShowSearchBar(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisiblePosition = firstVisibleItem;
        View topChild = listView.getChildAt(0);
        // Top of the first attached child, or 0 when the list has no children.
        int newHeaderTop = topChild == null ? 0 : topChild.getTop();
        if (firstVisibleItem == 0) {
            localOffset = newHeaderTop;
        }
        // On the same position a larger top means the content moved toward the start; equal tops
        // do nothing.
        if (firstVisibleItem == oldFirstVisibleItem) {
            if (newHeaderTop > oldTop) {
                onDownScrolling(firstVisibleItem, newHeaderTop);
            } else if (newHeaderTop < oldTop) {
                onUpScrolling(firstVisibleItem, newHeaderTop);
            }
        } else if (firstVisibleItem < oldFirstVisibleItem) {
            onDownScrolling(firstVisibleItem, newHeaderTop);
        } else {
            onUpScrolling(firstVisibleItem, newHeaderTop);
        }
        // Saved only after dispatch, so the next call compares against this one.
        oldTop = newHeaderTop;
        oldFirstVisibleItem = firstVisibleItem;
    }

    private void onDownScrolling(int firstVisibleItem, int offset) {
        if (!listFragment.isActive()) return;
        if (masterTab == null) return;
        // Away from position 0, scrolling toward the start leaves the views where they are.
        if (firstVisibleItem == 0) {
            adjustOffsetForRelatedViews(offset);
            if (masterTab != null) masterTab.setBackgroundDrawable(null);
            curOffset = offset;
        }
    }

    private void onUpScrolling(int firstVisibleItem, int offset) {
        if (!listFragment.isActive()) return;
        if (masterTab == null) return;
        Fragment parent = listFragment.getParentFragment();
        if (parent instanceof NVFragment) {
            NVFragment nvFragment = (NVFragment)parent;
            if (!nvFragment.isActive() || !nvFragment.getUserVisibleHint()) return;
        }
        // Skips when the container already sits at the offset -masterTabHeight, i.e. fully hidden.
        if (headlineContainer != null && headlineContainer.getClipOffset() == (headlineTopOriginOffset - masterTabHeight)) {return;}
        if (firstVisibleItem == 0) {
            adjustOffsetForRelatedViews(offset);
            if (masterTab != null) masterTab.setBackgroundDrawable(null);
            offsetOutFirstVisible = offset;
            curOffset = offset;
        } else {
            // The tab's current translation, truncated to an int.
            int offsetInFirstVisible = (int) masterTab.getTranslationY();
            if (barAnimator == null || !barAnimator.isStarted()) {
                // Starts only from rest (0) or from the offset left at position 0. With height 120
                // and a recorded -30, the tab animates from -30 to -120.
                if (offsetInFirstVisible == 0 || offsetInFirstVisible == offsetOutFirstVisible) {
                    offsetOutFirstVisible = 0;
                    if (masterTab != null) masterTab.setBackgroundDrawable(ContextCompat.getDrawable(listFragment.getContext(), R.drawable.drawable_gradient_master_tab));
                    barAnimator = ValueAnimator.ofFloat(offsetInFirstVisible, -masterTabHeight);
                    barAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float offset = (Float)animation.getAnimatedValue();
                            adjustOffsetForRelatedViews((int)offset);
                            curOffset = (int)offset;
                        }
                    });
                    barAnimator.setDuration(200);
                    barAnimator.start();
                }
            }
        }
    }

    private float getMasterTabAlpha(int offset) {
        if (masterTabHeight == 0) return 1.0f;
        // Fades linearly with the offset: with height 120, offset 0 gives 1.0, -60 gives 0.5 and
        // -120 gives 0.
        return (float) (offset + masterTabHeight) / masterTabHeight;
    }

    public void resetOffsetViewTranslation() {
        adjustOffsetForRelatedViews(0);
    }

    /**
     * Applies one offset to all three views so they stay aligned; the container's clip becomes
     * headlineTopOriginOffset plus the offset.
     */
    private void adjustOffsetForRelatedViews(int offset) {
        if (listFragment == null) return;
        if (masterTab != null) {
            masterTab.setTranslationY(offset);
            masterTab.setAlpha(getMasterTabAlpha(offset));
        }
        if (headlineTab != null) headlineTab.setTranslationY(offset);
        if (headlineContainer != null) {
            headlineContainer.setClipOffset(headlineTopOriginOffset + offset);
        }
    }


    /**
     * Only onScroll is used; scroll state changes are ignored.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            autoShowSearchBar(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    };

}
