/*
 * A ContextWrapper whose getApplicationContext returns a new wrapper on each call. That wrapper
 * replaces the "window" system service with a WindowManager delegate that catches any Throwable
 * from addView, so a failed window addition is silently dropped. Every other window manager call,
 * and every other service, goes straight to the real implementation.
 */
package com.cyvanor.valratix.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Wraps the application context so that the window manager it hands out
 * swallows errors thrown when adding views.
 */
public class SafeContext extends ContextWrapper {
    public SafeContext(Context base) {
        super(base);
    }

    @Override
    public Context getApplicationContext() {
        return new AppContextWrapper(super.getApplicationContext());
    }

    private final class AppContextWrapper extends ContextWrapper {
        @Override
        public Object getSystemService(String name) {
            // "window" is the value of Context.WINDOW_SERVICE; a new delegate is built on each
            // lookup.
            if ("window".equals(name)) {
                return new SafeWindowManager((WindowManager)
                        getBaseContext().getSystemService(name));
            } else {
                return super.getSystemService(name);
            }
        }

        private AppContextWrapper(Context base) {
            super(base);
        }
    }

    private final class SafeWindowManager implements WindowManager {

        private final WindowManager delegate;

        private SafeWindowManager(WindowManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // The caller gets no sign that the view was not added, and a later removeView for that
            // view still goes to the real manager.
            try {
                delegate.addView(view, params);
            } catch (Throwable e) {
                // prevent crashing
            }
        }

        @Override
        public Display getDefaultDisplay() {
            return delegate.getDefaultDisplay();
        }

        @Override
        public void removeView(View view) {
            // Forwarded without catching, unlike addView.
            delegate.removeView(view);
        }

        @Override
        public void removeViewImmediate(View view) {
            delegate.removeViewImmediate(view);
        }

        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
            delegate.updateViewLayout(view, params);
        }

        public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
            delegate.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        public android.graphics.Region getCurrentImeTouchRegion() {
            return delegate.getCurrentImeTouchRegion();
        }
    }
}
