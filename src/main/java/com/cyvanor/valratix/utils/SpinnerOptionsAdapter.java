/*
 * Adapter for a spinner with three fixed options. Each option is shown as the cached
 * counter-background bitmap for its position, stretched horizontally to three times its height. A
 * dropdown row reuses getView for its spinner_image child and sets its radio button from the
 * ListView's checked state. Items carry no data object, and each id equals its position.
 */
package com.cyvanor.valratix.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import app.ads.audio.GameTableFragment;
import app.bitmap.BitmapCache;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

public class SpinnerOptionsAdapter extends BaseAdapter {
    MainActivity activity;

    public SpinnerOptionsAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.checkable_spinner_item, parent, false);
        }
        // The row's ImageView is passed in as convertView, so getView updates it in place on every
        // call.
        getView(position, convertView.findViewById(R.id.spinner_image), (LinearLayout) convertView);

        // The checked state is known only when the parent is a ListView; with any other parent the
        // radio button is left as it was.
        if (parent instanceof ListView) {
            RadioButton rb = ((RadioButton) convertView.findViewById(R.id.spinner_radio));
            rb.setChecked(((ListView) parent).isItemChecked(position));
        }
        return convertView;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(activity);
        } else {
            imageView = (ImageView) convertView;
        }

        // A new preview bitmap is built on every call, even when a view is reused; e.g. a leaf 20
        // pixels high gives a 60x20 preview.
        Bitmap leaf = activity.cacheManager.getBitmap(BitmapCache.counterBackground(position));
        int width = leaf.getHeight() * 3;
        Bitmap background = Bitmap.createBitmap(width, leaf.getHeight(), Bitmap.Config.ARGB_8888);
        BitmapCanvas g = new BitmapCanvas(new Canvas(background));
        GameTableFragment.drawStretchedH(g, leaf, 0, 0, width);
        imageView.setImageBitmap(background);

        return imageView;
    }
}
