/*
 * Supplies the swatch images for a color picker: one entry per value in COLORS, each drawn by
 * BitmapCache.createGradient, plus a final entry drawn as a square hue sweep. A view passed back
 * for reuse is filled again; otherwise one is inflated from the swatch layout.
 */
package com.cyvanor.valratix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvanor.valratix.R;

import app.bitmap.BitmapCache;
import app.ads.audio.GameTableFragment;

public class ColorSwatchAdapter extends BaseAdapter {
    Context context;
    /**
     * Public and mutable: getCount and getView read its length and entries on every call, so
     * changing it also moves the position of the hue-sweep entry. Each entry's index is its item
     * position.
     */
    public static int[] COLORS = {
            37119,
            491510,
            3234808,
            4738284,
            144056,
            255,
            5326263,
            5183894,
            4397705,
            5249276,
            5836906,
            6291711,
            11820002,
            15345586,
            2490387,
            16711760,
            16711680,
            16147524,
            16732160,
            13781009,
            15758349,
            15244660,
            8273416,
            9865535,
            40960,
            6081645
    };

    public ColorSwatchAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // one swatch per listed color + 1 custom hue sweep
        return COLORS.length + 1;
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
    @SuppressWarnings("deprecation")
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv;
        // The sweep swatch's side is 10% of the smaller table side, in integer math: for a
        // 1080x1920 table that is 1080 * 10 / 100 = 108 pixels.
        int minSize = Math.min(GameTableFragment.tableWidth, GameTableFragment.tableHeight) * 10 / 100;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            iv = (ImageView) inflater.inflate(R.layout.swatch, parent, false);
        } else {
            iv = (ImageView) convertView;
        }
        // Positions 0 to COLORS.length - 1 map to a listed color; the single position after them,
        // the last item, gets the sweep.
        if (position < COLORS.length) {
            // Swatch drawable for the listed color
            iv.setImageDrawable(BitmapCache.createGradient(COLORS[position]));
        } else {
            // Square hue sweep swatch for the custom color entry
            Bitmap b = Bitmap.createBitmap(minSize, minSize, Bitmap.Config.ARGB_8888);
            BitmapCanvas canvas = new BitmapCanvas(new Canvas(b));
            // The sweep is centred in the square. Repeating red as the final stop closes the
            // circle, so the colors meet without a jump at the start angle.
            SweepGradient sweepGradient = new SweepGradient(minSize / 2, minSize / 2,
                // Hues: Red -> Magenta -> Blue -> Cyan -> Green -> Yellow -> Red
                new int[] { 0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000 }, // last color repeated
                null);
            Paint paint = new Paint();
            paint.setShader(sweepGradient);
            canvas.canvas.drawRect(0, 0, minSize, minSize, paint);
            iv.setImageBitmap(b);
        }
        return iv;
    }
}
