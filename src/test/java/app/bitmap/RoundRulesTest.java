package app.bitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvanor.valratix.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Euchre rules Round plays by. A card is suit * 6 + rank (9, 10, J, Q, K, A); suits 0/2 and
 * 1/3 share a colour. Trump here is suit 1: right bower 8, left bower 20 (the jack of suit 3).
 */
@RunWith(RobolectricTestRunner.class)
public class RoundRulesTest {
    private Round game;

    @Before
    public void deal() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        game = activity.mainGameController;
        // SaveManager.rules is static and other test classes change it, so it is reset before each
        // deal and no earlier rules carry over.
        SaveManager.rules = new RuleSettings();
        game.onStart();
        game.trumpSuit = 1;
        // The suit order depends on trump, so it is rebuilt after trumpSuit is set; the bower
        // checks below rely on it.
        game.computeSuitOrder();
    }

    /** Seats 1, 2, 3, 0 play the given cards to a trick led by seat 1; returns the winner. */
    private int trick(int c1, int c2, int c3, int c0) {
        // The array is indexed by seat, so seat 0's card comes first though seat 0 plays last.
        // trick(5, 4, 23, 0): seat 1 leads the ace of suit 0, seat 3's ace of suit 3 is off-suit,
        // and seat 1 wins.
        game.playedCards = new int[] {c0, c1, c2, c3};
        game.trickLeader = 1;
        game.turn = 0;
        game.state = 2;
        // From state 2, playLead must settle the full trick, move to state 3 and leave the winner
        // in turn.
        game.playLead();
        assertEquals(3, game.state);
        return game.turn;
    }

    @Test
    public void trickGoesToLedSuitOrHighestTrumpWithBowersOnTop() {
        // an off-suit ace never wins; the highest card of the led suit does
        assertEquals(1, trick(5, 4, 23, 0));
        // the lowest trump beats the led ace
        assertEquals(2, trick(5, 6, 23, 0));
        // the left bower beats the ace of trump, the right bower beats both
        assertEquals(3, trick(5, 6, 20, 11));
        // 11 is the ace of trump, 20 the left bower and 8 the right bower, so seat 0 wins.
        assertEquals(0, trick(5, 11, 20, 8));
        // 21, the queen of suit 3, stays in suit 3, so it can't beat the left bower.
        assertTrue(game.beats(8, 20) && game.beats(20, 11) && !game.beats(21, 20));
        assertEquals(20, game.leftBowerCard(1));
        assertEquals(1, game.suitOf(20));
        assertEquals(3, game.suitOf(21));
    }

    @Test
    public void aLonersPartnerIsSkippedInPlay() {
        game.alone = true;
        game.callerSeat = 0;
        game.playedCards = new int[] {-1, 5, -1, -1};
        game.trickLeader = 1;
        game.turn = 1;
        game.hands[3] = new int[] {4};
        // The caller at seat 0 is alone, so seat 2 is the partner; after seat 1 leads, the turn
        // jumps to seat 3.
        game.playLead();
        assertEquals(3, game.turn);
    }

    @Test
    public void playersMustFollowTheLedSuitWithTheLeftBowerCountedAsTrump() {
        // 20 is the left bower, 21 the queen of suit 3, 3 the queen of suit 0 and 7 the ten of
        // trump.
        game.hands[0] = new int[] {20, 21, 3, 7};
        game.turn = 0;
        game.trickLeader = 1;
        game.state = 1;
        game.playedCards = new int[] {-1, 23, -1, -1};
        // suit 3 led: only the queen of suit 3 follows, the left bower is trump
        assertArrayEquals(new boolean[] {false, true, false, false}, legal());
        // trump led: the left bower and the 10 of trump must follow
        game.playedCards[1] = 9;
        assertArrayEquals(new boolean[] {true, false, false, true}, legal());
        // a suit the hand lacks: anything goes
        game.playedCards[1] = 17;
        assertArrayEquals(new boolean[] {true, true, true, true}, legal());
        // an illegal pick is replaced by the first legal card
        game.playedCards[1] = 23;
        // Index 2 holds card 3, which can't follow suit 3. The first legal card, 21 at index 1, is
        // played instead, and the hand drops to three cards.
        game.playCard(2, false);
        assertEquals(21, game.playedCards[0]);
        assertEquals(3, game.hands[0].length);
    }

    private boolean[] legal() {
        boolean[] legal = new boolean[game.hands[0].length];
        for (int i = 0; i < legal.length; i++)
            legal[i] = game.isLegalIndex(i);
        return legal;
    }

    /** Scores a hand in which the makers (seats 1 and 3) took the given tricks. */
    private int[] score(boolean alone, int makerTricks) {
        game.scores = new int[2];
        game.callerSeat = 1;
        game.alone = alone;
        // Tricks are counted per seat: all maker tricks go to seat 1 and defender tricks to seat
        // 0. Scores are per team, with index 1 for seats 1 and 3.
        game.tricksWon = new int[] {5 - makerTricks, makerTricks, 0, 0};
        game.finishHand();
        assertEquals(7, game.state);
        return game.scores;
    }

    @Test
    public void handScoresMakersOneMarchTwoLonerMarchFourEuchreTwo() {
        assertArrayEquals(new int[] {0, 1}, score(false, 3));
        assertArrayEquals(new int[] {0, 1}, score(false, 4));
        assertArrayEquals(new int[] {0, 2}, score(false, 5));
        assertArrayEquals(new int[] {0, 1}, score(true, 4));
        assertArrayEquals(new int[] {0, 4}, score(true, 5));
        assertArrayEquals(new int[] {2, 0}, score(false, 2));
        assertArrayEquals(new int[] {2, 0}, score(true, 0));
    }

    @Test
    public void ruleOptionsPlayAsTheSettingsLabelsSay() {
        RuleSettings rules = game.config;
        // the first lead after a loner: left of the loner, or left of the dealer past the partner
        game.dealer = 3;
        game.callerSeat = 2;
        game.alone = true;
        // With dealer 3 and the loner at 2, the option on gives the lead to seat 3, on the loner's
        // left. With it off, the lead goes left of the dealer to seat 0; that is the loner's
        // partner, so it passes on to seat 1.
        game.nextPlayer();
        assertEquals(3, game.turn);
        rules.lonerAllowed = false;
        game.nextPlayer();
        assertEquals(1, game.turn);
        // stick the dealer: once the card is turned down the dealer may not pass
        game.trumpSuit = -1;
        game.upCard = 0;
        game.playedCards = new int[] {-1, -1, -1, -1};
        game.turn = 3;
        assertFalse(game.canUseSeat());
        rules.screwTheDealer = false;
        assertTrue(game.canUseSeat());
        // need a card of a suit to call it
        game.turn = 1;
        // Seat 1 holds the 9 and 10 of suit 1 and the 9, 10 and jack of suit 2, but nothing of
        // suit 3. Its four 9s and 10s also cover going under below.
        game.hands[1] = new int[] {6, 7, 12, 13, 14};
        rules.showTips = true;
        assertTrue(game.canFollowSuit(2) && !game.canFollowSuit(3));
        rules.showTips = false;
        assertTrue(game.canFollowSuit(3));
        // going under: with the card showing, three or more 9s and 10s may go to the kitty
        game.playedCards[3] = 0;
        assertTrue(game.canOrderUp());
        rules.allowRenege = false;
        assertFalse(game.canOrderUp());
    }

    @Test
    public void handEndsEarlyOnlyOnceTheResultIsFixed() {
        game.config.sortHand = false;
        game.callerSeat = 1;
        game.hands[1] = new int[] {4};
        game.trickHistory = new int[4][];
        game.tricksWon = new int[] {0, 2, 0, 1};
        // makers have three and could still march
        assertFalse(game.shouldPickUp());
        game.tricksWon = new int[] {1, 2, 0, 1};
        // One defender trick rules out the march, so the result is fixed.
        assertTrue(game.shouldPickUp());
        // defenders have three: euchred
        game.tricksWon = new int[] {2, 0, 1, 0};
        assertTrue(game.shouldPickUp());
        game.tricksWon = new int[] {1, 0, 1, 0};
        // Defenders have only two tricks, so the result is not fixed yet.
        assertFalse(game.shouldPickUp());
    }
}
