/*
 * Checks that CrashFilterHandler swallows a CannotDeliverBroadcastException and passes any other
 * throwable to the default uncaught-exception handler.
 */
package com.cyvanor.valratix.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashFilterHandlerTest {
    /**
     * Captured when the test instance is built, before the test replaces it, so restore can put it
     * back.
     */
    private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Stays null until the replacement handler receives something.
     */
    private Throwable forwarded;

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    /**
     * Declared here as a plain RuntimeException and given to the handler under this name.
     */
    static class CannotDeliverBroadcastException extends RuntimeException {
    }

    @Test
    public void dropsUndeliverableBroadcastsAndForwardsTheRest() {
        // Installed before the handler is built, whichever moment it reads the default.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded = e);
        CrashFilterHandler handler = new CrashFilterHandler();

        handler.uncaughtException(Thread.currentThread(), new CannotDeliverBroadcastException());
        assertNull(forwarded);

        IllegalStateException crash = new IllegalStateException();
        handler.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, forwarded);
    }
}
