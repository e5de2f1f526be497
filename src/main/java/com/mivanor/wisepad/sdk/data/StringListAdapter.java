/*
 * Feeds a list view from a list of strings, one single-line TextView per entry. It reuses recycled
 * rows and sizes padding and text for the screen's density.
 */
package com.mivanor.wisepad.sdk.data;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter that shows each string of a list (e.g. paired reader names) as a one-line text row
 * built in code.
 */
public class StringListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The list is kept by reference, not copied, so changes the caller makes show up after
     * notifyDataSetChanged.
     */
    private final ArrayList<String> items;

    public StringListAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the view shows empty instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row;
        if (convertView instanceof TextView) {
            row = (TextView) convertView;
        } else {
            row = new TextView(context);
            // Converts 12 dp to pixels by screen density, truncated by the cast; for example,
            // density 2.75 gives 33 px. This is set only on new rows, since recycled rows keep it.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setSingleLine(true);
        }
        String text = items.get(position);
        // A null entry shows as blank text.
        row.setText(text == null ? "" : text);
        return row;
    }
}
