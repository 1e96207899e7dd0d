package app.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import app.ads.audio.Screen;

import com.cyvanor.valratix.Host;
import com.cyvanor.valratix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A single-player game started from the menu, with the game loop running the computer seats. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SinglePlayerGameTest {
    @Test
    public void newGameDealsBidsPlaysTricksScoresAndEnds() {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        SaveManager.extras = new RuleSettings();
        // one scored hand ends the game
        SaveManager.extras.pointsToWin = 1;
        activity.showScreen(Screen.DIALOG_ASK_NEW_GAME);
        Host.run(300);
        Round game = activity.mainGameController;
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("GAME") instanceof TableFragment);
        synchronized (game) {
            assertTrue(game.isActiveRound());
            for (int[] hand : game.hands)
                assertEquals(5, hand.length);
        }
        // Seat 0 acts as the table's touch handling does: pass in bidding, play or discard its first
        // legal card, lead after going under, claim when offered.
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end && game.scores[0] + game.scores[1] == 0) {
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
            Host.run(100);
        }
        synchronized (game) {
            assertEquals(7, game.state);
            assertTrue(game.trumpSuit >= 0);
            assertTrue(game.trickHistory.length >= 3);
            int points = game.scores[0] + game.scores[1];
            assertTrue("hand scored " + points, points >= 1 && points <= 4);
            // a tap on the finished hand ends the game
            game.onRoundEnd();
        }
        Host.run(300);
        assertEquals(17, game.state);
        boolean gameOver = false;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            gameOver |= f instanceof MenuDialog;
        assertTrue("game-over dialog", gameOver);
        Host.stop(controller);
    }
}
