/*
 * Reads a file made of a count followed by length-prefixed blocks, keeping only the last block in
 * the static data array. Fixed offsets in that block fill SaveManager settings, the rule set and
 * the offline stats. The bytes from offset 1000 on are handed to the game controller's
 * readFullState. Any exception before the final deleteFile leaves the file in place.
 */
package app.bitmap;

import com.cyvanor.valratix.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a legacy "Valratix" save file laid out at fixed byte offsets, then deletes the file.
 */
public abstract class SaveFileReader {
   static byte[] data;

   /**
    * Reads a big-endian int; an offset too close to the end gives 0 rather than an exception.
    */
   public static int readIntAt(int offset) {
      int value;
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, 4));
         value = in.readInt();
      } catch (Exception e) {
         value = 0;
      }

      return value;
   }

   /**
    * Each name fills a 47-byte slot read as a 2-byte length followed by modified UTF-8; a length
    * that overruns the slot gives an empty string.
    */
   public static String readStringAt(int offset) {
      String value;
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, 47));
         value = in.readUTF();
      } catch (Exception e) {
         value = "";
      }

      return value;
   }

   public static void loadSaveFile(MainActivity activity) throws IOException {
      data = null;
      FileInputStream stream = activity.openFileInput("Valratix");
      DataInputStream in = new DataInputStream(stream);
      try {
         int count = in.readInt();

         for(int block = 0; block < count; block++) {
            int length = in.readInt();
            data = new byte[length];
            // A block cut off before its length throws, and the file is kept.
            in.readFully(data);
         }
      } finally {
         in.close();
         stream.close();
      }
      SaveManager.version = 14;

      // Names for players 1 to 3 sit at offsets 2, 49 and 96; index 0 is left as it was.
      for(int i = 0; i < 3; i++) {
         SaveManager.names[i + 1] = readStringAt(i * 47 + 2);
      }

      SaveManager.backgroundColor = readIntAt(143);
      SaveManager.deck = data[147];

      for(int i = 0; i < 3; ++i) {
         SaveManager.avatars[i + 1] = data[i + 149];
      }

      byte rounds = data[153];
      int roundCount;
      if (rounds >= 100) {
         roundCount = -1;
      } else {
         roundCount = rounds;
      }

      SaveManager.roundCount = roundCount;
      // A stored 0, 1 or 2 gives speed 50, 100 or 0.
      SaveManager.playSpeed = (data[154] + 1) % 3 * 100 / 2;
      RuleSettings rules = SaveManager.rules;
      // A byte outside 0 to 6 throws here, so the file is not deleted.
      rules.pointsToWin = (new int[]{10, 11, 15, 21, 5, 7, 9})[data[155]];
      rules.screwTheDealer = data[156] == 1;
      rules.allowRenege = data[157] == 1;
      rules.stickTheDealer = data[158] == 1;
      // confirmMoves, autoSort and dimCards are stored inverted: 0 means enabled.
      rules.confirmMoves = data[159] == 0;
      rules.autoSort = data[160] == 0;
      rules.variant = data[161];
      SaveManager.dimCards = data[800] == 0;
      // A stored 0, 1 or 2 maps to opponents level 4, 5 or 3.
      SaveManager.rules.level = (data[801] + 1) % 3 + 3;
      GameStats stats = activity.offlineStats;
      // The old format counts finished games only; its team euchres and marches, and its players'
      // games won, euchres and points, have no field.
      stats.games = stats.gamesFinished = readIntAt(162);
      stats.gamesWon = readIntAt(166);
      stats.hands = readIntAt(170);
      stats.madeHands = readIntAt(174);
      stats.bestGame = new int[]{data[178], data[179]};
      stats.worstGame = new int[]{data[180], data[181]};
      stats.margins = readIntAt(182);
      stats.calledHands = readIntAt(186);

      // Each per-player table holds four ints in 16 bytes, so player 2's tricks are at 234.
      for(int player = 0; player < 4; ++player) {
         stats.callsMade[player] = readIntAt(210 + player * 4);
         stats.tricks[player] = readIntAt(226 + player * 4);
         stats.calls[player] = readIntAt(242 + player * 4);
         stats.alones[player] = readIntAt(258 + player * 4);
         stats.aloneWins[player] = readIntAt(274 + player * 4);
         stats.marches[player] = readIntAt(306 + player * 4);
      }

      // Everything from offset 1000 to the end of the block is the saved game.
      DataInputStream gameState = new DataInputStream(new ByteArrayInputStream(data, 1000, data.length - 1000));
      activity.mainGameController.readFullState(gameState);
      activity.deleteFile("Valratix");
   }
}
