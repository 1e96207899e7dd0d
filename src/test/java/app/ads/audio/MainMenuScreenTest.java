/*
 * Drives the main activity from its start-up menu under Robolectric. Each test taps menu items at
 * their drawn coordinates, presses dialog buttons by their label, and then checks which fragment,
 * dialog, popup or outgoing intent appeared. A fresh activity is started before each test and
 * stopped after it. The helpers all read the shared controller and activity fields, so a test that
 * restarts the activity must reassign both. Every tap or click is followed by Host.run so queued
 * work settles before the assertions read any state.
 */
package app.ads.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bitmap.SaveManager;
import app.bitmap.SettingsFragment;
import com.cyvanor.valratix.common.StatsFragment;
import app.bitmap.TableFragment;
import app.bitmap.TermsFragment;
import app.ui.LoginFragment;
import app.ui.StringMessageDialog;

import com.cyvanor.valratix.Host;
import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.ContactDialog;
import com.cyvanor.valratix.utils.NewGameDialog;
import com.cyvanor.valratix.utils.RateDialog;

import java.util.ArrayList;

import billing.StoreBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The fixed landscape size and orientation decide where menu items are drawn, and the tapped
 * coordinates depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MainMenuScreenTest {
    /**
     * Reassigned when a test restarts the activity, so stop() always stops whichever controller is
     * current.
     */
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

    /**
     * Fails the test unless the current screen is the main menu, so callers never cast some other
     * screen.
     */
    private MainMenuScreen menu() {
        assertTrue(activity.layoutManager.currentScreen instanceof MainMenuScreen);
        return (MainMenuScreen) activity.layoutManager.currentScreen;
    }

    /** Taps menu item i on the game surface and lets the game loop and the looper handle it. */
    private void tap(int i) {
        MainMenuScreen menu = menu();
        // An item that is not visible would not react to the touch, so the test stops here rather
        // than later on a confusing assertion.
        assertTrue("item " + i + " visible", menu.isItemVisible(i));
        // The one-pixel offset puts the touch just inside the item's top-left corner rather than
        // on its edge.
        Host.tap(activity.screenController, menu.getItemX(i) + 1, menu.getItemY(i) + 1);
        Host.run(600);
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Callers treat a null result as "not shown", which the tests assert with assertNull.
        return Host.shown(activity, type);
    }

    /** Clicks the button of the shown dialog that reads the given label. */
    private void press(Fragment dialog, String label) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Requiring exactly one match stops an ambiguous label from clicking the wrong button.
        assertEquals(label, 1, found.size());
        found.get(0).performClick();
        Host.run(300);
    }

    private void backToMenu() {
        // Switches screens directly rather than pressing back, so each step starts from the menu
        // whatever screen the previous tap opened.
        activity.showScreen(Screen.MENU);
        Host.run(300);
        menu();
    }

    @Test
    public void startsOnTheMainMenuAndEachItemReachesItsScreen() {
        MainMenuScreen menu = menu();
        // no game yet, so there is nothing to continue; the other items all show
        assertFalse(menu.isItemVisible(0));
        // The loop starts at 1 because item 0 is the continue item asserted hidden just above.
        for (int i = 1; i < menu.menuItems.length; i++)
            assertTrue("item " + i, menu.isItemVisible(i));
        tap(1);
        assertNotNull("new game", shown(TableFragment.class));
        assertTrue(activity.mainGameController.isActiveRound());
        backToMenu();
        // Continue is now offered because the new game left an active round, and tap() asserts
        // that it is visible.
        tap(0);
        assertNotNull("continue", shown(TableFragment.class));
        backToMenu();
        // with a game under way, new game asks first: Cancel keeps the game, OK starts a new one
        int games = activity.offlineStats.games;
        tap(1);
        press(shown(NewGameDialog.class), "Cancel");
        assertNull(shown(NewGameDialog.class));
        assertEquals(games, activity.offlineStats.games);
        tap(1);
        press(shown(NewGameDialog.class), "OK");
        assertEquals(games + 1, activity.offlineStats.games);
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
        // getNextStartedActivity takes the next queued intent or returns null, so null here means
        // Cancel started nothing.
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
        // The last item leaves the app, so the test checks only that an activity was started.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertNotNull("other game", store);
    }

    private boolean bannerShown() {
        // Only direct children of the screen container are scanned, so a banner nested deeper
        // would not count as shown.
        ViewGroup container = activity.findViewById(R.id.screenContainer);
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof BannerAdView)
                return true;
        return false;
    }

    @Test
    public void helpShowsTheTextAndItsLinksOpenTheTermsAndPolicy() {
        tap(4);
        View help = shown(TermsFragment.class).getView();
        TextView text = help.findViewById(R.id.trick);
        assertTrue(text.getText().toString().startsWith(activity.getString(R.string.greeting)));
        // The legal text is found as the second child of the greeting's parent, which ties the
        // test to that layout order.
        TextView legal = (TextView) ((ViewGroup) text.getParent()).getChildAt(1);
        URLSpan[] links = ((Spanned) legal.getText()).getSpans(0, legal.length(), URLSpan.class);
        assertEquals(2, links.length);
        // URLSpan.onClick starts an ACTION_VIEW intent for its URL, so each link is checked
        // through the intent it queues: the first opens the terms, the second the policy.
        links[0].onClick(legal);
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://cardgames.example/terms.html", terms.getDataString());
        links[1].onClick(legal);
        assertEquals("http://cardgames.example/policy.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratingPromptAndSupportOpenTheStoreAndTheMail() {
        // the remote config's third game since the last prompt, after a game not lost
        SaveManager.roundCount = 3;
        tap(1);
        RateDialog rate = shown(RateDialog.class);
        assertNotNull("rating prompt", rate);
        // Showing the prompt sets the counter to -1.
        assertEquals(-1, SaveManager.roundCount);
        rate.getView().findViewById(R.id.buttonYes).performClick();
        Host.run(300);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertTrue(store.getDataString(), store.getDataString().endsWith(activity.getPackageName()));
        rate.getView().findViewById(R.id.buttonNo).performClick();
        Host.run(300);
        // The No button queues a chooser, and the mail intent itself travels inside it as
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // closing the prompt starts the game it stood in for
        rate.getView().findViewById(2131296418).performClick(); // the close view the dialog binds
        Host.run(600);
        assertNull(shown(RateDialog.class));
        assertNotNull(shown(TableFragment.class));
        assertTrue(activity.mainGameController.isActiveRound());

        backToMenu();
        tap(6);
        // In the support dialog the view with this id is the button that sends the mail.
        shown(ContactDialog.class).getView().findViewById(R.id.settingsButton).performClick();
        Host.run(300);
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // For a mailto URI the address is the scheme-specific part.
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.app_name)));
        // Sending also dismisses the support dialog.
        assertNull(shown(ContactDialog.class));
    }

    @Test
    public void anUnregisteredDeviceIsToldSoAndALaterAgeCheckDoesNotGoOnline() {
        // the store's age signal, in Texas, answers that the device is not registered
        PackageInfo store = new PackageInfo();
        // Fakes an installed store package whose metadata carries a provider version under a key
        // built from the package name.
        store.packageName = "com.sec.android.app.samsungapps";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.metaData = new Bundle();
        store.applicationInfo.metaData.putFloat(store.packageName + ".AccountabilityActProvider.version", 1);
        shadowOf(activity.getPackageManager()).installPackage(store);
        Settings.Secure.putString(activity.getContentResolver(), "gs_location_state", "TX");
        // The provider is registered under the package's authority; only call() matters, and it
        // always answers with result code 1 and a not-registered message. The other methods are
        // inert stubs.
        ShadowContentResolver.registerProviderInternal(store.packageName + ".provider.ASAA", new ContentProvider() {
            @Override public Bundle call(String method, String arg, Bundle extras) {
                Bundle answer = new Bundle();
                answer.putInt("result_code", 1);
                answer.putString("result_message", "The device is not registered SA");
                return answer;
            }
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        tap(2);
        // With that answer the online item shows a message dialog instead of the login screen.
        assertNotNull(shown(StringMessageDialog.class));
        assertNull(shown(LoginFragment.class));
        // away from Texas there is no signal: the age check for analytics does not go online
        Settings.Secure.putString(activity.getContentResolver(), "gs_location_state", "CA");
        // Run after the location changes, so a LoginFragment showing here would mean the age check
        // went online.
        activity.storeManager.requestAgeCheck();
        Host.run(300);
        assertNull(shown(LoginFragment.class));
    }

    @Test
    public void adsAndConsentRunUntilTheRemoveAdsPurchaseIsOwned() {
        // unpaid: consent is looked up at start and a game shows the banner
        assertNotNull(activity.consentManager.consentInfo);
        tap(1);
        assertTrue("banner", bannerShown());
        // The owned flag lives on StoreBilling and outlives the activity, so the finally block
        // clears it; otherwise later tests would start with the purchase owned.
        StoreBilling.setOwnedForTest("remove_ads", true);
        try {
            // Restarting makes the new activity start up with the purchase already owned.
            Host.stop(controller);
            controller = Host.start();
            activity = controller.get();
            assertNull(activity.consentManager.consentInfo);
            assertFalse(menu().isItemVisible(7));
            // tap(0) asserts that continue is visible, which shows that the game from before the
            // restart was kept.
            tap(0);
            assertNotNull(shown(TableFragment.class));
            assertFalse("banner", bannerShown());
        } finally {
            StoreBilling.setOwnedForTest("remove_ads", false);
        }
    }

    @Test
    public void backKeyMemoryTrimAndThePermissionPopup() {
        tap(1);
        // back at the table returns to the menu, which then offers to continue
        activity.onBackPressed();
        Host.run(600);
        assertTrue(menu().isItemVisible(0));
        // a light trim keeps a picture just drawn, a complete one drops it
        String cards = "cards_" + SaveManager.deck;
        Bitmap kept = activity.cacheManager.getBitmap(cards);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        // After the moderate trim the cache still returns the very same Bitmap object.
        assertSame(kept, activity.cacheManager.getBitmap(cards));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        // A different object after the complete trim shows that the cached picture was dropped and
        // loaded again.
        assertNotSame(kept, activity.cacheManager.getBitmap(cards));
        // the microphone refused for good: the popup says why and opens the app's settings
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        Host.run(300);
        // The popup is looked up through the application shadow, which records the latest
        // PopupWindow shown.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup content = (ViewGroup) popup.getContentView();
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("microphone"));
        // One click on the action view both opens the app-details settings and dismisses the
        // popup.
        content.findViewById(R.id.action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertFalse(popup.isShowing());
        // back at the menu saves and leaves
        activity.onBackPressed();
        Host.run(300);
        assertTrue(activity.isFinishing());
    }
}
