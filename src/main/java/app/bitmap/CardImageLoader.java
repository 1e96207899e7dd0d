/*
 * Cuts single card faces out of sheet bitmaps laid out as a grid of 6 columns, fetching sheets
 * through the inherited getBitmap. loadBitmap builds extra sheet variants on request: a darkened
 * copy for names prefixed DARK_, and asset sheets resized to match the active deck's sheet. Card
 * cell size is computed lazily from the active deck's cards_ sheet or set by resizeCard, and
 * trimCache clears it so it is recomputed after bitmaps are dropped. drawCardDetailed clips the
 * canvas to one cell and draws the whole sheet shifted so that the wanted cell lands at the target
 * point.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.utils.BitmapCanvas;

public class CardImageLoader extends BitmapCache {
    /**
     * Cached cell size in pixels; zero means not yet known, and the getters then recompute it.
     */
    private int cardWidthCache;
    private int cardHeightCache;

    public CardImageLoader(MainActivity act) {
        super(act);
    }

    @Override int getGridColumns() {
        return 6;
    }

    @Override public Bitmap loadBitmap(String path) {
        // The DARK_ prefix asks for a darkened copy of the sheet named by the rest of the path.
        // The sheet is drawn once as is, then again through a SRC_IN filter that paints
        // translucent black only where the sheet has pixels, so transparent corners stay
        // transparent.
        if (path.startsWith("DARK_")) {
            Bitmap base = getBitmap(path.substring(5));
            Bitmap newImage = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
            BitmapCanvas canvas = new BitmapCanvas(new Canvas(newImage));
            canvas.drawBitmapAligned(base, 0, 0, 20);
            canvas.paint.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));
            canvas.drawBitmapAligned(base, 0, 0, 20);
            canvas.paint.setColorFilter(null);
            return newImage;
        }
        // These sheets come from assets. They are scaled to the size of the matching sheet for the
        // active deck, or deck 0 if deck is 3 or more, so card cell math stays the same.
        if (path.equals("cards_3") || path.equals("two_3")) {
            byte[] data = activity.assetLoader.openAsset(path + ".png").data;
            if (data == null || data.length == 0) return null;
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
            int sheetDeck = SaveManager.deck < 3 ? SaveManager.deck : 0;
            Bitmap bm = getBitmap(path.replace("3", Integer.toString(sheetDeck)));
            int w = bm.getWidth(), h = bm.getHeight();
            // Scaling runs only when the sizes differ, so an asset that already matches is
            // returned exactly as decoded.
            if (w != b.getWidth() || h != b.getHeight()) b = Bitmap.createScaledBitmap(b, w, h, true);
            return b;
        }
        return super.loadBitmap(path);
    }

    @Override public synchronized void trimCache(boolean images, boolean photos, boolean all) {
        cardWidthCache = cardHeightCache = 0;
        super.trimCache(images, photos, all);
    }

    @Override public void resizeCard(String name, int width, int height) {
        // Example: a sheet 600 pixels wide gives cells 100 wide; the row count comes from
        // getGridRows for that sheet name.
        cardWidthCache = width / 6;
        cardHeightCache = height / getGridRows(name);
    }

    public int getCardHeight() {
        // Computes from the active deck's sheet with 4 rows and 6 columns, even when drawCard is
        // passed a different deck.
        if (cardHeightCache <= 0) cardHeightCache = getBitmap("cards_" + SaveManager.deck).getHeight() / 4;
        return cardHeightCache;
    }

    public int getCardWidth() {
        if (cardWidthCache <= 0) cardWidthCache = getBitmap("cards_" + SaveManager.deck).getWidth() / 6;
        return cardWidthCache;
    }

    public void drawCard(BitmapCanvas canvas, int card, int x, int y, int deck, boolean show) {
        drawCardDetailed(canvas, card, x, y, deck, show, false);
    }

    public void drawCardDetailed(BitmapCanvas canvas, int card, int x, int y, int deck, boolean show, boolean back) {
        // Card 24 is drawn whole from its own bitmap rather than cut from the grid. Its image
        // follows SaveManager.deck, not the deck argument, and back selects the joker bitmap. When
        // hidden, the same bitmap is drawn again through the translucent black filter to dim it.
        if (card == 24) {
            String name = back ? "joker" : "two_" + SaveManager.deck;
            canvas.drawBitmapAligned(getBitmap(name), x, y, 20);
            if (!show) {
                canvas.paint.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));
                canvas.drawBitmapAligned(getBitmap(name), x, y, 20);
                canvas.paint.setColorFilter(null);
            }
        } else {
            // The current clip is saved so it can be restored after drawing this one cell.
            int clipLeft = canvas.getClipLeft(), clipTop = canvas.getClipTop(), clipWidth = canvas.getClipWidth(), clipHeight = canvas.getClipHeight();
            // Rank 5 goes to column 0 and every other rank shifts right by one, so rank 0 is
            // column 1; the row is card / 6. Example: card 8 with rank 2 is column 3, row 1, so
            // the sheet is drawn at x minus 3 cell widths and y minus 1 cell height.
            int rank = (Round.rankOf(card) != 5) ? Round.rankOf(card) + 1 : 0;
            canvas.clipRect(x, y, getCardWidth(), getCardHeight());
            if (!show) {
                // Hidden cards use the DARK_ sheet that loadBitmap builds, so the cell arrives
                // already dimmed.
                canvas.drawBitmapAligned(getBitmap("DARK_cards_" + deck), x - rank * getCardWidth(), y - (card /6) * getCardHeight(), 20);
            } else {
                canvas.drawBitmapAligned(getBitmap("cards_" + deck), x - rank * getCardWidth(), y - (card / 6) * getCardHeight(), 20);
                if (!show) {
                    canvas.paint.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmapAligned(getBitmap("cards_" + deck), x - rank * getCardWidth(), y - (card / 6) * getCardHeight(), 20);
                    canvas.paint.setColorFilter(null);
                }
            }
            // Restores the saved clip; without this, later drawing on the canvas would stay
            // confined to this card's cell.
            canvas.clipRect(clipLeft, clipTop, clipWidth, clipHeight);
        }
    }
}
