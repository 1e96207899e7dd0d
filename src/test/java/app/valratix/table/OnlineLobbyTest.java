/*
 * Drives online play end to end under Robolectric against a game server, through the activity's
 * lobby connection. Each test signs up, moves between screens with showScreen, taps, clicks and
 * lobby calls, and uses Host.await to wait until the server's asynchronous answers show up in
 * lobby state or in the fragment on screen. A second SmartFox client, kept in the other field and
 * disconnected after each test, acts as another device. It signs up, opens tables with extension
 * requests, and sends chat lines or moves that the app under test must react to. Small helpers
 * read the message dialog, find controls on the login screen and in its saved-account rows, and
 * tap online menu items by their coordinates.
 */
package app.valratix.table;

import static com.cyvanor.valratix.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import app.ads.audio.Screen;
import app.bitmap.Round;
import app.bitmap.RuleSettings;
import app.bitmap.SaveManager;
import app.bitmap.TableFragment;
import app.ui.ChatFragment;
import app.ui.ChatRoomPickerFragment;
import app.ui.ConnectingFragment;
import app.ui.EntryDialog;
import app.ui.FindFriendsFragment;
import app.ui.GameSetupFragment;
import app.ui.LoginFragment;
import app.ui.PlayerPanelView;
import app.ui.RoomFragment;
import app.ui.RoomListFragment;
import app.ui.StringMessageDialog;

import com.cyvanor.valratix.Host;
import com.cyvanor.valratix.OnlineApp;
import com.cyvanor.valratix.R;
import com.smartfoxserver.v2.entities.data.SFSObject;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import sfs2x.client.SmartFox;
import sfs2x.client.entities.Room;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.PublicMessageRequest;

/** Online play through MainActivity's LobbyConnection and the game server it reaches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class OnlineLobbyTest extends OnlineApp {
    private SmartFox other;

    @After
    public void disconnect() {
        if (other != null)
            other.disconnect();
    }

    private String message() {
        // Returns null while no StringMessageDialog is shown. The tests call
        // expected.equals(message()), so an await condition stays false rather than throwing
        // before the dialog appears.
        StringMessageDialog dialog = shown(StringMessageDialog.class);
        return dialog == null ? null : ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString();
    }

    /** Signs up through the sign-up dialog's call and waits for the online menu. */
    private void signUp(String email, String nickname, String password) {
        lobby.signUp(email, nickname, password);
        // Waits for both the non-guest login flag and the PlayerPanelView, so the next step can
        // use the online menu.
        assertTrue("logged in", await(() -> lobby.isLoggedInNonGuest() && shown(PlayerPanelView.class) != null));
    }

    /** Another player on a client of its own, as on another device: signs up and logs in. */
    private SmartFox otherPlayer(String email, String nickname) {
        // Stored in the field so that the @After method disconnects it.
        other = new SmartFox();
        Host.signUp(other, activity, email, nickname);
        return other;
    }

    /**
     * Builds the table request: the name under "n", the password under "p" only when it is not
     * null, and the serialized rules under "u". It sends this as extension "m" and returns the
     * room that the owner's client holds under that name, which the tests use for its id.
     */
    private Room openTable(SmartFox owner, String name, String password, int pointsToWin) {
        // A new RuleSettings is built from SaveManager.rules, and only its pointsToWin is set
        // here.
        RuleSettings rules = new RuleSettings(SaveManager.rules);
        rules.pointsToWin = pointsToWin;
        SFSObject table = new SFSObject();
        table.putUtfString("n", name);
        if (password != null)
            table.putUtfString("p", password);
        table.putByteArray("u", rules.toBytes());
        owner.send(new ExtensionRequest("m", table));
        return owner.getRoomByName(name);
    }

    /**
     * The move bytes go under "d" in extension request "g", sent for the given table room.
     */
    private void play(SmartFox player, Room table, byte... move) {
        SFSObject params = new SFSObject();
        params.putByteArray("d", move);
        player.send(new ExtensionRequest("g", params, table));
    }

    @Test
    public void signsUpReachesTheLobbyAndStartsAFriendlyTable() {
        signUp("ann@example.org", "Ann", "secret1");
        // The server should know this user by the nickname given at sign-up, and the lobby's
        // "Chat" room should count as a chat room.
        assertEquals("Ann", lobby.getPlayerNickname(lobby.getMyUserId()));
        assertTrue(LobbyConnection.isChatRoom(lobby.client.getRoomByName("Chat")));

        RuleSettings rules = new RuleSettings(SaveManager.rules);
        rules.pointsToWin = 7;
        // The password is empty. The assertions below expect this table to be friendly and to
        // carry pointsToWin 7 from these rules.
        lobby.createRoom("Ann's table", "", 0, true, rules);
        assertTrue("table joined", await(() -> lobby.currentRoom != null && shown(RoomFragment.class) != null));
        assertEquals("Ann's table", lobby.currentRoom.getName());
        assertTrue(lobby.isFriendlyRoom());
        assertEquals(7, lobby.gameState.pointsToWin);

        // the table's start button: the player takes seat 0 and the server deals
        lobby.sendSeatAction(0);
        assertTrue("game shown", await(() -> lobby.inGameRoom && shown(TableFragment.class) != null));
        assertTrue(lobby.gameStarted);
        // Only seat 0 was taken, so seat 1 still holds -1.
        assertEquals(lobby.getMyUserId(), lobby.seatUserIds[0]);
        assertEquals(-1, lobby.seatUserIds[1]);
        assertTrue(activity.gameController instanceof Round);
        assertTrue(activity.gameController.started);
    }

    private View view(int id) {
        // Throws a NullPointerException if the login screen is not the fragment shown.
        return shown(LoginFragment.class).getView().findViewById(id);
    }

    /** A control of the login screen's saved-account list, in the row at the given position. */
    private View row(int position, int id) {
        // getChildAt indexes the rows the ListView has laid out, so position 0 is the top row on
        // screen.
        return ((ListView) view(R.id.list)).getChildAt(position).findViewById(id);
    }

    private void click(View control) {
        // performClick returns true only when a click listener handled the view, so a control
        // without a handler fails here. Host.run(300) is then called before the next step.
        assertTrue(control.performClick());
        Host.run(300);
    }

    private void signOutAndOpenTheLoginScreen() {
        activity.showScreen(Screen.SIGN_OUT);
        // The login screen is opened only after the connection has closed, so it shows the
        // saved-account list rather than the online menu.
        assertTrue("signed out", await(() -> !lobby.connectionOpen));
        // the main menu's online item
        activity.showScreen(Screen.ONLINE);
        assertTrue("login screen", await(() -> shown(LoginFragment.class) != null));
    }

    /** Taps online menu item i on the game surface, through the window as a finger would. */
    private void tap(int i) {
        PlayerPanelView menu = shown(PlayerPanelView.class);
        // The +1 offsets put the tap just inside the item's reported origin. The tap goes through
        // the decor view so it travels the window's normal touch dispatch.
        Host.tap(activity.getWindow().getDecorView(), menu.getItemX(i) + 1, menu.getItemY(i) + 1);
    }

    @Test
    public void theChatScreenShowsTheRoomsEarlierLinesWithTheirSenderAndALineTyped() {
        SmartFox gil = otherPlayer("gil@example.org", "Gil");
        SFSObject chat = new SFSObject();
        chat.putUtfString("i", "Chat");
        // Gil joins "Chat" with extension "j" and posts two lines before Hal signs up, so Hal's
        // chat screen shows them as earlier lines.
        gil.send(new ExtensionRequest("j", chat));
        gil.send(new PublicMessageRequest("one", null, gil.getRoomByName("Chat")));
        gil.send(new PublicMessageRequest("two", null, gil.getRoomByName("Chat")));
        signUp("hal@example.org", "Hal", "secret1");

        // the online menu's chat item, then the public room in the room picker
        activity.showScreen(Screen.CHAT);
        assertTrue("picker", await(() -> shown(ChatRoomPickerFragment.class) != null));
        ChatRoomPickerFragment picker = shown(ChatRoomPickerFragment.class);
        ListView rooms = picker.getView().findViewById(R.id.catalogList);
        String publicRoom = activity.getString(R.string.public_room_title);
        // Clicks the picker entry whose adapter item equals the localized public room title. If
        // none matches, nothing is clicked and reading the ChatFragment below fails.
        for (int i = 0; i < rooms.getAdapter().getCount(); i++)
            if (publicRoom.equals(rooms.getAdapter().getItem(i)))
                rooms.performItemClick(null, i, i);
        View screen = shown(ChatFragment.class).getView();
        ListView lines = screen.findViewById(R.id.messageList);
        // one player's lines close in time stand in one bubble, under the sender's name
        assertTrue("earlier lines", await(() -> lines.getAdapter().getCount() == 1));
        View earlier = lines.getAdapter().getView(0, null, lines);
        // The two lines are joined with a newline inside one item.
        assertEquals("one\ntwo", ((TextView) earlier.findViewById(R.id.contentText)).getText().toString());
        assertEquals("Gil", ((TextView) earlier.findViewById(R.id.lobby_friend_name)).getText().toString());

        ((EditText) screen.findViewById(R.id.msgField)).setText("hi all");
        click(screen.findViewById(R.id.sendButton));
        // Hal's own line comes back from the server as a second item, separate from Gil's bubble.
        assertTrue("line back", await(() -> lines.getAdapter().getCount() == 2));
        View mine = lines.getAdapter().getView(1, null, lines);
        assertEquals("hi all", ((TextView) mine.findViewById(R.id.contentText)).getText().toString());
        assertEquals("Hal", ((TextView) mine.findViewById(R.id.lobby_friend_name)).getText().toString());
        // the closed picker no longer sizes itself on the window's layout passes
        Object listeners = ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewTreeObserver(), "mOnGlobalLayoutListeners");
        assertFalse(((List<?>) ReflectionHelpers.getField(listeners, "mData")).contains(picker));
    }

    @Test
    public void theConnectingOverlayGoesOnceTheAnswerHasCome() throws InterruptedException {
        signUp("ida@overlay.example.org", "Ida", "secret1");
        // The dealerSeat field gets secret1, the password used at sign-up, and the gameTypeLabel
        // field gets secret2. joinGameButton then submits them.
        activity.showScreen(Screen.EDIT_NAME_AND_PASSWORD);
        assertTrue("editor", await(() -> shown(GameSetupFragment.class) != null));
        GameSetupFragment editor = shown(GameSetupFragment.class);
        ((EditText) editor.getView().findViewById(R.id.dealerSeat)).setText("secret1");
        ((EditText) editor.getView().findViewById(R.id.gameTypeLabel)).setText("secret2");
        editor.getView().findViewById(R.id.joinGameButton).performClick();
        String saved = activity.getString(R.string.androidMessage11);
        // The save is confirmed only when the message dialog shows the androidMessage11 text.
        assertTrue("saved", await(() -> saved.equals(message())));
        shown(StringMessageDialog.class).getView().findViewById(R.id.btn_next).performClick();
        Host.run(300);
        // Once the dialog is dismissed, no connecting overlay may remain over the menu.
        assertNull(shown(ConnectingFragment.class));
        tap(1);
        assertTrue("friendly games", await(() -> shown(RoomListFragment.class) != null));

        // a lost connection resumed: the game loop has had no ping for 30 s and reconnects while
        // the main thread is busy for a moment
        activity.showScreen(Screen.ONLINE_MENU);
        Host.run(300);
        // A zero lastPingTime makes the last ping look long past. Thread.sleep then blocks the
        // test thread for 300 ms while the reconnect starts.
        lobby.lastPingTime = 0;
        Thread.sleep(300);
        assertTrue("connecting", await(() -> shown(ConnectingFragment.class) != null));
        assertTrue("resumed", await(() -> shown(ConnectingFragment.class) == null));
        // Once the overlay has gone, the retry flag must be false again, and the menu must still
        // open the friendly games list.
        assertFalse(lobby.connectionRetrying);
        tap(1);
        assertTrue("friendly games again", await(() -> shown(RoomListFragment.class) != null));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndForgetsTheSavedAccountTheRightOneSavesIt() {
        signUp("ben@example.org", "Ben", "right1");
        signOutAndOpenTheLoginScreen();
        // the list's last row adds an account; then the e-mail and password sign-in
        click(row(1, R.id.nametag));
        click(view(R.id.button));
        ((EditText) view(R.id.textbox_enter_email_option_two)).setText("ben@example.org");
        ((EditText) view(R.id.textbox_enter_password)).setText("wrong1");
        click(view(R.id.button));

        String expected = String.format(activity.getString(R.string.dialogError2), "ben@example.org");
        assertTrue("error shown", await(() -> expected.equals(message())));
        assertFalse(lobby.isLoggedInNonGuest());
        // The failed sign-in leaves the account store empty, so Ben's earlier saved account is
        // gone.
        assertEquals(0, lobby.accountStore.getCount());
        // with no saved account left the screen offers its sign-in choices again
        assertEquals(View.VISIBLE, view(R.id.button).getVisibility());

        // the right password saves the account, whose row then logs in after a sign-out
        click(view(R.id.button));
        ((EditText) view(R.id.textbox_enter_password)).setText("right1");
        click(view(R.id.button));
        assertTrue("saved", await(() -> lobby.isLoggedInNonGuest() && lobby.accountStore.getCount() == 1));
        signOutAndOpenTheLoginScreen();
        // Row 0 is now the account saved with the right password.
        click(row(0, R.id.nametag));
        assertTrue("logged in", await(() -> lobby.isLoggedInNonGuest()));
    }

    @Test
    public void aSavedAccountLogsInWithATapAndItsRemoveButtonAsksAndRemovesIt() {
        signUp("fay@example.org", "Fay", "secret1");
        // Fay signs out before Guy signs up, so both accounts end up saved on the device.
        activity.showScreen(Screen.SIGN_OUT);
        assertTrue("signed out", await(() -> !lobby.connectionOpen));
        signUp("guy@example.org", "Guy", "secret2");
        signOutAndOpenTheLoginScreen();
        assertEquals(View.VISIBLE, view(R.id.list).getVisibility());
        // While saved accounts exist, the list shows and the sign-in button is hidden.
        assertEquals(View.GONE, view(R.id.button).getVisibility());
        // newest first, then the row that adds an account
        assertEquals("Guy", ((TextView) row(0, R.id.nametag)).getText().toString());
        assertEquals("Fay", ((TextView) row(1, R.id.nametag)).getText().toString());

        click(row(0, R.id.remove));
        // The removal goes through only after EntryDialog's OK, and that leaves one account with
        // Fay in row 0.
        click(shown(EntryDialog.class).getView().findViewById(R.id.btn_ok));
        assertEquals(1, lobby.accountStore.getCount());
        assertEquals("Fay", ((TextView) row(0, R.id.nametag)).getText().toString());

        click(row(0, R.id.nametag));
        assertTrue("logged in", await(() -> lobby.isLoggedInNonGuest()));
        assertEquals("Fay", lobby.getPlayerNickname(lobby.getMyUserId()));
    }

    @Test
    public void joinsAnotherPlayersTableWithItsPasswordRulesAndPlayers() {
        SmartFox bob = otherPlayer("bob@example.org", "Bob");
        // The other client's own user name is its numeric user id, which is used below to look up
        // Bob's nickname and seat.
        int bobId = Integer.parseInt(bob.getMySelf().getName());
        Room table = openTable(bob, "Bob's table", "key", 5);
        signUp("cat@example.org", "Cat", "secret1");

        activity.showScreen(Screen.FRIENDLY_GAMES);
        // The table is looked up by id on the lobby's own client, because the table object came
        // from Bob's client. The await ends once the Friendly_Games group list holds it.
        assertTrue("room list", await(() -> shown(RoomListFragment.class) != null
                && lobby.client.getRoomListFromGroup("Friendly_Games").contains(lobby.client.getRoomById(table.getId()))));

        // the table's details with the password field empty: the friends button opens the friends screen
        activity.navigationManager.postAction(Screen.ROOM_DETAILS, lobby.client.getRoomById(table.getId()));
        assertTrue("details", await(() -> shown(RoomFragment.class) != null));
        shown(RoomFragment.class).getView().findViewById(R.id.picture_me).performClick();
        assertTrue("friends", await(() -> shown(FindFriendsFragment.class) != null));

        lobby.joinRoomWithPassword(table.getId(), "wrong");
        // A refused join shows connectError24 formatted with the table's name, and currentRoom
        // stays null.
        String refused = String.format(activity.getString(R.string.connectError24), "Bob's table");
        assertTrue("refused", await(() -> refused.equals(message())));
        assertNull(lobby.currentRoom);

        lobby.joinRoomWithPassword(table.getId(), "key");
        assertTrue("joined", await(() -> lobby.currentRoom != null && shown(RoomFragment.class) != null));
        assertEquals(table.getId(), lobby.currentRoom.getId());
        // the rules come from the table's room variable, the players from its user list
        assertEquals(5, lobby.gameState.pointsToWin);
        assertEquals("Bob", lobby.getPlayerNickname(bobId));
        // Joining the table opens its room screen but not the game, so inGameRoom stays false.
        assertFalse(lobby.inGameRoom);
    }

    @Test
    public void aJoinedTableWithoutRuleSettingsShowsItsPlayers() {
        Room table = openTable(otherPlayer("kay@example.org", "Kay"), "Kay's table", null, 10);
        // a positive "f": the room has no rule settings
        for (GameServer.Table t : GameServer.at(activity.getRemoteConfig().getString("serverURL"), 9933).tables())
            if (t.id == table.getId())
                t.vars.put("f", 1);
        signUp("lea@example.org", "Lea", "secret1");
        lobby.joinRoomWithPassword(table.getId(), null);
        assertTrue("room shown", await(() -> shown(RoomFragment.class) != null));
        // The room screen is expected to list two child views in panel_team_a.
        assertEquals(2, ((ViewGroup) shown(RoomFragment.class).getView().findViewById(R.id.panel_team_a)).getChildCount());
    }

    @Test
    public void joiningMidHandAsksForTheSeatsThenTheWholeState() {
        SmartFox dan = otherPlayer("dan@example.org", "Dan");
        int danId = Integer.parseInt(dan.getMySelf().getName());
        Room table = openTable(dan, "Dan's table", null, 10);
        SFSObject start = new SFSObject();
        start.putInt("i", 0);
        // Dan sends extension "s" with "i" set to 0 on his table before Eve joins, so Eve arrives
        // after it.
        dan.send(new ExtensionRequest("s", start, table));
        signUp("eve@example.org", "Eve", "secret1");
        lobby.joinRoomWithPassword(table.getId(), null);
        assertTrue("joined", await(() -> lobby.currentRoom != null));

        // a move before the seats are known asks for them
        play(dan, table, (byte) 12, (byte) 0, (byte) 1);
        assertTrue("seats", await(() -> lobby.seatUserIds != null));
        assertEquals(danId, lobby.seatUserIds[0]);
        assertFalse(lobby.inGameRoom);

        // the next move asks for the whole state, which starts the game
        play(dan, table, (byte) 12, (byte) 0, (byte) 1);
        assertTrue("game shown", await(() -> lobby.inGameRoom && shown(TableFragment.class) != null));
        assertTrue(activity.gameController instanceof Round);
        assertEquals(danId, lobby.seatUserIds[0]);
    }
}
