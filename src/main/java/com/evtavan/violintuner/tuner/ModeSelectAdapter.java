/*
 * Adapter that repeats a list of mode strings across a fixed count of 32000 positions. getItemId
 * folds a position into the list with a modulo, and getItem reads the list at that index. setItems
 * must therefore be given a nonempty list of strings before any view is bound. getView inflates a
 * row only when there is no recycled view, and caches its text view in the row's tag.
 */
package com.evtavan.violintuner.tuner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtavan.violintuner.R;

import java.util.ArrayList;

public class ModeSelectAdapter extends BaseAdapter {

    private ArrayList items;
    private LayoutInflater inflater;

    public ModeSelectAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public Object getItem(int position) {
        position = (int) getItemId(position);
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // With 3 items, position 7 maps to 7 % 3 = 1. Because getCount is always 32000, the zero
        // branch is never taken.
        return getCount() == 0 ? 0 : position % items.size();
    }

    // A large fixed count lets the gallery scroll as if the items repeated endlessly.
    @Override
    public int getCount() {
        return 32000;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.lingxintech_tuner_mode_select_item,null);
            View textView = convertView.findViewById(R.id.image_view);
            // The tag holds the TextView, so recycled rows skip findViewById.
            convertView.setTag(textView);
        }
        TextView textView = (TextView) convertView.getTag();
        String mode = (String) getItem(position);
        textView.setText(mode);
        return convertView;
    }
}
