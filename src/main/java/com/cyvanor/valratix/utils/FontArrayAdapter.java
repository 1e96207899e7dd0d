/*
 * Wraps ArrayAdapter so every row, both in the closed view and in the drop-down, uses the typeface
 * held by the activity's navigation manager. The context must be a MainActivity, since the
 * constructor casts it to read that typeface.
 */
package com.cyvanor.valratix.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class FontArrayAdapter extends ArrayAdapter {
    private final Typeface typeface;

    public FontArrayAdapter(Context context, int textViewResourceId, List objects) {
        // Lists that are not ArrayLists are copied into one first; an ArrayList is passed as
        // given.
        super(context, textViewResourceId, !(objects instanceof ArrayList) ? new ArrayList(objects) : objects);
        this.typeface = ((MainActivity) context).navigationManager.typeface;
    }

    public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTypeface(this.typeface);
        return view;
    }

    public TextView getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTypeface(this.typeface);
        return view;
    }
}
