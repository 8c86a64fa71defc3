// Stand-in for the Drive Android API's list adapter (Play Services Drive, shut down by Google): a list
// adapter over the items of query answers; subclasses draw the rows.
package com.google.android.gms.drive.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataBufferAdapter<T> extends BaseAdapter {
    private final Context mContext;
    private final List<T> mItems = new ArrayList<>();

    public DataBufferAdapter(Context context, int resource) {
        mContext = context;
    }

    public void append(Iterable<? extends T> buffer) {
        for (T item : buffer) {
            mItems.add(item);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
