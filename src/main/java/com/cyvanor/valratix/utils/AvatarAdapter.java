/*
 * Supplies image cells for a grid of avatar bitmaps read from the activity's cache manager. With
 * showFrame set, an extra first cell shows the frame image and every avatar number shifts down by
 * one.
 */
package com.cyvanor.valratix.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

public class AvatarAdapter extends BaseAdapter {
    MainActivity activity;
    boolean showFrame;

    public AvatarAdapter(MainActivity activity, boolean showFrame) {
        this.activity = activity;
        this.showFrame = showFrame;
    }

    public int getCount() {
        // The extra cell only exists with showFrame, so the count is one higher then.
        return this.showFrame ? 37 : 36;
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public Object getItem(int position) {
        return null;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView == null ? (ImageView) this.activity.getLayoutInflater().inflate(R.layout.avatar_image, parent, false) : (ImageView) convertView;
        // With showFrame, position 5 loads avatar4; without it, position 5 loads avatar5.
        view.setImageBitmap(this.activity.cacheManager.getBitmap(this.showFrame && position == 0 ? "ramka_avatar" : "avatar" + (position - (this.showFrame ? 1 : 0))));
        return view;
    }
}
