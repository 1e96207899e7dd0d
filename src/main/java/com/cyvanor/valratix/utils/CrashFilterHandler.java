/*
 * Wraps the default uncaught-exception handler found at construction: exceptions whose class
 * simple name contains CannotDeliverBroadcastException are dropped, and every other one is passed
 * on to that handler.
 */
package com.cyvanor.valratix.utils;

public class CrashFilterHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashFilterHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        String exceptionName = e.getClass().getSimpleName();
        if (exceptionName.contains("CannotDeliverBroadcastException")) {
            return;
        } else {
            defaultHandler.uncaughtException(thread, e);
        }
    }
}
