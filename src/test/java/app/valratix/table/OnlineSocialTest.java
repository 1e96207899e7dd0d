/*
 * Tests MainActivity's online features against a live server through its LobbyConnection
 * (`lobby`), with a second SmartFox client, `bob`, acting as another player on another device.
 * Each test signs up, opens screens with showScreen, clicks views inside the shown fragments, then
 * polls with Host.await until lobby state or a fragment's view matches. Answers the server sends
 * to bob's client are collected in bobEvents and read back with toBob, so a test can check what
 * the app sent to the others at a table. This class's @After disconnects bob before OnlineApp's
 * @After closes the app's connection.
 */
package app.valratix.table;

import static com.cyvanor.valratix.Host.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ads.audio.GameTableFragment;
import app.ads.audio.Screen;
import app.bitmap.RuleSettings;
import app.bitmap.SaveManager;
import app.bitmap.TableFragment;
import app.ui.AvatarCropFragment;
import app.ui.GameSetupFragment;
import app.ui.InvitationDialog;
import app.ui.LanguagePickerFragment;
import app.ui.LeaderboardFragment;
import app.ui.PlayerPanelView;
import app.ui.PlayerSeatFragment;
import app.ui.RoomFragment;
import app.ui.StringMessageDialog;

import com.cyvanor.valratix.Host;
import com.cyvanor.valratix.OnlineApp;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.AvatarPickerFragment;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.requests.ExtensionRequest;

/** The online profile, friends, leaderboard, chat templates and voice through MainActivity's LobbyConnection. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class OnlineSocialTest extends OnlineApp {
    /**
     * Stays null in tests that never call bob(), which is why disconnect checks it.
     */
    private SmartFox bob;
    /**
     * The numeric user id, parsed from the name the server gives bob's logged-in user. It is
     * compared against sender ids and passed as the target of the user menu.
     */
    private int bobId;
    /** The extension answers and invitation replies that reach Bob's client. */
    private final List<BaseEvent> bobEvents = new CopyOnWriteArrayList<>();

    @After
    public void disconnect() {
        if (bob != null)
            bob.disconnect();
    }

    /** Bob plays on a client of his own, as on another device: signs up and logs in. */
    private void bob(String email) {
        // A fresh client is made on each call. Both listeners are added before the sign-up, so
        // answers that arrive during login are also recorded.
        bob = new SmartFox();
        // Only extension responses and invitation replies are kept. Every other event type goes
        // unrecorded.
        bob.addEventListener("extensionResponse", bobEvents::add);
        bob.addEventListener("invitationReply", bobEvents::add);
        Host.signUp(bob, activity, email, "Bob");
        // Relies on the server naming each user by a numeric id; any other name makes parseInt
        // throw NumberFormatException.
        bobId = Integer.parseInt(bob.getMySelf().getName());
    }

    /**
     * Returns null while no StringMessageDialog has a view, so await keeps polling instead of
     * failing.
     */
    private String message() {
        StringMessageDialog dialog = shown(StringMessageDialog.class);
        return dialog == null ? null : ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString();
    }

    /** The params of the latest answer cmd that reached Bob, or null. */
    private ISFSObject toBob(String cmd) {
        // The loop keeps overwriting found, so the last matching event wins. For example, with two
        // "t" answers the second one's params are returned.
        ISFSObject found = null;
        // bobEvents is a CopyOnWriteArrayList, so this loop walks a snapshot and events the client
        // adds meanwhile raise no ConcurrentModificationException.
        for (BaseEvent event : bobEvents)
            if (cmd.equals(event.getArguments().get("cmd")))
                found = (ISFSObject) event.getArguments().get("params");
        return found;
    }

    /** Signs up through the sign-up dialog's call and waits for the online menu. */
    private void signUp(String email, String nickname, String password) {
        // lobby.signUp returns before the server answers. The wait needs both a non-guest login
        // and the player panel, for about five seconds at most.
        lobby.signUp(email, nickname, password);
        assertTrue("logged in", await(() -> lobby.isLoggedInNonGuest() && shown(PlayerPanelView.class) != null));
    }

    private Room openBobsTable(String name) {
        // "n" carries the table name and "u" the current SaveManager.rules serialized by
        // RuleSettings, sent as extension command "m".
        SFSObject table = new SFSObject();
        table.putUtfString("n", name);
        table.putByteArray("u", new RuleSettings(SaveManager.rules).toBytes());
        bob.send(new ExtensionRequest("m", table));
        // Looks the room up by name on bob's client; callers use only its id.
        return bob.getRoomByName(name);
    }

    /** Bob opens a table, the app's player signs up and joins it. */
    private Room joinBobsTable(String name, String email) {
        // The room id comes from bob's side, so the table is opened before the app's player signs
        // up and joins it.
        Room room = openBobsTable(name);
        signUp(email, "Ann", "secret1");
        // The null stands for no password.
        lobby.joinRoomWithPassword(room.getId(), null);
        assertTrue("joined", await(() -> lobby.currentRoom != null && shown(RoomFragment.class) != null));
        return room;
    }

    @Test
    public void profileChangesTheNicknameAndThePasswordOfTheNextLogin() {
        signUp("amy@social.example.org", "Amy", "secret1");
        // One screen serves both the rename and the password change.
        activity.showScreen(Screen.EDIT_NAME_AND_PASSWORD);
        assertTrue("profile", await(() -> shown(GameSetupFragment.class) != null));
        GameSetupFragment profile = shown(GameSetupFragment.class);
        ((EditText) profile.getView().findViewById(R.id.gameOptions)).setText("Annie");
        profile.getView().findViewById(R.id.createGameButton).performClick();
        // The rename counts as done only once the lobby reports the new nickname for the player's
        // own id.
        assertTrue("renamed", await(() -> "Annie".equals(lobby.getPlayerNickname(lobby.getMyUserId()))));

        activity.showScreen(Screen.EDIT_NAME_AND_PASSWORD);
        assertTrue("profile again", await(() -> shown(GameSetupFragment.class) != null));
        profile = shown(GameSetupFragment.class);
        ((EditText) profile.getView().findViewById(R.id.dealerSeat)).setText("secret1");
        ((EditText) profile.getView().findViewById(R.id.gameTypeLabel)).setText("secret2");
        profile.getView().findViewById(R.id.joinGameButton).performClick();
        // Success shows androidMessage11 in a StringMessageDialog.
        assertTrue("changed", await(() -> activity.getString(R.string.androidMessage11).equals(message())));

        activity.showScreen(Screen.SIGN_OUT);
        assertTrue("signed out", await(() -> !lobby.connectionOpen));
        // Logging in again with secret2 after signing out proves that the server stored the new
        // password.
        lobby.loginWithEmail("amy@social.example.org", "secret2");
        assertTrue("new password", await(() -> lobby.isLoggedInNonGuest() && shown(PlayerPanelView.class) != null));
        // The nickname also survives a new session.
        assertEquals("Annie", lobby.getPlayerNickname(lobby.getMyUserId()));
    }

    @Test
    public void addsAFriendAndADeclinedInvitationReachesTheInviter() {
        bob("boris@social.example.org");
        signUp("ada@social.example.org", "Ada", "secret1");
        // Kept here because the invitation below needs the app player's id as its invitee.
        int annId = lobby.getMyUserId();
        // the player menu of Bob, as a tap on his name opens it
        activity.showScreenWithCode(Screen.USER_MENU, bobId);
        assertTrue("menu", await(() -> shown(PlayerSeatFragment.class) != null));
        // The friend-add entry of that menu targets bobId.
        shown(PlayerSeatFragment.class).getView().findViewById(R.id.click_friend_add).performClick();
        assertTrue("friend", await(() -> lobby.isBuddyNotBlocked(bobId)));

        // Bob invites Ada to his table as the app's invite does; Ada declines
        SFSObject invite = new SFSObject();
        // "i" is the invitee's id and "d" the id of the table bob just opened, sent as extension
        // command "i".
        invite.putInt("i", annId);
        invite.putInt("d", openBobsTable("Boris's table").getId());
        bob.send(new ExtensionRequest("i", invite));
        assertTrue("invitation", await(() -> shown(InvitationDialog.class) != null));
        // btn_cancel declines the invitation.
        shown(InvitationDialog.class).getView().findViewById(R.id.btn_cancel).performClick();
        assertTrue("reply", await(() -> bobEvents.stream().anyMatch(e -> e.getType().equals("invitationReply"))));
        // findFirst takes the earliest reply that reached bob.
        BaseEvent reply = bobEvents.stream().filter(e -> e.getType().equals("invitationReply")).findFirst().get();
        // The invitee comes back as a User whose name is the id string, so annId is compared as
        // text.
        assertEquals("" + annId, ((User) reply.getArguments().get("invitee")).getName());
        // By this assertion, a declined invitation arrives with reply code 1.
        assertEquals(1, reply.getArguments().get("reply"));
    }

    /** The rank and the name on each row of the leaderboard's list, as "rank name". */
    private List<String> leaderboardRows(ListView list) {
        // Each row comes from the adapter with a null convertView, so rows that are not on screen
        // are rendered too. For example, rank 7 with name Alf gives "7 Alf".
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txRank)).getText() + " " + ((TextView) row.findViewById(R.id.lobby_friend_name)).getText());
        }
        return rows;
    }

    @Test
    public void leaderboardRanksThePlayersAndPagesOnWhileScrolled() {
        bob("bert@social.example.org");
        signUp("alf@social.example.org", "Alf", "secret1");
        activity.showScreen(Screen.LEADERBOARD);
        // leaderboardPage > 0 waits until the board's data has come in.
        assertTrue("leaderboard", await(() -> shown(LeaderboardFragment.class) != null && lobby.leaderboardPage > 0));
        View board = shown(LeaderboardFragment.class).getView();
        ListView list = board.findViewById(R.id.listview);
        // leaderboardPage is the player count that the title reports and the full list must reach.
        int players = lobby.leaderboardPage;
        assertEquals(String.format(activity.getString(R.string.rating_leaderboard_no_gamefound), "" + players),
                ((TextView) board.findViewById(R.id.title)).getText().toString());
        // the players who signed up last, at one rating, come last: the user scrolls down to them
        for (int i = 0; i < 10 && list.getCount() < players; i++) {
            list.setSelection(list.getCount() - 1);
            Host.run(300);
        }
        List<String> rows = leaderboardRows(list);
        assertEquals(players, rows.size());
        // The last two rows hold the two newest sign-ups, bob ahead of Alf. For example, with 12
        // players they read "11 Bob" and "12 Alf".
        assertEquals(Arrays.asList((players - 1) + " Bob", players + " Alf"), rows.subList(players - 2, players));
    }

    @Test
    public void aPickedChatTemplateReachesTheOthersAtTheTableAndTheirsShowsInTheChat() {
        bob("bo@social.example.org");
        Room table = joinBobsTable("Bo's table", "abe@social.example.org");
        activity.showScreen(Screen.CHAT_TEMPLATES);
        assertTrue("templates", await(() -> shown(LanguagePickerFragment.class) != null));
        // The template phrases are listed in the languagesList view.
        ListView list = shown(LanguagePickerFragment.class).getView().findViewById(R.id.languagesList);
        // a friendly table can be neither locked nor closed to spectators
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            assertFalse(Arrays.asList(activity.getString(R.string.chatDialogItemLock10), activity.getString(R.string.chatDialogItemLock11))
                    .contains(list.getAdapter().getItem(i)));
        // The first template is picked, and its text is kept for comparison at both ends.
        String picked = (String) list.getAdapter().getItem(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The pick reaches bob as "t" with the sender's id under "i" and a byte index under "d".
        assertTrue("template", await(() -> toBob("t") != null));
        assertEquals(lobby.getMyUserId(), (int) toBob("t").getInt("i"));
        byte code = toBob("t").getByte("d");
        // The byte indexes the pauseEvents string array. For example, code 0 must give the same
        // phrase as item 0.
        assertEquals(picked, activity.getResources().getStringArray(R.array.pauseEvents)[code]);

        // Bob picks the same phrase: the app adds it to the table's chat as Bob's line
        SFSObject template = new SFSObject();
        template.putByte("d", code);
        // Sent with the room as target, so the server relays it to the others at that table.
        bob.send(new ExtensionRequest("t", template, table));
        // The table's chat state is looked up by the room name.
        SyncState chat = lobby.getRoomState("Bo's table");
        // The line must be a RecordHeader carrying bob's id as senderId and the picked phrase as
        // text.
        assertTrue("line", await(() -> chat.entries.stream().anyMatch(e -> e instanceof RecordHeader
                && ((RecordHeader) e).senderId == bobId && picked.equals(((RecordHeader) e).text))));
    }

    @Test
    public void aVoiceMessageReachesTheOthersAtTheTableAndTheirsPlaysAtTheSpeakersSeat() {
        bob("bill@social.example.org");
        Room table = joinBobsTable("Bill's table", "ava@social.example.org");
        SFSObject start = new SFSObject();
        // Command "s" with "i" set to 0 starts the game at the table. The test waits for the game
        // room flag and the TableFragment.
        start.putInt("i", 0);
        bob.send(new ExtensionRequest("s", start, table));
        assertTrue("game shown", await(() -> lobby.inGameRoom && shown(TableFragment.class) != null));

        // the recorder writes no file on this host: the clip goes out as SoundManager sends it
        byte[] clip = {1, 2, 3, 4};
        // 1200 is the clip's length in milliseconds and reaches bob as "t". The bytes arrive under
        // "d" and the sender's id under "i".
        lobby.sendVoiceClip(clip, 1200);
        assertTrue("voice", await(() -> toBob("v") != null));
        assertEquals(lobby.getMyUserId(), (int) toBob("v").getInt("i"));
        assertEquals(1200, (int) toBob("v").getInt("t"));
        assertArrayEquals(clip, toBob("v").getByteArray("d"));

        // Bob's clip plays at his seat (seat 0, which Ann at seat 1 sees as 3), and the table shows it speaking for its length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        SFSObject voice = new SFSObject();
        voice.putByteArray("d", clip);
        voice.putInt("t", 60000);
        // The "t" of 60000 matches the duration reported above.
        bob.send(new ExtensionRequest("v", voice, table));
        // Index 3 is bob's seat as the app's player sees it, and "chat_on" marks it as speaking.
        assertTrue("playing", await(() -> "chat_on".equals(activity.gameController.labels[3])));
        // The time left to speak must have started and may have counted down, so it lies in
        // 1..60000.
        int left = activity.gameController.scoreValues[3];
        assertTrue("speaking for " + left + " ms", left > 0 && left <= 60000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPhotoIsTurnedAsItsExifSaysThoughTheProviderHandsItOutInPieces() throws IOException {
        // a 200 x 100 photo, red left and blue right, with a 4 KB EXIF block whose orientation 6
        // turns it a quarter clockwise: red then lies on top
        int[] pixels = new int[200 * 100];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = i % 200 < 100 ? Color.RED : Color.BLUE;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 100 keeps JPEG artifacts small enough for the colour check at the end.
        Bitmap.createBitmap(pixels, 200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // The size is 2 bytes of SOI, plus an APP1 segment of 4096 bytes that counts its own
        // length field (so it ends at offset 4100), plus the JPEG without its 2-byte SOI, giving
        // 4098 + size. Inside the segment, "MM" marks a big-endian TIFF header, the IFD starts at
        // offset 8, and its single entry is tag 0x112, type 3 (short), count 1, value 6. The rest
        // of the block stays zero.
        ByteBuffer file = ByteBuffer.allocate(4098 + jpeg.size()).putShort((short) 0xFFD8).putShort((short) 0xFFE1).putShort((short) 4096)
                .put("Exif\0\0MM\0*".getBytes()).putInt(8).putShort((short) 1).putShort((short) 0x112).putShort((short) 3).putInt(1).putShort((short) 6);
        // Skips the zero padding to the end of the APP1 segment.
        file.position(4100);
        // Starting at offset 2 drops the encoder's own SOI, so the file carries only the one
        // written above.
        file.put(jpeg.toByteArray(), 2, jpeg.size() - 2);
        Uri uri = Uri.parse("content://photos/1");
        // the provider hands the file out at most 1000 bytes a read
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(file.array()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Each read returns at most 1000 bytes, so a decoder that reads only once would
                // see part of the file.
                return super.read(b, off, Math.min(len, 1000));
            }
        });
        AvatarPickerFragment.openImagePicker(activity);
        // The picker's result is fed back as RESULT_OK carrying the photo's uri.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        // The crop screen's private bitmap field is read by reflection to confirm that decoding
        // finished.
        assertTrue("loaded", await(() -> activity.layoutManager.currentScreen instanceof AvatarCropFragment
                && ReflectionHelpers.getField(activity.layoutManager.currentScreen, "bitmap") != null));
        GameTableFragment crop = activity.layoutManager.currentScreen;
        // A margin of 2 units scaled for a 480-high screen.
        int margin = GameTableFragment.scaleForScreen(2, 480);
        // Taps the centre of the round button that sits in the table area's bottom-right corner,
        // inset by that margin.
        Host.tap(activity.screenController, GameTableFragment.tableRight - margin - crop.getRoundButtonWidth() / 2,
                GameTableFragment.tableBottom - margin - crop.getRoundButtonHeight() / 2);
        // not signed in: the square cut from the middle is kept for the login, red on top
        assertTrue("kept", await(() -> lobby.pendingPhoto != null));
        Bitmap avatar = BitmapFactory.decodeByteArray(lobby.pendingPhoto, 0, lobby.pendingPhoto.length);
        // The pixel sits 5 px in from the top-right corner. After the quarter turn, the left red
        // half lies on top.
        int corner = avatar.getPixel(avatar.getWidth() - 5, 5);
        // The loose bounds leave room for JPEG colour drift.
        assertTrue(Integer.toHexString(corner), Color.red(corner) > 200 && Color.blue(corner) < 60);
    }
}
