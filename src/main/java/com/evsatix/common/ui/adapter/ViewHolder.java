/*
 * Caches a row's child views by id in a SparseArray, so findViewById runs once per id per row. The
 * setter helpers look views up through getView and cast them as needed.
 */
package com.evsatix.common.ui.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/** Caches the views of one row by id, and the position the row shows now. */
public class ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();
    private final View convertView;
    /**
     * Written by BaseListAdapter.getView on each bind; package access keeps subclasses in other
     * packages from setting it.
     */
    int position;

    ViewHolder(View convertView) {
        this.convertView = convertView;
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            // A missing id caches null, so findViewById runs again on the next call.
            views.put(viewId, view);
        }
        return view;
    }

    public int getPosition() {
        return position;
    }

    public void setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
    }

    public void setTextColor(int viewId, int color) {
        ((TextView) getView(viewId)).setTextColor(color);
    }

    public void setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }
}
