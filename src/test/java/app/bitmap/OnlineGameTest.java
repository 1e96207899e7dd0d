package app.bitmap;

import static com.cyvanor.valratix.Host.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ads.audio.Screen;
import app.ui.AfterGameDialog;
import app.ui.ChatFragment;
import app.ui.PlayerPanelView;
import app.ui.RoomFragment;
import app.ui.VolumeDialog;

import com.cyvanor.valratix.Host;
import com.cyvanor.valratix.OnlineApp;
import com.cyvanor.valratix.R;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sfs2x.client.SmartFox;
import sfs2x.client.entities.Room;
import sfs2x.client.requests.ExtensionRequest;

/**
 * The app at a friendly table with three other players on SmartFox clients of their own, each
 * sending the bytes the app sends for its moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class OnlineGameTest extends OnlineApp {
    private final List<Player> players = new ArrayList<>();
    private Round game;

    /** Another player: its client, the game messages it got and the cards it holds. */
    private static class Player {
        final SmartFox client = new SmartFox();
        final List<byte[]> messages = new CopyOnWriteArrayList<>();
        final List<Integer> hand = new ArrayList<>();
        Room table;

        int id() {
            return Integer.parseInt(client.getMySelf().getName());
        }

        void send(int... move) {
            byte[] bytes = new byte[move.length];
            for (int i = 0; i < move.length; i++)
                bytes[i] = (byte) move[i];
            SFSObject params = new SFSObject();
            params.putByteArray("d", bytes);
            client.send(new ExtensionRequest("g", params, table));
        }

        /** The latest full state (message 0) it got. */
        byte[] state() {
            byte[] state = null;
            for (byte[] message : messages)
                if (message[0] == 0)
                    state = message;
            return state;
        }
    }

    @After
    public void disconnect() {
        for (Player player : players)
            player.client.disconnect();
    }

    /**
     * The app signs up and opens a table of the given points; three players join it and the app
     * starts it with the last of them as its partner.
     */
    private void sitDown(String email, int pointsToWin) {
        lobby.signUp(email, "Amy", "secret1");
        assertTrue("logged in", await(() -> lobby.isLoggedInNonGuest() && shown(PlayerPanelView.class) != null));
        RuleSettings rules = new RuleSettings(SaveManager.rules);
        rules.pointsToWin = pointsToWin;
        lobby.createRoom(email, "", 0, true, rules);
        assertTrue("table", await(() -> lobby.currentRoom != null));
        for (int i = 0; i < 3; i++) {
            Player player = new Player();
            player.client.addEventListener("extensionResponse", event -> {
                if ("g".equals(event.getArguments().get("cmd")))
                    player.messages.add(((ISFSObject) event.getArguments().get("params")).getByteArray("d"));
            });
            Host.signUp(player.client, activity, i + email, "P" + i);
            SFSObject join = new SFSObject();
            join.putInt("i", lobby.currentRoom.getId());
            player.client.send(new ExtensionRequest("j", join));
            player.table = player.client.getRoomById(lobby.currentRoom.getId());
            players.add(player);
        }
        // a tap on the last player to join in the table's players row starts with it as partner
        Player partner = players.get(2);
        assertTrue("players in", await(() -> lobby.currentRoom.getUserCount() == 4 && partnerView(partner) != null));
        partnerView(partner).performClick();
        assertTrue("game shown", await(() -> lobby.inGameRoom && shown(TableFragment.class) != null
                && players.stream().allMatch(p -> p.state() != null)));
        assertEquals(partner.id(), lobby.seatUserIds[2]);
        game = activity.gameController;
        for (Player player : players)
            takeHand(player);
    }

    /** The player's picture in the players row of the app's table screen. */
    private View partnerView(Player player) {
        return shown(RoomFragment.class).getView().findViewById(R.id.panel_show_sent).findViewWithTag(player.id());
    }

    /** The cards of the player's latest deal: its own seat follows the 13 bytes of the table. */
    private void takeHand(Player player) {
        byte[] state = player.state();
        player.hand.clear();
        for (int i = 0; i < state[15]; i++)
            player.hand.add((int) state[16 + i]);
    }

    /** The player at the app's relative seat. */
    private Player at(int seat) {
        for (Player player : players)
            if (player.id() == lobby.seatUserIds[seat])
                return player;
        return null;
    }

    /**
     * One hand: the first bidder orders the up card up, the dealer discards, and each player plays
     * its first card that follows suit, the app as a tap on its hand does. Ends on the scored hand.
     */
    private void playHand() {
        for (int moves = 0; moves < 40; moves++) {
            int state, turn;
            assertTrue("move due", await(() -> game.state == 7 || game.state == 6 || game.state == 11 || game.state == 1));
            synchronized (game) {
                state = game.state;
                turn = game.turn;
                if (state == 7)
                    return;
                Player player = turn == 0 ? null : at(turn);
                if (state == 6 && player == null) {
                    game.trumpSuit = game.suitOf(game.upCard);
                    game.alone = false;
                    game.sendDecision(false);
                    game.advanceTurn();
                } else if (state == 6) {
                    player.send(12, game.suitOf(game.upCard), 1);
                } else if (player == null) {
                    game.playCard(game.findPlayable(-1, 1), true);
                } else if (state == 11) {
                    player.hand.add(game.upCard);
                    player.send(13, player.hand.remove(0));
                } else {
                    int card = player.hand.get(0);
                    for (int c : player.hand)
                        if (turn != game.trickLeader && game.suitOf(c) == game.suitOf(game.playedCards[game.trickLeader])) {
                            card = c;
                            break;
                        }
                    player.hand.remove((Integer) card);
                    player.send(10, card, game.trickHistory.length);
                }
            }
            assertTrue("move taken", await(() -> game.state != state || game.turn != turn));
        }
        throw new AssertionError("hand not over");
    }

    /** A tap on the scored hand; the others are done with it too. */
    private void endHand() {
        game.onRoundEnd();
        if (game.state != 17)
            for (Player player : players)
                player.send(3);
    }

    @Test
    public void handsAreDealtInTurnWithTheScoreCarriedUntilTheGameEnds() {
        sitDown("amy@example.org", 3);
        playHand();
        int[] scores = game.scores.clone();
        int dealer = game.dealer;
        endHand();
        assertEquals(18, game.state);
        assertTrue("second deal", await(() -> game.state == 6 && game.hands[0].length == 5));
        assertArrayEquals(scores, game.scores);
        assertEquals((dealer + 1) % 4, game.dealer);
        // the player after the app gets the score from its own side
        Player right = at(1);
        assertTrue(await(() -> right.messages.stream().filter(m -> m[0] == 0).count() == 2));
        assertArrayEquals(new byte[] {(byte) scores[1], (byte) scores[0]}, new byte[] {right.state()[11], right.state()[12]});

        while (game.state != 17) {
            assertTrue("dealt", await(() -> game.state == 6));
            for (Player player : players)
                takeHand(player);
            playHand();
            endHand();
        }
        assertTrue(Math.max(game.scores[0], game.scores[1]) >= 3);
        assertTrue("game over", await(() -> shown(MenuDialog.class) != null));
    }

    /** All the lines the app's chat screen shows, each row read as the list draws it. */
    private String chatLines(ListView lines) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.getAdapter().getCount(); i++)
            text.append(((TextView) lines.getAdapter().getView(i, null, lines).findViewById(R.id.contentText)).getText()).append('\n');
        return text.toString();
    }

    @Test
    public void aLineTypedAtTheTableShowsOnceForEachAndAPlayerWhoQuitsReturnsToTheOnlineMenu() {
        sitDown("ida@example.org", 10);
        List<String> heard = new CopyOnWriteArrayList<>();
        for (Player player : players)
            player.client.addEventListener("publicMessage", event -> heard.add((String) event.getArguments().get("message")));
        activity.showScreen(Screen.CHAT);
        assertTrue("chat", await(() -> shown(ChatFragment.class) != null));
        View screen = shown(ChatFragment.class).getView();
        ListView lines = screen.findViewById(R.id.messageList);
        ((EditText) screen.findViewById(R.id.msgField)).setText("hello table");
        screen.findViewById(R.id.sendButton).performClick();
        assertTrue("line shown", await(() -> chatLines(lines).contains("hello table")));
        // the list drawn asks for earlier lines, which do not bring the line again
        chatLines(lines);
        Host.run(1000);
        assertEquals("hello table\n", chatLines(lines));
        assertEquals(3, heard.size());

        Player right = at(1);
        activity.showScreen(Screen.DIALOG_LEAVE_GAME);
        assertTrue("pause", await(() -> shown(VolumeDialog.class) != null));
        shown(VolumeDialog.class).getView().findViewById(R.id.btn_quit).performClick();
        assertTrue("game over for the quitter", await(() -> shown(AfterGameDialog.class) != null));
        // the player after the app sees the seat before its own freed
        assertTrue(await(() -> right.messages.stream().anyMatch(m -> m[0] == 1 && m[1] == 3 && m[2] == 0)));
        assertEquals(3, right.table.getUserCount());
        shown(AfterGameDialog.class).getView().findViewById(R.id.btn_next).performClick();
        assertTrue("online menu", await(() -> shown(PlayerPanelView.class) != null));
    }
}
