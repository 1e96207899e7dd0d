package com.cyvanor.valratix.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds a nine-patch from a plain bitmap, with one stretchable column and one stretchable row.
 */
public final class NinePatchBuilder {
    // Colour hint for a patch region that is not a single colour.
    private static final int NO_COLOR = 0x00000001;

    /**
     * The stretch column starts left pixels in and ends right pixels before the right edge; the
     * row likewise with top and bottom. A null Resources means no density scaling.
     */
    public static NinePatchDrawable create(Resources res, Bitmap bitmap, int left, int right, int top, int bottom,
                                           int padLeft, int padRight, int padTop, int padBottom) {
        // Serialized chunk: 32-byte header, 2 x-divs, 2 y-divs and 9 region colours.
        ByteBuffer chunk = ByteBuffer.allocate(32 + 2 * 4 + 2 * 4 + 9 * 4).order(ByteOrder.nativeOrder());
        chunk.put((byte) 1); // deserialized: the offsets below are filled in when it is read
        chunk.put((byte) 2); // x-div count
        chunk.put((byte) 2); // y-div count
        chunk.put((byte) 9); // colour count
        chunk.putInt(0); // x-divs offset
        chunk.putInt(0); // y-divs offset
        chunk.putInt(padLeft);
        chunk.putInt(padRight);
        chunk.putInt(padTop);
        chunk.putInt(padBottom);
        chunk.putInt(0); // colours offset
        chunk.putInt(left);
        chunk.putInt(bitmap.getWidth() - right);
        chunk.putInt(top);
        chunk.putInt(bitmap.getHeight() - bottom);
        for (int i = 0; i < 9; i++) {
            chunk.putInt(NO_COLOR);
        }
        return new NinePatchDrawable(res, bitmap, chunk.array(), new Rect(padLeft, padTop, padRight, padBottom), null);
    }
}
