/*
 * Relays surface lifecycle events to the game view. A size change refreshes the activity layout,
 * stores the new table size in static fields and updates the insets. Creation marks the renderer
 * ready, and destruction clears that flag.
 */
package app.ads.audio;

import android.view.SurfaceHolder;

import com.cyvanor.valratix.MainActivity;

public class SurfaceCallback implements SurfaceHolder.Callback {

    MainActivity activity;
    GameSurfaceView renderer;

    SurfaceCallback(MainActivity activity, GameSurfaceView renderer) {
        this.activity = activity;
        this.renderer = renderer;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        activity.layoutManager.updateLayout();
        GameTableFragment.tableWidth = width;
        GameTableFragment.tableHeight = height;
        renderer.updateInsets();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        renderer.ready = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing ready under drawLock means the flag cannot change while another holder of the
        // lock is running.
        renderer.drawLock.lock();
        renderer.ready = false;
        renderer.drawLock.unlock();
    }
}
