/*
 * Keeps the items of a list adapter in its own list. setList replaces them all and refreshes the
 * views, and subclasses supply getView.
 */
package com.zalterix.list;

import android.widget.BaseAdapter;

import com.zalterix.model.NVObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A base adapter over a list of NVObjects; subclasses make the views.
 */
public abstract class NVPagedAdapter extends BaseAdapter {
    private final List<NVObject> list = new ArrayList<>();

    public List<NVObject> getList() {
        // This is the live list. Changing it directly does not notify observers, so changes must
        // go through setList or be followed by notifyDataSetChanged.
        return list;
    }

    public void setList(List<? extends NVObject> objects) {
        // The items are copied into the list the adapter owns, so later changes to the caller's
        // list do not reach it. Duplicates are kept, and a null argument throws.
        list.clear();
        list.addAll(objects);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public NVObject getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
