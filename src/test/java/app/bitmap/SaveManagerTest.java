package app.bitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.ads.audio.Screen;

import com.cyvanor.valratix.Host;
import com.cyvanor.valratix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Saving on leaving and loading at start, through MainActivity's gameManager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SaveManagerTest {
    /**
     * Hands are compared as sorted copies, so only which cards survive matters, not their order.
     */
    private static int[] sorted(int[] a) {
        int[] c = a.clone();
        Arrays.sort(c);
        return c;
    }

    private static File file(MainActivity activity, String name) {
        return activity.getFileStreamPath(name);
    }

    /** Starts the app, deals a new game and leaves; the save it leaves is returned. */
    private static ActivityController<MainActivity> playAndLeave() {
        ActivityController<MainActivity> controller = Host.start();
        // Host.run(300) lets the deal go on before Host.stop leaves the app and writes s.dat.
        controller.get().showScreen(Screen.NEW_GAME);
        Host.run(300);
        Host.stop(controller);
        return controller;
    }

    @Test
    public void gameInProgressIsSavedOnLeavingAndRestoredAtStart() {
        ActivityController<MainActivity> first = Host.start();
        first.get().showScreen(Screen.NEW_GAME);
        Host.run(300);
        Round played = first.get().mainGameController;
        assertTrue(played.isActiveRound());
        Host.stop(first);
        // the player's own hand, the dealer, up card and scores stay until the player acts
        int[] hand = sorted(played.hands[0]);
        int dealer = played.dealer, upCard = played.upCard, winScore = played.winScore;
        int[] scores = played.scores.clone();

        ActivityController<MainActivity> second = Host.start();
        Round restored = second.get().mainGameController;
        assertTrue(restored.isActiveRound());
        assertArrayEquals(hand, sorted(restored.hands[0]));
        assertEquals(dealer, restored.dealer);
        assertEquals(upCard, restored.upCard);
        assertEquals(winScore, restored.winScore);
        assertArrayEquals(scores, restored.scores);
        Host.stop(second);
    }

    @Test
    public void saveFromBeforeAResetVersionClearsTheBidBubbles() throws Exception {
        MainActivity activity = playAndLeave().get();
        Round round = activity.mainGameController;
        // The saved bytes are kept so the version can be edited in place.
        byte[] save = Files.readAllBytes(file(activity, "s.dat").toPath());
        // a save of the installed version keeps its bid bubbles
        activity.gameManager.load();
        assertEquals(94, SaveManager.version);
        for (int v : round.trickBonus)
            assertTrue(v >= 0);
        // version 88 wrote the same fields; loading it under 94 crosses reset version 89
        save[3] = 88;
        Files.write(file(activity, "s.dat").toPath(), save);
        activity.gameManager.load();
        assertEquals(88, SaveManager.version);
        assertTrue(round.isActiveRound());
        // Each seat's bubble is cleared to -1.
        assertArrayEquals(new int[] {-1, -1, -1, -1}, round.trickBonus);
    }

    @Test
    public void version17SaveLacksLaterFieldsAndStoresSeatsThreeLower() throws Exception {
        MainActivity activity = playAndLeave().get();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This is the layout read for version 17, field by field in order.
        out.writeInt(17);
        out.writeInt(4); // roundCount
        out.writeInt(7); // backgroundColor
        // no ourColor and theirColor before 23
        out.writeInt(2); // deck
        // The third of these three ints loads as trickSpeed.
        out.writeInt(10);
        out.writeInt(20);
        out.writeInt(30);
        out.writeInt(1); // autoPlayMode
        // no effectsVolume, voiceVolume, vibrate
        out.writeBoolean(false); // showStatusBar
        out.writeBoolean(false); // dimCards
        out.writeBoolean(true); // reverseHand
        out.writeBoolean(false); // tapToPlay
        // Avatars are stored three lower, so 0 to 3 load as 3 to 6.
        SaveManager.writeIntArray(out, new int[] {0, 1, 2, 3});
        for (String name : new String[] {"Ann", "Bob", "Cy", "Di"})
            out.writeUTF(name);
        RuleSettings rules = new RuleSettings();
        rules.pointsToWin = 7;
        rules.writeTo(out);
        // the single-player statistics only, without loners
        for (int i = 0; i < 8; i++)
            out.writeInt(i == 0 ? 12 : 1);
        // Eight ints come before this, the first loading as games (12). Then come 18 arrays: two
        // of length 2, then sixteen of length 4.
        for (int i = 0; i < 18; i++)
            SaveManager.writeIntArray(out, new int[i < 2 ? 2 : 4]);
        out.writeByte(0); // no game in progress
        Files.write(file(activity, "s.dat").toPath(), bytes.toByteArray());

        activity.gameManager.load();
        assertEquals(17, SaveManager.version);
        assertEquals(4, SaveManager.roundCount);
        assertEquals(2, SaveManager.deck);
        assertEquals(30, SaveManager.trickSpeed);
        assertEquals(1, SaveManager.autoPlayMode);
        assertEquals(false, SaveManager.dimCards);
        assertEquals(true, SaveManager.reverseHand);
        assertArrayEquals(new int[] {3, 4, 5, 6}, SaveManager.avatars);
        assertEquals("Di", activity.gameManager.getPlayerName(3));
        assertEquals(7, SaveManager.rules.pointsToWin);
        assertEquals(12, activity.offlineStats.games);
        assertEquals(false, activity.mainGameController.isActiveRound());
    }

    @Test
    public void cutOffSaveResetsToDefaultsUnlessTheOtherFileHoldsAWholeCopy() throws Exception {
        MainActivity activity = playAndLeave().get();
        byte[] save = Files.readAllBytes(file(activity, "s.dat").toPath());
        assertEquals(1, SaveManager.roundCount);
        // Keeping half the bytes gives a write stopped part-way.
        byte[] cut = Arrays.copyOf(save, save.length / 2);
        // a write cut off before temp.dat was removed: temp.dat is whole and is read first
        Files.write(file(activity, "temp.dat").toPath(), save);
        Files.write(file(activity, "s.dat").toPath(), cut);
        activity.gameManager.load();
        assertTrue(activity.mainGameController.isActiveRound());
        assertEquals(1, SaveManager.roundCount);
        // only the cut-off copy: every setting, the game and the statistics go back to defaults
        file(activity, "temp.dat").delete();
        activity.gameManager.load();
        // roundCount was 1 after the played game; 0 is its default.
        assertEquals(0, SaveManager.roundCount);
        assertEquals(false, activity.mainGameController.isActiveRound());
        assertEquals(0, activity.offlineStats.games);
        // a write cut off in temp.dat: the whole s.dat from before it is read
        Files.write(file(activity, "temp.dat").toPath(), cut);
        Files.write(file(activity, "s.dat").toPath(), save);
        activity.gameManager.load();
        assertTrue(activity.mainGameController.isActiveRound());
        assertEquals(1, SaveManager.roundCount);
    }

    @Test
    public void saveThatFailedToWriteIsWrittenByTheNextSave() {
        MainActivity activity = playAndLeave().get();
        // the files can't be written while temp.dat is a folder
        assertTrue(file(activity, "temp.dat").mkdir());
        SaveManager.roundCount = 5;
        // This save fails, with roundCount at 5.
        activity.gameManager.save();
        file(activity, "temp.dat").delete();
        // With the folder gone, this save must succeed and carry 5.
        activity.gameManager.save();
        // roundCount is cleared in memory so that only the file can bring 5 back.
        SaveManager.roundCount = 0;
        activity.gameManager.load();
        assertEquals(5, SaveManager.roundCount);
    }
}
