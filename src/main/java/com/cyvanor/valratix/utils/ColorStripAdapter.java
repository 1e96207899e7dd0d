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

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import app.bitmap.CardImageLoader;
import app.bitmap.Round;
import app.ads.audio.GameTableFragment;

/**
 * Spinner adapter with four deck styles. Each row is a strip of six overlapping sample cards drawn
 * in that style.
 */
public class ColorStripAdapter extends BaseAdapter {
    MainActivity activity;

    public ColorStripAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Fixed at four. The position is passed to drawCard as the deck style.
        return 4;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv;
        if (convertView == null) {
            iv = new ImageView(activity);
        } else {
            iv = (ImageView)convertView;
        }
        CardImageLoader cacheManager = activity.cacheManager;
        int swatchCardWidth = cacheManager.getCardWidth();
        int imageWidth = swatchCardWidth * 6; // width of six cards next to each other
        int height = cacheManager.getCardHeight();
        // The strip is capped at half the smaller table side. For example, a card 80 px wide gives
        // 480 px, and a 900 px side caps it at 450.
        int maxWidth = Math.min(GameTableFragment.tableWidth, GameTableFragment.tableHeight) / 2;
        if (imageWidth > maxWidth) {
            imageWidth = maxWidth; // no wider than half the smaller table side
        }
        // Any exception while drawing leaves the ImageView showing whatever it held before.
        try {
            Bitmap b = Bitmap.createBitmap(imageWidth, height, Bitmap.Config.ARGB_8888);
            BitmapCanvas bc = new BitmapCanvas(new Canvas(b));
            // 0xff00ff has a zero alpha byte, so erasing with it leaves every pixel transparent.
            b.eraseColor(0xff00ff); // zero alpha, so the background stays transparent
            for (int i = 0; i < 6; i++) {
                // six sample cards spread across the strip
                int suit = i * 4 / 6;
                int value = 5 - i;
                int cardIndex = Round.cardIndex(value, suit);
                // Divides by 5 so that card 5 sits at imageWidth - cardWidth. For example, with
                // width 450 and card 80, the cards land at x = 0, 74, 148, 222, 296, 370.
                int x = (imageWidth  - swatchCardWidth) * i / 5; // ensure that the last card never goes past the width of the image
                cacheManager.drawCard(bc, cardIndex, x, 0, position, true);
            }
            iv.setImageBitmap(b);
        } catch (Exception e) {
            // leave the image empty if drawing fails
        }
        return iv;
    }

    // Drop-down row: the color strip next to a radio button
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout;
        if (convertView != null) {
            layout = (LinearLayout)convertView;
        } else {
            // Inflate the popup item layout
            layout = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.deck_menu_item,
                    parent, false);
        }
        // position the color strip in the linear layout
        ImageView strip = (ImageView)layout.findViewById(R.id.strip);
        // Reuses getView to redraw straight into the layout's strip ImageView.
        getView(position, strip, layout);
        // The radio state comes from the ListView's checked item. Other parents leave the button
        // as it is.
        if (parent instanceof ListView) {
            // set the radio button in the linear layout
            RadioButton radioButton = (RadioButton)layout.findViewById(R.id.dropDownRadioButton);
            boolean selected = ((ListView)parent).isItemChecked(position);
            radioButton.setChecked(selected);
        }
        return layout;
    }
}
