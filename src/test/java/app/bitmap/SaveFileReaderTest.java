/*
 * Builds an old-format save block at fixed byte offsets, writes it behind a header of two ints,
 * then starts the activity, which imports it on start. The first test traces each offset to the
 * setting, statistic or round field it lands in, checks that the file is deleted after the import,
 * and that a restart reads the imported values from the current save. The other two tests break
 * the block, by an unknown points index or by cutting it short, and expect every default to stay
 * and the file to be kept.
 */
package app.bitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

import com.cyvanor.valratix.Host;
import com.cyvanor.valratix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The legacy "Valratix" save, imported at start when there is no save of the current kind. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SaveFileReaderTest {
    /**
     * A legacy block: settings and statistics at fixed offsets, then from byte 1000 a game in the
     * bidding with the player to bid: seat i holds cards 5i to 5i + 4, 20 is turned up.
     */
    private static byte[] legacyBlock() throws Exception {
        // 1200 bytes: settings and statistics below offset 1000, the game from 1000 on; the
        // 900-byte test cuts off before the game.
        ByteBuffer b = ByteBuffer.allocate(1200);
        String[] names = {"Wes", "Pat", "Eve"};
        // Each name is written as a two-byte length plus modified UTF-8 at 2 + i * 47, that is 2,
        // 49 and 96; they come back as the names of seats 1 to 3, and seat 0 has no slot here.
        for (int i = 0; i < 3; i++) {
            ByteArrayOutputStream utf = new ByteArrayOutputStream();
            new DataOutputStream(utf).writeUTF(names[i]);
            b.position(2 + i * 47);
            b.put(utf.toByteArray());
        }
        // The int at 143 comes back unchanged as SaveManager.backgroundColor.
        b.putInt(143, 0x334455);
        b.put(147, (byte) 3);
        // Bytes 149 to 151 become the avatars of seats 1 to 3; seat 0's avatar stays 0.
        b.put(149, (byte) 9).put(150, (byte) 10).put(151, (byte) 11);
        b.put(153, (byte) 100); // no round limit
        b.put(154, (byte) 1); // 1 maps to 100
        b.put(155, (byte) 5); // 7 points
        // stick the dealer off, going under off, Canadian loner on, confirm moves off, sorting off
        b.put(156, (byte) 0).put(157, (byte) 0).put(158, (byte) 1).put(159, (byte) 1).put(160, (byte) 1);
        b.put(161, (byte) 1);
        b.put(800, (byte) 1); // sound off
        b.put(801, (byte) 2); // 2 maps to level 3
        // These four ints become games, gamesWon, hands and madeHands; gamesFinished is checked to
        // equal games, 40.
        b.putInt(162, 40).putInt(166, 25).putInt(170, 300).putInt(174, 120);
        // Two byte pairs: 178 and 179 become bestGame {10, 4}, 180 and 181 become worstGame {6,
        // 10}.
        b.put(178, (byte) 10).put(179, (byte) 4).put(180, (byte) 6).put(181, (byte) 10);
        b.putInt(182, 90).putInt(186, 150).putInt(190, 7);
        // The arrays are read by offset, not by write order: 210 gives callsMade, 242 gives calls,
        // 226 gives tricks, each seat p at offset + 4p.
        for (int p = 0; p < 4; p++) {
            b.putInt(210 + p * 4, 10 + p);
            b.putInt(242 + p * 4, 50 + p);
            b.putInt(226 + p * 4, 70 + p);
        }
        b.position(1000);
        // state, deck size, points to win, turn, leader, dealer, trump, caller, up card, stuck
        b.put(new byte[] {4, 24, 10, 0, 3, 3, -1, -1, 20, 0});
        // One zero byte for each of the 24 cards of the deck size written above.
        for (int i = 0; i < 24; i++)
            b.put((byte) 0);
        // Per seat: five bytes 1, 1, 1, 1, 0, then its five cards 5 * seat to 5 * seat + 4, then
        // -1, -1, 0; seat 0 comes back as {0..4} and seat 3 as {15..19}.
        for (int seat = 0; seat < 4; seat++) {
            b.put(new byte[] {1, 1, 1, 1, 0});
            for (int j = 0; j < 5; j++)
                b.put((byte) (seat * 5 + j));
            b.put(new byte[] {-1, -1, 0});
        }
        // The first two bytes, 3 and 6, come back as the scores, and 21, 22, 23 as the kitty.
        b.put(new byte[] {3, 6, -1, -1, -1, 0, 3, 21, 22, 23, 0});
        return b.array();
    }

    /**
     * The header declares the full block length while only length bytes follow, so a short length
     * gives a cut-off file.
     */
    private static void writeLegacy(byte[] block, int length) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataOutputStream out = new DataOutputStream(app.openFileOutput("Valratix", 0));
        out.writeInt(1);
        out.writeInt(block.length);
        out.write(block, 0, length);
        out.close();
    }

    @Test
    public void legacySaveIsReadAtItsOffsetsMappedAndThenDeleted() throws Exception {
        writeLegacy(legacyBlock(), 1200);
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        assertEquals("Wes", activity.gameManager.getPlayerName(1));
        assertEquals("Eve", activity.gameManager.getPlayerName(3));
        assertEquals(0x334455, SaveManager.backgroundColor);
        assertEquals(3, SaveManager.deck);
        assertArrayEquals(new int[] {0, 9, 10, 11}, SaveManager.avatars);
        // The 100 written at 153 means no round limit, stored as -1.
        assertEquals(-1, SaveManager.roundCount);
        assertEquals(100, SaveManager.playSpeed);
        assertFalse(SaveManager.dimCards);
        RuleSettings rules = SaveManager.rules;
        assertEquals(7, rules.pointsToWin);
        assertFalse(rules.screwTheDealer);
        assertFalse(rules.allowRenege);
        assertTrue(rules.stickTheDealer);
        assertFalse(rules.confirmMoves);
        assertFalse(rules.autoSort);
        // the old save has no lead-after-loner, need-suit or play-all-tricks option: defaults stay
        assertTrue(rules.lonerAllowed);
        assertFalse(rules.showTips);
        assertTrue(rules.sortHand);
        assertEquals(1, rules.variant);
        assertEquals(3, rules.level);
        GameStats stats = activity.offlineStats;
        assertEquals(40, stats.games);
        assertEquals(40, stats.gamesFinished);
        assertEquals(25, stats.gamesWon);
        assertEquals(300, stats.hands);
        assertEquals(120, stats.madeHands);
        assertArrayEquals(new int[] {10, 4}, stats.bestGame);
        assertArrayEquals(new int[] {6, 10}, stats.worstGame);
        assertEquals(90, stats.margins);
        assertEquals(150, stats.calledHands);
        assertArrayEquals(new int[] {10, 11, 12, 13}, stats.callsMade);
        assertArrayEquals(new int[] {50, 51, 52, 53}, stats.calls);
        assertArrayEquals(new int[] {70, 71, 72, 73}, stats.tricks);
        Round round = activity.mainGameController;
        assertTrue(round.isActiveRound());
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, round.hands[0]);
        assertArrayEquals(new int[] {15, 16, 17, 18, 19}, round.hands[3]);
        assertArrayEquals(new int[] {3, 6}, round.scores);
        assertEquals(3, round.dealer);
        assertEquals(20, round.upCard);
        assertEquals(10, round.winScore);
        assertArrayEquals(new int[] {21, 22, 23}, round.kitty);
        // A completed import removes the old file, so it is not read again.
        assertFalse(activity.getFileStreamPath("Valratix").exists());
        // the imported values go on in the current save
        Host.stop(controller);
        // This restart reads the current save written on stop, since the old file is gone.
        controller = Host.start();
        assertEquals(40, controller.get().offlineStats.games);
        assertArrayEquals(new int[] {3, 6}, controller.get().mainGameController.scores);
        assertEquals(7, SaveManager.rules.pointsToWin);
        Host.stop(controller);
    }

    @Test
    public void unknownPointsIndexLeavesDefaultsAndKeepsTheFile() throws Exception {
        byte[] block = legacyBlock();
        // 7 has no points mapping, so the whole import is dropped, not only the points.
        block[155] = 7;
        writeLegacy(block, 1200);
        startWithDefaultsAndTheFileKept();
    }

    @Test
    public void blockCutOffBeforeItsLengthLeavesDefaultsAndKeepsTheFile() throws Exception {
        // 900 bytes against a declared 1200: the read runs short and nothing is taken.
        writeLegacy(legacyBlock(), 900);
        startWithDefaultsAndTheFileKept();
    }

    private static void startWithDefaultsAndTheFileKept() {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        // "West" is the default name of seat 1, replacing "Wes" from the block.
        assertEquals("West", activity.gameManager.getPlayerName(1));
        assertTrue(SaveManager.dimCards);
        assertEquals(10, SaveManager.rules.pointsToWin);
        assertEquals(0, activity.offlineStats.games);
        // A failed import keeps the file and starts no round.
        assertTrue(activity.getFileStreamPath("Valratix").exists());
        assertFalse(activity.mainGameController.isActiveRound());
        Host.stop(controller);
    }
}
