/*
 * Backs an Android list view with a mutable list. getView reuses a recycled row when the list
 * hands one back; otherwise it inflates the row layout and tags it with a new ViewHolder. It then
 * records the row's position in the holder and passes the holder and item to the subclass's
 * convert. Every mutator changes the shared list in place and then calls notifyDataSetChanged so
 * the list redraws.
 */
package com.evsatix.common.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over {@code datas}: each row is inflated once from the row layout, keeps its
 * {@link ViewHolder}, and is bound through {@link #convert}.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> datas;
    private final int layoutId;

    public BaseListAdapter(Context context, int layoutId, List<T> datas) {
        this.context = context;
        this.layoutId = layoutId;
        this.datas = datas;
    }

    protected abstract void convert(int position, ViewHolder holder, T item);

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows a row's place in the list, not its
        // item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with attachToRoot false applies the parent's layout params while leaving
            // attachment to the list view.
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Set on every bind because a recycled row may have shown another position before.
        holder.position = position;
        convert(position, holder, getItem(position));
        return convertView;
    }

    public void add(T item) {
        datas.add(item);
        notifyDataSetChanged();
    }

    /** Replaces the equal row; returns whether one was found. */
    public boolean update(T item) {
        // indexOf goes by the item's equals, so for a type like SendTaskModel that compares ids, a
        // newer copy of the same task finds its old row.
        int index = datas.indexOf(item);
        if (index < 0) {
            return false;
        }
        set(index, item);
        return true;
    }

    public void set(int location, T item) {
        datas.set(location, item);
        notifyDataSetChanged();
    }

    public void set(T prev, T next) {
        int index = datas.indexOf(prev);
        if (index >= 0) {
            set(index, next);
        }
    }

    public void replaceAll(List<T> list) {
        // Clears before copying, so the list passed in must not be the adapter's own list, or
        // nothing remains.
        datas.clear();
        datas.addAll(list);
        notifyDataSetChanged();
    }
}
