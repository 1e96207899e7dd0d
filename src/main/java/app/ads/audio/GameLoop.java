/*
 * Runs the app's background frame loop and keeps the table's screen metrics current. The
 * constructor copies the display size into the shared GameTableFragment bounds, and updateLayout
 * then derives a density key. When that key changes, updateLayout reloads dimensions and trims
 * cached bitmaps. The thread started by startThread drains feedback events, checks the session and
 * calls tick at about fps frames per second. tick advances the game controller and the current
 * screen and redraws when needed.
 */
package app.ads.audio;

import android.util.DisplayMetrics;

import com.cyvanor.valratix.MainActivity;

import app.bitmap.Constants;
import app.bitmap.TableFragment;

public class GameLoop implements Runnable {
  public boolean paused = false;
  public int fps;
  public long lastFrameTime;
  public int[] lastSize;
  public int densityKey;
  private int lastStateId;
  public GameTableFragment currentScreen;
  public boolean running = false;
  private final MainActivity activity;

  public GameLoop(MainActivity activity) {
    this.activity = activity;
    initDisplay();
  }

  private boolean canUpdate() {
    return activity.gameController.isInGame() && activity.gameController.isActiveRound() && activity.gameController.animating;
  }

  private void initDisplay() {
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    GameTableFragment.tableWidth = metrics.widthPixels;
    GameTableFragment.tableHeight = metrics.heightPixels;
    GameTableFragment.tableRight = GameTableFragment.tableWidth;
    GameTableFragment.tableBottom = GameTableFragment.tableHeight;
    updateLayout();
  }

  /**
   * Returns {short side, long side} of the table rectangle, so orientation does not matter.
   */
  public int[] getScreenBounds() {
    return new int[]{Math.min(GameTableFragment.tableRight - GameTableFragment.tableLeft, GameTableFragment.tableBottom - GameTableFragment.tableTop),
        Math.max(GameTableFragment.tableRight - GameTableFragment.tableLeft, GameTableFragment.tableBottom - GameTableFragment.tableTop)};
  }

  public void updateLayout() {
    int[] size = getScreenBounds();
    if (lastSize == null || lastSize[0] != size[0] || lastSize[1] != size[1]) {
      // The key depends only on scaling 10000 against the last SCREEN_SIZES entry, so a size
      // change that keeps the same scale skips the reload.
      int density = GameTableFragment.scaleForScreen(10000, Constants.SCREEN_SIZES[Constants.SCREEN_SIZES.length - 1]);
      if (density != densityKey || lastSize == null) {
        densityKey = density;
        GameTableFragment.loadDimens(activity.getResources());
        // reload all bitmaps
        if (activity.cacheManager != null) {
          activity.cacheManager.trimCache(true, false, true);
        }
      }
      lastSize = size;
    }
    // Runs on every call, even when the size is unchanged.
    if (currentScreen != null)
      currentScreen.markDirty();
  }

  public void startThread() {
    if (running)
      return;
    running = true;
    new Thread(this).start();
  }

  public void tick() {
    long now = System.currentTimeMillis();
    // Elapsed time is clamped to 0..300 ms. A backwards clock gives 0, and the first tick, with
    // lastFrameTime still 0, gives 300 instead of the whole epoch time.
    long t = Math.max(0, Math.min(300, now - lastFrameTime));
    lastFrameTime = now;
    if (canUpdate() && !(currentScreen instanceof TableFragment))
      activity.gameController.update((int) t);
    if (currentScreen != null) {
      currentScreen.runTime += t;
      currentScreen.onFrame((int) t);
      if (!(currentScreen instanceof TableFragment))
        currentScreen.updateState();
      int stateId = activity.navigationManager.getStateId();
      // A navigation state change forces a redraw even if the screen did not ask for one.
      if (stateId != lastStateId) {
        lastStateId = stateId;
        currentScreen.needsRedraw = true;
      }
      if (!paused && currentScreen.needsRedraw)
        currentScreen.needsRedraw = !activity.screenController.drawNow();
    }
  }

  @Override
  public void run() {
    fps = 30;

    long lastTime = System.currentTimeMillis();
    while (!activity.finishing) {
      try {
        activity.feedbackManager.drainEvents();
        activity.sessionManager.checkConnection();
      } catch (Exception ignored) {
      }
      activity.cacheManager.tick++;

      if (!paused || canUpdate()) {
        try {
          tick();
        } catch (Exception ignored) {
        }

        // Waits in 10 ms steps until 1000/fps ms (33 at 30 fps) have passed since the last frame;
        // the lastTime check ends the wait if the clock jumps backwards.
        if (!activity.finishing && fps > 0)
          while (lastTime <= System.currentTimeMillis() && 1000 / fps + lastTime > System.currentTimeMillis())
            try {
              Thread.yield();
              Thread.sleep(10L);
            } catch (Exception ignored) {
            }
        lastTime = System.currentTimeMillis();
      }
      Thread.yield();
      try {
        // A paused loop with nothing to update polls every 250 ms, otherwise every 10 ms.
        Thread.sleep((paused && !canUpdate()) ? 250 : 10);
      } catch (Exception ignored) {
      }
    }
  }
}
