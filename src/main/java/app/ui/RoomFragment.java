/*
 * Shows one room as a dialog with its name and how its rules differ from the locally saved rules.
 * It also shows avatar rows built from the room's player and spectator lists or from its "p" and
 * "i" variables, plus the join, spectate, resume and settings controls. onCreateView decodes the
 * rules and then calls onRoomUpdated, which rebuilds the rows and ends in updateControls to choose
 * the visible buttons from the joined state, the player's score and seats. The rules field is the
 * shared gate: it stays null when the room's "f" variable is positive, and the four-slot row, the
 * settings panel and the resume-to-settings path need it set and allowing. close and onClick then
 * act on the visibility state these leave behind.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.List;

import app.bitmap.BitmapCache;
import app.bitmap.SaveManager;
import app.bitmap.RuleSettings;
import app.valratix.table.RoomVars;
import app.valratix.table.LobbyConnection;
import app.ads.audio.Screen;
import app.ads.audio.ScreenNavigator;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;

/**
 * Besides clicks, it receives seat position changes and room updates. Both callbacks do nothing
 * without an activity, and room updates for other room ids are ignored.
 */
public class RoomFragment extends BaseFragment implements Dismissable, View.OnClickListener, PositionListener, RoomUpdateListener {
    public Room room;
    /**
     * Null until onCreateView runs and left null when "f" is positive. Every use checks for null
     * before isAllowed.
     */
    private RuleSettings rules;
    /**
     * When set, its "p" parameter is used as the join password, and the password input stays
     * hidden.
     */
    private Invitation invitation; /* may be null */
    /**
     * Set only by the invitation constructor. On detach it decides whether
     * unsubscribeFriendlyGroup is called.
     */
    private boolean leaveOnDetach = false;

    public RoomFragment(Room newRoom) {
        room = newRoom;
    }

    /**
     * Reads the named room variable as an array of objects with "id", "n", "a" and "r" fields.
     * Each entry is stored in userDirectory and bound to a new round avatar. A missing variable,
     * or one that is not an array, adds nothing.
     */
    private void addVariableUsers(String variableName, float alpha, LinearLayout containerViewGroup) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && room.containsVariable(variableName) && room.getVariable(variableName).getValue() instanceof ISFSArray) {
            ISFSArray usersArray = room.getVariable(variableName).getSFSArrayValue();
            for (int i = 0; i < usersArray.size(); i++) {
                ISFSObject userVariables = usersArray.getSFSObject(i);
                int userId = userVariables.getInt("id");
                // Each listed user is recorded in the directory so bind can show them.
                activity.sessionManager.userDirectory.put(userId, userVariables.getUtfString("n"), userVariables.getInt("a"), userVariables.getInt("r"), 8);
                View newAvatar = activity.getLayoutInflater().inflate(R.layout.chat_avatar_round, containerViewGroup, false);
                activity.sessionManager.avatarBinder.bind(userId, newAvatar);
                // Only lowered alpha is applied; onRoomUpdated passes 0.6 for the "i" list and 1
                // for "p".
                if (alpha < 1f) {
                    ScreenNavigator.setViewAlpha(newAvatar, alpha);
                }
                containerViewGroup.addView(newAvatar);
            }
        }
    }

    /**
     * The raw list elements are cast to User, and their ids come from LobbyConnection.getUserId. A
     * null list or a missing activity adds nothing.
     */
    private void addUsers(List players, LinearLayout containerViewGroup) {
        final MainActivity activity = (MainActivity) getActivity();
        if (players != null && activity != null) {
            for (Object object : players) {
                User player = (User) object;
                View newAvatar = activity.getLayoutInflater().inflate(R.layout.chat_avatar_round, containerViewGroup, false);
                activity.sessionManager.avatarBinder.bind(LobbyConnection.getUserId(player), newAvatar);
                containerViewGroup.addView(newAvatar);
            }
        }
    }

    /**
     * True once the room holds two or more users, spectators aside. It gates the resume button,
     * hiding the settings panel and seat clicks.
     */
    private boolean hasTwoPlayers() {
        if (room.getUserCount() >= 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets button visibility for the current state and returns early in several branches, so the
     * order of the checks decides the result.
     */
    private void updateControls() {
        MainActivity activity = (MainActivity) getActivity();
        if (!room.isJoined()) { /* not joined yet */
            contentView.findViewById(R.id.panel_joined).setVisibility(View.GONE);
            contentView.findViewById(R.id.button_your_name).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.input_password).setVisibility(room.isPasswordProtected() && invitation == null ? View.VISIBLE : View.GONE);
            contentView.findViewById(R.id.button_join).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.button_spectate).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.button_response_sent).setVisibility(View.VISIBLE);
            // A positive "f" leaves only the name and spectate buttons visible and skips every
            // other check.
            if (room.containsVariable("f") && room.getVariable("f").getIntValue() > 0) {
                contentView.findViewById(R.id.button_join).setVisibility(View.GONE);
                contentView.findViewById(R.id.button_response_sent).setVisibility(View.GONE);
                contentView.findViewById(R.id.input_password).setVisibility(View.GONE);
                return;
            }
            // canJoin starts as "a user slot is free" and is cleared when "s" is true. For
            // non-admins it is also cleared when "r" exceeds the player's score or the player
            // already has a seat.
            boolean canJoin = (room.getUserCount() < room.getMaxUsers());
            if ((room.getVariable("s").getBoolValue())) {
                canJoin = false;
            }
            /* rating and seat restrictions apply to non-admin users only */
            if (activity != null && !activity.sessionManager.isAdminUser()) {
                if (room.containsVariable("r") && (double) room.getVariable("r").getIntValue() > (activity.sessionManager.getPlayerScore(activity.sessionManager.getMyUserId()))) {
                    canJoin = false;
                }
                if (RoomVars.hasSeat(activity.sessionManager.getMyUserId(), room)) {
                    canJoin = false;
                }
            }
            if (!canJoin) {
                contentView.findViewById(R.id.button_join).setVisibility(View.GONE);
                contentView.findViewById(R.id.button_spectate).setVisibility(View.GONE);
            }
            /* spectate buttons */
            if (room.getSpectatorCount() < room.getMaxSpectators()) { /* room not full */
                if (activity == null || !RoomVars.hasSeat(activity.sessionManager.getMyUserId(), room)) {
                    if (!room.containsVariable("r")
                            || !((double) room.getVariable("r").getIntValue() > (activity.sessionManager.getPlayerScore(activity.sessionManager.getMyUserId())))) {
                        return;
                    }
                }
                // Admins keep whatever spectate state the earlier lines left while spectator slots
                // remain.
                if (activity.sessionManager.isAdminUser()) { /* admin (observing) */
                    return;
                }
            }
            /* not allowed to observe */
            if (!canJoin) {
                contentView.findViewById(R.id.input_password).setVisibility(View.GONE);
            }
            contentView.findViewById(R.id.button_response_sent).setVisibility(View.GONE);
            contentView.findViewById(R.id.button_spectate).setVisibility(View.GONE);
        } else { /* already joined */
            contentView.findViewById(R.id.panel_joined).setVisibility(View.VISIBLE);
            if (activity != null) {
                // Resume needs a started game and at least two users in the room.
                boolean canResume = activity.sessionManager.gameStarted && hasTwoPlayers();
                contentView.findViewById(R.id.button_resume_game).setVisibility(canResume ? View.VISIBLE : View.GONE);
            }
            contentView.findViewById(R.id.button_your_name).setVisibility(View.GONE);
            contentView.findViewById(R.id.input_password).setVisibility(View.GONE);
            // The settings panel opens automatically only when the game has started, the room is
            // full and the rules allow it. The visibility check makes the bar update and vibration
            // happen once, on the hidden-to-visible change.
            if (activity != null && activity.sessionManager.gameStarted && room.getUserCount() >= room.getMaxUsers() && rules != null && rules.isAllowed()) {
                if (contentView.findViewById(R.id.panel_settings).getVisibility() != View.VISIBLE) {
                    contentView.findViewById(R.id.panel_settings).setVisibility(View.VISIBLE);
                    activity.navigationManager.updateSystemBars();
                    activity.vibrate();
                }
            } else if (!hasTwoPlayers()) { /* hide settings pane */
                if (contentView.findViewById(R.id.panel_settings).getVisibility() != View.GONE) {
                    contentView.findViewById(R.id.panel_settings).setVisibility(View.GONE);
                    activity.navigationManager.updateSystemBars();
                }
            }
        }
    }

    @Override
    public void onPositionChanged(int position) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // The same position may be tagged in any of the three rows, so each is searched. The
            // avatar is rebound with the position as id, and the four-slot row's avatars get this
            // click listener back.
            for (int containerId : new int[]{R.id.panel_team_a, R.id.panel_team_b, R.id.panel_show_sent}) {
                View oldAvatar = contentView.findViewById(containerId).findViewWithTag(position);
                if (oldAvatar != null) {
                    activity.sessionManager.avatarBinder.bind(position, oldAvatar);
                    if (containerId == R.id.panel_show_sent) {
                        oldAvatar.setOnClickListener(this);
                    }
                    refreshTaggedViews();
                }
            }
        }
    }

    @Override
    public void onRoomUpdated(int roomId) {
        // Updates for other rooms arrive through the same listener and are ignored.
        if (roomId != room.getId()) {
            return;
        }
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            ((TextView) contentView.findViewById(R.id.room_password)).setText(room.getName());
            LinearLayout containerViewGroup = (LinearLayout) contentView.findViewById(R.id.panel_team_a);
            containerViewGroup.removeAllViews();
            List players = room.getPlayerList();
            // An empty or missing player list falls back to the users listed in the "p" variable.
            if (players == null || players.size() <= 0) {
                addVariableUsers("p", 1f, containerViewGroup);
            } else {
                addUsers(players, containerViewGroup);
            }
            // While "s" is false, users from "i" are appended to the same row at 0.6 alpha.
            if (!room.getVariable("s").getBoolValue()) {
                addVariableUsers("i", 0.6f, containerViewGroup);
            }
            /* add the players' line */
            if (players != null && players.size() > 0 && room.isJoined() && rules != null && rules.isAllowed()) {
                containerViewGroup = (LinearLayout) contentView.findViewById(R.id.panel_show_sent);
                containerViewGroup.removeAllViews();
                for (int i = 0; i < 4; i++) {
                    User player = null;
                    if (i < players.size()) {
                        player = (User) players.get(i);
                    }
                    if (player == null || !player.isItMe()) {
                        View newAvatar = activity.getLayoutInflater().inflate(R.layout.chat_avatar_room, containerViewGroup, false);
                        activity.sessionManager.avatarBinder.bind(player != null ? LobbyConnection.getUserId(player) : -1, newAvatar);
                        newAvatar.setOnClickListener(this);
                        containerViewGroup.addView(newAvatar);
                    }
                }
            }
            List spectators = room.getSpectatorList();
            // The spectator title and row are shown only when there is at least one spectator and
            // hidden otherwise.
            if (spectators != null && spectators.size() > 0) {
                contentView.findViewById(R.id.text_title_team_b).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.panel_team_b).setVisibility(View.VISIBLE);
                containerViewGroup = (LinearLayout) contentView.findViewById(R.id.panel_team_b);
                containerViewGroup.removeAllViews();
                addUsers(spectators, containerViewGroup);
            } else {
                contentView.findViewById(R.id.text_title_team_b).setVisibility(View.GONE);
                contentView.findViewById(R.id.panel_team_b).setVisibility(View.GONE);
            }
            // Runs last so the controls reflect the lists just rebuilt.
            updateControls();
        }
    }

    @Override
    public boolean shouldFitSystemWindows() {
        // The dialog handles insets itself: onCreateView sets fitsSystemWindows on its first
        // child.
        return false;
    }

    @Override
    public int getBackgroundColor(int edge) {
        // While the settings panel shows, its ColorDrawable color is laid over the base color, so
        // the panel's background must be a ColorDrawable.
        if (contentView.findViewById(R.id.panel_settings).getVisibility() != View.VISIBLE) {
            return super.getBackgroundColor(edge);
        } else {
            return ColorUtils.compositeColors(((ColorDrawable) contentView.findViewById(R.id.panel_settings).getBackground()).getColor(), super.getBackgroundColor(edge));
        }
    }

    @Override
    public boolean close() {
        MainActivity activity = (MainActivity) getActivity();
        // Returning false without an activity leaves the dismissal unhandled.
        if (activity == null) {
            return false;
        } else {
            // An open settings panel is closed first, so one back action hides it and a second
            // leaves the room.
            if (contentView.findViewById(R.id.panel_settings).getVisibility() != View.GONE) { /* close the settings screen first instead of closing the room */
                contentView.findViewById(R.id.panel_settings).setVisibility(View.GONE);
                activity.navigationManager.updateSystemBars();
                return true;
            } else {
                // A joined room is left and the online menu shown only outside a game room. Inside
                // one, nothing changes but true is still returned.
                if (room.isJoined()) {
                    if (!activity.sessionManager.inGameRoom) {
                        activity.sessionManager.leaveRoom(room);
                        activity.showScreen(Screen.ONLINE_MENU);
                    }
                } else { /* not joined: decline a pending invitation */
                    if (invitation != null) {
                        activity.sessionManager.replyInvitation(invitation, false);
                    }
                    activity.navigationManager.removeFragment(this);
                }
                return true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.feedbackManager.playEffect(R.raw.click);
            if (v.getId() == R.id.text_host) { /* mod action */
                activity.sessionManager.adminChangeTableName(room.getId());
            } else if (!room.isJoined() && (v.getId() == R.id.button_join || v.getId() == R.id.button_response_sent)) { /* join my room / join invited room */
                // An invitation supplies its own "p" password; otherwise the typed one is used. A
                // protected room with an empty password shows an error and returns before the
                // later checks.
                String password = invitation == null ? ((TextView) contentView.findViewById(R.id.newpassword)).getText().toString() : invitation.getParams().getUtfString("p");
                if (room.isPasswordProtected() && password.length() == 0) {
                    activity.navigationManager.postAction(Screen.DIALOG_ERROR, String.format(getString(R.string.wrong_room_password), password));
                    return;
                } else {
                    /* joining a room: accept an invitation or use the join buttons */
                    if (v.getId() == R.id.button_join) {
                        activity.sessionManager.joinRoomWithPassword(room.getId(), password);
                    }
                    if (v.getId() == R.id.button_response_sent) {
                        activity.sessionManager.sendRoomAction(room.getId(), password);
                    }
                }
            }
            // The settings panel itself is clickable, so tapping its background calls close, which
            // hides the panel.
            if (v.getId() == R.id.panel_settings) { /* dismiss itself if the background was clicked */
                close();
            }
            if (v.getId() == R.id.button_chat) { /* show chat dialog */
                activity.showScreen(Screen.CHAT);
            }
            if (v.getId() == R.id.picture_me) {
                activity.showScreen(Screen.FRIENDS);
            }
            // Allowed rules open the settings panel. Otherwise the connecting screen is shown and
            // seat action 0 is sent.
            if (v.getId() == R.id.button_resume_game) { /* join or show game settings panel */
                if (rules != null && rules.isAllowed()) {
                    contentView.findViewById(R.id.panel_settings).setVisibility(View.VISIBLE);
                    activity.navigationManager.updateSystemBars();
                } else {
                    activity.showScreen(Screen.CONNECTING);
                    activity.sessionManager.sendSeatAction(0);
                }
            }
            // Seat avatars act only with two or more users. Their tag must be an Integer, since it
            // is cast and sent as the seat action.
            if (v.getId() == R.id.seat_avatar && hasTwoPlayers()) { /* take the seat of the clicked avatar */
                activity.showScreen(Screen.CONNECTING);
                activity.sessionManager.sendSeatAction((Integer) v.getTag());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called before inflation, matching CreateTableFragment.
        enableRelayout();
        contentView = inflater.inflate(R.layout.dialog_show_sent, container, false);
        // A positive "f" shows a message instead of the rules, and rules stays null: such a room
        // allows nothing that the rules allow.
        if (room.containsVariable("f") && room.getVariable("f").getIntValue() > 0) {
            ((TextView) contentView.findViewById(R.id.rule_summary)).setText(R.string.wrong_password); /* store the message in the summary box */
        } else {
            // Starts from the saved rules, then is overwritten by the byte array under "u" inside
            // the room's "u" object. showDifferences then compares it against the saved rules.
            rules = new RuleSettings(SaveManager.rules);
            rules.fromBytes(room.getVariable("u").getSFSObjectValue().getByteArray("u"));
            rules.showDifferences(contentView, getResources(), SaveManager.rules);
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // A minimum score above the player's own adds rating_higher before the existing
            // summary, separated by a blank line.
            if (room.containsVariable("r") && (double) room.getVariable("r").getIntValue() > activity.sessionManager.getPlayerScore(activity.sessionManager.getMyUserId())) {
                ((TextView) contentView.findViewById(R.id.rule_summary)).setText(String.format(getString(R.string.rating_higher), room.getName()) + "\n\n" + ((TextView) contentView.findViewById(R.id.rule_summary)).getText());
            }
        }
        ((TextView) contentView.findViewById(R.id.room_password)).setText(room.getName());
        // Called only after contentView and rules are set, since both the rows and updateControls
        // read them.
        onRoomUpdated(room.getId());
        // The password input is needed only for an unjoined, protected room without an invitation.
        if (room.isJoined() || !room.isPasswordProtected() || invitation != null) {
            contentView.findViewById(R.id.input_password).setVisibility(View.GONE);
        } else { /* the room needs a password, so focus the password field */
            contentView.findViewById(R.id.newpassword).requestFocus();
        }
        contentView.findViewById(R.id.button_join).setOnClickListener(this);
        contentView.findViewById(R.id.button_response_sent).setOnClickListener(this);
        contentView.findViewById(R.id.button_chat).setOnClickListener(this);
        contentView.findViewById(R.id.picture_me).setOnClickListener(this); /* go to friends screen */
        contentView.findViewById(R.id.button_resume_game).setOnClickListener(this);
        contentView.findViewById(R.id.panel_settings).setOnClickListener(this);
        if (activity != null) {
            // Moderators get the host text as a button that triggers adminChangeTableName.
            if (activity.sessionManager.isModeratorUser()) {
                contentView.findViewById(R.id.text_host).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.text_host).setOnClickListener(this);
            }
            ScreenNavigator.setViewBackground(contentView.findViewById(R.id.button_chat), activity.cacheManager.createButtonDrawable("key_chat"));
            ScreenNavigator.setViewBackground(contentView.findViewById(R.id.picture_me), activity.cacheManager.createButtonDrawable("key_smile"));
            applyBackground();
            if (activity.sessionManager.roomAccess == 2 && activity.sessionManager.privateMessageMode == 2) {
                contentView.findViewById(R.id.button_chat).setVisibility(View.INVISIBLE); /* show an empty space where the chat bubble would be */
            }
        }
        // The banner's gradient comes from the saved background color.
        ScreenNavigator.setViewBackground(contentView.findViewById(R.id.image_banner), BitmapCache.createGradient(SaveManager.backgroundColor));
        ((ViewGroup) contentView).getChildAt(0).setFitsSystemWindows(true);
        return contentView;
    }

    @Override
    public void onDetach() {
        // The directory flags are cleared here. Fragments made with autoLeave also unsubscribe
        // from the friendly group.
        super.onDetach();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.sessionManager.userDirectory.clearFlags(16);
        }
        if (activity != null) {
            if (leaveOnDetach) {
                activity.sessionManager.unsubscribeFriendlyGroup();
            }
        }
    }

    /**
     * The room comes from the client by the invitation's "i" parameter, so activity must be
     * non-null here.
     */
    public RoomFragment(Invitation pendingInvitation, MainActivity activity, boolean autoLeave) {
        super();
        invitation = pendingInvitation;
        leaveOnDetach = autoLeave;
        room = activity.sessionManager.client.getRoomById(pendingInvitation.getParams().getInt("i"));
    }
}
