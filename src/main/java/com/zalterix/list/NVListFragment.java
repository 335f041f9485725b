/*
 * A fragment that inflates fragment_nv_list and exposes its NVListView.
 */
package com.zalterix.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.widget.NVListView;

/**
 * A fragment showing one NVListView.
 */
public class NVListFragment extends NVFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nv_list, container, false);
    }

    public NVListView getListView() {
        // This is null until the view is created.
        return findViewById(R.id.nv_list_view);
    }
}
