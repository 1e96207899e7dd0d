package com.cyvanor.valratix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import sfs2x.client.SmartFox;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.LogoutRequest;
import sfs2x.client.util.ConfigData;
import sfs2x.client.util.PasswordUtil;

/**
 * Plays the host's part: starts MainActivity as Android does, creates the game surface at the
 * view's size and runs the main looper while the game loop works.
 */
public final class Host {
    private Host() {
    }

    public static ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Lets layout give the decor view its size before the size is read.
        run(200);
        // The surface's callbacks are called here, created then changed, at the decor view's size.
        // The game loop has a surface to draw on only after that.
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
        // Works in 20 ms steps, so 300 ms gives 15 idles and sleeps. The sleeps give the server
        // and game threads time to run.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The remaining steps still run.
                Thread.currentThread().interrupt();
            }
        }
        // Runs what was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void stop(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds, for at most about five seconds. */
    public static boolean await(BooleanSupplier condition) {
        // Checks before each 100 ms step, so a condition already true returns without running the
        // looper. It gives up after 50 steps.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
            run(100);
        // The condition is checked once more after the last step.
        return condition.getAsBoolean();
    }

    /** A finger put down and lifted at x, y on the view. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, and the lift comes 50 ms after the press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The activity's fragment of the given type whose view is up, or null. */
    public static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null)
                return type.cast(f);
        return null;
    }

    /**
     * Another player on a client of its own, as on another device: connects to the server the app
     * reaches, signs up with password "pass" and logs in.
     */
    public static void signUp(SmartFox client, MainActivity activity, String email, String nickname) {
        ConfigData config = new ConfigData();
        config.setHost(activity.getRemoteConfig().getString("serverURL"));
        config.setPort(9933);
        client.connect(config);
        // A first login, made before the account exists, so that the "r" request can be sent.
        client.send(new LoginRequest("", "", "Valratix"));
        SFSObject account = new SFSObject();
        account.putUtfString("e", email);
        account.putUtfString("n", nickname);
        // The password goes out as the MD5 of "pass", the same value the later login sends.
        account.putUtfString("p", PasswordUtil.MD5Password("pass"));
        client.send(new ExtensionRequest("r", account));
        // Logs out of the first session, then logs in with the new account.
        client.send(new LogoutRequest());
        client.send(new LoginRequest(email, PasswordUtil.MD5Password("pass"), "Valratix"));
    }
}
