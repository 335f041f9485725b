/*
 * Builds the home screen from fragment_master_tab. On a first create it adds a HeadlineTabFragment
 * into master_content_container, and it exposes the master tab bar view.
 */
package com.zalterix.master;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.headlines.HeadlineTabFragment;

/**
 * The home screen: the master tab bar on top of the headline tab.
 */
public class MasterTabFragment extends NVFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is skipped on a recreate because the child manager restores the headline tab.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.master_content_container, new HeadlineTabFragment()).commit();
        }
    }

    /**
     * The master tab bar, which slides out as the headline list scrolls up.
     */
    public View getMasterTabTopOffset() {
        return findViewById(R.id.master_tab);
    }
}
