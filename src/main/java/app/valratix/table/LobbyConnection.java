/*
 * Maintains one SmartFox client session for the game's lobby and tables: it opens the connection,
 * performs the layered login, routes every server event and extension command to a handler, and
 * keeps lobby, chat, seat and game flags in fields that the activity and screens read. A
 * connection starts in connectWithSettings, continues through onConnected (and onCryptoInit when
 * SSL is on) into retryLogin, and ends in onLogin. An anonymous guest login comes first; loginStep
 * then decides which credential, registration, reset or auth request follows. Most handlers
 * dereference pendingLogin, currentRoom or mainActivity.gameController without checks, so a login
 * record, a joined room and a game controller must exist before the events that use them arrive.
 */
package app.valratix.table;

import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Base64;

import app.ads.audio.GameTableFragment;
import app.ads.audio.MainMenuScreen;
import app.ads.audio.Screen;
import app.bitmap.Constants;
import app.bitmap.RuleSettings;
import app.bitmap.SaveManager;
import app.bitmap.Round;
import app.ui.ChatFragment;
import app.ui.LoginFragment;
import app.ui.PlayerPanelView;
import app.ui.RoomFragment;
import app.ui.TableFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.util.Hex;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.EmulatorDetector;
import com.cyvanor.valratix.utils.AvatarPickerFragment;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.SFSRoom;
import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;
import sfs2x.client.requests.AdminMessageRequest;
import sfs2x.client.requests.BaseRequest;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.IRequest;
import sfs2x.client.requests.KickUserRequest;
import sfs2x.client.requests.LeaveRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.LogoutRequest;
import sfs2x.client.requests.MessageRecipientMode;
import sfs2x.client.requests.PrivateMessageRequest;
import sfs2x.client.requests.PublicMessageRequest;
import sfs2x.client.requests.SubscribeRoomGroupRequest;
import sfs2x.client.requests.UnsubscribeRoomGroupRequest;
import sfs2x.client.requests.buddylist.AddBuddyRequest;
import sfs2x.client.requests.buddylist.BlockBuddyRequest;
import sfs2x.client.requests.buddylist.RemoveBuddyRequest;
import sfs2x.client.requests.game.InvitationReplyRequest;
import sfs2x.client.util.ConfigData;
import sfs2x.client.util.PasswordUtil;
import sfs2x.client.util.SFSErrorCodes;

/**
 * Registered by initClient as the listener for every event type it subscribes, and used as the
 * success and failure listener for the task started in checkGooglePlay.
 */
public class LobbyConnection implements IEventListener, OnFailureListener, OnSuccessListener {

	/**
	 * Held only while the Friendly_Games group subscription requested by handleInvitation is in
	 * flight; onRoomGroupSubscribe shows it and then clears it.
	 */
	private Invitation pendingInvitation;
	/**
	 * Account record being logged in. Every send* login method replaces it, and many handlers read
	 * it without a null check, so a login must have been started before they run.
	 */
	public PlayerRecord pendingLogin;
	/**
	 * Created fresh on each non-guest login. It holds user ids that onBuddyAdd must turn into
	 * blocks once the matching add request completes.
	 */
	SortedSet blockedIds;
	public Room currentRoom;
	/**
	 * Seat user ids taken from the "o" command; only the first four ids are copied. A value of -1
	 * marks an empty seat, as isSeatEmpty and clearSeat expect.
	 */
	public int[] seatUserIds;
	/**
	 * Filled from the optional "C" array of the "o" command. Each value is replayed through
	 * applyGameFlag when full game state arrives, so every value must be a negative action code.
	 */
	public int[] spectatorIds;
	/**
	 * This flag and the five below it are reset by resetGameState each time a non-chat room is
	 * joined.
	 */
	public boolean gameStarted;
	public boolean inGameRoom;
	public boolean joiningRoom;
	public boolean gameLocked;
	public boolean gamePaused;
	public boolean spectatorMode;
	/**
	 * Set on every connect and cleared by joinRatedRoom, so repeated taps start only one rated
	 * join until the next onConnected.
	 */
	public boolean ratedLookupAllowed;
	/**
	 * Raw game message byte arrays queued while already inside a game and not resyncing; the list
	 * is replaced on each room join.
	 */
	public ArrayList pendingGameMessages;
	protected RuleSettings gameState;
	public String infoText;
	/**
	 * Requests held back while a started game is not in an active state; flushPendingRequests
	 * sends them in insertion order.
	 */
	public ArrayList pendingRequests;
	public boolean leaderboardRequested;
	public boolean leaderboardEnd;
	/**
	 * Server snapshot time from the last leaderboard page, echoed in later page requests so every
	 * page comes from the same ranking.
	 */
	private long leaderboardTime;
	/**
	 * Rank index of the first cached leaderboard entry, or -1 when the cache is empty.
	 */
	public int leaderboardIndex;
	public int leaderboardPage;
	/**
	 * Login mode: 1 credential login, 2 registration, 3 password reset, 4 auth request, 5 after
	 * disconnectClient. After each guest login, onLogin reads it to pick the next request.
	 */
	private int loginStep;
	public SmartFox client;
	private String deviceId;
	private String pendingUsername;
	/**
	 * Current verification step; 0 means idle. showConnectError maps steps 2, 3 and 4 to messages,
	 * and most completion paths set it back to 0.
	 */
	private int connectStep;
	public boolean connectionOpen;
	public boolean connectionRetrying;
	/**
	 * Position in the sorted room list during a moderator chat search. startChatSearch sets it to
	 * -1 so the first pre-increment yields 0.
	 */
	private int chatSearchIndex;
	public boolean canReconnect;
	/**
	 * Id of the room whose history the moderator search is currently reading.
	 */
	private int currentRoomId;
	public boolean sslEnabled;
	/**
	 * True when the searched room had to be joined just for the search, so it is left again after
	 * its history arrives.
	 */
	private boolean joinPending;
	public boolean sslFallback;
	/**
	 * True when the search had to subscribe the Rated_Games group itself; the group is then
	 * unsubscribed when the search ends.
	 */
	private boolean subscribeRatedAfter;
	public boolean roomPrivate;
	public boolean allowsPrivateMessages;
	public boolean allowsInvites;
	/**
	 * Public chat access: 2 drops all public messages, 1 keeps only game-room messages, and 0 is
	 * the only value that accepts room history from handleRoomMessage.
	 */
	public int roomAccess;
	/**
	 * Mode 2 refuses all private messages and mode 1 accepts only non-blocked buddies;
	 * onPrivateMessage and canSendPrivateMessage use the same rule.
	 */
	public int privateMessageMode;
	public int inviteMode;
	/**
	 * Refreshed on connect, resume and every ping; checkConnection treats more than 30 s without a
	 * refresh as a dead link.
	 */
	public long lastPingTime;
	/**
	 * Non-zero while a connect attempt is pending. It stops connectToServer from starting a second
	 * attempt and lets checkConnection time the attempt out after 60 s.
	 */
	private long connectStartTime;
	/**
	 * Photo bytes uploaded, and decoded into the local cache, right after the next non-guest
	 * login; then cleared.
	 */
	public byte[] pendingPhoto;
	/**
	 * Set by explicit join, create and seat requests. It decides whether the first full game state
	 * vibrates and whether decrementStats is skipped.
	 */
	private boolean expectingGameJoin;
	/**
	 * Set by sendSeatRequest so that the next game message is processed as full state instead of
	 * being queued, and the join feedback is suppressed.
	 */
	private boolean gameResync;
	/**
	 * New password hash kept until the "p" response confirms the change.
	 */
	private String pendingText;
	/**
	 * Chooses port 9933 when true and 9930 when false. It also chooses how checkConnection drops a
	 * silent link, and saveState persists it.
	 */
	public boolean useDefaultPort = true;
	public boolean canRetryLogin = true;
	public boolean sslContextInstalled = false;
	/**
	 * True while login data lacked "t"; tryChangeState refuses to start any step while it is set.
	 */
	private boolean waitingForTable = false;
	private boolean canJoinGame = true;
	/**
	 * Defaults that onLogin overwrites from "rn" and "ra", using 0 when a key is absent.
	 */
	public int minPlayersRequired = 10;
	public int maxPlayersRequired = 50;
	/**
	 * Non-zero while a moderator chat search runs; it holds the user id whose private tab collects
	 * the results.
	 */
	public int chatRoomId = 0;

	MainActivity mainActivity;
	public AvatarBinder avatarBinder;
	public UserCache userDirectory;
	public AchievementTracker achievementTracker;
	public ProfileManager accountStore;
	/**
	 * Per-room SyncState keyed by room name, created lazily by getRoomState and dropped when the
	 * local user leaves that room.
	 */
	private final HashMap syncStates;
	/**
	 * Private chat tabs keyed by the other user's id, each holding an ItemBatch. Callers lock the
	 * map itself while they create or read tabs.
	 */
	public HashMap chatTabs;
	/**
	 * User ids received with the "G" command; an id is removed when that user enters the current
	 * rated room. joinRatedRoom empties it.
	 */
	public SortedSet blockedRoomSet;
	/**
	 * User ids in rank order starting at leaderboardIndex. Both readers and writers lock this
	 * list.
	 */
	public final List leaderboardEntries;

	static public boolean isChatRoom(Room room) {

		// Null-safe, so callers may pass the result of a room lookup by name directly.
		return room != null && (room.getName().equals("Chat") || room.getGroupId().equals("Chats"));

	}

	public static double getUserRating(User user) {

		// The "r" variable stores the rating multiplied by 100; for example 153250 becomes 1532.5.
		// Throws if the variable is missing.
		return user.getVariable("r").getIntValue() / 100d;

	}

	public static String getUserNickname(User user) {

		return user.getVariable("n").getStringValue();

	}

	public static int getUserId(User user) {

		// User names are decimal ids; a non-numeric name throws NumberFormatException, which
		// dispatch then swallows.
		return Integer.parseInt(user.getName());

	}

	/**
	 * Registers localized texts for SmartFox error codes, builds the helper stores and creates the
	 * first client. The error table is static, so it affects every client created afterwards.
	 */
	public LobbyConnection(MainActivity mainActivity) {

		this.mainActivity = mainActivity;

		avatarBinder = new AvatarBinder(mainActivity);
		userDirectory = new UserCache(mainActivity);
		achievementTracker = new AchievementTracker(mainActivity);
		accountStore = new ProfileManager(mainActivity);

		SFSErrorCodes.setErrorMessage((short) 2, mainActivity.getString(R.string.dialogError2a));
		SFSErrorCodes.setErrorMessage((short) 3, mainActivity.getString(R.string.dialogError2));
		// Code 4 passes its second format argument through unchanged, so the server's own text or
		// lockout value reaches onLoginError.
		SFSErrorCodes.setErrorMessage((short) 4, "%2$s");
		SFSErrorCodes.setErrorMessage((short) 9, mainActivity.getString(R.string.bad_user_name));
		SFSErrorCodes.setErrorMessage((short) 12, mainActivity.getString(R.string.connectError21));
		SFSErrorCodes.setErrorMessage((short) 15, mainActivity.getString(R.string.connectError20));
		SFSErrorCodes.setErrorMessage((short) 17, mainActivity.getString(R.string.connectError22));
		SFSErrorCodes.setErrorMessage((short) 20, mainActivity.getString(R.string.connectError23));
		SFSErrorCodes.setErrorMessage((short) 21, mainActivity.getString(R.string.connectError24));
		SFSErrorCodes.setErrorMessage((short) 22, mainActivity.getString(R.string.connectError25));
		SFSErrorCodes.setErrorMessage((short) 37, mainActivity.getString(R.string.connectError29));
		SFSErrorCodes.setErrorMessage((short) 38, mainActivity.getString(R.string.connectError31));
		SFSErrorCodes.setErrorMessage((short) 40, mainActivity.getString(R.string.connectError33));

		// The listener is registered before the maps below exist, but no events can arrive until
		// connectToServer is called.
		initClient();
		syncStates = new HashMap();
		chatTabs = new HashMap();
		blockedRoomSet = new ConcurrentSkipListSet();
		leaderboardEntries = new ArrayList();

	}

	@Override
	public void dispatch(BaseEvent event) {

		try {

			if (event.getType().equalsIgnoreCase("connection")) {

				// Compared with Boolean.TRUE, so a missing or non-Boolean "success" argument
				// counts as a failure.
				if (event.getArguments().get("success").equals(Boolean.TRUE)) {

					onConnected();

				}

				else {

					onConnectionFailed();

				}

			}

			if (event.getType().equalsIgnoreCase("login")) {
				onLogin(event);
			}

			if (event.getType().equalsIgnoreCase("loginError")) {
				onLoginError(event);
			}

			if (event.getType().equalsIgnoreCase("logout")) {
				retryAfterClear();
			}

			if (event.getType().equalsIgnoreCase("connectionRetry")) {
				onConnectionRetry();
			}

			if (event.getType().equalsIgnoreCase("connectionResume")) {
				onConnectionResumed();
			}

			if (event.getType().equalsIgnoreCase("connectionLost")) {
				onConnectionLost(event);
			}

			if (event.getType().equalsIgnoreCase("cryptoInit")) {
				onCryptoInit(event);
			}

			if (event.getType().equalsIgnoreCase("pingPong")) {
				onPingPong(event);
			}

			if (event.getType().equalsIgnoreCase("buddyAdd")) {
				onBuddyAdd(event);
			}

			if (event.getType().equalsIgnoreCase("buddyRemove")) {
				onBuddyChange(event);
			}

			if (event.getType().equalsIgnoreCase("buddyBlock")) {
				onBuddyChange(event);
			}

			if (event.getType().equalsIgnoreCase("buddyVariablesUpdate")) {
				onBuddyChange(event);
			}

			if (event.getType().equalsIgnoreCase("buddyError")) {
				onBuddyError(event);
			}

			if (event.getType().equalsIgnoreCase("roomAdd")) {
				onRoomAdd(event);
			}

			// Room creation and room join errors reuse the login error handler, so their error
			// codes go through the same code-specific dialogs.
			if (event.getType().equalsIgnoreCase("roomCreationError")) {
				onLoginError(event);
			}

			if (event.getType().equalsIgnoreCase("roomJoin")) {
				onRoomJoin(event);
			}

			if (event.getType().equalsIgnoreCase("roomJoinError")) {
				onLoginError(event);
			}

			if (event.getType().equalsIgnoreCase("roomRemove")) {
				onRoomRemove(event);
			}

			if (event.getType().equalsIgnoreCase("publicMessage")) {
				onPublicMessage(event);
			}

			if (event.getType().equalsIgnoreCase("adminMessage")) {
				onAdminMessage(event);
			}

			if (event.getType().equalsIgnoreCase("moderatorMessage")) {
				onAdminMessage(event);
			}

			if (event.getType().equalsIgnoreCase("privateMessage")) {
				onPrivateMessage(event);
			}

			if (event.getType().equalsIgnoreCase("invitation")) {
				onInvitation(event);
			}

			if (event.getType().equalsIgnoreCase("userVariablesUpdate")) {
				onUserVariablesUpdate(event);
			}

			if (event.getType().equalsIgnoreCase("roomGroupSubscribe")) {
				onRoomGroupSubscribe(event);
			}

			if (event.getType().equalsIgnoreCase("userCountChange")) {

				onRoomCountChanged(event);

			}

			if (event.getType().equalsIgnoreCase("userEnterRoom")) {
				onUserEnterRoom(event);
			}

			if (event.getType().equalsIgnoreCase("userExitRoom")) {
				onUserExitRoom(event);
			}

			if (event.getType().equalsIgnoreCase("roomVariablesUpdate")) {
				onRoomVariablesUpdate(event);
			}

			if (event.getType().equalsIgnoreCase("roomNameChange")) {
				onRoomVariablesUpdate(event);
			}

			if (event.getType().equalsIgnoreCase("extensionResponse")) {

				String cmd = (String) event.getArguments().get("cmd");
				// params is null when the payload is not an SFSObject, so any handler that reads
				// it throws and the event is dropped.
				SFSObject params = (event.getArguments().get("params") instanceof SFSObject) ? (SFSObject) event.getArguments().get("params") : null;

				if (cmd.equals("r")) {
					handleLoginResponse(params);
				}
				if (cmd.equals("R")) {
					handlePasswordResetResponse(params);
				}
				if (cmd.equals("a")) {
					handleAvatarChanged(params);
				}
				if (cmd.equals("A")) {
					handleUserDataUpdate(params);
				}
				if (cmd.equals("D")) {
					handleBanResponse(params);
				}
				if (cmd.equals("p")) {
					handleResetResponse(params);
				}
				if (cmd.equals("h")) {
					// Room history additionally needs the id of the room that sent it.
					handleRoomMessage(params, (Integer) event.getArguments().get("sourceRoom"));
				}
				if (cmd.equals("m")) {
					handleErrorResponse(params);
				}
				if (cmd.equals("j")) {
					handleErrorResponse(params);
				}
				if (cmd.equals("G")) {
					handleRatedRoomsList(params);
				}
				if (cmd.equals("l")) {
					handleLeaderboard(params);
				}
				if (cmd.equals("f")) {
					handleSearchResults(params);
				}
				if (cmd.equals("s")) {
					handleGameStarted(params);
				}
				if (cmd.equals("g")) {
					handleGameMessage(params);
				}
				if (cmd.equals("o")) {
					handleGameSeats(params);
				}
				if (cmd.equals("t")) {
					handleSystemNotice(params);
				}
				if (cmd.equals("v")) {
					handleVoiceClip(params);
				}
				if (cmd.equals("M")) {
					handleSpectatorChange(params);
				}
				// Admin responses are handled only while the local user holds the needed
				// privilege; otherwise they are ignored.
				if (cmd.equals("admin_check_ban") && isModeratorUser()) {
					handleBanCheck(params);
				}
				if (cmd.equals("admin_find_players_in_game") && isAdminUser()) {
					handleFindPlayersResponse(params);
				}
				if (cmd.equals("admin_show_removed_avatar") && isAdminUser()) {
					handlePhotoRemoved(params);
				}
				if (cmd.equals("N")) {
					handleRawData(params);
				}
				if (cmd.equals("F")) {
					handleLoginVerify(params);
				}

			}

		}

		catch (Exception e) {
		}

	}

	private void handleRawData(SFSObject params) {

		// A null "d" value makes checkGooglePlay ask the server for a nonce first.
		checkGooglePlay(params.getByteArray("d"));

	}

	/**
	 * Starts device verification when Google Play services are available. Without a nonce it sends
	 * "N" and waits for the nonce to come back; with a nonce it starts the verification task,
	 * whose result reaches onSuccess or onFailure. When services are missing, the step fails with
	 * a dialog unless connectStep is 1, in which case the step is dropped silently.
	 */
	private void checkGooglePlay(byte[] nonce) {

		int gpResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mainActivity);

		if (gpResult == ConnectionResult.SUCCESS) {

			if (connectStep != 1) {
				mainActivity.showScreen(Screen.CONNECTING);
			}

			if (nonce == null) {

				client.send(new ExtensionRequest("N", null));

				return;

			}

			// Bytes are decoded with the platform default charset; the padding below works on
			// characters, not bytes.
			String nonceString = new String(nonce);

			// the nonce must be at least 16 characters long
			while (nonceString.length() < 16) {
				// Left-pads with zeros to 16 characters; for example "12345" becomes
				// "0000000000012345". Longer strings are left unchanged.
				nonceString = "0" + nonceString;
			}

			String encodedNonce = Base64.encodeToString(nonceString.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);

			// Both callbacks are registered with the activity, so the Play tasks API drops them if
			// the activity stops before the task finishes.
			M0.b_2.a(mainActivity).a(M0.d_2.a().b(encodedNonce).a()).addOnSuccessListener(mainActivity, this).addOnFailureListener(mainActivity, this);

			return;

		}

		// connectStep 1 is the automatic step started from onLogin; only user-started steps show a
		// dialog.
		if (connectStep != 1) {

			if (GoogleApiAvailability.getInstance().isUserResolvableError(gpResult)) {

				mainActivity.showScreen(Screen.REMOVE_CONNECTING);

				// Offers the platform's own dialog for errors the user can fix, such as an
				// outdated services install.
				GoogleApiAvailability.getInstance().showErrorDialogFragment(mainActivity, gpResult, 0);

				handleConnectFailure();

				return;

			}

			handleConnectFailure();

			return;

		}

		// Reached only for step 1 with services unavailable; the step is abandoned without any
		// message.
		connectStep = 0;

	}

	@Override
	public void onFailure(Exception e) {

		// Hides the connecting indicator only once a login has been attempted.
		if (loginStep != 0) {

			mainActivity.showScreen(Screen.REMOVE_CONNECTING);

		}

		// Messages of 5 characters or fewer are dropped, so only the step's base text is shown.
		showConnectError(e.getMessage() != null && e.getMessage().length() > 5 ? e.getMessage() : null);

	}

	@Override
	public void onSuccess(Object result) {

		// The result must be of this task result type; any other object throws ClassCastException.
		sendAttestation((M0.e_2) result);

	}

	private void onRoomCountChanged(BaseEvent event) {

		mainActivity.showScreenWithCode(Screen.ROOM_CHANGES, ((Room) event.getArguments().get("room")).getId());

	}

	private void onUserEnterRoom(BaseEvent event) {

		User user = (User) event.getArguments().get("user");

		if (!user.isItMe()) {

			Room room = (Room) event.getArguments().get("room");

			if (isModeratorUser()) {

				mainActivity.showScreenWithCode(Screen.PLAYER_CHANGES, getUserId(user));

			}

			// The rest applies only to users entering the room this client currently shows; flag 8
			// marks them as members of the current room in the user cache.
			if (currentRoom != null && currentRoom.equals(room)) {

				userDirectory.add(user, 8);

				// A spectator entering a running game gets a warning both in the room chat and as
				// a toast.
				if (inGameRoom && user.isSpectatorInRoom(room)) {

					String msg = String.format(mainActivity.getString(R.string.gameJoinWarning), getUserNickname(user));

					postMessage(room.getName(), getUserId(user), 0, msg, false);

					mainActivity.navigationManager.postAction(Screen.SHOW_TOAST, msg);

				}

				// Vibrates the host of a friendly table while it waits for players, not while a
				// game is shown.
				if (isFriendlyRoom() && inGameRoom == false && user.isPlayerInRoom(room)) {

					mainActivity.vibrate();

				}

				if (room.getGroupId().equals("Rated_Games")) {

					// The entering user no longer counts as absent from the rated room.
					blockedRoomSet.remove(getUserId(user));

				}

			}

		}

		refreshCurrentRoom(event);

	}

	private void onUserExitRoom(BaseEvent event) {

		User user = (User) event.getArguments().get("user");
		Room room = (Room) event.getArguments().get("room");

		if (user.isItMe()) {

			// The room's local chat state is discarded, so a later visit loads its history again.
			syncStates.remove(room.getName());

			// During a moderator search, leaving rooms is part of the search; the search continues
			// only when the room left is the one being read.
			if (isModeratorUser() && chatRoomId != 0) {

				if (room.getId() == currentRoomId) {

					continueChatSearch();

				}

				return;

			}

			if (isChatRoom(room)) {

				// Clears chat-room membership flags from the user cache.
				userDirectory.clearFlags(1);

				return;

			}

			// When a game table is left by the server while the table screen is still shown, not
			// through leaveRoom (which sets joiningRoom), a joined rated room becomes the current
			// room again and its member flags are kept.
			if (currentRoom != null && currentRoom.equals(room) && room.isGame() && joiningRoom == false
					&& mainActivity.getSupportFragmentManager().findFragmentById(R.id.screenContainer) instanceof TableFragment) {

				for (Room joinedRoom : client.getJoinedRooms()) {

					if (joinedRoom.getGroupId().equals("Rated_Games")) {

						currentRoom = joinedRoom;

						return;

					}

				}

			}

			// Otherwise the current-room membership flags are dropped.
			if (currentRoom == null || currentRoom.equals(room)) {

				userDirectory.clearFlags(8);

			}

			return;

		}

		if (isModeratorUser()) {

			mainActivity.showScreenWithCode(Screen.PLAYER_CHANGES, getUserId(user));

		}

		if (currentRoom != null && currentRoom.equals(room) && inGameRoom) {

			// A non-seated watcher leaving gets a warning; a seated player leaving only forces a
			// table redraw.
			if (findSeatIndex(getUserId(user)) < 0) {

				String msg = String.format(mainActivity.getString(R.string.gameLeaveWarning), getUserNickname(user));

				addSystemMessage(room.getName(), 0, msg);

				mainActivity.navigationManager.postAction(Screen.SHOW_TOAST, msg);

			}
			else {

				GameTableFragment screen = mainActivity.layoutManager.currentScreen;

				if (screen != null) {

					screen.needsRedraw = true;

				}

			}

		}

		refreshCurrentRoom(event);

	}

	private void onUserVariablesUpdate(BaseEvent event) {

		List changedVars;

		if (event.getArguments().get("changedVars") instanceof List) {

			changedVars = (List) event.getArguments().get("changedVars");

		}

		else {

			changedVars = null;

		}

		if (changedVars != null) {

			User user = (User) event.getArguments().get("user");
			int userId = getUserId(user);

			// "a" is the avatar variable; other users' cached photos are evicted so that they
			// reload.
			if (user.isItMe() == false && changedVars.contains("a")) {

				mainActivity.cacheManager.evictPhoto(getPlayerAvatar(userId));

			}

			if (user.isItMe() && changedVars.contains("n")) {
				// pendingLogin.key holds the nickname; the stored profile is rewritten only when
				// the server value differs.
				if (pendingLogin.key == null || pendingLogin.key.equals(getPlayerNickname(getMyUserId())) == false) {
					pendingLogin.key = getPlayerNickname(getMyUserId());
					accountStore.addProfile(pendingLogin);
				}
			}

			if (changedVars.contains("a") || changedVars.contains("n") || changedVars.contains("r")) {

				mainActivity.showScreenWithCode(Screen.PLAYER_CHANGES, userId);
				userDirectory.updateUser(user);

			}

			// A change of the rating alone awards points equal to the whole-number rating, for
			// example 1532 for a stored value of 153250.
			if (user.isItMe() && changedVars.contains("r") && changedVars.size() == 1) {

				achievementTracker.addPoints((int) getUserRating(user));

			}

		}

	}

	private void handleVoiceClip(SFSObject params) {

		// Voice clips are handled only while spectatorMode is true; applyGameFlag clears that
		// flag.
		if (spectatorMode) {
			int userID = params.getInt("i");
			if (isMuted(userID) == false) {

				int index = findSeatIndex(userID);

				// Audio plays only when the clip carries data, voice volume is above zero and
				// public chat is not fully off; otherwise the seat only shows a muted-chat label
				// with the clip length "t".
				if (params.containsKey("d") && SaveManager.voiceVolume > 0 && roomAccess != 2) {

					mainActivity.feedbackManager.playAudioBytes(index, params.getByteArray("d"));

					return;

				}

				mainActivity.gameController.setLabelAndScore(index, "chat_off", params.getInt("t"));

			}
		}

	}

	public void handleSpectatorChange(SFSObject params) {

		gamePaused = params.getBool("d");

	}

	/**
	 * Returns true when "$o" is anything other than -1. It also returns true when reading it
	 * throws, for example before the buddy list is ready, because the result starts as true.
	 */
	public boolean hasBuddyStatus() {

		boolean hasStatus = true;

		try {

			if (client.getBuddyManager().getMyVariable("$o").getIntValue() != -1) {

				return true;

			}

			hasStatus = false;

		}

		catch (Exception e) {
		}

		return hasStatus;

	}

	/**
	 * Replaces both queues with new lists rather than clearing them, and sets spectatorMode to
	 * true.
	 */
	public void resetGameState() {

		inGameRoom = false;
		joiningRoom = false;
		gameStarted = false;
		gameLocked = false;
		gamePaused = false;
		spectatorMode = true;

		pendingGameMessages = new ArrayList();
		pendingRequests = new ArrayList();

	}

	private void onRoomJoin(BaseEvent event) {

		Room room = (SFSRoom) event.getArguments().get("room");

		// Joins made by the moderator search are ignored here; handleRoomMessage drives the
		// search.
		if (isModeratorUser() && chatRoomId != 0) {

			return;

		}

		if (isChatRoom(room)) {

			mainActivity.showScreen(Screen.REMOVE_CONNECTING);

			// Clears local chat entries so that the room's history is loaded again.
			getRoomState(room.getName()).entries.clear();

			return;

		}

		currentRoom = room;

		resetGameState();

		if (room.isGame()) {

			gameState = new RuleSettings(SaveManager.rules);
			// Rules arrive as bytes in the "u" entry of the room's "u" object variable; a game
			// room without it throws and the join is dropped.
			gameState.fromBytes(room.getVariable("u").getSFSObjectValue().getByteArray("u"));

		}

		for (User user : room.getUserList()) {

			userDirectory.add(user, 8);

		}

		// Seats listed in "p" are cached with the room flag even when those players are not in the
		// room's user list.
		if (room.isGame() && room.containsVariable("p") && room.getVariable("p").getValue() instanceof ISFSArray) {

			ISFSArray seats = room.getVariable("p").getSFSArrayValue();

			for (int index = 0; index < seats.size(); index++) {

				ISFSObject player = seats.getSFSObject(index);

				userDirectory.put(player.getInt("id"), player.getUtfString("n"), player.getInt("a"), player.getInt("r"), 8);

			}

		}

		if (room.getGroupId().equalsIgnoreCase("Friendly_Games")) {

			// The Friendly_Games group is only needed for finding a table, so it is unsubscribed
			// once a table is joined.
			unsubscribeFriendlyGroup();

			// When the table variable "s" is false, the pre-game room screen is shown.
			if (!room.getVariable("s").getBoolValue()) {

				mainActivity.showScreen(Screen.REMOVE_CONNECTING);
				mainActivity.showScreen(Screen.SHOW_ROOM);

			}

		}

		else if (room.getGroupId().equalsIgnoreCase("Rated_Games")) {

			// pendingLogin.nickname remembers the last rated room's name; onRoomGroupSubscribe
			// uses it to rejoin that room.
			if (!pendingLogin.nickname.equals(room.getName())) {
				pendingLogin.nickname = room.getName();
				accountStore.addProfile(pendingLogin);
			}

			mainActivity.showScreen(Screen.RATED_LOBBY);

		}

		mainActivity.showScreen(Screen.SET_FLAG_KEEP_SCREEN_ON);

	}

	private void onRoomAdd(BaseEvent event) {

		mainActivity.showScreenWithCode(Screen.ROOM_CHANGES, ((Room) event.getArguments().get("room")).getId());

	}

	public void joinRoomWithPassword(int id, String password) {

		mainActivity.showScreen(Screen.CONNECTING);

		// Marks the join as requested by the user, which affects the join feedback in
		// handleGameMessage.
		expectingGameJoin = true;

		sendRoomJoinRequest(id, password, false);

	}

	/**
	 * Listeners are removed before disconnecting, so the disconnect produces no connectionLost
	 * handling.
	 */
	public void closeConnection() {

		try {

			client.removeAllEventListeners();

			if (client.isConnected()) {

				client.disconnect();

			}

		}

		catch (Exception e) {

		}

	}

	private void onLoginError(BaseEvent event) {

		// Any login error ends the SSL fallback window that connectWithSettings opened.
		sslFallback = false;

		mainActivity.showScreen(Screen.REMOVE_CONNECTING);

		short errorCode = (Short) event.getArguments().get("errorCode");

		// Code 28 shows the update-version dialog instead of an error.
		if (errorCode == 28) {

			mainActivity.navigationManager.postAction(Screen.DIALOG_UPDATE_VERSION, Boolean.TRUE);

			return;

		}

		if (errorCode == 4) {

			try {

				// For code 4 the message is a millisecond offset from now; for example "3600000"
				// is shown as a time one hour ahead.
				long time = Long.parseLong((String) event.getArguments().get("errorMessage"));

				mainActivity.navigationManager.postAction(Screen.DIALOG_ERROR, mainActivity.getString(R.string.dialogError3) + "\n\n" + formatLockoutMessage(time));

			}
			catch (Exception e) {

				try {

					// A non-numeric message of "type" selects a different lockout text; any other
					// text gets the generic lockout dialog.
					if (event.getArguments().get("errorMessage").equals("type")) {

						mainActivity.navigationManager.postAction(Screen.DIALOG_ERROR, mainActivity.getString(R.string.dialogError8));

						return;

					}

				}
				catch (Exception ignored) {
				}

				mainActivity.navigationManager.postAction(Screen.DIALOG_ERROR, mainActivity.getString(R.string.dialogError3));

			}

			return;

		}

		// Code 19 is ignored silently.
		if (errorCode == 19) {

			return;

		}

		if (errorCode == 20) {

			GameTableFragment screen = mainActivity.layoutManager.currentScreen;

			// Code 20 on a menu screen that is not a player panel only switches to the online
			// menu.
			if (screen != null && screen instanceof MainMenuScreen && screen instanceof PlayerPanelView == false) {

				mainActivity.showScreen(Screen.ONLINE_MENU);

				return;

			}

		}

		// Codes 2 and 3 remove the stored profile for this login name before showing the error.
		if (errorCode == 2 || errorCode == 3) {

			accountStore.removeByName(pendingLogin.name);

		}

		mainActivity.navigationManager.postAction(Screen.DIALOG_ERROR, event.getArguments().get("errorMessage"));

	}

	private void onLogin(BaseEvent event) {

		sslFallback = false;

		// A guest login is only the anonymous first stage; loginStep selects the extension request
		// that follows it.
		if (client.getMySelf().isGuest()) {

			if (loginStep == 1) {
				sendLoginCredentials(pendingLogin);
			}

			else if (loginStep == 2) {
				sendRegistration(pendingLogin);
			}

			else if (loginStep == 3) {
				sendPasswordReset(pendingLogin);
			}

			else if (loginStep == 4) {
				sendAuthRequest(pendingLogin);
			}

			return;

		}

		// From here on the login is a real account login, so per-session caches and flags are
		// reset.
		accountStore.addProfile(pendingLogin);

		mainActivity.ready = true;

		syncStates.clear();
		chatTabs.clear();
		userDirectory.clear();

		leaderboardRequested = false;
		expectingGameJoin = false;
		gameResync = false;

		blockedIds = new ConcurrentSkipListSet();

		joiningRoom = false;

		ISFSObject params = (ISFSObject) event.getArguments().get("data");

		// "m" is in hundredths, so 153250 passes 1532.
		achievementTracker.reset(params.getInt("m") / 100, params.getInt("g"));

		boolean adDisabled = params.getBool("v");
		roomPrivate = params.getBool("b");
		// A missing "L" or "F" key counts as true.
		allowsPrivateMessages = params.containsKey("L") == false || params.getBool("L");
		allowsInvites = params.containsKey("F") == false || params.getBool("F");

		// When invites are disallowed, public and private chat are both forced off (2).
		if (allowsInvites) {

			roomAccess = params.containsKey("c") ? params.getInt("c") : 0;
			privateMessageMode = params.containsKey("p") ? params.getInt("p") : 0;

		}

		else {

			roomAccess = 2;
			privateMessageMode = 2;

		}

		boolean mutedAll = params.containsKey("D");

		inviteMode = params.containsKey("I") ? params.getInt("I") : 0;

		// "s" is true when the server already has this user in a room; currentRoom is then kept
		// and the online menu is not shown.
		boolean alreadyInRoom = params.getBool("s");

		if (pendingPhoto != null) {

			sendPhoto(pendingPhoto);

			mainActivity.cacheManager.decodePhoto(getMyUserId(), pendingPhoto);

			pendingPhoto = null;

		}

		if (!alreadyInRoom) {

			currentRoom = null;

			mainActivity.navigationManager.postAction(Screen.ONLINE_MENU, adDisabled);

		}

		// The presence of "t" enables verification steps and resets the limits; a byte-array value
		// also starts step 1 with that value as the nonce.
		if (params.containsKey("t")) {

			waitingForTable = false;
			canJoinGame = true;

			// Cleared first so that handleConnectState starts the step instead of only recording
			// it.
			connectStep = 0;

			minPlayersRequired = params.containsKey("rn") ? params.getInt("rn") : 0;
			maxPlayersRequired = params.containsKey("ra") ? params.getInt("ra") : 0;

			if (params.getClass("t") instanceof byte[]) {

				handleConnectState(1, params.getByteArray("t"));

			}

		}

		else {

			waitingForTable = true;

		}

		if (params.containsKey("fg")) {

			achievementTracker.turnCount = params.getInt("fg");

		}

		if (params.containsKey("gn")) {

			achievementTracker.triggerTwo = params.getInt("gn");

		}

		if (params.containsKey("ga")) {

			achievementTracker.triggerFive = params.getInt("ga");

		}

		if (params.containsKey("gr")) {

			achievementTracker.triggerThree = params.getInt("gr");

		}

		if (params.containsKey("gc")) {

			achievementTracker.triggerFour = params.getInt("gc");

		}

		// Lag monitoring is re-enabled after each login because onConnectionRetry disables it.
		client.enableLagMonitor(true, 3);

		// The user's own id is never kept in the marked-player set.
		pendingLogin.friends.remove(getMyUserId());

		if (mutedAll) {

			mainActivity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, mainActivity.getString(R.string.dialogError23));

		}

	}

	private String formatLockoutMessage(long time) {

		return String.format(mainActivity.getString(R.string.dialogError22), formatTime(time));

	}

	private void retryAfterClear() {

		// Runs after a logout event. With loginStep 1 this is the second half of
		// sendLoginCredentials, which logs out first when a user is already logged in.
		chatTabs.clear();

		if (loginStep == 1) {

			sendLoginCredentials(pendingLogin);

		}

	}

	private void onRoomRemove(BaseEvent event) {

		mainActivity.showScreenWithCode(Screen.ROOM_CHANGES, ((Room) event.getArguments().get("room")).getId());

	}

	/**
	 * Like the other login-mode senders, it runs in three stages: it connects when no connection
	 * exists, logs in anonymously when there is no user yet, and sends "r" only once a guest
	 * session exists. The completion event of each stage calls back into this method because
	 * loginStep is 2.
	 */
	private void sendRegistration(PlayerRecord record) {

		pendingLogin = record;

		loginStep = 2;

		if (!client.isConnected()) {

			connectWithSettings();

			return;

		}

		if (client.getMySelf() == null) {

			loginAnonymously();

			return;

		}

		// deviceId is cached so later requests reuse the same value.
		deviceId = getDeviceId();

		SFSObject params = new SFSObject();

		params.putUtfString("n", record.key);
		params.putUtfString("p", record.token);
		params.putUtfString("e", record.name);
		params.putUtfString("d", deviceId);

		String drmId = getDrmDeviceId();

		// A null DRM id is sent as an explicit null rather than being left out.
		if (drmId != null) {

			params.putUtfString("w", drmId);

		}

		else {

			params.putNull("w");

		}

		params.putUtfString("c", EmulatorDetector.stackPath);
		params.putUtfString("s", Constants.STORE_NAMES[2]);
		params.putInt("o", Build.VERSION.SDK_INT);

		params.putInt("v", mainActivity.gameManager.getVersionCode());
		params.putInt("f", 0);
		params.putBool("u", true);

		client.send(new ExtensionRequest("r", params));

	}

	/**
	 * Same staged pattern as sendRegistration with loginStep 3; only the account name goes in "R".
	 */
	private void sendPasswordReset(PlayerRecord record) {

		pendingLogin = record;

		loginStep = 3;

		if (!client.isConnected()) {

			connectWithSettings();

			return;

		}

		if (client.getMySelf() == null) {

			loginAnonymously();

			return;

		}

		SFSObject params = new SFSObject();

		params.putUtfString("e", record.name);

		client.send(new ExtensionRequest("R", params));

	}

	private void connectWithSettings() {

		// Emulator checks run before each new connection, so EmulatorDetector.stackPath is filled
		// before the login requests read it.
		EmulatorDetector.isXposedPresent(mainActivity);

		sslEnabled = mainActivity.getRemoteConfig().getBoolean("serverSSL");
		// Allows a single reconnect without SSL if this attempt is lost; onLogin and onLoginError
		// close that window.
		sslFallback = true;

		connectToServer();

	}

	private void onConnected() {

		// The pending-connect timer stops here, and canReconnect is re-armed for onConnectionLost.
		connectStartTime = 0L;
		lastPingTime = System.currentTimeMillis();
		connectionOpen = true;
		ratedLookupAllowed = true;
		connectionRetrying = false;
		canReconnect = true;

		if (sslEnabled) {

			// Below API 24 the security provider is updated and a default HTTPS socket factory
			// with the bundled certificates is installed, once per instance.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && sslContextInstalled == false) {

				try {

					ProviderInstaller.installIfNeeded(mainActivity.getApplicationContext());

				} catch (Exception ignored) {

				}

				HttpsURLConnection.setDefaultSSLSocketFactory(buildSslSocketFactory());

				sslContextInstalled = true;

			}

			// With SSL the login waits for the cryptoInit event, which calls retryLogin.
			client.initCrypto();

			return;

		}

		retryLogin();

	}

	private void onConnectionFailed() {

		connectStartTime = 0L;

		mainActivity.showScreen(Screen.REMOVE_CONNECTING);

		// Before the app is ready a plain text is shown; after that a disconnect dialog is shown
		// unless the login screen is in front.
		if (!mainActivity.ready) {

			mainActivity.navigationManager.postAction(Screen.DIALOG_SHOW_TEXT, mainActivity.getString(R.string.cannot_connect));

		}

		else if (!(mainActivity.getSupportFragmentManager().findFragmentById(R.id.screenContainer) instanceof LoginFragment)) {

			mainActivity.showScreenWithCode(Screen.DIALOG_DISCONNECTED_FROM_SERVER, R.string.disconnected);

		}

		// The failed client is discarded and a fresh one is built with listeners.
		resetConnection();

	}

	private void onConnectionResumed() {

		// A resume while the connection is not marked open is handled as a fresh connect.
		if (connectionOpen) {

			lastPingTime = System.currentTimeMillis();
			connectionRetrying = false;

			if (isLoggedInNonGuest()) {

				client.enableLagMonitor(true, 3);

			}

			mainActivity.showScreen(Screen.REMOVE_CONNECTING);

			leaderboardRequested = false;

			mainActivity.cacheManager.resetLoading();

			if (currentRoom != null) {

				// Marks the room as needing history again, so requestRoomHistory fetches it once
				// more.
				getRoomState(currentRoom.getName()).ready = false;

			}

			// A running game is resumed only when the current room is a game and its controller
			// had started.
			if (currentRoom != null && currentRoom.isGame() && mainActivity.gameController.started) {

				mainActivity.gameController.resume();

			}

			return;

		}

		onConnected();

	}

	private void onConnectionRetry() {

		connectionRetrying = true;

		// Lag monitoring is stopped while the client retries; onLogin and onConnectionResumed
		// restart it.
		client.enableLagMonitor(false);

		if (mainActivity.ready) {

			mainActivity.showScreen(Screen.CONNECTING);

		}

	}

	private void onConnectionLost(BaseEvent event) {

		int reasonCode = 0;

		// a failed SSL connection is retried once without SSL
		if (sslEnabled && sslFallback) {

			// Only one fallback happens: sslEnabled becomes false, so a second loss takes the
			// normal path.
			sslEnabled = false;

			initClient();

			connectToServer();

			return;

		}

		// Nothing happens unless the connection was open.
		if (connectionOpen) {

			client.disconnect();

			resetConnection();

			connectionOpen = false;

			String reason = (String) event.getArguments().get("reason");

			// A loss during a retry with reason "unknown" or "manual" reconnects once with the
			// stored credentials, and only when logging in with credentials and the app is ready
			// and in the foreground; canReconnect prevents a second automatic attempt.
			if (connectionRetrying && (reason.equals("unknown") || reason.equals("manual")) && canReconnect && loginStep == 1) {

				if (mainActivity.ready && !mainActivity.paused) {

					connectionOpen = true;
					canReconnect = false;

					sendLoginCredentials(pendingLogin);

					return;

				}

			}

			mainActivity.showScreen(Screen.REMOVE_CONNECTING);

			// A manual disconnect only trims the cache and shows no dialog.
			if (reason.equals("manual")) {

				mainActivity.cacheManager.trimCache(false, true, true);

				return;

			}

			// Reasons map to 0 for unknown, 1 for ban and 2 for kick; any other reason maps to -1
			// and the generic text.
			switch (reason) {

				case "unknown":
					break;

				case "ban":
					reasonCode = 1;
					break;

				case "kick":
					reasonCode = 2;
					break;

				default:
					reasonCode = -1;
					break;

			}

			int messageId;

			switch (reasonCode) {

				case 0:
					messageId = R.string.disconnected;
					break;

				case 1:
					messageId = R.string.disconnect_banned;
					break;

				case 2:
					// A kick while at a friendly table uses the table-specific text.
					messageId = currentRoom != null && isFriendlyRoom() ? R.string.disconnect_kicked_table : R.string.disconnect_kicked;
					break;

				default:
					messageId = R.string.disconnect_other;
					break;

			}

			if (mainActivity.ready && !(mainActivity.getSupportFragmentManager().findFragmentById(R.id.screenContainer) instanceof LoginFragment)) {

				mainActivity.showScreenWithCode(Screen.DIALOG_DISCONNECTED_FROM_SERVER, messageId);

			}

		}

	}

	private void onCryptoInit(BaseEvent event) {

		boolean success = (Boolean) event.getArguments().get("success");

		if (success == false) {

			// A failed crypto handshake turns SSL off but the login still goes ahead.
			sslEnabled = false;

		}

		retryLogin();

	}

	private void onPingPong(BaseEvent event) {

		lastPingTime = System.currentTimeMillis();

	}

	private void retryLogin() {

		// Credential logins resend the credentials directly; every other mode starts with an
		// anonymous login.
		if (loginStep == 1) {

			sendLoginCredentials(pendingLogin);

		}

		else {

			loginAnonymously();

		}

		mainActivity.cacheManager.resetLoading();

	}

	/**
	 * The argument is an offset from now in milliseconds, not an absolute time. For example, an
	 * offset of 7200000 at 10:00 shows only "12:00", while a result on another day also shows the
	 * date.
	 */
	public static String formatTime(long clientTime) {

		clientTime += System.currentTimeMillis();

		DateFormat format = DateUtils.isToday(clientTime) ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

		return format.format(clientTime);

	}

	/**
	 * Same staged pattern with loginStep 4, sending "D". record.token must not be null because
	 * isEmpty is called on it; an empty token is left out of the request.
	 */
	private void sendAuthRequest(PlayerRecord record) {

		pendingLogin = record;

		loginStep = 4;

		if (!client.isConnected()) {

			connectWithSettings();

			return;

		}

		if (client.getMySelf() == null) {

			loginAnonymously();

			return;

		}

		SFSObject params = new SFSObject();

		params.putUtfString("e", record.name);

		if (!record.token.isEmpty()) {

			params.putUtfString("p", record.token);

		}

		client.send(new ExtensionRequest("D", params));

	}

	/**
	 * An Integer selects the room by id and a String selects it by name; any other type throws
	 * ClassCastException. forceFirst travels as "d".
	 */
	private void sendRoomJoinRequest(Object roomId, String password, boolean forceFirst) {

		SFSObject params = new SFSObject();

		if (roomId instanceof Integer) {

			params.putInt("i", (Integer) roomId);

		}

		else {

			params.putUtfString("i", (String) roomId);

		}

		if (password != null) {

			params.putUtfString("p", password);

		}

		params.putBool("d", forceFirst);

		client.send(new ExtensionRequest("j", params));

	}

	private String getDeviceId() {

		String serial = Build.SERIAL;

		// A null serial becomes an empty string, giving the form "serial~brand device androidId".
		String deviceId = (serial == null ? "" : serial) + "~" + Build.BRAND + " " + Build.DEVICE + " " + Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

		String emulator = EmulatorDetector.getEmulatorName(mainActivity);

		// When the detector names an emulator, that name is prefixed with "|".
		return emulator != null ? emulator + "|" + deviceId : deviceId;

	}

	/**
	 * Reads the device unique id from a MediaDrm instance for a fixed scheme UUID and returns it
	 * as lowercase hex. Returns null when the scheme or property is not available.
	 */
	private String getDrmDeviceId() {

		UUID uid = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

		String serial = null;

		MediaDrm drm = null;

		try {

			drm = new MediaDrm(uid);

			serial = Hex.bytesToStringLowercase(drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID));

		}

		catch (Exception ignored) {
		}

		// Release errors are ignored so that a readable id is still returned.
		if (drm != null) {

			try {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

					drm.release();

				}

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

					drm.release();

				}

			}

			catch (Throwable ignored) {
			}

		}

		return serial;

	}

	/**
	 * Sets loginStep 1 and then, depending on the session state, connects, logs out an existing
	 * user (the logout event comes back through retryAfterClear), or sends the LoginRequest with
	 * device details.
	 */
	private void sendLoginCredentials(PlayerRecord record) {

		canRetryLogin = true;

		mainActivity.showScreen(Screen.CONNECTING);

		pendingLogin = record;

		loginStep = 1;

		if (!client.isConnected()) {

			connectWithSettings();

			return;

		}

		if (client.getMySelf() != null) {

			client.send(new LogoutRequest());

			return;

		}

		SFSObject params = new SFSObject();

		params.putUtfString("d", deviceId = getDeviceId());

		String drmId = getDrmDeviceId();

		if (drmId != null) {

			params.putUtfString("w", drmId);

		}

		else {

			params.putNull("w");

		}

		params.putUtfString("c", EmulatorDetector.stackPath);
		params.putUtfString("s", Constants.STORE_NAMES[2]);
		params.putInt("o", Build.VERSION.SDK_INT);

		params.putInt("v", mainActivity.gameManager.getVersionCode());
		params.putInt("f", 0);

		client.send(new LoginRequest(record.name, record.token, "Valratix", params));

	}

	private void loginAnonymously() {

		// Empty name and password request a guest session, which onLogin recognises by isGuest.
		client.send(new LoginRequest("", "", "Valratix"));

	}

	public boolean isAdminUser() {

		User me = client.getMySelf();

		return me != null && me.isAdmin();

	}

	public boolean isModeratorUser() {

		User me = client.getMySelf();

		return me != null && (me.isAdmin() || me.isModerator());

	}

	public boolean isLoggedInNonGuest() {

		return client.isConnected() && client.getMySelf() != null && client.getMySelf().isGuest() == false;

	}

	/**
	 * The local marked set and the player views are updated before the server confirms, using "c"
	 * with "d" false; markPlayerWatched sends "d" true.
	 */
	public void unmarkPlayerWatched(int userId) {

		pendingLogin.friends.remove(userId);

		mainActivity.showScreenWithCode(Screen.PLAYER_CHANGES, userId);

		SFSObject params = new SFSObject();

		params.putInt("i", userId);
		params.putBool("d", false);

		client.send(new ExtensionRequest("c", params));

	}

	public void markPlayerWatched(int userId) {

		pendingLogin.friends.add(userId);

		mainActivity.showScreenWithCode(Screen.PLAYER_CHANGES, userId);

		SFSObject params = new SFSObject();

		params.putInt("i", userId);
		params.putBool("d", true);

		client.send(new ExtensionRequest("c", params));

	}

	public void disconnectClient() {

		canRetryLogin = false;
		// loginStep 5 matches no login mode, so no handler resends credentials, and canRetryLogin
		// false stops tryAutoLogin.
		loginStep = 5;

		if (client.isConnected() && client.getMySelf() != null) {

			client.disconnect();

		}

	}

	private void resetConnection() {

		// The old client's listeners are removed so its late events can no longer reach this
		// instance.
		if (client != null) {

			try {

				client.setDebug(false);
				client.removeAllEventListeners();

			}

			catch (Exception e) {
			}

		}

		initClient();

	}

	private void initClient() {

		// Each reconnect uses a new client object; every event type handled by dispatch is
		// registered here.
		client = new SmartFox();

		client.addEventListener("connection", this);
		client.addEventListener("connectionLost", this);
		client.addEventListener("connectionRetry", this);
		client.addEventListener("connectionResume", this);
		client.addEventListener("cryptoInit", this);
		client.addEventListener("login", this);
		client.addEventListener("loginError", this);
		client.addEventListener("logout", this);
		client.addEventListener("userEnterRoom", this);
		client.addEventListener("userExitRoom", this);
		client.addEventListener("userCountChange", this);
		client.addEventListener("publicMessage", this);
		client.addEventListener("privateMessage", this);
		client.addEventListener("moderatorMessage", this);
		client.addEventListener("adminMessage", this);
		client.addEventListener("roomAdd", this);
		client.addEventListener("roomCreationError", this);
		client.addEventListener("roomJoin", this);
		client.addEventListener("roomRemove", this);
		client.addEventListener("roomJoinError", this);
		client.addEventListener("roomGroupSubscribe", this);
		client.addEventListener("roomVariablesUpdate", this);
		client.addEventListener("userVariablesUpdate", this);
		client.addEventListener("roomNameChange", this);
		client.addEventListener("invitation", this);
		client.addEventListener("pingPong", this);
		client.addEventListener("extensionResponse", this);

		client.addEventListener("buddyError", this);
		client.addEventListener("buddyAdd", this);
		client.addEventListener("buddyBlock", this);
		client.addEventListener("buddyRemove", this);
		client.addEventListener("buddyVariablesUpdate", this);

		// Cleared so that the next connectToServer call can start an attempt.
		connectStartTime = 0L;

	}

	void connectToServer() {

		// A second call while an attempt is pending does nothing; the host comes from remote
		// config.
		if (connectStartTime <= 0) {

			String host = mainActivity.getRemoteConfig().getString("serverURL");

			connectStartTime = System.currentTimeMillis();

			ConfigData configData = new ConfigData();

			configData.setHost(host);
			configData.setPort(useDefaultPort ? 9933 : 9930);
			configData.setZone("Valratix");
			// The TCP connect gives up after 10 s; checkConnection reports failure after 60 s in
			// any case.
			configData.setTcpTimeoutMillis(10000);

			client.connect(configData);

		}

	}

	/**
	 * Meant to be polled. After more than 30 s without a ping on a logged-in session, the link is
	 * killed on the default port, or marked as retrying and disconnected on the other port. For
	 * example, lastPingTime 100000 and now 131000 trigger it because 130000 is less than 131000.
	 */
	public void checkConnection() {

		if (connectionOpen && !connectionRetrying && mainActivity.ready && isLoggedInNonGuest() && lastPingTime + 30000L < System.currentTimeMillis()) {

			lastPingTime = System.currentTimeMillis();

			if (useDefaultPort) {

				client.killConnection();

			}

			else {

				onConnectionRetry();

				client.disconnect();

			}

		}

		// A connect still pending after 60 s is reported as failed.
		if (connectStartTime > 0L && connectStartTime + 60000L < System.currentTimeMillis()) {

			onConnectionFailed();

		}

	}

	public void sendAdminPlay() {

		client.send(new ExtensionRequest("admin_play", null, currentRoom));

	}

	public void sendGameData(ByteWriter writer) {

		byte[] data = writer.toBytes();

		SFSObject params = new SFSObject();

		params.putByteArray("d", data);

		// Game data is dropped when no room is current.
		if (currentRoom != null) {

			client.send(new ExtensionRequest("g", params, currentRoom));

		}

	}

	private void handleGameStarted(SFSObject params) {

		gameStarted = true;

		// currentRoom must be set; otherwise the handler throws and the event is dropped.
		mainActivity.showScreenWithCode(Screen.ROOM_CHANGES, currentRoom.getId());

	}

	public void handleGameSeats(SFSObject params) {

		// Seat updates are ignored while leaving a room.
		if (joiningRoom) {

			return;

		}

		// "d" must hold at least four ids; only the first four are copied.
		Object[] ids = params.getIntArray("d").toArray();

		seatUserIds = new int[4];

		for (int index = 0; index < seatUserIds.length; index++) {

			seatUserIds[index] = (Integer) ids[index];

		}

		// The game controller receives the new seat list before the flag list is rebuilt.
		mainActivity.gameController.removeResolved(seatUserIds);

		spectatorIds = null;

		if (params.containsKey("C")) {

			ids = params.getIntArray("C").toArray();

			spectatorIds = new int[ids.length];

			for (int index = 0; index < ids.length; index++) {

				spectatorIds[index] = (Integer) ids[index];

			}

		}

	}

	private void sendRoomNotice() {

		client.send(new ExtensionRequest("o", null, currentRoom));

	}

	public void mutePlayer(int userId) {

		pendingLogin.blocked.add(userId);

		sendPlayerStatus(userId);

		mainActivity.showScreenWithCode(Screen.PLAYER_CHANGES, userId);

	}

	public void kickUser(int userId) {

		User target = client.getUserManager().getUserByName("" + userId);

		if (target != null) {

			client.send(new KickUserRequest(target.getId()));

			return;

		}

		mainActivity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, mainActivity.getString(R.string.moderatorActionError));

	}

	public void unmutePlayer(int userId) {

		pendingLogin.blocked.remove(userId);

		sendPlayerStatus(userId);

		mainActivity.showScreenWithCode(Screen.PLAYER_CHANGES, userId);

	}

	public boolean isMuted(int userID) {

		return pendingLogin.blocked.contains(userID) && isMe(userID) == false;

	}

	public boolean hasPlayerPhoto(int userID) {

		return userDirectory.hasPhoto(userID);

	}

	/**
	 * Processes server game messages in a fixed order of checks: ignore while leaving, queue while
	 * already playing, ask for seats when they are unknown, build a new game from full state when
	 * the first byte is 0, and otherwise ask the server for full state.
	 */
	private void handleGameMessage(SFSObject params) {

		byte[] messageData = params.getByteArray("d");
		DataInputStream messageStream = new DataInputStream(new ByteArrayInputStream(messageData));

		try {

			if (joiningRoom) {

				return;

			}

			// Inside a running game messages are only queued for the game loop; a resync lets the
			// full state through instead.
			if (inGameRoom && gameResync == false) {

				synchronized (pendingGameMessages) {

					pendingGameMessages.add(messageData);

				}

				return;

			}

			// Without seats the message cannot be placed, so "o" asks for them and this message is
			// dropped.
			if (seatUserIds == null) {

				sendRoomNotice();

				return;

			}

			if (messageStream.readByte() == 0) {

				inGameRoom = true;

				Round controller = new Round(mainActivity);

				// The new controller is locked during setup so that threads waiting on it see a
				// fully started game.
				synchronized (controller) {

					mainActivity.gameController = controller;

					controller.startGame(gameState);

					controller.readDelta(messageStream);

					if (!expectingGameJoin) {

						// Stats are decremented only for games joined without an explicit request.
						controller.decrementStats();

					}

				}

				synchronized (pendingGameMessages) {

					// Queued deltas are older than this full state, so they are discarded.
					pendingGameMessages.clear();

				}

				mainActivity.showScreen(Screen.GAME);

				// After entering the game, the voice setting and every stored mute are sent again.
				sendSpectateState();

				for (int seatUserId : seatUserIds) {

					if (isMuted(seatUserId)) {

						sendPlayerStatus(seatUserId);

					}

				}

				if (mainActivity.gameController.isTimerRunning()) {

					mainActivity.feedbackManager.playEffect(R.raw.turn_ready);

				}

				if (expectingGameJoin && !gameResync && (!isFriendlyRoom() || gameStarted == false)) {

					mainActivity.vibrate();

				}

				if (!gameResync && roomAccess != 2 && isFriendlyRoom() == false) {

					addSystemMessage(currentRoom.getName(), 0, mainActivity.getString(R.string.warningMessage42));

				}

				// For example, a friendly table joined by the user's own request (not a resync)
				// gives false; a friendly table reached any other way gives true.
				controller.sawChat = isFriendlyRoom() && !(expectingGameJoin && !gameResync);

				gameResync = false;

				if (spectatorIds != null) {

					// Flags already active at the table are replayed so the new controller matches
					// the server.
					for (int actionCode : spectatorIds) {

						applyGameFlag(actionCode);

					}

				}

			}

			else if (!gameResync) {

				// A single zero byte asks the server for full game state.
				ByteWriter intWriter = new ByteWriter();

				intWriter.writeByte(0);

				sendGameData(intWriter);

			}

		}

		catch (Exception e) {

			System.out.println("Error reading game message " + e);

		}

	}

	public void sendTableChange(boolean actionFlag, int actionId) {

		SFSObject params = new SFSObject();

		// A flag action is encoded as -1 - actionId, so actionId 2 is sent as -3; a plain action
		// is sent as actionId unchanged.
		params.putByte("d", (byte) (actionFlag ? -1 - actionId : actionId));

		ExtensionRequest request = new ExtensionRequest("t", params, currentRoom);

		// Plain actions are held back while a started game is not in play, and the room gets a
		// one-time paused notice.
		if (mainActivity.gameController.started && actionFlag == false && mainActivity.gameController.isInGame() == false) {

			pendingRequests.add(request);

			notifyRoomPaused(currentRoom.getName());

			return;

		}

		client.send(request);

	}

	public boolean canPerformGameAction(int actionIndex) {

		// actionIndex indexes Constants.DIALOG_IDS; the same index encoding is used by
		// handleSystemNotice and applyGameFlag.
		int actionId = Constants.DIALOG_IDS[actionIndex];

		if (actionId == R.string.moderatorActionError5 && mainActivity.gameController.spectating) {

			return false;

		}

		if (actionId == R.string.chatDialogItemLock11 && (gameLocked || isFriendlyRoom())) {

			return false;

		}

		if (actionId == R.string.chatDialogItemLock10 && (spectatorMode == false || isFriendlyRoom())) {

			return false;

		}

		return mainActivity.gameController.isReady(actionId);

	}

	private void handleSystemNotice(SFSObject params) {

		int userId = params.getInt("i");
		byte actionCode = params.getByte("d");

		// Codes of 15 or more and codes below -DIALOG_IDS.length are ignored.
		if (actionCode < 15) {

			int[] dialogIds = Constants.DIALOG_IDS;

			if (actionCode >= -dialogIds.length) {

				String message;

				if (actionCode >= 0) {

					// Non-negative codes index the pause-event texts.
					message = mainActivity.getResources().getStringArray(R.array.pauseEvents)[actionCode];

				}

				else {

					// Negative codes map back to an action index; for example -3 gives index 2.
					// The flag is applied only when canPerformGameAction allows it.
					int actionIndex = -actionCode - 1;

					if (canPerformGameAction(actionIndex) == false) {

						return;

					}

					applyGameFlag(actionCode);

					message = mainActivity.getString(dialogIds[actionIndex]);

				}

				addSystemMessage(currentRoom.getName(), userId, message);

			}

		}

	}

	/**
	 * Adds the paused notice once per room state; further calls do nothing until enabled is set to
	 * true again elsewhere.
	 */
	private void notifyRoomPaused(String roomName) {

		SyncState state = getRoomState(roomName);

		if (state.enabled == false) {

			return;

		}

		addSystemMessage(roomName, 0, mainActivity.getString(R.string.androidMessage19));

		state.enabled = false;

	}

	// actionCode is the negative code sent by the server: -1 - index
	private void applyGameFlag(int actionCode) {

		// For example, actionCode -1 selects DIALOG_IDS[0].
		int captionId = Constants.DIALOG_IDS[-actionCode - 1];

		if (captionId == R.string.moderatorActionError5) {

			mainActivity.gameController.spectating = true;

		}

		if (captionId == R.string.chatDialogItemLock11) {

			gameLocked = true;

		}

		if (captionId == R.string.chatDialogItemLock10) {

			spectatorMode = false;

			GameTableFragment gameScreen = mainActivity.layoutManager.currentScreen;

			if (gameScreen != null) {

				gameScreen.needsRedraw = true;

			}

		}

		// The controller is told about every flag, including flags without a local effect.
		mainActivity.gameController.onTick(captionId);

	}

	public void sendPlayerStatus(int userId) {

		// Sent only when the user is in the current game room; the mute state goes as "d".
		if (currentRoom != null && currentRoom.isGame() && currentRoom.getUserByName("" + userId) != null) {

			SFSObject params = new SFSObject();

			params.putInt("i", userId);
			params.putBool("d", isMuted(userId));

			client.send(new ExtensionRequest("M", params, currentRoom));

		}

	}

	public void sendSpectateState() {

		SFSObject params = new SFSObject();
		// Voice is reported as enabled only when the volume is above zero and public chat is not
		// fully off.
		params.putBool("d", SaveManager.voiceVolume > 0 && roomAccess != 2);

		client.send(new ExtensionRequest("T", params, currentRoom));

	}

	public void sendVoiceClip(byte[] data, int lengthMillis) {

		// Sending uses the same spectatorMode gate as receiving clips.
		if (spectatorMode == false) {

			return;

		}

		SFSObject params = new SFSObject();

		params.putByteArray("d", data);
		params.putInt("t", lengthMillis);

		client.send(new ExtensionRequest("v", params, currentRoom));

	}

	public void flushPendingRequests() {

		// Sends from the head of the list under its lock so that requests keep their order.
		synchronized (pendingRequests) {

			while (pendingRequests.size() > 0) {

				client.send((IRequest) pendingRequests.get(0));

				pendingRequests.remove(0);

			}

		}

	}

	public void sendPublicMessage(String roomName, String text) {

		// Any failure, such as an unknown room name, drops the message silently.
		try {

			PublicMessageRequest messageRequest = new PublicMessageRequest(text, null, client.getRoomByName(roomName));

			// While a started game is not in play, public messages are held back like table
			// actions.
			if (mainActivity.gameController.started && mainActivity.gameController.isInGame() == false) {

				synchronized (pendingRequests) {

					pendingRequests.add(messageRequest);

				}

				notifyRoomPaused(roomName);

				return;

			}

			client.send(messageRequest);

		}

		catch (Exception ignored) {

		}

	}

	public boolean isGameBlocked() {

		return gameLocked || gamePaused;

	}

	/**
	 * Builds the text for an error response: "c" is the code and "d" holds the format arguments,
	 * either an array or a single value. When no text comes out, for example with code 99, the
	 * server's "e" string is shown instead.
	 */
	private void handleErrorResponse(SFSObject params) {

		mainActivity.showScreen(Screen.REMOVE_CONNECTING);

		String msg = null;

		try {

			if (params.containsKey("c")) {

				int errorCode = params.getInt("c");
				Object[] errs = new Object[0];

				if (params.containsKey("d")) {

					if (params.get("d").getTypeId() == SFSDataType.SFS_ARRAY) {

						ISFSArray errorParams = params.getSFSArray("d");

						errs = new Object[errorParams.size()];

						for (int index = 0; index < errs.length; index++) {

							errs[index] = errorParams.getElementAt(index);

						}

					}

					else {

						errs = new Object[] { params.get("d").getObject() };

					}

				}

				switch (errorCode) {

					case 99:
						break;

					case 100:
						msg = String.format(mainActivity.getString(R.string.warningMessage46), errs[0]);
						break;

					case 101:
						mainActivity.navigationManager.postAction(Screen.DIALOG_UPDATE_VERSION, Boolean.TRUE);
						// Code 101 shows the update dialog and nothing else.
						return;

					case 103:
						msg = String.format(mainActivity.getString(R.string.warningMessage53), formatTime(params.getLong("t")));
						break;

					case 102:
						msg = mainActivity.getString(R.string.warningMessage58);
						break;

					case 4:
						msg = mainActivity.getString(R.string.dialogError3);
						// "t" adds a lockout time given as an offset from now; otherwise "i"
						// selects a different lockout text.
						if (params.containsKey("t")) {
							msg += "\n\n" + formatLockoutMessage(params.getLong("t"));
						}
						else if (params.containsKey("i")) {
							msg = mainActivity.getString(R.string.dialogError8);
						}
						break;

					default:
						// Other codes use the table filled in the constructor, with the "d" values
						// as arguments.
						msg = SFSErrorCodes.getErrorMessage((short) errorCode, errs);
						break;

				}

			}

		} catch (Exception ignored) {

		}

		try {

			if (msg == null) {

				msg = params.getUtfString("e");

			}

			mainActivity.navigationManager.postAction(Screen.DIALOG_ERROR, msg);

		} catch (Exception ignored) {

		}

	}

	public void sendSeatAction(int seatIndex) {

		SFSObject params = new SFSObject();

		params.putInt("i", seatIndex);

		client.send(new ExtensionRequest("s", params, currentRoom));

	}

	public void sendTableNotice(int tableMode) {

		SFSObject params = new SFSObject();

		params.putInt("i", tableMode);
		// currentRoom must be set; the room id is sent on a request that is not scoped to a room.
		params.putInt("d", currentRoom.getId());

		client.send(new ExtensionRequest("i", params));

	}

	public void signUp(String email, String nickname, String password) {

		mainActivity.showScreen(Screen.CONNECTING);

		// The password is hashed with MD5Password before it is stored in the record.
		sendRegistration(new PlayerRecord(email, nickname, PasswordUtil.MD5Password(password)));

	}

	private void onBuddyError(BaseEvent event) {

		mainActivity.navigationManager.postAction(Screen.SHOW_TOAST, event.getArguments().get("errorMessage"));

	}

	/**
	 * Plays a tick for other users' messages when the chat is not already showing them, routes the
	 * text to a seat bubble or a toast, and then appends it to the room's or the private tab's
	 * entry list.
	 */
	public void postMessage(String roomName, int senderId, int tabId, String text, boolean showInGame) {

		ChatFragment chatDialog = null;

		try {

			chatDialog = (ChatFragment) mainActivity.navigationManager.findFragment("CHAT");

		}

		catch (Exception ignored) {
		}

		boolean needsBeep = false;

		if (isMuted(senderId) == false && isMe(senderId) == false && senderId > 0) {

			// For room messages, the app must be in the foreground, and the chat dialog must be
			// closed or showing another room. Messages from chat rooms beep only when the dialog
			// itself shows a chat room.
			if (roomName != null && mainActivity.paused == false
					&& (chatDialog == null || (chatDialog.roomName != null && roomName.equals(chatDialog.roomName) == false))
					&& (isChatRoom(client.getRoomByName(roomName)) == false || (chatDialog != null && isChatRoom(client.getRoomByName(chatDialog.roomName))))) {

				mainActivity.feedbackManager.playEffect(R.raw.tink);
				needsBeep = true;

			}

			else if (roomName == null && (chatDialog == null || chatDialog.tabIndex != senderId)) {

				mainActivity.feedbackManager.playEffect(R.raw.tink);
				needsBeep = true;

			}

		}

		if (currentRoom != null && currentRoom.getName().equals(roomName) && isMe(senderId) == false) {

			if (inGameRoom) {

				// Seated players' text goes into the game view; everyone else only gets a toast
				// when a beep was due.
				if (findSeatIndex(senderId) >= 0) {

					if (!isMuted(senderId) && inGameRoom && showInGame) {

						mainActivity.gameController.addChatMessage(findSeatIndex(senderId), text, showInGame);

					}

				}

				else {

					if (needsBeep && showInGame) {

						mainActivity.navigationManager.postAction(Screen.SHOW_TOAST, String.format(mainActivity.getString(R.string.gameBannerTitle2), getPlayerNickname(senderId)) + " " + text);

					}

				}

			}

			else {

				if (needsBeep) {

					mainActivity.navigationManager.postAction(Screen.SHOW_TOAST, getPlayerNickname(senderId) + ": " + text);

				}

			}

		}

		else {

			if (needsBeep) {

				// Chat-room toasts are prefixed with the room title; the main chat uses the
				// localized join title.
				mainActivity.navigationManager.postAction(Screen.SHOW_TOAST, (roomName != null && isChatRoom(client.getRoomByName(roomName)) ? (roomName.equals("Chat") ? mainActivity.getString(R.string.joinRoomAction) : roomName) + ": " : "") + getPlayerNickname(senderId) + ": " + text);

			}

		}

		ArrayList target;

		if (roomName != null) {

			target = getRoomState(roomName).entries;

		}

		else {

			ItemBatch itemBatch;

			synchronized (chatTabs) {

				ensureChatTab(tabId);

				itemBatch = (ItemBatch) chatTabs.get(tabId);

				target = itemBatch.items;

			}

			// Unread counts rise only for other users' messages while their tab is not open.
			if (senderId != 0 && senderId != getMyUserId() && (chatDialog == null || chatDialog.tabIndex != senderId)) {

				itemBatch.unreadCount++;

			}

		}

		long timestamp = System.currentTimeMillis();

		if (target != null) {

			synchronized (target) {

				// Messages from the same sender within 5 minutes (300000 ms) of the last entry are
				// merged into it. For example, 10:04:59 after 10:00:00 is merged, while 10:05:01
				// starts a new entry.
				if (target.size() > 0 && ((RecordHeader) target.get(target.size() - 1)).senderId == senderId && ((RecordHeader) target.get(target.size() - 1)).timestamp >= timestamp - 300000L) {

					((RecordHeader) target.get(target.size() - 1)).text += "\n" + text;

				}

				else {

					RecordHeader dialogItem = new RecordHeader();

					dialogItem.senderId = senderId;
					dialogItem.text = text;
					dialogItem.timestamp = timestamp;

					target.add(dialogItem);

				}

			}

		}

		if (roomName != null) {

			mainActivity.showScreenWithMessage(Screen.UPDATE_CHAT, roomName);

		}

		else {

			mainActivity.showScreenWithCode(Screen.UPDATE_CHAT, tabId);

		}

	}

	/**
	 * Creates a tab with one intro entry (sender 0) the first time a user id is used, and marks
	 * that user with flag 2 in the user cache.
	 */
	public void ensureChatTab(int userId) {

		synchronized (chatTabs) {

			if (!chatTabs.containsKey(userId)) {

				userDirectory.addFlag(userId, 2);

				ItemBatch batch = new ItemBatch();
				RecordHeader item = new RecordHeader();

				item.text = mainActivity.getString(R.string.androidMessage36);

				batch.items.add(item);

				chatTabs.put(userId, batch);

			}

		}

	}

	public SyncState getRoomState(String roomName) {

		SyncState state = (SyncState) syncStates.get(roomName);

		if (state == null) {

			state = new SyncState();

			syncStates.put(roomName, state);

		}

		return state;

	}

	public void removeBuddy(int userId) {

		client.send(new RemoveBuddyRequest("" + userId));

	}

	public int getMyUserId() {

		User user = client.getMySelf();

		// Returns 0 when no user is logged in, so isMe(0) is true in that state.
		return user == null ? 0 : Integer.parseInt(user.getName());

	}

	public boolean isMe(int userId) {

		return userId == getMyUserId();

	}

	public void onAdminMessage(BaseEvent event) {

		String message = event.getArguments().get("message").toString();

		Room channel = currentRoom;

		// Admin messages go to the current room's chat, or else to the profile title, or else to
		// "Chat".
		addSystemMessage(channel != null ? channel.getName() : (!pendingLogin.title.isEmpty() ? pendingLogin.title : "Chat"), 0, message);

		mainActivity.navigationManager.postAction(Screen.DIALOG_SHOW_TEXT, message);

	}

	private void handleConnectState(int step, byte[] data) {

		// When a step is already in progress, only the step number is replaced and nothing new is
		// started.
		if (connectStep != 0) {

			if (step != 1) {

				mainActivity.showScreen(Screen.CONNECTING);

			}

			connectStep = step;

			return;

		}

		connectStep = step;

		// After a failed verification (canJoinGame false), every later step fails at once.
		if (canJoinGame == false) {

			handleConnectFailure();

			return;

		}

		checkGooglePlay(data);

	}

	private void handleConnectFailure() {

		showConnectError(null);

	}

	/**
	 * Steps 2 to 4 get a text that the optional suffix is appended to; other steps only hide the
	 * connecting indicator. connectStep is reset to 0 in every case.
	 */
	private void showConnectError(String errorSuffix) {

		mainActivity.showScreen(Screen.REMOVE_CONNECTING);

		String errorMessage;

		switch (connectStep) {

			case 2:
				errorMessage = mainActivity.getString(R.string.dialogError13);
				break;
			case 3:
				errorMessage = String.format(mainActivity.getString(R.string.dialogError11), maxPlayersRequired);
				break;
			case 4:
				errorMessage = String.format(mainActivity.getString(R.string.dialogError12), minPlayersRequired);
				break;
			default:
				errorMessage = null;
				break;
		}

		if (errorMessage != null) {

			if (errorSuffix != null) {

				errorMessage += "\n" + errorSuffix;

			}

			mainActivity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, errorMessage);

		}

		connectStep = 0;

	}

	public void sendAvatar(int avatarId) {

		SFSObject params = new SFSObject();

		params.putInt("a", avatarId);

		client.send(new ExtensionRequest("a", params));

	}

	public void sendRoomAction(int roomId, String password) {

		mainActivity.showScreen(Screen.CONNECTING);

		sendRoomJoinRequest(roomId, password, true);

	}

	public void handleInvitation(Invitation invitation) {

		int roomId = invitation.getParams().getInt("i");

		Room existingRoom = currentRoom;

		// A rated room is left before following an invitation.
		if (existingRoom != null && existingRoom.getGroupId().equals("Rated_Games")) {

			mainActivity.sessionManager.leaveRoom(existingRoom);

		}

		Room targetRoom = mainActivity.sessionManager.client.getRoomById(roomId);

		if (targetRoom != null) {

			// An already joined room is simply shown; a known room gets the invitation screen.
			if (targetRoom.isJoined()) {

				mainActivity.showScreen(Screen.SHOW_ROOM);

				return;

			}

			mainActivity.navigationManager.pushFragment(new RoomFragment(invitation, mainActivity, false));

			return;

		}

		// An unknown room requires the Friendly_Games group first; onRoomGroupSubscribe then shows
		// the invitation.
		pendingInvitation = invitation;

		subscribeFriendlyGroup();

	}

	public void subscribeFriendlyGroup() {

		client.send(new SubscribeRoomGroupRequest("Friendly_Games"));

	}

	public void subscribeRatedGroup() {

		if (ratedLookupAllowed) {

			// While a game is joined, the group is not subscribed and a running game is shown
			// instead.
			if (!hasJoinedGame()) {

				mainActivity.showScreen(Screen.CONNECTING);

				client.send(new SubscribeRoomGroupRequest("Rated_Games"));

				return;

			}

			if (mainActivity.gameController.started) {

				mainActivity.showScreen(Screen.GAME);

			}

		}

	}

	/**
	 * Returns false after starting the verification step and true when it refused. The step is
	 * refused while waiting for a table, for mode 2 in a game, for mode 4 when highest is at least
	 * minPlayersRequired, and for mode 3 when highest is at least maxPlayersRequired. For example,
	 * with minPlayersRequired 10 and highest 12, mode 4 returns true and nothing starts.
	 */
	public boolean tryChangeState(int mode) {

		if (!waitingForTable && (mode != 2 || !inGameRoom) && (mode != 4 || achievementTracker.highest < minPlayersRequired) && (mode != 3 || achievementTracker.highest < maxPlayersRequired)) {

			handleConnectState(mode, null);

			return false;

		}

		return true;

	}

	public boolean isWaitingForTable() {

		return waitingForTable;

	}

	private void handleAvatarChanged(SFSObject params) {

		int targetUserId = params.getInt("i");

		mainActivity.cacheManager.invalidatePhoto(targetUserId);

	}

	private void handleRatedRoomsList(SFSObject params) {

		// Ignored while a moderator search is running.
		if (isModeratorUser() == false || chatRoomId == 0) {

			Collection<Integer> userIds = params.getIntArray("i");

			blockedRoomSet.addAll(userIds);

			if (currentRoom != null && currentRoom.getGroupId().equals("Rated_Games")) {

				mainActivity.navigationManager.postAction(Screen.ROOM_CHANGES, currentRoom.getId());

			}

		}

	}

	private void handlePasswordResetResponse(SFSObject params) {

		// "c" marks an error; otherwise the reset mail was accepted.
		if (params.containsKey("c")) {

			handleErrorResponse(params);

			return;

		}

		mainActivity.showScreen(Screen.REMOVE_CONNECTING);

		mainActivity.navigationManager.postAction(Screen.DIALOG_SHOW_TEXT, mainActivity.getString(R.string.dialogError31));

	}

	public void addBlockedBuddy(int userId) {

		// The id is remembered so that onBuddyAdd turns the add into a block.
		blockedIds.add(userId);

		client.send(new AddBuddyRequest("" + userId));

	}

	public void addBuddy(int userId) {

		blockedIds.remove(userId);

		client.send(new AddBuddyRequest("" + userId));

	}

	public void removeBlockedBuddy(int userId) {

		blockedIds.remove(userId);

		removeBuddy(userId);

	}

	public boolean isBlockedBuddy(int userId) {

		if (client.getBuddyManager().isInited() == false) {

			return false;

		}

		Buddy buddy = client.getBuddyManager().getBuddyByName("" + userId);

		// Grouped as (buddy exists and is blocked) or the id is pending a block.
		return buddy != null && buddy.isBlocked() || blockedIds.contains(userId);

	}

	public boolean isBuddyNotBlocked(int userId) {

		if (client.getBuddyManager().isInited() == false) {

			return false;

		}

		Buddy buddy = client.getBuddyManager().getBuddyByName("" + userId);

		return buddy != null && buddy.isBlocked() == false;

	}

	/**
	 * Returns -1 before the buddy list is ready, for unknown buddies and when no "$o" value is
	 * set.
	 */
	public int getBuddyStatus(int userId) {

		if (client.getBuddyManager().isInited() == false) {

			return -1;

		}

		Buddy buddy = client.getBuddyManager().getBuddyByName("" + userId);

		if (buddy != null && buddy.containsVariable("$o")) {

			return buddy.getVariable("$o").getIntValue();

		}

		return -1;

	}

	public void onPrivateMessage(BaseEvent event) {

		int authorId = getUserId((User) event.getArguments().get("sender"));

		// Echoes of the user's own messages are ignored.
		if (authorId != getMyUserId()) {

			if (privateMessageMode != 2 && (privateMessageMode != 1 || isBuddyNotBlocked(authorId))) {

				// Private messages are shown only once turnCount reaches triggerFour.
				if (achievementTracker.turnCount >= achievementTracker.triggerFour) {

					userDirectory.add((User) event.getArguments().get("sender"), 2);

					addChatMessage(null, authorId, authorId, event.getArguments().get("message").toString());

				}

			}

		}

	}

	public void onPublicMessage(BaseEvent event) {

		int authorId = getUserId((User) event.getArguments().get("sender"));
		String message = event.getArguments().get("message").toString();
		Room room = (Room) event.getArguments().get("room");

		// With roomAccess 2 all public messages are dropped; with 1 only game-room messages pass.
		if (roomAccess != 2) {

			if (roomAccess != 1 || room.isGame()) {

				if (!room.isGame()) {

					// Non-game rooms need turnCount at least triggerThree, and rooms outside
					// Rated_Games also need triggerFour.
					if (achievementTracker.turnCount < achievementTracker.triggerThree) {

						return;

					}

					if (!room.getGroupId().equals("Rated_Games") && achievementTracker.turnCount < achievementTracker.triggerFour) {

						return;

					}

				}

				// Senders get flag 8 for game and rated rooms and flag 1 for chat rooms.
				userDirectory.add((User) event.getArguments().get("sender"), !isChatRoom(room) ? 8 : 1);

				addSystemMessage(room.getName(), authorId, message);

			}

		}

	}

	public void sendPrivateMessage(int userId, String text) {

		// The message is echoed into the local tab before it is sent.
		addChatMessage(null, getMyUserId(), userId, text);

		User target = null;

		try {

			target = client.getUserManager().getUserByName("" + userId);

		}

		catch (Exception ignored) {

		}

		BaseRequest request;

		// Users known to the client get a direct private message; others are reached through the
		// "P" extension.
		if (target != null) {

			request = new PrivateMessageRequest(text, target.getId());

		}

		else {

			SFSObject params = new SFSObject();

			params.putInt("i", userId);
			params.putUtfString("d", text);

			request = new ExtensionRequest("P", params);

		}

		// Messages to a seated player are held back while a started game is not the user's turn.
		if (mainActivity.gameController.started && !mainActivity.gameController.isMyTurn() && findSeatIndex(userId) >= 0) {

			synchronized (pendingRequests) {

				pendingRequests.add(request);

			}

		}

		else {

			client.send(request);

		}

	}

	public boolean canSendPrivateMessage(int userId) {

		if (inGameRoom) {

			// Inside a game, seated players cannot be messaged while it is not the user's turn,
			// unless the user is sitting out.
			if (mainActivity.gameController.started && !mainActivity.gameController.isMyTurn() && findSeatIndex(userId) >= 0 && !mainActivity.gameController.isSittingOut()) {

				return false;

			}

		}

		return privateMessageMode == 0 || privateMessageMode == 1 && isBuddyNotBlocked(userId);

	}

	/**
	 * Reads a room history block: a long server time, then records of int id, byte image, short
	 * score, long time, nickname and text, until reading fails at the end of the data. Records are
	 * inserted from the front, so history comes before messages already present.
	 */
	public void handleRoomMessage(SFSObject params, int roomId) {

		// History is accepted only with public chat fully on and the same turn thresholds as
		// onPublicMessage.
		if (roomAccess != 0 || achievementTracker.turnCount < achievementTracker.triggerThree || (client.getRoomById(roomId).getGroupId().equals("Rated_Games") == false && achievementTracker.turnCount < achievementTracker.triggerFour)) {

			return;

		}

		String roomName = client.getRoomById(roomId).getName();

		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(params.getByteArray("d")));

		SyncState state = getRoomState(client.getRoomById(roomId).getName());

		ArrayList targetList = state.entries;

		synchronized (state.entries) {

			int nameInsert = 0;

			try {

				long serverTime = stream.readLong();

				// a moderator search collects the history into the search tab
				if (isModeratorUser() && serverTime == 0 && chatRoomId != 0 && state.entries.size() > 0) {

					targetList = ((ItemBatch) chatTabs.get(chatRoomId)).items;

				}

				else {

					state.historyTime = serverTime;

				}

				state.ready = false;

				boolean nameInserted = false;

				while (true) {

					int userId = stream.readInt();
					byte profileImage = stream.readByte();
					short score = stream.readShort();
					long time = stream.readLong();
					String nickname = stream.readUTF();
					String messageText = stream.readUTF();

					// Search results start with a header entry naming the room, and inserts go
					// after it.
					if (targetList != state.entries && !nameInserted) {

						RecordHeader nameItem = new RecordHeader();

						nameItem.senderId = 0;
						nameItem.text = roomName.equals("Chat") ? mainActivity.getString(R.string.joinRoomAction) : (isChatRoom(client.getRoomById(roomId)) ? "" : "Rated: ") + roomName.replace('_', ' ');

						targetList.add(nameItem);

						nameInsert = targetList.size();
						nameInserted = true;

					}

					// Within the history, a record from the same sender as the entry before it is
					// merged when it lies within 5 minutes (room list) or 1 minute (search tab).
					if (nameInsert > 0 && ((RecordHeader) targetList.get(nameInsert - 1)).senderId == userId && ((RecordHeader) targetList.get(nameInsert - 1)).timestamp >= time - (targetList == state.entries ? 300000 : 60000)) {

						((RecordHeader) targetList.get(nameInsert - 1)).text += "\n" + messageText;

					}

					else {

						RecordHeader messageItem = new RecordHeader();

						messageItem.senderId = userId;
						messageItem.text = messageText;
						messageItem.timestamp = time;

						targetList.add(nameInsert, messageItem);

						nameInsert++;

						// Senders are flagged 8 when the history belongs to the current room, else
						// 1.
						userDirectory.put(userId, nickname, profileImage, score, currentRoom != null && currentRoom.getName().equals(roomName) ? 8 : 1);

					}

				}

			}

			catch (Exception e) {
			}

			// Joins the last inserted entry with the first older one when they share a sender
			// within 5 minutes; for example, with nameInsert 3 in a list of 5, entries 2 and 3 may
			// merge.
			if (nameInsert > 0 && nameInsert < targetList.size()) {

				if (((RecordHeader) targetList.get(nameInsert - 1)).senderId == ((RecordHeader) targetList.get(nameInsert)).senderId && ((RecordHeader) targetList.get(nameInsert - 1)).timestamp >= ((RecordHeader) targetList.get(nameInsert)).timestamp - 300000L) {

					((RecordHeader) targetList.get(nameInsert - 1)).text += "\n" + ((RecordHeader) targetList.get(nameInsert)).text;

					targetList.remove(nameInsert);

				}

			}

		}

		// During a search, a result moves the search on (or leaves the room joined for it); a
		// plain history for the searched room asks for the search history next.
		if (isModeratorUser() && chatRoomId != 0 && roomId == currentRoomId) {

			if (targetList != state.entries) {

				mainActivity.showScreenWithCode(Screen.UPDATE_CHAT, chatRoomId);

				if (joinPending) {

					leaveRoom(client.getRoomById(roomId));

				}

				else {

					continueChatSearch();

				}

			}

			else {

				sendRoomSync(roomName);

			}

		}

		mainActivity.showScreenWithMessage(Screen.UPDATE_CHAT, roomName);

	}

	private void continueChatSearch() {

		// The search needs Rated_Games rooms, so it subscribes to the group first;
		// onRoomGroupSubscribe calls back into this method.
		if (!client.getRoomManager().getRoomGroups().contains("Rated_Games")) {

			subscribeRatedAfter = true;

			client.send(new SubscribeRoomGroupRequest("Rated_Games"));

			return;

		}

		List<Room> rooms = client.getRoomListFromGroup("Chats");

		// The main chat is added when it is not in the Chats group.
		if (!rooms.contains(client.getRoomByName("Chat"))) {

			rooms.add(client.getRoomByName("Chat"));

		}

		rooms.addAll(client.getRoomListFromGroup("Rated_Games"));

		// the main chat comes first, then the other chat rooms, then the rated rooms
		Collections.sort(rooms, (room1, room2) -> {

			if (!room1.getName().equals("Chat")) {

				if (!room2.getName().equals("Chat")) {

					if (isChatRoom(room1) && !isChatRoom(room2)) {

						return -1;

					}

					if (isChatRoom(room1) || !isChatRoom(room2)) {

						return room1.getName().compareTo(room2.getName());

					}

				}

				return 1;

			}

			return -1;

		});

		// Pre-increment from the -1 set by startChatSearch makes the first room index 0.
		if (++chatSearchIndex >= rooms.size()) {

			ArrayList messages = ((ItemBatch) chatTabs.get(chatRoomId)).items;

			RecordHeader item = new RecordHeader();

			item.senderId = 0;
			item.text = "Search complete";

			messages.add(item);

			mainActivity.showScreenWithCode(Screen.UPDATE_CHAT, chatRoomId);

			// Clearing chatRoomId ends the search mode that the other handlers check.
			chatRoomId = 0;

			if (subscribeRatedAfter) {

				unsubscribeRatedGroup();

			}

			return;

		}

		Room room = rooms.get(chatSearchIndex);

		currentRoomId = room.getId();

		// A joined room is asked for its history directly; any other room is joined first and then
		// read after the join.
		if (room.isJoined()) {

			joinPending = false;

			sendRoomSync(room.getName());

			return;

		}

		joinPending = true;

		sendPlayerStatusOf(room.getName());

	}

	public void startChatSearch(int userId) {

		chatSearchIndex = -1;

		chatRoomId = userId;

		synchronized (chatTabs) {

			// The tab list is replaced, so earlier results and the intro entry are dropped.
			ensureChatTab(chatRoomId);

			((ItemBatch) chatTabs.get(chatRoomId)).items = new ArrayList();

		}

		mainActivity.showScreenWithCode(Screen.CHAT, chatRoomId);

		subscribeRatedAfter = false;

		continueChatSearch();

	}

	private void handleUserDataUpdate(SFSObject params) {

		int userId = params.getInt("i");
		byte[] data = params.getByteArray("d");

		// "d" holds encoded photo bytes for user "i".
		mainActivity.cacheManager.decodePhoto(userId, data);

	}

	private void handleResetResponse(SFSObject params) {

		// On error the stored password for this account is cleared; on success the new hash saved
		// by changePassword becomes the token.
		if (params.containsKey("c")) {

			handleErrorResponse(params);

			accountStore.setLoginName(pendingLogin.name, null);

			return;

		}

		mainActivity.showScreen(Screen.REMOVE_CONNECTING);

		pendingLogin.token = pendingText;

		accountStore.addProfile(pendingLogin);

		mainActivity.navigationManager.postAction(Screen.DIALOG_SHOW_TEXT, mainActivity.getString(R.string.androidMessage11));

	}

	private void handleBanResponse(SFSObject params) {

		mainActivity.showScreen(Screen.REMOVE_CONNECTING);

		if (params.containsKey("c")) {

			handleErrorResponse(params);

		}

		else if (params.containsKey("t")) {

			accountStore.removeByName(pendingLogin.name);

			mainActivity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(mainActivity.getString(R.string.dialogError10), formatTime(params.getLong("t"))));

		}

		else {

			mainActivity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, mainActivity.getString(R.string.dialogError35));

		}

	}

	public void unsubscribeFriendlyGroup() {

		client.send(new UnsubscribeRoomGroupRequest("Friendly_Games"));

	}

	public void unsubscribeRatedGroup() {

		client.send(new UnsubscribeRoomGroupRequest("Rated_Games"));

	}

	/**
	 * Result of a verification step. "d" false blocks further steps and shows the error; true
	 * refreshes the chat settings and continues the step that was pending.
	 */
	private void handleLoginVerify(SFSObject params) {

		waitingForTable = params.getBool("d");

		mainActivity.showScreen(Screen.REMOVE_CONNECTING);

		if (!waitingForTable) {

			canJoinGame = false;

			showConnectError(params.getUtfString("e"));

			return;

		}

		allowsInvites = params.containsKey("F") == false || params.getBool("F");

		// Requires a current screen; otherwise the handler throws and the event is dropped.
		mainActivity.layoutManager.currentScreen.needsRedraw = true;

		if (allowsInvites) {

			roomAccess = params.containsKey("c") ? params.getInt("c") : 0;
			privateMessageMode = params.containsKey("p") ? params.getInt("p") : 0;

		}

		else {

			roomAccess = 2;
			privateMessageMode = 2;

		}

		// Step 2 opens the chat if any chat is allowed; step 3 opens the avatar image picker.
		if (connectStep == 2) {

			if (roomAccess == 0 || privateMessageMode != 2) {

				mainActivity.showScreen(Screen.CHAT);

			}

		}

		else if (connectStep == 3) {

			AvatarPickerFragment.openImagePicker(mainActivity);

		}

		// A nickname queued by registration or by sendNicknameChange is sent once the threshold
		// allows it.
		if (pendingUsername != null && pendingUsername.equals(getPlayerNickname(getMyUserId())) == false) {

			if (achievementTracker.turnCount >= achievementTracker.triggerTwo) {

				sendNicknameChange(pendingUsername);

			}

		}

		pendingUsername = null;

		connectStep = 0;

	}

	public void sendSeatRequest(int seatIndex) {

		expectingGameJoin = true;
		// Both flags make the next game message rebuild the game quietly as a resync.
		gameResync = true;

		SFSObject params = new SFSObject();

		params.putInt("i", seatIndex);

		client.send(new ExtensionRequest("S", params, currentRoom));

	}

	private void onBuddyAdd(BaseEvent event) {

		if (event.getArguments().get("buddy") == null) {

			return;

		}

		int userId = Integer.parseInt(((Buddy) event.getArguments().get("buddy")).getName());

		// A buddy added only to be blocked is blocked at once and not shown as a change.
		if (blockedIds.contains(userId)) {

			client.send(new BlockBuddyRequest("" + userId, true));

			return;

		}

		mainActivity.showScreenWithCode(Screen.PLAYER_CHANGES, userId);

	}

	private void onBuddyChange(BaseEvent event) {

		if (event.getArguments().get("buddy") == null) {

			return;

		}

		userDirectory.updateBuddy((Buddy) event.getArguments().get("buddy"));

		mainActivity.showScreenWithCode(Screen.PLAYER_CHANGES, Integer.parseInt(((Buddy) event.getArguments().get("buddy")).getName()));

	}

	/**
	 * Stores the name first so that handleLoginVerify can resend it. With a positive threshold,
	 * turnCount must reach it; with threshold 0, a verification step that tryChangeState(4) can
	 * start comes first and the name is sent only if that step is refused. For example, threshold
	 * 5 with turnCount 3 sends nothing.
	 */
	public void sendNicknameChange(String nickname) {

		pendingUsername = nickname;

		AchievementTracker tracker = mainActivity.sessionManager.achievementTracker;

		int threshold = tracker.triggerTwo;

		if (threshold > 0 && tracker.turnCount < threshold || threshold == 0 && !tryChangeState(4)) {

			return;

		}

		SFSObject params = new SFSObject();

		params.putUtfString("d", nickname);

		client.send(new ExtensionRequest("n", params));

	}

	public boolean hasJoinedGame() {

		for (Room room : client.getJoinedRooms()) {

			if (room.isGame()) {

				return true;

			}

		}

		return false;

	}

	public boolean isSeatEmpty(int index) {

		// seatUserIds must have been filled by handleGameSeats.
		return seatUserIds[index] == -1;

	}

	public void clearSeat(int index) {

		seatUserIds[index] = -1;

	}

	public boolean isPlayerMarked(int userId) {

		return pendingLogin.friends.contains(userId);

	}

	public double getPlayerScore(int userId) {

		return userDirectory.getRating(userId);

	}

	public String getPlayerNickname(int userId) {

		return userDirectory.getName(userId);

	}

	public String getPlayerAvatar(int userId) {

		return userDirectory.getAvatar(userId);

	}

	private void handleLoginResponse(SFSObject params) {

		if (params.containsKey("c")) {

			handleErrorResponse(params);

			return;

		}

		// Registration succeeded: the chosen nickname is queued and a normal credential login
		// follows.
		pendingUsername = pendingLogin.key;
		sendLoginCredentials(pendingLogin);

	}

	public void sendAdminMessageTo(int userId, String text) {

		User userTarget = client.getUserManager().getUserByName("" + userId);

		if (userTarget != null) {

			// Mode 0 targets a single user known to the client; unknown users get the message
			// through an extension request.
			MessageRecipientMode mode = new MessageRecipientMode(0, userTarget);

			client.send(new AdminMessageRequest(text, mode));

			return;

		}

		SFSObject params = new SFSObject();

		params.putInt("i", userId);
		params.putUtfString("d", text);

		client.send(new ExtensionRequest("admin_send_message", params));

	}

	public void sendRoomAdminMessage(Room target, String text) {

		// Mode 1 sends the admin message to every user in the room.
		MessageRecipientMode mode = new MessageRecipientMode(1, target);

		client.send(new AdminMessageRequest(text, mode));

	}

	public void adminChangeName(int userId) {

		SFSObject params = new SFSObject();

		params.putInt("i", userId);

		client.send(new ExtensionRequest("admin_change_name", params));

	}

	public void adminLookupId(int userId) {

		// Only the id lookup checks admin rights locally; all four lookups share "f" and end in
		// handleSearchResults.
		if (isAdminUser()) {

			mainActivity.showScreen(Screen.CONNECTING);

			SFSObject params = new SFSObject();

			params.putInt("id", userId);

			client.send(new ExtensionRequest("f", params));

		}

	}

	public void adminLookupByEmail(String email) {

		mainActivity.showScreen(Screen.CONNECTING);

		SFSObject params = new SFSObject();

		// The ROOT locale keeps the lowercasing independent of the device language.
		params.putUtfString("e", email.toLowerCase(Locale.ROOT));

		client.send(new ExtensionRequest("f", params));

	}

	public void adminLookupUserId(int userId) {

		mainActivity.showScreen(Screen.CONNECTING);

		SFSObject params = new SFSObject();

		params.putInt("i", userId);

		client.send(new ExtensionRequest("f", params));

	}

	public void adminLookupName(String name) {

		mainActivity.showScreen(Screen.CONNECTING);

		SFSObject params = new SFSObject();

		params.putUtfString("n", name);

		client.send(new ExtensionRequest("f", params));

	}

	public void adminChangeTableName(int userId) {

		SFSObject params = new SFSObject();

		params.putInt("i", userId);

		client.send(new ExtensionRequest("admin_change_table_name", params));

	}

	public void adminDeleteAccount(int userId) {

		SFSObject params = new SFSObject();

		params.putInt("i", userId);

		client.send(new ExtensionRequest("admin_delete_account", params));

	}

	public void adminAllowAvatar(int userId) {

		SFSObject params = new SFSObject();

		params.putInt("i", userId);

		client.send(new ExtensionRequest("admin_allow_avatar", params));

	}

	public void sendAdminRemoveAvatar(int userId, boolean isAbusive) {

		SFSObject params = new SFSObject();

		params.putInt("i", userId);
		params.putBool("d", isAbusive);

		client.send(new ExtensionRequest("admin_remove_avatar", params));

	}

	public void adminShowRemovedAvatar(int userId) {

		SFSObject params = new SFSObject();

		params.putInt("i", userId);

		client.send(new ExtensionRequest("admin_show_removed_avatar", params));

	}

	public void adminBan(int userId, int hours, boolean silent) {

		SFSObject params = new SFSObject();

		params.putInt("i", userId);
		params.putBool("f", true);
		// The long literal makes the product a long; for example 48 hours is 172800000 ms.
		params.putLong("t", hours * 3600000L);
		params.putBool("s", silent);

		client.send(new ExtensionRequest("admin_ban", params));

	}

	public void adminLiftBan(int userId) {

		SFSObject params = new SFSObject();

		params.putInt("i", userId);

		client.send(new ExtensionRequest("admin_lift_ban", params));

	}

	public void adminCheckBan(int userId) {

		// Clears the cached ban result so that the screen can tell the answer is still pending.
		userDirectory.ban = null;

		SFSObject params = new SFSObject();

		params.putInt("i", userId);

		client.send(new ExtensionRequest("admin_check_ban", params));

	}

	private void handleSearchResults(SFSObject params) {

		// Each record is int id, byte image, short score, nickname and one ignored string. Reading
		// stops at the first failure, so the list may hold fewer than "s" entries.
		int resultCount = params.getInt("s");
		List ids = new ArrayList(resultCount);
		DataInputStream resultStream = new DataInputStream(new ByteArrayInputStream(params.getByteArray("d")));

		for (int index = 0; index < resultCount; index++) {

			try {

				int userId = resultStream.readInt();
				byte profileImage = resultStream.readByte();
				short score = resultStream.readShort();
				String nickname = resultStream.readUTF();

				resultStream.readUTF();

				// Flag 64 marks users that came from search results.
				userDirectory.put(userId, nickname, profileImage, score, 64);

				ids.add(userId);

			}

			catch (Exception e) {
				break;
			}

		}

		mainActivity.navigationManager.postAction(Screen.SEARCH_RESULT, ids);

	}

	public boolean isFriendlyRoom() {

		return currentRoom != null && currentRoom.getGroupId().equals("Friendly_Games");

	}

	public void adminFindPlayersInGame(int index, int hours, int minutes) {

		if (isAdminUser()) {

			mainActivity.showScreen(Screen.CONNECTING);

			SFSObject params = new SFSObject();

			params.putInt("i", index);

			long currentTime = System.currentTimeMillis();

			// the given local time of day, moved to the previous day when it is not yet past
			long searchTime = currentTime - (TimeZone.getDefault().getOffset(currentTime) + currentTime) % 86400000L + (hours * 60L + minutes) * 60000L;

			// The time of day is taken in local time; for example, at local 14:00, 09:30 means
			// today and 15:00 means yesterday.
			params.putLong("t", searchTime >= currentTime ? searchTime - 86400000L : searchTime);

			client.send(new ExtensionRequest("admin_find_players_in_game", params));

		}

	}

	private void handleFindPlayersResponse(SFSObject params) {

		mainActivity.showScreen(Screen.REMOVE_CONNECTING);

		if (!params.containsKey("d")) {

			mainActivity.showScreenWithCode(Screen.SHOW_TOAST, R.string.androidMessage24);

			return;

		}

		long earliestTime = params.getLong("t");
		long latestTime = params.getLong("i");

		// "t" and "i" are absolute times turned into offsets for formatTime; 0 is shown as "...".
		String earliestString = (earliestTime == 0 ? "..." : formatTime(earliestTime - System.currentTimeMillis()));
		String latestString = (latestTime != 0 ? formatTime(latestTime - System.currentTimeMillis()) : "...");

		String message = String.format(mainActivity.getString(R.string.androidMessage30), earliestString, latestString);

		mainActivity.showScreenWithMessage(Screen.SHOW_TOAST, message);

		handleSearchResults(params);

	}

	private void handleBanCheck(SFSObject params) {

		int userId = params.getInt("i");
		long banExpires = params.containsKey("t") ? params.getLong("t") : 0L;

		// A missing "t" is stored as 0.
		userDirectory.setBan(userId, banExpires, params.containsKey("d"), params.getUtfString("n"));

		mainActivity.showScreenWithCode(Screen.PLAYER_CHANGES, userId);

	}

	private void handlePhotoRemoved(SFSObject params) {

		if (params.containsKey("d")) {

			mainActivity.navigationManager.postAction(Screen.USER_PHOTO, params.getByteArray("d"));

			return;

		}

		mainActivity.showScreenWithMessage(Screen.SHOW_TOAST, "No removed photos");

	}

	public boolean isCurrentRoomUser(int seatIndex) {

		if (isSeatEmpty(seatIndex)) {

			// An empty seat counts as present; otherwise the seated user must be in currentRoom,
			// which must not be null.
			return true;

		}

		User user = client.getUserManager().getUserByName("" + seatUserIds[seatIndex]);

		return user != null && currentRoom.containsUser(user);

	}

	public int findSeatIndex(int userId) {

		// Returns -1 whenever seats are unknown or the game controller has not started.
		if (seatUserIds != null && mainActivity.gameController.started) {

			for (int index = 0; index < seatUserIds.length; index++) {

				if (userId == seatUserIds[index]) {

					return index;

				}

			}

		}

		return -1;

	}

	private void addChatMessage(String roomName, int userId, int tabId, String text) {

		postMessage(roomName, userId, tabId, text, true);

	}

	private void addSystemMessage(String roomName, int userId, String text) {

		addChatMessage(roomName, userId, 0, text);

	}

	/**
	 * Merges a page of up to 40 entries into the cache: pages at or after leaderboardIndex are
	 * appended and earlier pages are inserted at the front. For example, with a cache starting at
	 * 40, a page for i=80 is appended, while a page for i=0 goes in front and moves
	 * leaderboardIndex to 0.
	 */
	private void handleLeaderboard(SFSObject params) {

		synchronized (leaderboardEntries) {

			if (params.containsKey("p")) {

				leaderboardPage = params.getInt("p");

			}

			int resultCount = params.getInt("s");
			int resultIndex;

			// A short page marks the end only when it is the first page or extends forward.
			if (resultCount < 40 && (leaderboardIndex < 0 || params.getInt("i") > leaderboardIndex)) {

				leaderboardEnd = true;

			}

			if (leaderboardIndex >= 0 && params.getInt("i") >= leaderboardIndex) {

				resultIndex = leaderboardEntries.size();

			}

			else {

				resultIndex = 0;

			}

			if (leaderboardIndex < 0 || params.getInt("i") < leaderboardIndex) {

				leaderboardIndex = params.getInt("i");

			}

			leaderboardTime = params.getLong("t");

			DataInputStream resultStream = new DataInputStream(new ByteArrayInputStream(params.getByteArray("d")));

			// Records are int id, byte image, short score and nickname; flag 32 marks leaderboard
			// users. Reading stops at the first failure.
			for (int index = 0; index < resultCount; index++) {

				try {

					int userId = resultStream.readInt();
					byte profileImage = resultStream.readByte();
					short score = resultStream.readShort();
					String nickname = resultStream.readUTF();

					userDirectory.put(userId, nickname, profileImage, score, 32);

					leaderboardEntries.add(resultIndex, userId);

					resultIndex++;

				}

				catch (Exception e) {
					break;
				}

			}

		}

		mainActivity.showScreen(Screen.UPDATE_LEADERBOARD);

	}

	/**
	 * Skips the request while one is outstanding or when the index is already cached. A negative
	 * index resets the cache and requests the first page. A backward request covers only the gap;
	 * for example, with the cache at 80, index 50 asks for 30.
	 */
	public void requestLeaderboard(int index) {

		synchronized (leaderboardEntries) {

			if (leaderboardRequested) {

				return;

			}

			if (index >= 0 && index >= leaderboardIndex && index < leaderboardIndex + leaderboardEntries.size()) {

				return;

			}

			leaderboardRequested = true;

			SFSObject params = new SFSObject();

			if (index < 0) {

				leaderboardPage = -1;
				leaderboardIndex = -1;

				leaderboardEntries.clear();

				leaderboardEnd = false;

			}

			else {

				params.putInt("i", index);
				params.putLong("t", leaderboardTime);

			}

			int count;

			if (index >= 0 && index < leaderboardIndex) {

				count = leaderboardIndex - index;

			}

			else {

				count = 40;

			}

			params.putInt("s", count);

			client.send(new ExtensionRequest("l", params, null));

		}

	}

	public void sendRoomSync(String roomName) {

		// Marks the room so that requestRoomHistory does not ask again, and passes the search user
		// id, which is 0 outside a search.
		getRoomState(roomName).ready = true;

		SFSObject params = new SFSObject();

		params.putInt("i", chatRoomId);

		client.send(new ExtensionRequest("h", params, client.getRoomByName(roomName)));

	}

	public void requestRoomHistory(String roomName) {

		SyncState state = getRoomState(roomName);

		// Asked once per ready cycle, with the last stored server time as "d".
		if (!state.ready) {

			state.ready = true;

			SFSObject params = new SFSObject();

			params.putLong("d", state.historyTime);

			Room room = client.getRoomByName(roomName);

			if (room != null) {

				client.send(new ExtensionRequest("h", params, room));

			}

		}

	}

	public void leaveRoom(Room room) {

		if (room == null) {

			return;

		}

		// Leaving a non-chat room sets joiningRoom, which makes game and seat messages be ignored
		// until the next join resets it.
		if (!isChatRoom(room)) {

			joiningRoom = true;

		}

		client.send(new LeaveRoomRequest(room));

	}

	public void leaveCurrentRoom() {

		leaveRoom(currentRoom);

	}

	public void leaveChatRooms() {

		List<Room> joinedRooms = client.getJoinedRooms();

		if (joinedRooms != null) {

			for (Room room : joinedRooms) {

				if (isChatRoom(room)) {

					client.send(new LeaveRoomRequest(room));

				}

			}

		}

	}

	/**
	 * Joins a room by name after clearing its entries and marking it ready; the room must be known
	 * and not yet joined.
	 */
	public void sendPlayerStatusOf(String roomName) {

		Room room = client.getRoomByName(roomName);

		if (room != null && room.isJoined() == false) {

			SyncState state = getRoomState(roomName);

			state.ready = true;

			synchronized (state.entries) {

				state.entries.clear();

			}

			sendRoomJoinRequest(roomName, null, false);

		}

	}

	public void joinRatedRoom(Room room) {

		// Only one rated join is started per connection, and the set of absent users is emptied
		// for the new room.
		if (ratedLookupAllowed == false) {

			return;

		}

		ratedLookupAllowed = false;

		mainActivity.showScreen(Screen.CONNECTING);

		blockedRoomSet.clear();

		joinRoomWithPassword(room.getId(), null);

	}

	public void sendPhoto(byte[] photoBytes) {

		SFSObject params = new SFSObject();

		params.putByteArray("a", photoBytes);

		client.send(new ExtensionRequest("a", params));

	}

	public void sendAttestation(M0.e_2 result) {

		SFSObject params = new SFSObject();

		// The task result's string is sent as "E" for the server to check.
		params.putUtfString("d", result.a());

		client.send(new ExtensionRequest("E", params));

	}

	/**
	 * Field order must match loadState: profiles first, then the port choice.
	 */
	public void saveState(DataOutputStream stream) throws IOException {

		accountStore.writeProfiles(stream);

		stream.writeBoolean(useDefaultPort);

	}

	public void loadState(DataInputStream stream) throws Exception {

		// Save versions below 37 hold nothing for this class, and versions 37 to 58 hold profiles
		// only.
		if (SaveManager.version >= 37) {

			accountStore.readProfiles(stream);

			if (SaveManager.version >= 59) {

				useDefaultPort = stream.readBoolean();

			}

		}

	}

	private void onInvitation(BaseEvent event) {

		// While a game is joined, invitations are not answered and a running game is brought to
		// the front.
		if (hasJoinedGame()) {

			if (mainActivity.gameController.started) {

				mainActivity.showScreen(Screen.GAME);

			}

			return;

		}

		Invitation invitation = (Invitation) event.getArguments().get("invitation");

		// Guest invitations get no reply; invitations while in a room or from blocked users are
		// declined.
		if (invitation.getInviter().isGuest()) {

			return;

		}

		if (currentRoom != null) {

			replyInvitation(invitation, false);

			return;

		}

		if (isBlockedBuddy(Integer.parseInt(invitation.getInviter().getName()))) {

			replyInvitation(invitation, false);

			return;

		}

		// Mode 2 declines all invitations; mode 1 shows only those from non-blocked buddies.
		if (inviteMode != 2 && (inviteMode != 1 || isBuddyNotBlocked(Integer.parseInt(invitation.getInviter().getName())))) {

			mainActivity.feedbackManager.playEffect(R.raw.turn_ready);

			mainActivity.vibrate();

			mainActivity.navigationManager.postAction(Screen.INVITATION, invitation);

			return;

		}

		replyInvitation(invitation, false);

	}

	public void replyInvitation(Invitation invitation, boolean accept) {

		// Accepting sends reply code 0 and declining sends 1.
		client.send(new InvitationReplyRequest(invitation, !accept ? 1 : 0));

	}

	private void onRoomGroupSubscribe(BaseEvent event) {

		if (pendingInvitation != null) {

			mainActivity.showScreen(Screen.REMOVE_CONNECTING);

			mainActivity.navigationManager.postAction(Screen.ROOM_DETAILS, pendingInvitation);

			pendingInvitation = null;

			return;

		}

		if (event.getArguments().get("groupId").equals("Rated_Games")) {

			// During a moderator search the subscription only continues the search.
			if (isModeratorUser() && chatRoomId != 0) {

				continueChatSearch();

				return;

			}

			// rejoin the last rated room when the room list has not changed
			if (pendingLogin.visible && client.getRoomListFromGroup("Rated_Games").size() == pendingLogin.rating
					&& client.getRoomManager().containsRoomInGroup(pendingLogin.nickname, "Rated_Games")) {

				Room ratedRoom = client.getRoomByName(pendingLogin.nickname);

				if (!ratedRoom.containsVariable("f") || ratedRoom.getVariable("f").getIntValue() <= 0) {

					joinRatedRoom(client.getRoomByName(pendingLogin.nickname));

					unsubscribeRatedGroup();

					return;

				}

			}

			// Otherwise the remembered room is forgotten and the current room count is saved for
			// the next comparison.
			pendingLogin.nickname = "";
			pendingLogin.rating = client.getRoomListFromGroup("Rated_Games").size();

			// A single rated room opens its rules dialog directly; several rooms open the choice
			// screen.
			if (client.getRoomListFromGroup("Rated_Games").size() == 1) {

				mainActivity.navigationManager.postAction(Screen.DIALOG_RATED_RULES, client.getRoomListFromGroup("Rated_Games").get(0));

			}

			else {

				mainActivity.showScreen(Screen.RATED_ROOMS_CHOICE);

			}

		}

		mainActivity.showScreenWithCode(Screen.ROOM_CHANGES, 0);

	}

	private void onRoomVariablesUpdate(BaseEvent event) {

		mainActivity.showScreenWithCode(Screen.ROOM_CHANGES, ((Room) event.getArguments().get("room")).getId());

	}

	private void refreshCurrentRoom(BaseEvent event) {

		// Only events for the current room refresh it.
		if (currentRoom != null && currentRoom.equals(event.getArguments().get("room"))) {

			mainActivity.showScreenWithCode(Screen.ROOM_CHANGES, ((Room) event.getArguments().get("room")).getId());

		}

	}

	public void requestPasswordReset(String email) {

		mainActivity.showScreen(Screen.CONNECTING);

		sendPasswordReset(new PlayerRecord(email, null, null));

	}

	public void startAuthRequest(String email, String password) {

		mainActivity.showScreen(Screen.CONNECTING);

		sendAuthRequest(new PlayerRecord(email, "", password));

	}

	public void loginWithProfile(int index) {

		pendingUsername = null;

		// Stores the profile's name with no password before starting the credential login.
		accountStore.setLoginName(accountStore.getProfile(index).name, null);

		sendLoginCredentials(accountStore.getProfile(index));

	}

	public void loginWithEmail(String email, String password) {

		pendingUsername = null;

		accountStore.setLoginName(email, password);

		sendLoginCredentials(new PlayerRecord(email, null, PasswordUtil.MD5Password(password)));

	}

	public boolean tryAutoLogin() {

		// Logs in with the first stored profile unless disconnectClient has disabled retries.
		if (canRetryLogin && accountStore.getCount() > 0) {

			loginWithProfile(0);

			return true;

		}

		return false;

	}

	public void changePassword(String oldPassword, String newPassword) {

		// The new hash waits in pendingText until handleResetResponse confirms it; on error the
		// stored password is cleared again.
		accountStore.setLoginName(pendingLogin.name, newPassword);

		String oldHash = PasswordUtil.MD5Password(oldPassword);
		String newHash = pendingText = PasswordUtil.MD5Password(newPassword);

		SFSObject params = new SFSObject();

		params.putUtfString("p", oldHash);
		params.putUtfString("d", newHash);

		client.send(new ExtensionRequest("p", params));

	}

	public boolean hasMultipleChatRooms() {

		// True when more than one room exists in the Chats group.
		return client.getRoomListFromGroup("Chats").size() > 1;

	}

	public void sendAllowPrivateMessages(boolean allowed) {

		allowsPrivateMessages = allowed;

		SFSObject params = new SFSObject();

		params.putBool("d", allowed);

		client.send(new ExtensionRequest("L", params));

	}

	public void sendRatedRequest(int value) {

		SFSObject params = new SFSObject();

		params.putInt("d", value);

		client.send(new ExtensionRequest("G", params, currentRoom));

	}

	public void setRoomAccess(int access) {

		roomAccess = access;

		SFSObject params = new SFSObject();

		params.putInt("d", access);

		client.send(new ExtensionRequest("C", params));

	}

	public void requestUserData(int userId, int size) {

		SFSObject params = new SFSObject();

		params.putInt("i", userId);
		params.putInt("s", size);

		client.send(new ExtensionRequest("A", params));

	}

	public void setInviteMode(int mode) {

		inviteMode = mode;

		SFSObject params = new SFSObject();

		params.putInt("d", mode);

		client.send(new ExtensionRequest("I", params));

	}

	public void setPrivateMessageMode(int mode) {

		privateMessageMode = mode;

		SFSObject params = new SFSObject();

		params.putInt("d", mode);

		// Shares the command name "M" with sendPlayerStatus, but this request has no room scope.
		client.send(new ExtensionRequest("M", params));

	}

	public void sendStatusFlag(boolean flag) {

		SFSObject params = new SFSObject();

		params.putBool("d", flag);

		client.send(new ExtensionRequest("O", params));

	}

	public void createRoom(String name, String password, int rating, boolean open, RuleSettings rules) {

		mainActivity.showScreen(Screen.CONNECTING);

		expectingGameJoin = true;

		SFSObject params = new SFSObject();

		if (name != null && !name.isEmpty()) {

			params.putUtfString("n", name);

		}

		// Ratings above 127 wrap when cast to a byte.
		params.putByte("r", (byte) rating);
		params.putBool("o", open);
		params.putByteArray("u", rules.toBytes());

		if (password != null && password.length() > 0) {

			params.putUtfString("p", password);

		}

		client.send(new ExtensionRequest("m", params));

	}

	/**
	 * Builds a socket factory that trusts the bundled BKS keystore plus the system CAs.
	 * Certificates from the system CA store are added under their own aliases when those aliases
	 * are unused; without that store, the default trust manager's accepted issuers are added under
	 * numbered aliases. Returns null on any failure.
	 */
	private SSLSocketFactory buildSslSocketFactory() {

		try {

			KeyStore keyStore = KeyStore.getInstance("BKS");

			InputStream stream = mainActivity.getResources().openRawResource(R.raw.keyring);

			try {

				keyStore.load(stream, "111111".toCharArray());

			} finally {

				stream.close();

			}

			KeyStore systemStore = null;

			try {

				systemStore = KeyStore.getInstance("AndroidCAStore");

			}

			catch (Throwable ignored) {

			}

			if (systemStore != null) {

				systemStore.load(null, null);

				Enumeration<String> aliases = systemStore.aliases();

				while (aliases.hasMoreElements()) {

					String alias = aliases.nextElement();

					Certificate certificate = systemStore.getCertificate(alias);

					try {

						if (!keyStore.containsAlias(alias)) {

							keyStore.setCertificateEntry(alias, certificate);

						}

					}

					catch (Exception ignored) {

					}

				}

			}

			else {

				try {

					TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

					trustManagerFactory.init((KeyStore) null);

					X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

					int count = 0;

					for (X509Certificate certificate : trustManager.getAcceptedIssuers()) {

						count++;

						keyStore.setCertificateEntry("" + count, certificate);

					}

				}

				catch (Exception ignored) {

				}

			}

			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			trustManagerFactory.init(keyStore);

			// The "SSL" protocol name lets the provider negotiate its supported TLS versions.
			SSLContext sslContext = SSLContext.getInstance("SSL");

			sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

			return sslContext.getSocketFactory();

		}

		catch (Exception e) {

			return null;

		}

	}

}
