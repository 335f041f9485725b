/*
 * Builds the headline tab from fragment_headline_tab. After the view exists it sets the
 * container's clip offset to the bottom of the tab bar at rest. On a first create it also adds an
 * NVListFragment into headline_content_container. Other code reads the tab bar and the origin
 * offset through the public getters.
 */
package com.zalterix.headlines;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.list.NVListFragment;

/**
 * The headline tab: a tab bar below the master tab over a HeadlineContainer holding the headline
 * list fragment. The container clips what scrolls above the bar's bottom.
 */
public class HeadlineTabFragment extends NVFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_headline_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs before layout, which works because the offset comes from the layout params
        // rather than measured sizes.
        getHeadlineContentContainer().setClipOffset(getHeadlineTopOriginOffset());
        // On a recreate the child manager restores the list fragment, so adding one again would
        // stack two lists.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.headline_content_container, new NVListFragment()).commit();
        }
    }

    public HeadlineContainer getHeadlineContentContainer() {
        return findViewById(R.id.headline_content_container);
    }

    /**
     * The headline tab bar, moved with the master tab.
     */
    public View getTopOffsetView() {
        return findViewById(R.id.headline_tab);
    }

    /**
     * The bar's bottom at rest, in the container's coordinates: the clip offset with nothing
     * scrolled.
     */
    public int getHeadlineTopOriginOffset() {
        // The tab bar's params must be margin params holding an exact height. For example,
        // topMargin 48 and height 40 give an offset of 88.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getTopOffsetView().getLayoutParams();
        return params.topMargin + params.height;
    }
}
