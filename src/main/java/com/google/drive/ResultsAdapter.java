/*
 * Binds the Drive metadata buffers appended by the restore screen to list rows. Folder entries
 * become empty views. Each file becomes a row with the Drive icon and its title, with a green
 * background when its resource id equals mHightlight.
 */
package com.google.drive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.widget.DataBufferAdapter;
import com.zalivka.animatioo.R;

/**
 * An adapter to bind retrieved Drive resources in a view.
 */
class ResultsAdapter extends DataBufferAdapter<Metadata> {

    /**
     * Resource id to highlight; null leaves every row transparent.
     */
    String mHightlight;

    private BitmapDrawable mIcon;

    ResultsAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.drive_icon);
        mIcon = new BitmapDrawable(getContext().getResources(), bmp);
        // setCompoundDrawables draws nothing without bounds, so they are set once to the bitmap's
        // size.
        mIcon.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Metadata item = getItem(position);

        if (item.isFolder()) {
            return new View(getContext());
        }

        // A new row is inflated for every position; convertView is not reused.
        View view = View.inflate(getContext(), android.R.layout.simple_list_item_1, null);
        final TextView text = (TextView) view.findViewById(android.R.id.text1);
        text.setCompoundDrawablePadding(20);
        text.setCompoundDrawables(mIcon, null, null, null);
        // Removes every ".backup", so "Trip.backup" shows as "Trip".
        text.setText(item.getTitle().replace(".backup", ""));
        // A file not yet committed to the server has no resource id, and matches no highlight.
        text.setBackgroundColor(mHightlight != null && mHightlight.equals(item.getDriveId().getResourceId()) ? Color.GREEN : Color.TRANSPARENT);
        return view;
    }
}
