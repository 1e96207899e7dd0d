package app.ads.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.bitmap.SettingsFragment;
import com.cyvanor.valratix.common.StatsFragment;
import app.bitmap.TableFragment;
import app.bitmap.TermsFragment;
import app.ui.LoginFragment;

import com.cyvanor.valratix.Host;
import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.utils.ContactDialog;
import com.cyvanor.valratix.utils.NewGameDialog;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MainMenuScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Host.start();
        activity = controller.get();
    }

    @After
    public void stop() {
        Host.stop(controller);
    }

    private MainMenuScreen menu() {
        assertTrue(activity.layoutManager.currentScreen instanceof MainMenuScreen);
        return (MainMenuScreen) activity.layoutManager.currentScreen;
    }

    /** Taps menu item i on the game surface and lets the game loop and the looper handle it. */
    private void tap(int i) {
        MainMenuScreen menu = menu();
        assertTrue("item " + i + " visible", menu.isItemVisible(i));
        int x = menu.getItemX(i) + 1, y = menu.getItemY(i) + 1;
        long now = SystemClock.uptimeMillis();
        activity.screenController.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.screenController.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.run(600);
    }

    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    /** Clicks the button of the shown dialog that reads the given label. */
    private void press(Fragment dialog, String label) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        found.get(0).performClick();
        Host.run(300);
    }

    private void backToMenu() {
        activity.showScreen(Screen.MENU);
        Host.run(300);
        menu();
    }

    @Test
    public void startsOnTheMainMenuWithItsItems() {
        MainMenuScreen menu = menu();
        assertEquals(Screen.DIALOG_ASK_NEW_GAME, menu.menuItems[1]);
        // no game yet, so there is nothing to continue; the other items all show
        assertFalse(menu.isItemVisible(0));
        for (int i = 1; i < menu.menuItems.length; i++)
            assertTrue("item " + i, menu.isItemVisible(i));
    }

    @Test
    public void eachMenuItemReachesItsScreen() {
        tap(1);
        assertNotNull("new game", shown(TableFragment.class));
        assertTrue(activity.mainGameController.isActiveRound());
        backToMenu();
        tap(0);
        assertNotNull("continue", shown(TableFragment.class));
        backToMenu();
        // with a game under way, new game asks first: Cancel keeps the game, OK starts a new one
        int games = activity.bannerManager.games;
        tap(1);
        press(shown(NewGameDialog.class), "Cancel");
        assertNull(shown(NewGameDialog.class));
        assertEquals(games, activity.bannerManager.games);
        tap(1);
        press(shown(NewGameDialog.class), "OK");
        assertEquals(games + 1, activity.bannerManager.games);
        assertNotNull(shown(TableFragment.class));
        backToMenu();
        tap(2);
        assertNotNull("online", shown(LoginFragment.class));
        backToMenu();
        tap(3);
        assertNotNull("statistics", shown(StatsFragment.class));
        backToMenu();
        tap(4);
        assertNotNull("help", shown(TermsFragment.class));
        backToMenu();
        tap(5);
        assertNotNull("settings", shown(SettingsFragment.class));
        backToMenu();
        tap(6);
        // support asks first: Cancel writes nothing, OK opens the mail app
        press(shown(ContactDialog.class), "Cancel");
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(6);
        press(shown(ContactDialog.class), "OK");
        assertNotNull("mail", shadowOf(activity).getNextStartedActivity());
        backToMenu();
        tap(7);
        // the billing stand-in answers unpaid: ads stay and the item stays offered
        assertTrue(activity.lifecycleManager.isAdsAllowed());
        assertTrue(menu().isItemVisible(7));
        tap(8);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertNotNull("other game", store);
    }
}
