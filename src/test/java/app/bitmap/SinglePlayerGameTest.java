package app.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.ads.audio.Screen;

import com.cyvanor.valratix.Host;
import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.common.StatsView;
import com.cyvanor.valratix.utils.MessageDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Single-player games started from the menu, with the game loop running the computer seats. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SinglePlayerGameTest {
    /**
     * Seat 0 acts as the table's touch handling does until the hand is scored: pass in bidding,
     * play or discard its first legal card, lead after going under, claim when offered.
     */
    private static void playHand(Round game) {
        // The two-minute cap makes a hand that never ends fail at the assertions instead of
        // hanging the test.
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end && game.state != 7) {
            // The game loop thread moves the computer seats, so seat 0's move is made under the
            // same lock.
            synchronized (game) {
                if (game.state == 16)
                    game.doubleDown();
                else if (game.turn == 0 && game.state == 6)
                    game.advanceTurn();
                else if (game.turn == 0 && (game.state == 1 || game.state == 11))
                    game.playCard(game.findPlayable(-1, 1), true);
                else if (game.turn == 0 && game.state == 5)
                    game.makeLead(0);
            }
            // Runs outside the lock, so the game loop can take the computer seats' turns.
            Host.run(100);
        }
    }

    /** The player deals and all passed in both rounds, with the up card turned down. */
    private static void stuckAsDealer(Round game) {
        synchronized (game) {
            assertTrue(game.state == 6 && game.trumpSuit < 0);
            game.dealer = 0;
            game.turn = 0;
            // No seat has a card on the table, so every seat counts as having passed.
            Arrays.fill(game.playedCards, -1);
            // Marking the up card used is what turns it down.
            game.usedCards[game.upCard] = true;
        }
        Host.run(300);
    }

    /** A tap on the bid menu's Pass row. */
    private static void pass(MainActivity activity, TableFragment table) {
        // Row 1 of the bid menu is Pass. The extra pixel keeps the tap inside the row rather than
        // on its top edge.
        Host.tap(activity.screenController, table.menuLeft() + table.menuWidth() / 2, table.menuRowY(1) + 1);
        Host.run(300);
    }

    @Test
    public void twoGamesDealBidPlayScoreEndAndTheStatisticsAgree() {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        // SaveManager.rules is static, so fresh rules keep settings left by an earlier test out of
        // this one.
        SaveManager.rules = new RuleSettings();
        // one scored hand ends a game
        SaveManager.rules.pointsToWin = 1;
        activity.showScreen(Screen.DIALOG_ASK_NEW_GAME);
        Host.run(300);
        Round game = activity.mainGameController;
        TableFragment table = (TableFragment) activity.getSupportFragmentManager().findFragmentByTag("GAME");
        // the what's-new note of a first start is closed
        Host.shown(activity, MessageDialogFragment.class).getView().findViewById(R.id.whatsnew_dismiss_button).performClick();
        // stick the dealer (on by default): the stuck dealer's Pass does nothing; the suit it names
        // is trump and the hand is played
        stuckAsDealer(game);
        pass(activity, table);
        // The stuck dealer's Pass leaves the state, turn and dealer unchanged.
        assertTrue(game.state == 6 && game.turn == 0 && game.dealer == 0);
        int suit = 0;
        // Takes the lowest-numbered suit that canFollowSuit accepts.
        while (!game.canFollowSuit(suit))
            suit++;
        Host.tap(activity.screenController, table.suitButtonX(suit), table.suitButtonY());
        Host.run(300);
        assertTrue(game.trumpSuit == suit && game.callerSeat == 0);
        int won = 0, margins = 0, takeBacks = 0;
        for (int g = 0; g < 2; g++) {
            synchronized (game) {
                assertTrue(game.isActiveRound());
                for (int[] hand : game.hands)
                    assertEquals(5, hand.length);
            }
            playHand(game);
            synchronized (game) {
                // the undo button takes back seat 0's last card, and with it the hand's counts
                if (takeBacks == 0 && game.canStartRound()) {
                    game.undoTrick();
                    takeBacks++;
                }
            }
            playHand(game);
            synchronized (game) {
                assertEquals(7, game.state);
                assertTrue(game.trumpSuit >= 0 && game.trickHistory.length >= 1);
                int c = game.callerSeat;
                // Partners sit two seats apart, so the caller's side is c and c + 2, and the
                // defenders are c + 1 and c + 3, all mod 4.
                int callers = game.tricksWon[c] + game.tricksWon[(c + 2) % 4];
                int defenders = game.tricksWon[(c + 1) % 4] + game.tricksWon[(c + 3) % 4];
                // the hand ends once its result is fixed, or on a claim of all the tricks left
                assertTrue(callers + " : " + defenders, callers + defenders == 5
                        || callers >= 3 && defenders >= 1 || defenders >= 3);
                int points = game.scores[0] + game.scores[1];
                // Only one hand is scored before the game ends, so both scores together hold that
                // hand's points, from 1 to 4.
                assertTrue("hand scored " + points, points >= 1 && points <= 4);
                won += game.scores[0] > game.scores[1] ? 1 : 0;
                margins += game.scores[0] - game.scores[1];
                // a tap on the finished hand ends the game
                game.onRoundEnd();
            }
            Host.run(300);
            assertEquals(17, game.state);
            MenuDialog gameOver = Host.shown(activity, MenuDialog.class);
            assertNotNull("game-over dialog", gameOver);
            // Only the first game starts another. The second game-over dialog stays open and is
            // used again after the statistics check.
            if (g == 0) {
                gameOver.getView().findViewById(R.id.newGameButton).performClick();
                Host.run(300);
            }
        }

        // each game was one hand, so its games and hands rows tell the same story
        GameStats stats = activity.offlineStats;
        assertEquals(margins, stats.margins);
        assertEquals(2, stats.calledHands);
        activity.showScreen(Screen.STATS);
        Host.run(300);
        String[][] rows = ((StatsView) activity.findViewById(R.id.statsView)).rows;
        // Indexed by games won out of two: 1 win shows 50%.
        String[] wonShown = {"0%", "50%", "100%"};
        // Two games were played.
        assertEquals("2", rows[0][1]);
        assertEquals(activity.getString(R.string.stats_roundsWon), rows[1][0]);
        assertEquals("100%", rows[1][1]);
        assertEquals(wonShown[won], rows[2][1]);
        assertEquals(activity.getString(R.string.stats_handsWon), rows[8][0]);
        assertEquals(wonShown[won], rows[8][1]);
        assertEquals(activity.getString(R.string.stats_loners), rows[9][0]);
        assertEquals(takeBacks == 0 ? "---" : "50%", rows[9][1]);
        // one call per hand, and the alone calls and marches are among the calls
        int calls = 0;
        for (int i = 0; i < 4; i++) {
            calls += stats.calls[i];
            assertTrue(stats.aloneMarches[i] <= stats.marches[i] && stats.aloneMarches[i] <= stats.aloneWins[i]);
            assertTrue(stats.stuckCallsMade[i] <= stats.stuckCalls[i] && stats.stuckCalls[i] <= stats.calls[i]);
        }
        // Each game had one hand, and each hand had exactly one call.
        assertEquals(2, calls);

        // with stick the dealer off, Pass throws the hand in
        Host.shown(activity, MenuDialog.class).getView().findViewById(R.id.newGameButton).performClick();
        Host.run(300);
        SaveManager.rules.screwTheDealer = false;
        stuckAsDealer(game);
        pass(activity, table);
        // The thrown-in hand is redealt on the game loop, so the test waits for the deal to move
        // to seat 1.
        assertTrue(Host.await(() -> game.dealer == 1 && game.state == 6));
        Host.stop(controller);
    }
}
