/*
 * Tests moderation, the rated and chat room pickers, and the minimum-version check through the
 * activity's lobby connection against a game server. A second SmartFox client plays another device
 * and records its adminMessage, connectionLost and loginError events as strings in received, which
 * the tests await. Tests switch server behaviour with the GameServer.MODERATORS and MIN_VERSION
 * system properties. The @After method clears both properties and disconnects the second client.
 * Helpers wait for fragments, tap online menu items and open a player's menu by user id.
 */
package app.valratix.table;

import static com.cyvanor.valratix.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ads.audio.Screen;
import app.ui.ChatDialog;
import app.ui.ChatRoomPickerFragment;
import app.ui.DurationDialog;
import app.ui.InfoDialog;
import app.ui.PlayerActionDialog;
import app.ui.PlayerPanelView;
import app.ui.PlayerSeatFragment;
import app.ui.RatedRoomsFragment;
import app.ui.RoomDialog;
import app.ui.StartRatedGameDialog;
import app.ui.TableFragment;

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

import sfs2x.client.SmartFox;
import sfs2x.client.entities.Room;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.util.ConfigData;
import sfs2x.client.util.PasswordUtil;

/** Moderation, the room choices and the update check through MainActivity's LobbyConnection and the game server it reaches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class OnlineModerationTest extends OnlineApp {
    private SmartFox other;
    /** What reached the other player: the event type with its message, reason or error code. */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @After
    public void disconnect() {
        // Clearing both properties keeps one test's moderator list or version floor out of the
        // next test.
        System.clearProperty(GameServer.MODERATORS);
        System.clearProperty(GameServer.MIN_VERSION);
        if (other != null)
            other.disconnect();
    }

    private <T extends Fragment> View viewOf(Class<T> type) {
        // The failure message names the fragment type that never appeared.
        assertTrue(type.getSimpleName() + " shown", await(() -> shown(type) != null));
        return shown(type).getView();
    }

    private void awaitOnlineMenu() {
        // Reads the current screen from layoutManager instead of the fragment manager, because the
        // online menu is a PlayerPanelView drawn on the game surface.
        assertTrue("logged in", await(() -> lobby.isLoggedInNonGuest() && activity.layoutManager.currentScreen instanceof PlayerPanelView));
    }

    /** Taps item i of the online menu on the game surface, once the game loop has laid it out. */
    private void tap(int i) {
        // The 300 ms run comes first so that the menu's item positions are laid out before they
        // are read. The tap then goes to screenController.
        Host.run(300);
        PlayerPanelView menu = (PlayerPanelView) activity.layoutManager.currentScreen;
        Host.tap(activity.screenController, menu.getItemX(i) + 1, menu.getItemY(i) + 1);
    }

    /** Opens the player's menu, as a tap on the player does. */
    private View playerMenu(int userId) {
        activity.showScreenWithCode(Screen.USER_MENU, userId);
        return viewOf(PlayerSeatFragment.class);
    }

    /** Another player on a client of its own, as on another device, whose events are kept in received. */
    private SmartFox otherPlayer(String email, String nickname) {
        other = new SmartFox();
        // Each event becomes "type value", where the value is the message, else the reason, else
        // the error code. For example, a connectionLost with reason "kick" and no message becomes
        // "connectionLost kick".
        for (String type : new String[] {"adminMessage", "connectionLost", "loginError"})
            other.addEventListener(type, event -> {
                Map<String, Object> args = event.getArguments();
                received.add(type + " " + args.getOrDefault("message", args.getOrDefault("reason", args.get("errorCode"))));
            });
        Host.signUp(other, activity, email, nickname);
        return other;
    }

    private void logIn(String email, String password) {
        ConfigData config = new ConfigData();
        config.setHost(activity.getRemoteConfig().getString("serverURL"));
        config.setPort(9933);
        // Reconnects the other client to serverURL on port 9933 and logs in to the "Valratix"
        // zone. Callers pass the password already hashed with PasswordUtil.MD5Password.
        other.connect(config);
        other.send(new LoginRequest(email, password, "Valratix"));
    }

    @Test
    public void aModeratorNamedInTheSettingSeesTheAdminButtonsAndReachesThePlayerAPlainPlayerCannot() {
        SmartFox ivy = otherPlayer("ivy@example.org", "Ivy");
        int ivyId = Integer.parseInt(ivy.getMySelf().getName());
        SFSObject photo = new SFSObject();
        photo.putByteArray("a", new byte[] {1, 2, 3});
        // Ivy sets a photo with extension "a" and a three-byte array, then joins "Chat" so Max can
        // find her there.
        ivy.send(new ExtensionRequest("a", photo));
        SFSObject chat = new SFSObject();
        chat.putUtfString("i", "Chat");
        ivy.send(new ExtensionRequest("j", chat));

        // a plain player: no admin buttons, and the same requests change nothing
        lobby.signUp("max@example.org", "Max", "secret1");
        awaitOnlineMenu();
        lobby.sendPlayerStatusOf("Chat");
        // Ivy becomes known to Max's client only after the status request for "Chat" is answered.
        assertTrue("Ivy seen", await(() -> lobby.client.getUserManager().getUserByName("" + ivyId) != null));
        View plainMenu = playerMenu(ivyId);
        assertEquals(View.GONE, plainMenu.findViewById(R.id.click_dialog_bannissement).getVisibility());
        // Ivy shows her photo and is not marked: the menu offers to mark her, not to unmark her
        assertEquals(View.VISIBLE, plainMenu.findViewById(R.id.click_watch_put).getVisibility());
        assertEquals(View.GONE, plainMenu.findViewById(R.id.click_watch_remove).getVisibility());
        plainMenu.findViewById(R.id.click_watch_put).performClick();
        assertTrue(lobby.isPlayerMarked(ivyId));
        // As a plain player, Max calls every admin request directly. Ivy stays connected and keeps
        // her photo, so the server ignored them.
        lobby.sendAdminMessageTo(ivyId, "plain");
        lobby.sendAdminRemoveAvatar(ivyId, true);
        lobby.kickUser(ivyId);
        lobby.adminBan(ivyId, 1, false);
        lobby.adminDeleteAccount(ivyId);
        assertTrue(ivy.isConnected());
        assertTrue("photo kept", lobby.hasPlayerPhoto(ivyId));

        // named a moderator, the same player signs in again
        System.setProperty(GameServer.MODERATORS, "max@example.org");
        activity.showScreen(Screen.SIGN_OUT);
        assertTrue("signed out", await(() -> !lobby.connectionOpen));
        lobby.loginWithEmail("max@example.org", "secret1");
        awaitOnlineMenu();
        assertTrue(lobby.isModeratorUser());
        lobby.sendPlayerStatusOf("Chat");
        assertTrue("Ivy seen", await(() -> lobby.client.getUserManager().getUserByName("" + ivyId) != null));
        View menu = playerMenu(ivyId);
        for (int button : new int[] {R.id.click_admin_ban_details, R.id.click_dialog_bannissement, R.id.click_admin_find_by_ip, R.id.click_admin_remove_avatar})
            assertEquals(View.VISIBLE, menu.findViewById(button).getVisibility());

        menu.findViewById(R.id.click_admin_find_by_ip).performClick();
        View message = viewOf(ChatDialog.class);
        ((EditText) message.findViewById(R.id.edit)).setText("Mind your words");
        message.findViewById(R.id.ok).performClick();
        assertTrue("message", await(() -> received.contains("adminMessage Mind your words")));
        // The message Max sent before he was a moderator never reached Ivy.
        assertFalse(received.contains("adminMessage plain"));

        playerMenu(ivyId).findViewById(R.id.click_admin_remove_avatar).performClick();
        viewOf(PlayerActionDialog.class).findViewById(R.id.btn_ok).performClick();
        assertTrue("photo gone", await(() -> !lobby.hasPlayerPhoto(ivyId)));
        // Ivy's own user variable "a" is now 0 on her client.
        assertEquals(0, (int) ivy.getMySelf().getVariable("a").getIntValue());

        playerMenu(ivyId).findViewById(R.id.click_admin_ban_details).performClick();
        viewOf(PlayerActionDialog.class).findViewById(R.id.btn_ok).performClick();
        assertTrue("kicked", await(() -> received.contains("connectionLost kick")));

        // Ivy was kicked, so she logs in again before the ban can reach her as connectionLost ban.
        logIn("ivy@example.org", PasswordUtil.MD5Password("pass"));
        playerMenu(ivyId).findViewById(R.id.click_dialog_bannissement).performClick();
        viewOf(DurationDialog.class).findViewById(R.id.btn_ok).performClick();
        assertTrue("banned", await(() -> received.contains("connectionLost ban")));

        // the dialog of the admins' delete button
        activity.showScreenWithCode(Screen.DIALOG_ADMIN_DELETE_PLAYER, ivyId);
        viewOf(PlayerActionDialog.class).findViewById(R.id.btn_ok).performClick();
        // The account was deleted, so this login ends in loginError with code 2.
        logIn("ivy@example.org", PasswordUtil.MD5Password("pass"));
        assertTrue("account gone", await(() -> received.contains("loginError 2")));
    }

    @Test
    public void ratedGamesAndTheChatOfferTheirRoomsToChooseFrom() {
        lobby.signUp("joy@example.org", "Joy", "secret1");
        awaitOnlineMenu();

        tap(0);
        // StartRatedGameDialog's next button leads to the rated room list, which must list two
        // rooms.
        viewOf(StartRatedGameDialog.class).findViewById(R.id.btn_next).performClick();
        ListView rated = viewOf(RatedRoomsFragment.class).findViewById(R.id.gridRoomList);
        assertTrue("rated rooms", await(() -> rated.getAdapter().getCount() == 2));
        // a rated room's lobby: with no current room left, the back key leaves it for the online menu
        rated.performItemClick(null, 0, 0);
        viewOf(RoomDialog.class).findViewById(R.id.btn_join).performClick();
        viewOf(TableFragment.class);
        Room joined = lobby.currentRoom;
        // currentRoom is cleared so that the back key leaves the rated room for the online menu.
        // The check then expects the joined room to no longer be joined.
        lobby.currentRoom = null;
        activity.onBackPressed();
        assertTrue("left", await(() -> !joined.isJoined() && activity.layoutManager.currentScreen instanceof PlayerPanelView));

        activity.showScreen(Screen.ONLINE_MENU);
        awaitOnlineMenu();
        // Item 4 of the online menu opens the chat room picker, which offers two rooms.
        tap(4);
        ListView chats = viewOf(ChatRoomPickerFragment.class).findViewById(R.id.catalogList);
        assertEquals(2, chats.getAdapter().getCount());
    }

    @Test
    public void aLoginBelowTheServersMinimumVersionShowsTheUpdateDialog() {
        // Sets the server's minimum one above the app's version code, e.g. 41 when getVersionCode
        // returns 40, so the login is refused.
        System.setProperty(GameServer.MIN_VERSION, "" + (activity.gameManager.getVersionCode() + 1));
        lobby.loginWithEmail("kim@example.org", "secret1");
        View update = viewOf(InfoDialog.class);
        // The update dialog shows the camsuccess string in its infoLabel, and the user stays
        // logged out.
        assertEquals(activity.getString(R.string.camsuccess), ((TextView) update.findViewById(R.id.infoLabel)).getText().toString());
        assertFalse(lobby.isLoggedInNonGuest());
    }
}
