/*
 * Wraps an Android Canvas and one shared anti-aliased, bitmap-filtering Paint to draw
 * nine-patches, aligned bitmaps, frames, rectangles and text, with at most one clip rectangle
 * active. Alignment is given as bit flags: 8 right, 1 horizontal centre, 0x10 top, 0x20 bottom, 2
 * vertical centre. Each time a canvas is attached, its density is set to DENSITY_NONE so bitmaps
 * are drawn at their pixel size.
 */
package com.cyvanor.valratix.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Spanned;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;

import java.text.Bidi;

/**
 * Text and shape drawing helpers around a Canvas and a Paint.
 */
public class BitmapCanvas {
    /**
     * Shared by every draw call: a colour or style set by one call carries over to the next.
     */
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public Canvas canvas;

    public BitmapCanvas(Canvas canvas, Paint paint) {
        this.canvas = canvas;
        // DENSITY_NONE stops the canvas from rescaling bitmaps for screen density, so coordinates
        // map one to one to pixels.
        canvas.setDensity(Bitmap.DENSITY_NONE);

        // Only the typeface is taken from the given paint; the other settings of the internal
        // paint stay as constructed.
        this.paint.setTypeface(paint.getTypeface());
    }

    public BitmapCanvas(Canvas canvas) {
        this.canvas = canvas;
        canvas.setDensity(Bitmap.DENSITY_NONE);
    }

    /**
     * Scratch rectangle reused for padding and bounds, so no rectangle is allocated on each draw.
     */
    private final Rect tempRect = new Rect();

    /**
     * Treats (x, y, w, h) as the content area and grows it by the drawable's padding, then
     * enlarges it, centred, to the minimum size. Example: padding 4 on every side turns a 20x10
     * box at (10,10) into 28x18 at (6,6).
     */
    public void drawNinePatch(NinePatchDrawable d, int x, int y, int w, int h) {
        d.getPadding(tempRect);
        x -= tempRect.left;
        y -= tempRect.top;
        w += tempRect.left + tempRect.right;
        h += tempRect.top + tempRect.bottom;

        // A box that is too narrow grows to the minimum width and shifts left by half the
        // shortfall to stay centred; e.g. w 28 with minimum 40 moves x left by 6.
        if (w < d.getMinimumWidth()) {
            x -= (d.getMinimumWidth() - w) / 2;
            w = d.getMinimumWidth();
        }

        if (h < d.getMinimumHeight()) {
            y -= (d.getMinimumHeight() - h) / 2;
            h = d.getMinimumHeight();
        }

        tempRect.set(x, y, x + w, y + h);
        d.setBounds(tempRect);
        d.draw(canvas);
    }

    /**
     * Same as drawNinePatch, but (x, y, w, h) are the outer bounds and the drawable's padding is
     * ignored.
     */
    public void drawNinePatchNoPadding(NinePatchDrawable d, int x, int y, int w, int h) {
        if (w < d.getMinimumWidth()) {
            x -= (d.getMinimumWidth() - w) / 2;
            w = d.getMinimumWidth();
        }

        if (h < d.getMinimumHeight()) {
            y -= (d.getMinimumHeight() - h) / 2;
            h = d.getMinimumHeight();
        }

        tempRect.set(x, y, x + w, y + h);
        d.setBounds(tempRect);
        d.draw(canvas);
    }

    // align flags: 8 right, 1 center x, 0x20 bottom, 2 center y
    public void drawBitmapAligned(Bitmap src, int x, int y, int align) {
        // Offsets are subtracted from the anchor point, so setting both 8 and 1 shifts the bitmap
        // left by one and a half widths.
        if ((align & 8) != 0) {
            x -= src.getWidth();
        }
        if ((align & 1) != 0) {
            x -= src.getWidth() / 2;
        }

        if ((align & 0x20) != 0) {
            y -= src.getHeight();
        }
        if ((align & 2) != 0) {
            y -= src.getHeight() / 2;
        }
        canvas.drawBitmap(src, x, y, paint);
    }

    /**
     * Draws four 1-pixel lines with the right and bottom edges at x + w and y + h, so the outline
     * covers (w + 1) by (h + 1) pixels.
     */
    public void drawFrame(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + w, y + 1, paint);
        canvas.drawRect(x, y + h, x + w, y + h + 1, paint);
        canvas.drawRect(x, y, x + 1, y + h, paint);
        canvas.drawRect(x + w, y, x + w + 1, y + h + 1, paint);
    }

    /**
     * y is the baseline by default. Flag 0x10 moves the text down by the negative font top, 0x20
     * moves it up by the font bottom, and 2 centres it between them; flags 8 and 1 use the
     * measured width.
     */
    public void drawText(String s, float x, float y, int align) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        if ((align & 0x10) != 0) {
            y -= metrics.top;
        }
        if ((align & 0x20) != 0) {
            y -= metrics.bottom;
        }
        if ((align & 2) != 0) {
            y -= (metrics.top + metrics.bottom) / 2;
        }

        try {
            // After EmojiCompat has loaded, text with EmojiSpan spans is measured and drawn piece by
            // piece: plain runs with the paint, spans through their own draw. Any exception falls
            // back to a plain drawText.
            if (EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
                // process marks the sequences EmojiCompat replaces with EmojiSpan spans; text
                // without spans takes the plain path below.
                CharSequence fixedText = EmojiCompat.get().process(s);
                float w = 0;
                if (fixedText instanceof Spanned) {
                    Spanned sp = (Spanned) fixedText;
                    EmojiSpan[] spans = sp.getSpans(0, fixedText.length(), EmojiSpan.class);
                    if (spans != null && spans.length > 0) {
                        // Total width is the run before the first span, plus, for each span, its
                        // own size and the plain run up to the next span or the end of the text.
                        w = paint.measureText(s.substring(0, sp.getSpanStart(spans[0])));

                        for (int i = 0; i < spans.length; ++i) {
                            w += spans[i].getSize(paint, fixedText, sp.getSpanStart(spans[i]), sp.getSpanEnd(spans[i]), paint.getFontMetricsInt());

                            w += paint.measureText(fixedText.subSequence(sp.getSpanEnd(spans[i]),
                                    i + 1 < spans.length ? sp.getSpanStart(spans[i + 1]) : fixedText.length()).toString());
                        }
                        if ((align & 8) != 0) {
                            x -= w;
                        }
                        if ((align & 1) != 0) {
                            x -= w / 2;
                        }

                        // java.text.Bidi gives the base direction; right-to-left text is laid out
                        // leftwards from the right end of the measured width.
                        boolean ltr = true;
                        char[] chars = s.toCharArray();
                        if (Bidi.requiresBidi(chars, 0, chars.length)) {
                            ltr = new Bidi(s, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight();
                        }

                        // In right-to-left text, the leading run is placed flush right so it ends
                        // at x + w.
                        float xx = ltr ? x : x + w - paint.measureText(s.substring(0, sp.getSpanStart(spans[0])));

                        canvas.drawText(s.substring(0, sp.getSpanStart(spans[0])), xx, y, paint);
                        if (ltr) {
                            xx += paint.measureText(s.substring(0, sp.getSpanStart(spans[0])));
                        }

                        // Left to right, xx advances after each piece is drawn; right to left, xx
                        // first moves back by the piece's width, then the piece is drawn there.
                        for (int i = 0; i < spans.length; ++i) {
                            if (!ltr) {
                                xx -= spans[i].getSize(paint, fixedText, sp.getSpanStart(spans[i]), sp.getSpanEnd(spans[i]), paint.getFontMetricsInt());
                            }

                            // The span is drawn using integer top, baseline and bottom positions
                            // derived from y and the font metrics.
                            spans[i].draw(canvas, fixedText, sp.getSpanStart(spans[i]), sp.getSpanEnd(spans[i]), xx, (int) (y + metrics.top),
                                    (int) y, (int) (y + metrics.bottom), paint);

                            if (ltr) {
                                xx += spans[i].getSize(paint, fixedText, sp.getSpanStart(spans[i]), sp.getSpanEnd(spans[i]), paint.getFontMetricsInt());
                            } else {
                                xx -= paint.measureText(fixedText.subSequence(sp.getSpanEnd(spans[i]),
                                        i + 1 < spans.length ? sp.getSpanStart(spans[i + 1]) : fixedText.length()).toString());
                            }

                            canvas.drawText(fixedText.subSequence(sp.getSpanEnd(spans[i]),
                                            i + 1 < spans.length ? sp.getSpanStart(spans[i + 1]) : fixedText.length()).toString(),
                                    xx, y, paint);

                            if (ltr) {
                                xx += paint.measureText(fixedText.subSequence(sp.getSpanEnd(spans[i]),
                                        i + 1 < spans.length ? sp.getSpanStart(spans[i + 1]) : fixedText.length()).toString());
                            }
                        }
                        // Returns so the plain fallback does not draw the text a second time.
                        return;
                    }
                }
            }
        } catch (Exception ex) {
        }

        // Plain path, reached when EmojiCompat is not loaded, the text has no spans, or the code
        // above threw. Centring truncates the width to an int before halving: 15.6 gives 7.
        if ((align & 8) != 0) {
            x -= paint.measureText(s);
        }
        if ((align & 1) != 0) {
            x -= (int) paint.measureText(s) / 2;
        }
        canvas.drawText(s, x, y, paint);
    }

    public void fillRect(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    public int getClipHeight() {
        return canvas.getClipBounds().height();
    }

    public int getClipWidth() {
        return canvas.getClipBounds().width();
    }

    public int getClipLeft() {
        return canvas.getClipBounds().left;
    }

    public int getClipTop() {
        return canvas.getClipBounds().top;
    }

    /**
     * Restores back to the first save level, dropping the clip and any transform applied after
     * clipRect's save.
     */
    public void restoreClip() {
        if (canvas.getSaveCount() > 0) {
            canvas.restoreToCount(1);
        }
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
        canvas.setDensity(Bitmap.DENSITY_NONE);
    }

    /**
     * Replaces the clip rather than intersecting it: earlier saves are restored, then one save and
     * the new clip are applied, so restoreClip removes it again.
     */
    public void clipRect(int x, int y, int width, int height) {
        if (canvas.getSaveCount() > 0) {
            canvas.restoreToCount(1);
        }
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
    }

    /**
     * Alpha is forced to 0xff, so 0x00ff00 draws opaque green.
     */
    public void setColor(int c) {
        paint.setColor(0xff000000 | c);
    }

    /**
     * Undone by restoreClip only when applied after clipRect's save.
     */
    public void translate(int x, int y) {
        canvas.translate(x, y);
    }
}
