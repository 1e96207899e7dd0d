/*
 * Draws the current GameTableFragment screen onto a SurfaceView and forwards touch input to it.
 * drawNow locks the surface canvas under drawLock and calls onDraw, which wraps the canvas in one
 * reused BitmapCanvas and has the screen draw its overlay; the drawn flag set there becomes
 * drawNow's result. Drawing happens only between resumeDrawing and pauseDrawing while ready is
 * set. updateInsets turns window insets into the static table edges and holds the same monitor as
 * onDraw, so an inset update never runs in the middle of a frame.
 */
package app.ads.audio;

import androidx.core.view.WindowInsetsCompat;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;

import app.bitmap.TableFragment;

import com.cyvanor.valratix.MainActivity;

import androidx.core.graphics.Insets;

import java.util.concurrent.locks.ReentrantLock;

public class GameSurfaceView extends SurfaceView implements View.OnKeyListener {

    protected boolean ready = false;
    ReentrantLock drawLock;
    private com.cyvanor.valratix.utils.BitmapCanvas bitmapCanvas;
    private MainActivity activity;
    private boolean drawingPaused = true;
    private boolean drawn;

    public GameSurfaceView(MainActivity activity) {
        super(activity);

        drawLock = new ReentrantLock();

        this.activity = activity;

        SurfaceHolder holder = getHolder();
        holder.setFormat(PixelFormat.RGBA_8888);
        setOnKeyListener(this);
        holder.addCallback(new SurfaceCallback(activity, this));

        // Focus settings let the view receive key events, and setWillNotDraw(false) keeps the view
        // system calling onDraw.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false);
    }

    public synchronized void updateInsets() {
        Insets insets = null;


        WindowInsets rootInsets = getRootWindowInsets();


        if (rootInsets != null) {
            WindowInsetsCompat root = WindowInsetsCompat.toWindowInsetsCompat(rootInsets, this);

            insets = root.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                            WindowInsetsCompat.Type.statusBars() |
                            (activity.layoutManager.currentScreen instanceof TableFragment ? WindowInsetsCompat.Type.displayCutout() : 0)
            );

            // Fall back to the smaller set of insets if they would cover the whole table
            if ((insets.top + insets.bottom) >= GameTableFragment.tableHeight ||
                    (insets.left + insets.right) >= GameTableFragment.tableWidth) {
                // With tableHeight 1000, for example, a top of 80 and a bottom of 920 sum to 1000,
                // so the insets are fetched again without the cutout.
                insets = root.getInsets(
                        WindowInsetsCompat.Type.systemBars() |
                                WindowInsetsCompat.Type.statusBars());
            }


        }

        // Without root insets every edge spans the full table. With tableWidth 1080, left 0 and
        // right 48, tableLeft is 0 and tableRight 1032; with tableHeight 2000, top 80 and bottom
        // 40, tableTop is 80 and tableBottom 1960.
        GameTableFragment.tableLeft = (insets == null ? 0 : insets.left);
        GameTableFragment.tableRight = GameTableFragment.tableWidth - (insets == null ? 0 : insets.right);
        GameTableFragment.tableTop = (insets == null ? 0 : insets.top);
        GameTableFragment.tableBottom = GameTableFragment.tableHeight - (insets == null ? 0 : insets.bottom);

        activity.layoutManager.updateLayout();

        activity.navigationManager.updateBounds();
    }

    /**
     * drawingPaused is set to false here and to true in pauseDrawing, so drawNow draws only after
     * resumeDrawing has run.
     */
    protected void resumeDrawing() {
        drawingPaused = false;
    }

    /**
     * ready is checked again after taking drawLock because it may have changed while waiting.
     * drawn is reset first, so the result is true only if onDraw reached a current screen. Any
     * Throwable from locking, drawing or posting is swallowed, and the flag is returned as it
     * stands.
     */
    public boolean drawNow() {

        if (drawingPaused || !ready) return false;

        drawn = false;
        drawLock.lock();

        if (!ready) {
            drawLock.unlock();
            return false;
        }

        try {
            SurfaceHolder holder = getHolder();
            Canvas canvas = holder.lockCanvas(null);
            if (canvas != null) {
                try {
                    onDraw(canvas);
                } catch (Throwable ignore) {
                }
                holder.unlockCanvasAndPost(canvas);
            }
        } catch (Throwable ignore) {
        }

        drawLock.unlock();

        return drawn;
    }

    /**
     * Runs after the overlay on each frame: the navigation manager prepares its frame and the
     * paint's text size is set to 25.
     */
    public void applyTextStyle(com.cyvanor.valratix.utils.BitmapCanvas bitmapCanvas, long lastFrameTime) {
        activity.navigationManager.prepareFrame();
        bitmapCanvas.paint.setTextSize(25);
    }

    /**
     * Besides stopping drawNow, it keeps the view system calling onDraw.
     */
    protected void pauseDrawing() {
        drawingPaused = true;
        setWillNotDraw(false);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        updateInsets();
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null) return;

        // When drawing is active, the view draws and the current screen's runTime is above 0, the
        // SWITCH_TO_PAINT_FROM_RUNNER screen change is requested before this frame is painted.
        if (!drawingPaused && ready && activity.layoutManager.currentScreen != null && (!this.willNotDraw() || this.isDrawingCacheEnabled()) && activity.layoutManager.currentScreen.runTime > 0) {
            activity.showScreen(Screen.SWITCH_TO_PAINT_FROM_RUNNER);
        }

        synchronized (this) {
            try {
                // A single BitmapCanvas, built with the cache manager's paint, is kept and pointed
                // at each new canvas.
                if (this.bitmapCanvas == null) {
                    this.bitmapCanvas = new com.cyvanor.valratix.utils.BitmapCanvas(canvas, activity.cacheManager.paint);
                } else {
                    this.bitmapCanvas.setCanvas(canvas);
                }
                canvas.save();

                GameTableFragment current = activity.layoutManager.currentScreen;
                if (current != null) {
                    current.drawOverlay(bitmapCanvas);
                    drawn = true;
                }

                applyTextStyle(bitmapCanvas, 0);


                // Restoring to count 1 drops every save made during this frame, including the one
                // above, even if the screen left extra saves unbalanced.
                if (canvas.getSaveCount() > 0) {
                    canvas.restoreToCount(1);
                }
            } catch (Throwable ignore) {
            }
        }
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning true even with no screen consumes the event, so the rest of the gesture keeps
        // arriving here.
        if (activity.layoutManager.currentScreen == null) return true;

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                activity.layoutManager.currentScreen.onTouchStart(x, y);
                break;

            case MotionEvent.ACTION_UP:
                // Finger lift is routed to onTouchUp, and movement to setTouchPosition.
                activity.layoutManager.currentScreen.onTouchUp(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                activity.layoutManager.currentScreen.setTouchPosition(x, y);
                break;
        }

        // The raw event goes on for every action, including ones the switch ignores such as
        // ACTION_CANCEL.
        activity.layoutManager.currentScreen.onTouchEvent(event);

        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent motionEvent) {
        return true;
    }
}
