package com.cyvanor.valratix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the host's part: starts MainActivity as Android does, creates the game surface at the
 * view's size and runs the main looper while the game loop works.
 */
public final class Host {
    private Host() {
    }

    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        run(200);
        ShadowSurfaceView.FakeSurfaceHolder holder =
                Shadow.<ShadowSurfaceView>extract(activity.screenController).getFakeSurfaceHolder();
        int width = activity.getWindow().getDecorView().getWidth();
        int height = activity.getWindow().getDecorView().getHeight();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
        run(200);
        return controller;
    }

    /** Runs the main looper for about the given time, letting other threads work meanwhile. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void stop(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
    }
}
