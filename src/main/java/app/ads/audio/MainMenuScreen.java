/*
 * Draws and runs the main menu. Items 0 to gameCount-1 are large images with labelled buttons, and
 * items up to 7 are round buttons. Items from 8 on are other-game entries in a scrolling carousel,
 * shown in a bottom bar on narrow layouts and a side bar otherwise. Positions and sizes are
 * recomputed on every call from the shared table bounds, item visibility and the scroll offset.
 * onPrepare and markDirty rebuild the button nine-patch and font size. onFrame scrolls the
 * carousel and turns a released touch into navigation.
 */
package app.ads.audio;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BitmapCanvas;
import com.cyvanor.valratix.utils.NinePatchBuilder;

import app.bitmap.BitmapCache;
import app.bitmap.Constants;
import app.bitmap.SaveManager;

public class MainMenuScreen extends GameTableFragment {
  /**
   * Label strings for the first four items, indexed like menuItems.
   */
  protected int[] labelIds =
      new int[] {R.string.single_player, R.string.new_game, R.string.free_calls, R.string.stats};
  /**
   * Target screen for each of items 0-7; indices from 8 on have no entry here and open
   * Screen.OTHER_GAME instead.
   */
  protected Screen[] menuItems = new Screen[] {Screen.GAME, Screen.DIALOG_ASK_NEW_GAME,
      Screen.CHECK_AGE, Screen.STATS, Screen.HELP, Screen.SETTINGS, Screen.DIALOG_SUPPORT,
      Screen.BUY};

  /**
   * Eight menu items followed by one carousel entry per game package.
   */
  protected int itemCount = (Constants.GAME_PACKAGES.length + 8);
  protected int gameCount = 4;
  protected NinePatchDrawable buttonBackground;
  /**
   * Image for each item index; entries from 8 are carousel images, read up to itemCount - 1.
   */
  protected String[] imageKeys =
      new String[] {"icons_menu_continue", "icons_menu_new_game", "icons_menu_online_game",
          "icons_menu_statistics", "key_help", "key_options", "key_support", "key_dollar",
          "menu_spades", "menu_hearts", "menu_canasta", "menu_pinochle", "menu_solitaire",
          "menu_spider", "menu_freecell"};

  protected int fontSize, barPaddingY;
  private int buttonTop, buttonPaddingX;
  private boolean autoScroll;
  private boolean gameInProgress;
  private NinePatchDrawable bottomBar, sideBar, rowBackground;
  public boolean pressed;
  /**
   * Carousel offset in pixels along the bar, wrapped into range by wrapCarouselPosition.
   */
  private double scrollOffset;

  /**
   * Restores the menu state; unless silent, also switches back to the main game controller.
   */
  public void resetGame(boolean silent) {
    // Only the non-silent path changes the controller and session state.
    if (!silent) {
      activity.gameController = activity.mainGameController;
      activity.sessionManager.gameStarted = false;

      if (!activity.sessionManager.isLoggedInNonGuest()) {
        activity.cacheManager.trimCache(false, true, true);
      }
      activity.showScreen(Screen.REMOVE_FLAG_KEEP_SCREEN_ON);
    }

    pressed = false;
    autoScroll = true;
    // Decides whether the continue item, mapped to Screen.GAME, is shown.
    gameInProgress = activity.mainGameController.isActiveRound();

    bottomBar = (NinePatchDrawable) getDefaultIcon(R.drawable.overlay_bottom);
    sideBar = (NinePatchDrawable) getDefaultIcon(R.drawable.overlay_side);
    // Must come after the bar assignments above, since computeLayout reads bottomBar padding.
    computeLayout();
  }

  public boolean usesExtraSpacing() {
    return false;
  }

  private int getSpacing() {
    // Returns 0 while usesExtraSpacing is false; otherwise returns the taller of a padded
    // small-text row and the row background's minimum height.
    if (!usesExtraSpacing()) {
      return 0;
    }
    Rect p = new Rect();
    rowBackground.getPadding(p);
    return Math.max(p.top + p.bottom + measureLineHeight(smallTextSize), rowBackground
        .getMinimumHeight());
  }

  private void computeLayout() {
    Bitmap b = activity.cacheManager.getBitmap("menu_button");
    int w = b.getWidth();
    int h = b.getHeight();
    Resources r = activity.getResources();
    // Builds the button nine-patch from the menu_button bitmap split around its centre. If the
    // result is taller than the bitmap itself, it is built again with null resources.
    buttonBackground =
        NinePatchBuilder.create(r, b, w / 2, w - w / 2 - 1, h / 2, h - h / 2 - 1,
            w * 5 / 12, w * 5 / 12, h * 3 / 20, h * 3 / 20);
    if (buttonBackground.getMinimumHeight() > h)
      buttonBackground =
          NinePatchBuilder.create(null, b, w / 2, w - w / 2 - 1, h / 2, h - h / 2 - 1, w * 5 / 12, w * 5 / 12,
              h * 3 / 20, h * 3 / 20);

    Rect p = new Rect();
    bottomBar.getPadding(p);
    // Half the difference between the bar's top and bottom padding, used to offset carousel items
    // and text.
    barPaddingY = (p.top - p.bottom) / 2;
    buttonBackground.getPadding(p);
    buttonPaddingX = p.left + p.right;
    // The button sits at the smaller of 90% of the first image's height less half the button
    // height, and 75% of that height: an image of 200 and a button of 60 give min(150, 150) = 150.
    buttonTop =
        Math.min(getImageHeight(imageKeys[0]) * 9 / 10 - buttonBackground.getMinimumHeight() / 2,
            getImageHeight(imageKeys[0]) * 3 / 4);
    int h1 = buttonBackground.getMinimumHeight() - p.bottom - p.top;
    fontSize = nameTextSize;
    // Shrinks from nameTextSize until one line fits the button's inner height, stopping at 0.
    while (fontSize > 0 && measureLineHeight(fontSize) > h1)
      fontSize--;
  }

  public int getBarHeight() {
    Rect p = new Rect();
    bottomBar.getPadding(p);
    // Zero when other games are hidden. Otherwise the bar holds 1.5 times the carousel image
    // height (narrow) or 5/4 of the carousel item width (wide), plus padding or any larger inset
    // between table and screen edge. It is never less than the bar's intrinsic height or a fifth
    // of the long screen side.
    return (activity.lifecycleManager.showsOtherGames()) ?
        Math.max(
            (isNarrow() ? (getImageHeight("menu_spades") * 3 / 2 + p.top + Math.max(p.bottom,
                tableHeight - tableBottom)) : (getItemWidth(8) * 5 / 4 + p.top + Math.max(
                p.bottom, tableWidth - tableRight))), Math.max(bottomBar.getIntrinsicHeight(),
                Math.max(tableWidth, tableHeight) / 5)) : 0;
  }

  /**
   * Returns the largest font size at which all button labels fit.
   */
  public int computeFontSize() {
    // Starts from the short side and narrows it to the gap between the x positions of each visible
    // pair in a row, so a label cannot exceed its item's share.
    int width = Math.min(tableWidth, tableHeight);
    for (int i = 0; i < gameCount; i += 2)
      if (isItemVisible(i) && (i + 1) < gameCount
          && isItemVisible(i + 1))
        width = Math.min(width, getItemX(i + 1) - getItemX(i));
    width -= buttonPaddingX;
    int fontSize = this.fontSize;
    boolean bSmaller = true;
    // Lowers the size by one until every label among the first gameCount fits the width; if a
    // label still fails at size 1, the loop ends at 0.
    while (fontSize > 0 && bSmaller) {
      int i = 0;
      while (i < gameCount
          && measureTextWidth(getString(labelIds[i]), fontSize) <= width)
        i++;
      if (i < gameCount)
        fontSize--;
      else
        bSmaller = false;
    }
    return fontSize;
  }

  public int getFittedFontSize() {
    // Wide layouts use the full name size; narrow ones fit the label into the bar height left
    // after the widest carousel image and the padding.
    if (!isNarrow())
      return nameTextSize;
    Rect p = new Rect();
    bottomBar.getPadding(p);
    int maxWidth = 0, h;
    for (int i = 8; i < itemCount; i++)
      maxWidth = Math.max(maxWidth, getImageWidth(imageKeys[i]));
    int fontSize = GameTableFragment.nameTextSize;
    h =
        getBarHeight() - maxWidth - p.top - Math.max(p.bottom, tableHeight - tableBottom);
    // The last check is at size 3, so the result is 2 when no size fits.
    for (; fontSize >= 3 && measureLineHeight(fontSize) > h; --fontSize)
      ;
    return fontSize;
  }

  /**
   * Draws an element on the screen (icon).
   */
  public void drawItem(BitmapCanvas c, int i, int x, int y) {
    // Highlighted only while a touch is down or just released over this item.
    boolean pressed = (touchActive || touchReleased) && isItemTouched(i);
    // Carousel entry: image, optional highlight, then the game's name on one or two lines below
    // it.
    if (i >= 8) {
      drawButtonImage(c, imageKeys[i], x + getItemWidth(i) / 2,
          y + (getItemHeight(i) - getLineHeight()) / 2, 3);
      if (pressed) {
        c.setColor(0);
        // Redraws the image with a half-transparent white filter in SRC_IN mode, so only its
        // opaque pixels are lightened.
        c.paint.setColorFilter(new PorterDuffColorFilter(0x80ffffff,
            PorterDuff.Mode.SRC_IN));
        drawButtonImage(c, imageKeys[i], x + getItemWidth(i) / 2,
            y + (getItemHeight(i) - getLineHeight()) / 2, 3);
        c.paint.setColorFilter(null);
      }
      c.setColor((pressed) ? 0xffffff : 0);
      int w;
      int padding;
      if (isNarrow()) {
        // Narrow: the width is the gap to the previous carousel item, with item 8 looking at the
        // last one. If that is negative because the neighbour has wrapped round, the gap to the
        // next item is used instead.
        w = getItemX(i) - getItemX(i > 8 ? i - 1 : itemCount - 1);
        if (w < 0)
          w = getItemX(i < itemCount - 1 ? (i + 1) : 8) - getItemX(i);
        padding = GameTableFragment.scaleForScreen(4, 480);
      } else {
        // Wide: the side bar's width less the inset tableWidth - tableRight.
        w = tableRight - tableWidth + getBarHeight();
        padding = barPaddingY * 2;
      }
      w -= padding;
      int h = getLineHeight() - 1;
      String name = activity.getResources().getStringArray(R.array.game_names)[i - 8];
      int fontSize = getFittedFontSize();
      // Narrow layouts may use the space down to tableBottom for the label; wide ones only the
      // label line height.
      int maxHeight = isNarrow() ? tableBottom - (getItemHeight(i) + y - h) - 1 : h;
      boolean bSmaller = true;
      int pos = 0;
      while (bSmaller) {
        pos = name.length();
        // A split is tried only when two lines plus a 1 px gap fit and the name is longer than
        // three characters. It goes after the space or hyphen where the wider half is narrowest:
        // 'Ab Cdefgh' splits after the space if 'Cdefgh' is narrower than the whole name.
        if (2 * measureLineHeight(fontSize) + 1 <= maxHeight && name.length() > 3) {
          int m = measureTextWidth(name.substring(0, pos), fontSize);
          for (int i2 = 1; i2 < name.length(); i2++)
            if (name.charAt(i2 - 1) == ' ' || name.charAt(i2 - 1) == '-') {
              int m2 =
                  Math.max(measureTextWidth(name.substring(0, i2).trim(), fontSize),
                      measureTextWidth(name.substring(i2), fontSize));
              if (m2 < m) {
                m = m2;
                pos = i2;
              }
            }
        }
        int lineWidth = measureTextWidth(name.substring(0, pos).trim(), fontSize);
        if (pos < name.length())
          lineWidth = Math.max(lineWidth, measureTextWidth(name.substring(pos), fontSize));
        // Shrinks the font and chooses the split again until the widest line fits w or the size
        // reaches 1.
        bSmaller = fontSize > 1 && lineWidth > w;
        if (bSmaller)
          fontSize--;
      }
      if (pos < name.length()) {
        // Two lines are centred as one block, with a 1 px gap, inside the label area.
        drawTextSized(c, name.substring(0, pos).trim(),
            x + getItemWidth(i) / 2, y + getItemHeight(i) - h + (h - 2 * measureLineHeight(fontSize) - 1) / 2,
            17, fontSize);
        drawTextSized(c, name.substring(pos),
            x + getItemWidth(i) / 2, y + getItemHeight(i) - h + (h - 2 * measureLineHeight(fontSize) - 1) / 2 +
                measureLineHeight(fontSize) + 1,
            17, fontSize);
      } else {
        drawTextSized(c, name,
            x + getItemWidth(i) / 2, y + getItemHeight(i) - (h + measureLineHeight(fontSize)) / 2,
            17, fontSize);
      }
    } else if (i < gameCount) {
      drawButtonImage(c, imageKeys[i], x + getItemWidth(i) / 2, y + getItemHeight(i) / 2,
          3);
      if (pressed) {
        c.setColor(0);
        c.paint.setColorFilter(new PorterDuffColorFilter(0x80ffffff,
            PorterDuff.Mode.SRC_IN));
        drawButtonImage(c, imageKeys[i], x + getItemWidth(i) / 2, y + getItemHeight(i) / 2,
            3);
        c.paint.setColorFilter(null);
      }
      String s = getString(labelIds[i]);
      int fs = computeFontSize();
      // The button is at least as wide as the label, and otherwise as wide as the image less the
      // button's own minimum width.
      int w = Math.max(getItemWidth(i) - buttonBackground.getMinimumWidth(), measureTextWidth(s, fs));
      c.drawNinePatch(buttonBackground, x + getItemWidth(i) / 2 - w / 2, y + buttonTop, w, 0);
      c.setColor(0);
      drawTextSized(c, getString(labelIds[i]), x + getItemWidth(i) / 2, y
          + buttonTop, 3, fs);
      // The highlight covers both the button and its text. The shared drawable's filter is then
      // cleared so other items are unaffected.
      if (pressed) {
        buttonBackground.setColorFilter(0x80ffffff, PorterDuff.Mode.SRC_IN);
        c.drawNinePatch(buttonBackground, x + getItemWidth(i) / 2 - w / 2, y + buttonTop, w, 0);
        buttonBackground.clearColorFilter();
      }
    } else {
      // Items from gameCount to 7 are round buttons.
      drawRoundButton(c, imageKeys[i], x, y);
    }
  }

  @Override
  public void drawOverlay(BitmapCanvas c) {
    drawBackground(c);
    // The bar runs along the bottom on narrow layouts and along the right edge otherwise; its
    // thickness is getBarHeight.
    if (activity.lifecycleManager.showsOtherGames())
      if (isNarrow()) {
        c.drawNinePatchNoPadding(bottomBar, 0, tableHeight - getBarHeight(), tableWidth, getBarHeight());
      } else {
        c.drawNinePatchNoPadding(sideBar, tableWidth - getBarHeight(), 0, getBarHeight(), tableHeight);
      }
    // Hidden items are skipped; getItemX counts only visible neighbours in a row, so they leave no
    // gap.
    for (int i = 0; i < itemCount; i++)
      if (isItemVisible(i)) {
        drawItem(c, i, getItemX(i), getItemY(i));
      }
  }

  public int getLineHeight() {
    // Two extra pixels beyond the fitted font's line height.
    return measureLineHeight(getFittedFontSize()) + 2;
  }

  @Override
  public int getColor(int i) {
    // Index 32 on narrow or 8 on wide layouts gets a fixed colour; 16 gets a lightened background;
    // any other index gets the saved background made opaque.
    if (i == 32 && isNarrow() || i == 8 && !isNarrow())
      return 0xffecba00;
    return (i == 16 ?
        BitmapCache.lighten(SaveManager.backgroundColor) : SaveManager.backgroundColor) | 0xff000000;
  }

  public int getItemHeight(int i) {
    if (i < gameCount)
      return getImageHeight(imageKeys[i]);
    else if (i < 8)
      return getImageHeight("round_button");
    // Carousel items share the largest image height among them plus one label line, so they line
    // up in the bar.
    int h = 0;
    for (int i2 = 8; i2 < itemCount; i2++)
      h = Math.max(h, getImageHeight(imageKeys[i2]));
    return h + getLineHeight();
  }

  public int getItemWidth(int i) {
    if (i < gameCount)
      return getImageWidth(imageKeys[i]);
    else if (i < 8)
      return getImageWidth("round_button");
    // Carousel items share the widest carousel image.
    int w = 0;
    for (int i2 = 8; i2 < itemCount; i2++)
      w = Math.max(w, getImageWidth(imageKeys[i2]));
    return w;
  }

  public int getItemX(int i) {
    return getItemXWithOffset(i, tableLeft);
  }

  public int getItemXWithOffset(int i, int start) {
    int w = getItemWidth(i);
    // Carousel: narrow layouts place items along the bar with wrapping; wide ones centre them in
    // the side bar.
    if (i >= 8) {
      if (isNarrow())
        return wrapCarouselPosition(i, w, tableLeft, tableRight, tableWidth);
      return (tableWidth - getBarHeight() + barPaddingY + tableRight - w) / 2;
    }
    // Large items form rows of two (0-1, 2-3); round buttons share one row from gameCount to 7.
    int row0 = i - i % 2, row1 = Math.min(row0 + 2, gameCount);
    if (i >= gameCount) {
      row0 = gameCount;
      row1 = Math.min(itemCount, 8);
    }
    int end = tableRight;
    // Wide: round buttons form a column at x = end, right of the large items. The gap is a quarter
    // of the leftover width, capped at a quarter of a round button.
    if (!isNarrow()) {
      int s =
          (Math.min(tableRight, tableWidth - getBarHeight()) - tableLeft
              - getItemWidth(0) * 2 - getItemWidth(gameCount)) / 4;
      end =
          Math.min(tableRight, tableWidth - getBarHeight())
              - getItemWidth(gameCount) - Math.min(s, getItemWidth(gameCount) / 4);
      if (i >= gameCount)
        return end;
    }
    // n counts visible items before i in the row, so hidden items leave no gap.
    int count = 0, n = 0;
    for (int j = row0; j < row1; j++)
      if (isItemVisible(j)) {
        count++;
        if (j < i)
          n++;
      }
    // Each visible item gets an equal margin on both sides: start 0, end 1000 and two items 300
    // wide give a spacing of 100 and x = 100 and 600.
    float spacing = (float) (end - start - count * w) / 2 / count;
    return (int) (start + spacing + (w + spacing * 2) * n);
  }

  public int getItemY(int i) {
    return getItemYWithOffset(i, tableTop);
  }

  public int getItemYWithOffset(int i, int start) {
    int h = getItemHeight(i);
    if (i >= 8) {
      // Narrow: items are centred vertically in the bottom bar, shifted by half the difference
      // between its top padding and bottom inset.
      if (isNarrow()) {
        Rect p = new Rect();
        bottomBar.getPadding(p);
        return tableHeight - (getBarHeight() + getItemHeight(i)) / 2
            + (p.top - Math.max(p.bottom, tableHeight - tableBottom)) / 2;
      }
      // Wide: the carousel scrolls vertically inside the side bar.
      return wrapCarouselPosition(i, h, start, tableBottom, tableHeight);
    }
    int s;
    if (isNarrow()) {
      // Narrow: the height left after two large rows and the round-button row is split into 4
      // gaps. When a gap would exceed a quarter of a round button, that quarter is set aside and
      // the rest is split into 3.
      s =
          (Math.min(tableBottom, tableHeight - getBarHeight()) - start - getItemHeight(0) * 2 -
              getItemHeight(gameCount)) / 4;
      int b = getItemWidth(gameCount) / 4;
      if (s > b)
        s =
            (Math.min(tableBottom, tableHeight - getBarHeight()) - start - getItemHeight(0) * 2 -
                getItemHeight(gameCount) - b) / 3;
    } else {
      int count = 0, n = 0;
      for (int i2 = gameCount; i2 < Math.min(itemCount, 8); i2++)
        if (isItemVisible(i2)) {
          count++;
          if (i2 < i)
            n++;
        }
      // Wide round buttons are spread evenly in their column with count + 1 equal gaps: height
      // 1000 and four 100 px buttons give gaps of 120, and the second button sits at start + 340.
      if (i >= gameCount) {
        s = (tableBottom - start - count * h) / (count + 1);
        return start + s + (s + h) * n;
      }
      // Large rows split the remaining height into 3 gaps, or 4 with extra spacing.
      s =
          (tableBottom - start - getItemHeight(0) * 2 - getSpacing()) /
              ((usesExtraSpacing()) ? 4 : 3);
    }
    // The row index is i / 2 for large items and 2 for round buttons, which on narrow layouts form
    // a third row.
    return start + s + (getItemHeight(0) + s) * (i < gameCount ? i / 2 : 2) +
        ((usesExtraSpacing() && i >= gameCount) ? (s + getSpacing()) : 0);
  }

  public boolean isItemVisible(int i) {
    // Indices past menuItems (the carousel) appear only when other games are shown. Continue needs
    // a game in progress, and buy needs purchasing to be available.
    if (i >= menuItems.length)
      return activity.lifecycleManager.showsOtherGames();
    return (menuItems[i] == Screen.GAME) ?
        gameInProgress : ((menuItems[i]) == Screen.BUY ?
            activity.lifecycleManager.canPurchase() : true);
  }

  public boolean isItemTouched(int i) {
    // Round buttons use their own hit test.
    if (i >= gameCount && i < 8)
      return isRoundButtonTouched(getItemX(i), getItemY(i));
    int mx = touchX - downTouchX, my = touchY - downTouchY;
    // Carousel items also require the finger to have moved no more than an eighth of the short
    // side since touch down (100 px on an 800 px side), so a scroll drag is not taken as a tap.
    return (i < 8 || Math.sqrt(mx * mx + my * my) <= Math.min(tableWidth, tableHeight) / 8) &&
        (touchX >= getItemX(i) && touchX < getItemX(i) + getItemWidth(i)
            && touchY >= getItemY(i) && touchY < getItemY(i) + getItemHeight(i));
  }

  @Override
  public void onPrepare() {
    resetGame(false);
  }

  @Override
  public boolean close() {
    return false;
  }

  @Override
  public void onFrame(int time) {
    // A drag on the bar stops auto-scrolling until resetGame turns it back on. Otherwise the
    // carousel drifts one short side every 30 seconds (about 0.8 px per 33 ms frame on a 720 px
    // side), in the negative direction on narrow left-to-right layouts.
    if (activity.lifecycleManager.showsOtherGames())
      if (handleScroll())
        autoScroll = false;
      else if (autoScroll) {
        scrollOffset +=
            Math.min(tableWidth, tableHeight) * time / 30000.0
                * (isNarrow() && !isRtl() ? -1 : 1);
        needsRedraw = true;
      }
    if (touchReleased && !pressed) {
      int i = 0;
      // The first visible item under the released touch wins, and its click sound plays before
      // navigation.
      for (; i < itemCount && (!isItemVisible(i) || !isItemTouched(i)); i++)
        ;
      if (i < itemCount) {
        activity.feedbackManager.playEffect(R.raw.click);
        // Menu items open their mapped screen; carousel items open OTHER_GAME with their carousel
        // index, i - 8.
        if (i < 8)
          activity.showScreen(menuItems[i]);
        else
          activity.showScreenWithCode(Screen.OTHER_GAME, i - 8);
      }
    }
  }

  public boolean handleScroll() {
    if (touchActive || touchReleased) {
      if (isNarrow()) {
        // Only drags inside the bar scroll; the content follows the finger, so the offset moves by
        // the negative of the drag delta.
        if (touchY >= tableHeight - getBarHeight()) {
          scrollOffset -= touchX - lastTouchX;
          return true;
        }
      } else {
        if (touchX >= tableWidth - getBarHeight()) {
          scrollOffset -= touchY - lastTouchY;
          return true;
        }
      }
    }
    return false;
  }

  public int wrapCarouselPosition(int i, int w, int top, int bottom, int height) {
    // Local count of carousel items only; this.itemCount - 9 below is that count minus one.
    int itemCount = this.itemCount - 8;
    int p = GameTableFragment.scaleForScreen(4, 480), span = bottom - top;
    // n is how many items fit with at least the minimum gap; spacing spreads the leftover span
    // over them.
    int n = Math.min(itemCount, span / (p + w));
    int spacing = (span - n * w) / n, totalHeight = 0;
    // When all items fit, the offset is pinned to -top, so the first item starts at top and
    // nothing scrolls.
    if (n >= itemCount) {
      scrollOffset = -top;
    } else {
      // Otherwise the stride is at least ceil(height / (count - 1)), so count - 1 strides cover
      // the whole screen length; 7 items on 1280 px give a stride of at least 214. The offset is
      // then wrapped into [0, totalHeight).
      spacing = Math.max(spacing, (height + itemCount - 2) / (this.itemCount - 9) - w);
      totalHeight = itemCount * (w + spacing);
      scrollOffset %= totalHeight;
      if (scrollOffset < 0)
        scrollOffset += totalHeight;
    }
    // An item lying more than a full item plus half a gap before the start wraps to the end of the
    // loop.
    p = (i - 8) * (spacing + w) + spacing / 2 - (int) scrollOffset;
    if (p <= -w - spacing / 2)
      p += totalHeight;
    return p;
  }

  @Override
  public void markDirty() {
    // The layout is rebuilt whenever the screen is marked dirty, as updateLayout does on every
    // call.
    super.markDirty();
    computeLayout();
  }

}
