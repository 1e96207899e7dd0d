/*
 * Drives the settings screen as a user would and follows each change into SaveManager and the
 * global rules: spinners, a name field and the volume slider, plus the rules panel, a child
 * OptionsFragment that edits SaveManager.rules itself. The changed rules then shape the next
 * single-player game, survive a stop and restart, and can be reset from the panel. The last part
 * checks sound playback through Robolectric's ShadowSoundPool: a click plays only once its
 * resource reports loaded, a pending loop is kept, and nothing plays while paused.
 */
package app.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.media.SoundPool;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.ads.audio.Screen;
import app.ads.audio.SoundManager;

import com.cyvanor.valratix.Host;
import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The settings screen writes SaveManager's fields and, through its rules panel, the global rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SettingsFragmentTest {
    /**
     * Host.run lets the screen change finish before the shown fragment is looked up.
     */
    private static SettingsFragment openSettings(MainActivity activity) {
        activity.showScreen(Screen.SETTINGS);
        Host.run(300);
        SettingsFragment settings = Host.shown(activity, SettingsFragment.class);
        assertNotNull("settings shown", settings);
        return settings;
    }

    /**
     * The first child fragment of type OptionsFragment is taken; none found fails the test.
     */
    private static OptionsFragment rulesPanel(SettingsFragment settings) {
        for (Fragment f : settings.getChildFragmentManager().getFragments())
            if (f instanceof OptionsFragment)
                return (OptionsFragment) f;
        throw new AssertionError("rules panel not shown");
    }

    /** Picks an answer on the rules panel's row whose label contains the given text. */
    private static Spinner rule(OptionsFragment panel, String label, int position) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, so exactly one
        // match is required to keep a short label from hitting two rows.
        panel.getView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        // Each rule row holds its label and, as the parent's child at index 1, the spinner that
        // answers it.
        Spinner spinner = (Spinner) ((ViewGroup) found.get(0).getParent()).getChildAt(1);
        spinner.setSelection(position);
        // The wait lets the spinner's selection listener write the rule field before it is read.
        Host.run(100);
        return spinner;
    }

    private static void select(Fragment f, int spinnerId, int position) {
        ((Spinner) f.getView().findViewById(spinnerId)).setSelection(position);
        Host.run(100);
    }

    @Test
    public void changedSettingsAndRulesApplyToTheNextGameAndSurviveARestart() {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        SettingsFragment settings = openSettings(activity);
        OptionsFragment panel = rulesPanel(settings);
        // The panel edits the global rules object itself, so its changes need no copying back.
        assertTrue(panel.settings == SaveManager.rules);
        select(settings, R.id.settings_dim_cards, 1);
        assertFalse(SaveManager.dimCards);
        ((EditText) settings.getView().findViewById(R.id.settings_name_0)).setText(" Ann ");
        // Position 1 of the points spinner means 7; after the reset below, position 3 means 10.
        select(panel, R.id.points_to_win, 1);
        assertEquals(7, SaveManager.rules.pointsToWin);
        // each rule row sets the field whose rule its label names (position 0 is Yes)
        rule(panel, "Canadian loner", 0);
        rule(panel, "Stick the dealer", 1);
        rule(panel, "Going under", 1);
        rule(panel, "Need a card", 0);
        assertEquals("Left of the dealer", rule(panel, "After a loner", 1).getSelectedItem());
        RuleSettings set = SaveManager.rules;
        // The labels do not match the field names: Canadian loner Yes sets stickTheDealer, Stick
        // the dealer No clears screwTheDealer, Going under No clears allowRenege, Need a card Yes
        // sets showTips, and Left of the dealer after a loner clears lonerAllowed.
        assertTrue(set.stickTheDealer && !set.screwTheDealer && !set.allowRenege && set.showTips && !set.lonerAllowed);
        // a tap at three quarters of the sound volume slider
        SeekBar volume = settings.getView().findViewById(R.id.settings_sound_volume);
        Host.tap(volume, volume.getWidth() * 0.75f, volume.getHeight() / 2f);
        int level = volume.getProgress();
        // A range is checked rather than 75, since the progress a tap gives depends on the
        // slider's own layout.
        assertTrue("volume " + level, level > 50 && level < 100);
        assertEquals(level, SaveManager.effectsVolume);
        // The name is stored on leaving the screen, with its surrounding spaces trimmed to "Ann".
        activity.onBackPressed();
        Host.run(300);
        assertEquals("Ann", activity.gameManager.getPlayerName(0));
        // the next single-player game plays to the chosen score
        activity.showScreen(Screen.NEW_GAME);
        Host.run(300);
        Round game = activity.mainGameController;
        // The new game takes its target score from the global rules at the time it starts.
        assertEquals(7, game.winScore);
        // Canadian loner: the dealer's partner who may order up the card is held to going alone
        synchronized (game) {
            game.dealer = 2;
            // Dealer 2 has the up card showing, no trump is chosen and state 6 is bidding;
            // advancing from seat 3 reaches seat 0, the dealer's partner, who under the Canadian
            // loner rule is set to play alone.
            game.playedCards = new int[] {-1, -1, game.upCard, -1};
            game.trumpSuit = -1;
            game.alone = false;
            game.state = 6;
            game.turn = 3;
            game.advanceTurn();
            assertEquals(0, game.turn);
            assertTrue(game.alone);
        }
        Host.stop(controller);

        controller = Host.start();
        activity = controller.get();
        assertFalse(SaveManager.dimCards);
        assertEquals(7, SaveManager.rules.pointsToWin);
        // After the restart the round plays by the very object that holds the global rules.
        assertTrue(activity.mainGameController.config == SaveManager.rules);
        settings = openSettings(activity);
        assertEquals(1, ((Spinner) settings.getView().findViewById(R.id.settings_dim_cards)).getSelectedItemPosition());
        assertEquals("Ann", ((EditText) settings.getView().findViewById(R.id.settings_name_0)).getText().toString());
        assertEquals(level, ((SeekBar) settings.getView().findViewById(R.id.settings_sound_volume)).getProgress());
        OptionsFragment rules = rulesPanel(settings);
        assertEquals(1, ((Spinner) rules.getView().findViewById(R.id.points_to_win)).getSelectedItemPosition());
        // the rules panel's reset puts the global rules back to 10 points
        rules.getView().findViewById(R.id.reset_button).performClick();
        Host.run(100);
        assertEquals(10, SaveManager.rules.pointsToWin);
        assertEquals(3, ((Spinner) rules.getView().findViewById(R.id.points_to_win)).getSelectedItemPosition());
        // the button's click sound plays, once loaded, at the volume set
        settings.getView().findViewById(R.id.settings_background).performClick();
        Host.run(300);
        // The activity's SoundPool is a private field, read by reflection to get its shadow.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity.feedbackManager, "soundPool"));
        // The shadow records a play only after the resource is reported loaded, so the click asked
        // for before this counts here.
        pool.notifyResourceLoaded(R.raw.click, true);
        List<ShadowSoundPool.Playback> plays = pool.getResourcePlaybacks(R.raw.click);
        assertEquals(1, plays.size());
        // The play volume is the slider level passed through SoundManager.toVolume.
        assertEquals(SoundManager.toVolume(level), plays.get(0).leftVolume, 1e-6f);
        // a sound asked to loop before it is loaded loops once loaded
        activity.feedbackManager.playSound(R.raw.countdown, true);
        pool.notifyResourceLoaded(R.raw.countdown, true);
        // A loop of -1 is SoundPool's endless repeat, kept from the request made before loading.
        assertEquals(-1, pool.getResourcePlaybacks(R.raw.countdown).get(0).loop);
        // while the app is paused the loaded click plays no more
        controller.pause();
        activity.feedbackManager.playSound(R.raw.click, false);
        // The count stays 1: the click asked for while paused is not played.
        assertEquals(1, pool.getResourcePlaybacks(R.raw.click).size());
        // The activity is resumed before Host.stop takes it down.
        controller.resume();
        Host.stop(controller);
    }
}
