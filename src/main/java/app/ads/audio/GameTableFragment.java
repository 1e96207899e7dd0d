package app.ads.audio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.bitmap.BitmapCache;
import app.bitmap.SaveManager;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BitmapCanvas;
import com.cyvanor.valratix.utils.Dismissable;
import com.cyvanor.valratix.utils.ThemeColorProvider;

/**
 * Base of the screens drawn on the shared GameSurfaceView: table geometry, text and image helpers,
 * touch state and the hooks the game loop calls. The fragment's view holds the surface; while it
 * is resumed it is the loop's current screen.
 */
public abstract class GameTableFragment extends Fragment implements Dismissable, ThemeColorProvider {
  // Full surface size, and the drawable area inside the system bars and cutouts.
  public static int tableWidth, tableHeight;
  /**
   * Drawable area within the surface, in surface pixels; the width and height used for scaling are
   * right minus left and bottom minus top.
   */
  public static int tableLeft, tableTop, tableRight, tableBottom;
  /**
   * Set by loadDimens and zero until it has run.
   */
  public static int nameTextSize, smallTextSize, largeTextSize, spacing;

  protected MainActivity activity;
  /**
   * Volatile so that a set from the touch or UI side is seen by the loop thread without locking.
   */
  public volatile boolean needsRedraw;
  // Time this screen has run, in ms; above 0 once the loop has ticked it.
  public long runTime;

  // Touch state: touchDown and touchReleased stay set until the next frame has seen them.
  public int touchX, touchY, downTouchX, downTouchY, lastTouchX, lastTouchY;
  public boolean touchActive, touchDown, touchReleased, backPressed;
  // Rectangle of the last drawPanel call.
  public int panelX, panelY, panelWidth, panelHeight;

  /**
   * Shared by the measuring methods, which are synchronized because each call changes its typeface
   * and size.
   */
  private final Paint measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Loaded on the first drawPanel call and reused afterwards.
   */
  private NinePatchDrawable panelBack;

  /**
   * Scales v given for a screen whose short side is base to the current table; the short side is
   * capped at two thirds of the long side, as when the asset folder is picked.
   */
  public static int scaleForScreen(int v, int base) {
    // For a 1920x1080 area the short side is 1080. For 1200x1000 it is capped to 1200*2/3 = 800.
    int w = tableRight - tableLeft, h = tableBottom - tableTop;
    int shortSide = Math.min(Math.min(w, h), Math.max(w, h) * 2 / 3);
    // The long product avoids int overflow. With shortSide 1080 and base 480, v = 24 scales to
    // 24*1080/480 = 54.
    return (int) ((long) v * shortSide / base);
  }

  /**
   * Text sizes and the layout gap follow the table scale, enlarged by the user's font scale.
   */
  public static void loadDimens(Resources res) {
    // Example: with shortSide 1080 and fontScale 1.3, nameTextSize = round(54*1.3) = 70.
    float fontScale = res.getConfiguration().fontScale;
    nameTextSize = Math.round(scaleForScreen(24, 480) * fontScale);
    smallTextSize = Math.round(scaleForScreen(20, 480) * fontScale);
    largeTextSize = Math.round(scaleForScreen(30, 480) * fontScale);
    // The gap is not enlarged by the font scale.
    spacing = scaleForScreen(8, 480);
  }

  /**
   * A null array counts as empty. Each call allocates a new array one longer, so building n items
   * copies O(n^2) elements.
   */
  public static int[] appendInt(int[] array, int value) {
    int n = array == null ? 0 : array.length;
    int[] result = new int[n + 1];
    if (n > 0)
      System.arraycopy(array, 0, result, 0, n);
    result[n] = value;
    return result;
  }

  /**
   * Neither array may be null.
   */
  public static int[] concatInts(int[] a, int[] b) {
    int[] result = new int[a.length + b.length];
    System.arraycopy(a, 0, result, 0, a.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

  public static String[] appendString(String[] array, String value) {
    int n = array == null ? 0 : array.length;
    String[] result = new String[n + 1];
    if (n > 0)
      System.arraycopy(array, 0, result, 0, n);
    result[n] = value;
    return result;
  }

  /**
   * The row itself is stored, not copied. A null matrix counts as empty.
   */
  public static int[][] appendIntRow(int[][] matrix, int[] row) {
    int n = matrix == null ? 0 : matrix.length;
    int[][] result = new int[n + 1][];
    if (n > 0)
      System.arraycopy(matrix, 0, result, 0, n);
    result[n] = row;
    return result;
  }

  public static String[][] appendStringRow(String[][] matrix, String[] row) {
    int n = matrix == null ? 0 : matrix.length;
    String[][] result = new String[n + 1][];
    if (n > 0)
      System.arraycopy(matrix, 0, result, 0, n);
    result[n] = row;
    return result;
  }

  /**
   * The index must be within 0..length-1, otherwise arraycopy throws. An empty array cannot
   * shrink.
   */
  public static int[] removeInt(int[] array, int index) {
    int[] result = new int[array.length - 1];
    System.arraycopy(array, 0, result, 0, index);
    System.arraycopy(array, index + 1, result, index, array.length - index - 1);
    return result;
  }

  /**
   * The index may be 0..length, where length appends. A null matrix counts as empty.
   */
  public static int[][] insertRow(int[][] matrix, int index, int[] row) {
    if (matrix == null)
      matrix = new int[0][];
    int[][] result = new int[matrix.length + 1][];
    System.arraycopy(matrix, 0, result, 0, index);
    result[index] = row;
    System.arraycopy(matrix, index, result, index + 1, matrix.length - index);
    return result;
  }

  /**
   * Draws at a text size; the anchor is that of BitmapCanvas.drawText, the caller sets the colour.
   */
  public static void drawTextSized(BitmapCanvas c, String s, float x, float y, int anchor, int size) {
    // The size stays set on c.paint for later draws.
    c.paint.setTextSize(size);
    c.drawText(s, x, y, anchor);
  }

  /**
   * Draws b w pixels wide: its left and right thirds keep their width, the middle third stretches.
   */
  public static void drawStretchedH(BitmapCanvas c, Bitmap b, int x, int y, int w) {
    int bw = b.getWidth(), bh = b.getHeight();
    // Example: bw = 30 gives cap = 10. If w = 16, dstCap = 8 and the middle gets zero width. When
    // bw is not a multiple of 3, the middle keeps the remainder: bw = 32 gives a 12-pixel middle.
    int cap = bw / 3, dstCap = Math.min(cap, w / 2);
    c.canvas.drawBitmap(b, new Rect(0, 0, cap, bh), new Rect(x, y, x + dstCap, y + bh), c.paint);
    c.canvas.drawBitmap(b, new Rect(cap, 0, bw - cap, bh), new Rect(x + dstCap, y, x + w - dstCap, y + bh), c.paint);
    c.canvas.drawBitmap(b, new Rect(bw - cap, 0, bw, bh), new Rect(x + w - dstCap, y, x + w, y + bh), c.paint);
  }

  /**
   * Draws the avatar frame at x, y; online, the seat player's picture is drawn under it first.
   */
  public static void drawAvatar(BitmapCanvas c, int player, int x, int y, boolean online, boolean flag,
                                MainActivity activity) {
    // Online, the picture goes under the frame, so it must be drawn first.
    if (online)
      c.drawBitmapAligned(activity.cacheManager.getBitmap(
          activity.sessionManager.userDirectory.getAvatar(activity.sessionManager.seatUserIds[player])), x, y, 20);
    c.drawBitmapAligned(activity.cacheManager.getBitmap("ramka_avatar"), x, y, 20);
  }

  public static Drawable getDrawableCompat(MainActivity activity, int id) {
    return ContextCompat.getDrawable(activity, id);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must be a MainActivity, or this cast throws.
    activity = (MainActivity) context;
  }

  /**
   * Prepares the screen, then hands it the shared surface inside its own frame.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Runs before the surface is attached, so the screen is ready before its first frame.
    onPrepare();
    FrameLayout root = new FrameLayout(activity);
    View surface = activity.screenController;
    // A view can have only one parent, so the shared surface is detached from the previous
    // screen's frame first.
    if (surface.getParent() != null)
      ((ViewGroup) surface.getParent()).removeView(surface);
    root.addView(surface);
    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The screen is set and the pause cleared before the thread starts, so the first tick already
    // draws this screen.
    activity.layoutManager.currentScreen = this;
    activity.layoutManager.paused = false;
    activity.screenController.resumeDrawing();
    // Forces a full frame after resuming.
    needsRedraw = true;
    activity.layoutManager.startThread();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The screen stays current while paused, and onResume clears the flag.
    activity.layoutManager.paused = true;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Only clears the screen if it is still this one; a screen that has already resumed and taken
    // over is left in place.
    if (activity.layoutManager.currentScreen == this)
      activity.layoutManager.currentScreen = null;
  }

  /** Called before the screen is shown, with the activity set. */
  public void onPrepare() {
  }

  public abstract void drawOverlay(BitmapCanvas c);

  /** Per-frame update; elapsedMs is the time since the last frame. */
  public abstract void onFrame(int elapsedMs);

  /** The table size or scale changed. */
  public void markDirty() {
    needsRedraw = true;
  }

  /** Per-frame input bookkeeping, after the frame has handled the touch edges. */
  public void updateState() {
    // Edges last a single frame; the values are cleared only after the frame has read them.
    touchDown = false;
    touchReleased = false;
    backPressed = false;
    // The next frame's movement is measured from the position seen in this frame.
    lastTouchX = touchX;
    lastTouchY = touchY;
  }

  @Override
  public boolean close() {
    // The back press is only flagged here; the frame handles it. This always reports the close as
    // handled.
    backPressed = true;
    needsRedraw = true;
    return true;
  }

  /** Colour of a system bar edge: 16 the lightened theme colour, others the theme colour. */
  public int getColor(int edge) {
    // The top byte forces full alpha.
    return (edge == 16 ? BitmapCache.lighten(SaveManager.backgroundColor) : SaveManager.backgroundColor) | 0xff000000;
  }

  @Override
  public int getBackgroundColor(int edge) {
    return getColor(edge);
  }

  // The surface handles the insets itself (GameSurfaceView.updateInsets).
  @Override
  public boolean shouldFitSystemWindows() {
    return false;
  }

  public void onTouchStart(int x, int y) {
    // Down, current and last positions start equal, so the first frame sees zero movement.
    touchX = downTouchX = lastTouchX = x;
    touchY = downTouchY = lastTouchY = y;
    touchActive = true;
    touchDown = true;
    // A release that no frame has seen yet is dropped by a new press.
    touchReleased = false;
    needsRedraw = true;
  }

  /** Finger lift. */
  public void onTouchUp(int x, int y) {
    touchX = x;
    touchY = y;
    touchActive = false;
    touchReleased = true;
    needsRedraw = true;
  }

  /**
   * lastTouchX and lastTouchY are left alone, so the frame can compute the drag delta.
   */
  public void setTouchPosition(int x, int y) {
    touchX = x;
    touchY = y;
    needsRedraw = true;
  }

  public void onTouchEvent(MotionEvent event) {
  }

  public boolean isNarrow() {
    // A square area does not count as narrow.
    return tableRight - tableLeft < tableBottom - tableTop;
  }

  public boolean isRtl() {
    return activity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
  }

  /** True while this screen is resumed and no other fragment (a pushed screen or a dialog) is shown over it. */
  public boolean isForeground() {
    if (!isResumed())
      return false;
    for (Fragment f : getParentFragmentManager().getFragments())
      if (f != this && f.isVisible())
        return false;
    return true;
  }

  public int getImageWidth(String key) {
    return activity.cacheManager.getBitmap(key).getWidth();
  }

  public int getImageHeight(String key) {
    return activity.cacheManager.getBitmap(key).getHeight();
  }

  private Paint textPaint(int size) {
    // The typeface is copied from the drawing paint so measurements match the drawn text.
    measurePaint.setTypeface(activity.cacheManager.paint.getTypeface());
    measurePaint.setTextSize(size);
    return measurePaint;
  }

  public synchronized int measureTextWidth(String s, int size) {
    // Rounded up so the width is never under-measured.
    return (int) Math.ceil(textPaint(size).measureText(s));
  }

  public synchronized int measureLineHeight(int size) {
    Paint.FontMetricsInt fm = textPaint(size).getFontMetricsInt();
    // Top-to-bottom extent, which is taller than ascent plus descent.
    return fm.bottom - fm.top;
  }

  /** Shortens s with "…" until it fits maxW. */
  public String ellipsizeText(String s, int maxW, int size) {
    // Each step measures again, so very long strings cost one measurement per dropped character.
    // If nothing fits, only "…" is returned, even if it is wider than maxW.
    if (measureTextWidth(s, size) <= maxW)
      return s;
    int n = s.length();
    while (n > 0 && measureTextWidth(s.substring(0, n) + "…", size) > maxW)
      n--;
    return s.substring(0, n) + "…";
  }

  /** Breaks s into lines of at most maxW at spaces and line breaks; a longer word keeps its own line. */
  public String[] wrapText(String s, int maxW, int size) {
    String[] lines = new String[0];
    // split drops trailing empty pieces, so trailing line breaks add no empty lines.
    for (String paragraph : s.split("\n")) {
      String line = null;
      // Repeated spaces give empty words, which are kept as extra spaces.
      for (String word : paragraph.split(" ")) {
        if (line == null)
          line = word;
        else if (measureTextWidth(line + " " + word, size) <= maxW)
          line = line + " " + word;
        else {
          lines = appendString(lines, line);
          line = word;
        }
      }
      // A paragraph of only spaces has no words and still yields one empty line.
      lines = appendString(lines, line == null ? "" : line);
    }
    return lines;
  }

  public String getSeatName(int seat, boolean online) {
    if (online)
      return activity.sessionManager.userDirectory.getName(activity.sessionManager.seatUserIds[seat]);
    return activity.gameManager.getPlayerName(seat);
  }

  public Drawable getDefaultIcon(int resId) {
    return getDrawableCompat(activity, resId);
  }

  /** Fills the surface with the theme gradient. */
  public void drawBackground(BitmapCanvas c) {
    // A new gradient drawable is built on every call.
    Drawable d = BitmapCache.createGradient(SaveManager.backgroundColor);
    d.setBounds(0, 0, tableWidth, tableHeight);
    d.draw(c.canvas);
  }

  public int getRoundButtonWidth() {
    return getImageWidth("round_button");
  }

  public int getRoundButtonHeight() {
    return getImageHeight("round_button");
  }

  /** Draws a round button with its top-left corner at x, y and the icon centred; lit while pressed. */
  public void drawRoundButton(BitmapCanvas c, String icon, int x, int y) {
    c.drawBitmapAligned(activity.cacheManager.getBitmap("round_button"), x, y, 20);
    c.drawBitmapAligned(activity.cacheManager.getBitmap(icon), x + getRoundButtonWidth() / 2,
        y + getRoundButtonHeight() / 2, 3);
    // The highlight is drawn on top only while the finger is held on the button.
    if (touchActive && isRoundButtonTouched(x, y))
      c.drawBitmapAligned(activity.cacheManager.getBitmap("round_button_light"), x, y, 20);
  }

  /** Whether the touch lies on the round button whose top-left corner is x, y. */
  public boolean isRoundButtonTouched(int x, int y) {
    // Half-open bounds: the right and bottom edges are outside the button.
    return touchX >= x && touchX < x + getRoundButtonWidth() && touchY >= y && touchY < y + getRoundButtonHeight();
  }

  public void drawButtonImage(BitmapCanvas c, String key, int x, int y, int anchor) {
    c.drawBitmapAligned(activity.cacheManager.getBitmap(key), x, y, anchor);
  }

  public void drawImageStretched(BitmapCanvas c, String key, int x, int y, int w, int h) {
    // A null source rectangle scales the whole bitmap into w x h.
    c.canvas.drawBitmap(activity.cacheManager.getBitmap(key), null, new Rect(x, y, x + w, y + h), c.paint);
  }

  public void drawBar(BitmapCanvas c, String key, int x, int y, int w) {
    drawStretchedH(c, activity.cacheManager.getBitmap(key), x, y, w);
  }

  /** Draws a panel filling x, y, w, h and remembers its rectangle. */
  public void drawPanel(BitmapCanvas c, int x, int y, int w, int h) {
    panelX = x;
    panelY = y;
    panelWidth = w;
    panelHeight = h;
    if (panelBack == null)
      panelBack = (NinePatchDrawable) getDefaultIcon(R.drawable.menu_secondary_normal);
    c.drawNinePatchNoPadding(panelBack, x, y, w, h);
  }

  public void drawAvatar(BitmapCanvas c, int seat, int x, int y, boolean online, boolean flag) {
    // Offline, the seat's chosen avatar goes under the frame.
    if (!online)
      drawButtonImage(c, "avatar" + SaveManager.avatars[seat], x, y, 20);
    drawAvatar(c, seat, x, y, online, flag, activity);
  }

  /** Size of a seat's avatar box. */
  public int getSeatWidth(int seat) {
    return getImageWidth("ramka_avatar");
  }

  public int getSeatHeight(int seat) {
    return getImageHeight("ramka_avatar");
  }
}
