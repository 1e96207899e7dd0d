/*
 * Checks single-player statistics from play to screen. Hands are scored directly on the activity's
 * round, or counts are set by hand, and then the stats screen is opened and its StatsView rows are
 * read as strings. In each row, index 0 holds the label and the later indexes hold the values
 * shown. Every test starts and stops its own activity through Host, and one of them restarts the
 * activity to see that a count survives the save. A cell of "---" marks a value the screen has
 * nothing to show for.
 */
package app.bitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;


import app.ads.audio.Screen;

import com.cyvanor.valratix.Host;
import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.common.StatsFragment;
import com.cyvanor.valratix.common.StatsView;
import com.cyvanor.valratix.utils.HelpDialog;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Single-player statistics: counted by the game, kept in the save, shown on the stats screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GameStatsTest {
    /**
     * Opens the stats screen and returns the StatsView's rows as drawn. Rows may be null, so
     * callers must skip them.
     */
    private static String[][] shownRows(MainActivity activity) {
        activity.showScreen(Screen.STATS);
        Host.run(300);
        StatsFragment stats = Host.shown(activity, StatsFragment.class);
        assertNotNull(stats);
        return ((StatsView) stats.getView().findViewById(R.id.statsView)).rows;
    }

    /** Asks to clear the statistics shown and answers with the dialog button of the given label. */
    private static void clearStats(MainActivity activity, String label) {
        // The clear button only asks first; the counts change only after the HelpDialog's button
        // is clicked.
        activity.findViewById(R.id.clearStatsButton).performClick();
        Host.run(300);
        HelpDialog confirm = Host.shown(activity, HelpDialog.class);
        assertNotNull(confirm);
        ArrayList<View> found = new ArrayList<>();
        confirm.getView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        found.get(0).performClick();
        Host.run(300);
    }

    /**
     * Finds a row by the text of its string resource rather than by position, skipping null rows,
     * and fails the test if no row has that label.
     */
    private static String[] row(MainActivity activity, String[][] rows, int label) {
        for (String[] row : rows)
            if (row != null && row[0].equals(activity.getString(label)))
                return row;
        throw new AssertionError(activity.getString(label) + " not shown");
    }

    @Test
    public void marchesAloneMarchesAndStuckCallsCountInTheirRows() {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        activity.showScreen(Screen.NEW_GAME);
        Host.run(300);
        Round game = activity.mainGameController;
        GameStats stats = activity.offlineStats;
        // Snapshots taken before the hands are played, so the later comparison proves finishHand
        // left them unchanged.
        int[] jacksTurned = stats.jacksTurned.clone(), acesTurned = stats.acesTurned.clone();
        // Holding the round's monitor keeps any other code that synchronizes on the round from
        // running between these field writes and finishHand.
        synchronized (game) {
            // seat 3 deals, is stuck with the call, goes alone and takes all five tricks
            game.callerSeat = 3;
            game.alone = true;
            game.stuck = true;
            // tricksWon is indexed by seat, so here seat 3 alone takes all five.
            game.tricksWon = new int[] {0, 0, 0, 5};
            game.finishHand();
            // then seat 1 calls freely and its team takes all five
            game.callerSeat = 1;
            game.alone = false;
            game.stuck = false;
            // Seats 1 and 3 share a team, so 3 + 2 gives that team all five tricks.
            game.tricksWon = new int[] {0, 3, 0, 2};
            game.finishHand();
            // Worked total for the odd seats' team: 4 for the lone march plus 2 for the march
            // makes 6.
            assertEquals(6, game.scores[1]);
        }
        assertEquals(1, stats.stuckCalls[3]);
        assertEquals(1, stats.stuckCallsMade[3]);
        assertEquals(0, stats.stuckCalls[1]);
        // the per-deal up-card counts are not touched by the hands' results
        assertArrayEquals(jacksTurned, stats.jacksTurned);
        assertArrayEquals(acesTurned, stats.acesTurned);
        String[][] rows = shownRows(activity);
        // The assertions expect index 4 to reflect seat 3's hand and index 2 seat 1's hand.
        assertEquals("100%", row(activity, rows, R.string.stats_callsWon)[4]);
        assertEquals("100%", row(activity, rows, R.string.stats_euchreds)[4]);
        assertEquals("100%", row(activity, rows, R.string.stats_euchreds)[2]);
        assertEquals("100%", row(activity, rows, R.string.stats_aloneTricks)[4]);
        assertEquals("---", row(activity, rows, R.string.stats_aloneTricks)[2]);
        // seat 0's team lost both hands, and no card was taken back
        assertEquals("0%", row(activity, rows, R.string.stats_handsWon)[1]);
        assertEquals("---", row(activity, rows, R.string.stats_loners)[1]);
        // per hand: 4 points for the lone march, 2 for the march
        assertEquals("2", row(activity, rows, R.string.stats_pointsHands)[4]);
        assertEquals("1", row(activity, rows, R.string.stats_pointsHands)[2]);
        Host.stop(controller);
    }

    @Test
    public void gameCountedIsSavedAndShownOnTheStatsScreen() {
        ActivityController<MainActivity> controller = Host.start();
        controller.get().showScreen(Screen.NEW_GAME);
        Host.run(300);
        // Opening a new game already counts one game before any hand is played.
        assertEquals(1, controller.get().offlineStats.games);
        Host.stop(controller);

        // The restarted activity must read the count back from the save.
        controller = Host.start();
        // auto-claim off still shows the detailed rows
        SaveManager.rules.enabled = false;
        String[][] rows = shownRows(controller.get());
        boolean detailed = false;
        for (String[] row : rows)
            detailed |= row != null && controller.get().getString(R.string.stats_bonuses).equals(row[0]);
        assertTrue(detailed);
        // Row 0 holds the game count and row 6 the hand count.
        assertEquals(controller.get().getString(R.string.stats_rounds), rows[0][0]);
        assertEquals("1", rows[0][1]);
        assertEquals(controller.get().getString(R.string.stats_hands), rows[6][0]);
        assertEquals("1", rows[6][1]);
        // sharing draws the whole table into a picture and offers it to other apps
        controller.get().findViewById(R.id.shareButton).performClick();
        Host.run(300);
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(chooser);
        // The share button queues a chooser, and the JPEG send intent with its stream travels
        // inside it as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        Host.stop(controller);
    }

    @Test
    public void ratedSetShowsRoundedDownRatiosAndClearingResetsOnlyIt() {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        // Given a distinct value so the test can see that clearing the rated set leaves the
        // offline set at 5.
        activity.offlineStats.games = 5;
        // the rated games, whose count also decides the rating explanation online
        GameStats rated = activity.ratedStats;
        rated.games = 3;
        rated.gamesFinished = 2;
        rated.gamesWon = 0;
        rated.margins = 5;
        rated.hands = 1234;
        rated.calledHands = 0;
        // getGames counts the rated games, 3, not the offline 5.
        assertEquals(3, GameStats.getGames(activity));
        shownRows(activity);
        Spinner modes = activity.findViewById(R.id.statsSpinner);
        int position = -1;
        for (int i = 0; i < modes.getCount(); i++)
            if ("Rated games".equals(modes.getItemAtPosition(i)))
                position = i;
        modes.setSelection(position);
        Host.run(300);
        String[][] rows = ((StatsView) activity.findViewById(R.id.statsView)).rows;
        assertEquals("3", rows[0][1]);
        // 2 finished of 3 games is 0.6666…, which is shown rounded down to 66.66% rather than
        // rounded up to 66.67%.
        assertEquals("66.66%", rows[1][1]);
        assertEquals("0%", rows[2][1]);
        // 5 margins over 2 finished games gives 2.5.
        assertEquals("2.5", rows[3][1]);
        assertEquals("---", rows[4][1]);
        // The hand count is shown with a grouping separator.
        assertEquals("1,234", rows[6][1]);
        assertEquals("---", rows[8][1]);

        // the clear button asks first; Cancel keeps the set shown, OK resets it
        clearStats(activity, "Cancel");
        assertEquals(3, rated.games);
        clearStats(activity, "OK");
        // OK resets only the rated set, and the view then shows a count of 0 and "---" for the
        // ratio that has no games.
        assertEquals(0, rated.games);
        assertEquals(5, activity.offlineStats.games);
        StatsView view = activity.findViewById(R.id.statsView);
        assertEquals("0", view.rows[0][1]);
        assertEquals("---", view.rows[1][1]);
        Host.stop(controller);
    }
}
