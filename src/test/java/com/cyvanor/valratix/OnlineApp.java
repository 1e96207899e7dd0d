package com.cyvanor.valratix;

import androidx.fragment.app.Fragment;

import app.valratix.table.LobbyConnection;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/**
 * MainActivity started by the Host for an online test, its LobbyConnection closed after each test.
 * A test's own clients disconnect first, in an @After of the test class.
 */
public abstract class OnlineApp {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected LobbyConnection lobby;

    @Before
    public void start() {
        controller = Host.start();
        activity = controller.get();
        // The activity's sessionManager is the LobbyConnection the tests drive.
        lobby = activity.sessionManager;
    }

    @After
    public void stop() {
        // JUnit runs a test class's own @After methods before this one. The tests' other clients
        // are therefore gone before the app's connection closes.
        lobby.closeConnection();
        Host.stop(controller);
    }

    protected <T extends Fragment> T shown(Class<T> type) {
        return Host.shown(activity, type);
    }
}
