/*
 * Shows an action menu for the player at one seat. onCreateView inflates the menu, binds the
 * avatar, sets flag 4 on the seat (cleared in onDetach), asks for a ban check when the user is a
 * moderator, attaches this fragment as click listener through bindClickListeners, and then lets
 * updateVisibility show only the buttons that fit the current room, the buddy, mute and mark
 * relations, and the user's moderator or admin role. onClick plays a sound, maps the button id to
 * a LobbyConnection call or a screen, and then removes the fragment. The one exception is
 * click_admin_remove_player, which opens a time picker and leaves the fragment in place; onTimeSet
 * then sends the chosen time.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;

import app.ads.audio.Screen;
import app.valratix.table.AchievementTracker;
import app.valratix.table.LobbyConnection;

import java.util.TimeZone;

import sfs2x.client.entities.Room;

public class PlayerSeatFragment extends BaseFragment implements PositionListener, Dismissable, View.OnClickListener, TimePickerDialog.OnTimeSetListener {
    private View view;
    private final int seatIndex;
    /**
     * Last time picked in the time picker; 0:00 counts as unset and is replaced by the current
     * local time the next time the picker opens, so a picked 00:00 is not kept.
     */
    private int hour, minute;

    public PlayerSeatFragment(int position) {
        seatIndex = position;
    }

    /**
     * Requires view to be inflated; it runs from onCreateView and again on each onPositionChanged
     * for this seat.
     */
    private void updateVisibility() {
        MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        LobbyConnection lobby = act.sessionManager;

        final Room room = lobby.currentRoom;
        // The seat button needs a game room that still has a user slot, and a free spectator slot
        // when inGameRoom is set. The player must not already be in the room, and the player's
        // score must reach room variable "r" when that variable exists; with r = 1200 and a score
        // of 1100 the button is hidden.
        boolean available = (room != null && (!lobby.inGameRoom || (room.getSpectatorCount() < room.getMaxSpectators())) && room.isGame()) &&
                (room.getUserCount() < room.getMaxUsers()) &&
                (room.getUserByName(seatIndex + "") == null) &&
                (!room.containsVariable("r") || room.getVariable("r").getIntValue() <= act.sessionManager.getPlayerScore(seatIndex));
        view.findViewById(R.id.click_player_seat).setVisibility(available ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_player_video_chat).setVisibility(lobby.canSendPrivateMessage(seatIndex) ? View.VISIBLE : View.GONE);

        boolean isInBuddyList = lobby.isBlockedBuddy(seatIndex) || lobby.isBuddyNotBlocked(seatIndex);
        view.findViewById(R.id.click_friend_add).setVisibility(!isInBuddyList ? View.VISIBLE : View.GONE);
        // A blocked buddy gets neither friend button: add is hidden by isInBuddyList, and remove
        // needs isBuddyNotBlocked.
        view.findViewById(R.id.click_friend_remove).setVisibility(lobby.isBuddyNotBlocked(seatIndex) ? View.VISIBLE : View.GONE);

        // isMuted picks exactly one of the two mute buttons.
        view.findViewById(R.id.click_mute_put).setVisibility(!lobby.isMuted(seatIndex) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_mute_remove).setVisibility(lobby.isMuted(seatIndex) ? View.VISIBLE : View.GONE);

        // Watch-put needs both an unmarked player and hasPlayerPhoto; watch-remove shows whenever
        // the player is marked.
        view.findViewById(R.id.click_watch_put).setVisibility(
                (!lobby.isPlayerMarked(seatIndex) && lobby.hasPlayerPhoto(seatIndex)) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_watch_remove).setVisibility(lobby.isPlayerMarked(seatIndex) ? View.VISIBLE : View.GONE);

        // Same test as isInBuddyList above; block-add is hidden for buddies as well as for blocked
        // players.
        boolean isInBuddyListForBlock = lobby.isBlockedBuddy(seatIndex) || lobby.isBuddyNotBlocked(seatIndex);
        view.findViewById(R.id.click_block_add).setVisibility(!isInBuddyListForBlock ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_block_remove).setVisibility(lobby.isBlockedBuddy(seatIndex) ? View.VISIBLE : View.GONE);

        boolean showBanDetails = lobby.isModeratorUser() && lobby.client.getUserManager().getUserByName(seatIndex + "") != null;
        // For moderators the ban-details button stays INVISIBLE, keeping its layout space, when
        // the client's user manager does not know the player; for everyone else it is GONE.
        view.findViewById(R.id.click_admin_ban_details).setVisibility(lobby.isModeratorUser() ? (showBanDetails ? View.VISIBLE : View.INVISIBLE) : View.GONE);
        view.findViewById(R.id.click_dialog_bannissement).setVisibility(lobby.isModeratorUser() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.click_dialog_message_admin).setVisibility(lobby.isAdminUser() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_blacklist_add_ip).setVisibility(lobby.isAdminUser() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.click_rooms_all_chats).setVisibility(lobby.isModeratorUser() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_admin_find_by_ip).setVisibility(lobby.isModeratorUser() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_admin_find_by_time).setVisibility(lobby.isModeratorUser() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_admin_rename_player).setVisibility(lobby.isModeratorUser() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_admin_block_avatar).setVisibility(lobby.isModeratorUser() && lobby.hasPlayerPhoto(seatIndex) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_admin_remove_avatar).setVisibility(lobby.isModeratorUser() && lobby.hasPlayerPhoto(seatIndex) ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.click_admin_allow_avatar).setVisibility(lobby.isAdminUser() && !lobby.hasPlayerPhoto(seatIndex) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_admin_show_avatar).setVisibility(lobby.isAdminUser() ? View.VISIBLE : View.GONE);
        // These two buttons need admin rights and also the user's own id below 10.
        view.findViewById(R.id.click_admin_remove_player).setVisibility(lobby.isAdminUser() && lobby.getMyUserId() < 10 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_admin_lift_ban).setVisibility(lobby.isAdminUser() && lobby.getMyUserId() < 10 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPositionChanged(int position) {
        if (seatIndex != position) {
            return;
        }
        MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        // Rebinding here assumes onCreateView has already set view.
        act.sessionManager.avatarBinder.bind(seatIndex, view);
        view.setOnClickListener(this);
        view.requestFocus();
        updateVisibility();
    }

    @Override
    public boolean close() {
        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            act.navigationManager.removeFragment(this);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity context = (MainActivity) getActivity();
        if (context == null) {
            return;
        }

        LobbyConnection lobby = context.sessionManager;
        context.feedbackManager.playEffect(R.raw.sfx_input_button_pressed);

        // Each case ends in break so that removeFragment below closes the menu; only the
        // time-picker case returns early.
        switch (v.getId()) {
            case R.id.click_dialog_message_admin:
                lobby.adminLookupId(seatIndex);
                break;
            case R.id.click_admin_remove_avatar:
                context.showScreenWithCode(Screen.DIALOG_BLOCK_PHOTO, seatIndex);
                break;
            case R.id.click_admin_allow_avatar:
                lobby.adminAllowAvatar(seatIndex);
                break;
            case R.id.click_admin_block_avatar:
                lobby.sendAdminMessageTo(seatIndex, getString(R.string.msg_admin_avatar));
                // The admin message is sent before the avatar removal request for the same seat.
                lobby.sendAdminRemoveAvatar(seatIndex, false);
                break;
            case R.id.click_admin_remove_player:
                // Seeds the picker with the current local time: the zone offset for this instant
                // (DST included) is added to epoch milliseconds, which are then turned into
                // minutes. For 13:45 local, minutes / 60 % 24 gives 13 and minutes % 60 gives 45.
                if (hour == 0 && minute == 0) {
                    long start = System.currentTimeMillis();
                    start += TimeZone.getDefault().getOffset(start);
                    start /= 60 * 1000;
                    hour = (int) (start / 60 % 24);
                    minute = (int) (start % 60);
                }
                // Show time picker
                TimePickerDialog dialog = new TimePickerDialog(context, R.style.TimePickerTheme, this, hour, minute, true);
                dialog.show();
                // Keep this dialog open while the picker is shown
                return;
            case R.id.click_admin_show_avatar:
                lobby.adminShowRemovedAvatar(seatIndex);
                break;
            case R.id.click_admin_lift_ban:
                context.showScreenWithCode(Screen.DIALOG_ADMIN_DELETE_PLAYER, seatIndex);
                break;
            case R.id.click_admin_find_by_ip:
                context.navigationManager.postAction(Screen.DIALOG_ADMIN_MESSAGE, seatIndex);
                break;
            case R.id.click_admin_rename_player:
                lobby.adminChangeName(seatIndex);
                break;
            case R.id.click_blacklist_add_ip:
                lobby.adminLiftBan(seatIndex);
                break;
            case R.id.click_admin_find_by_time:
                context.showScreen(Screen.DIALOG_ADMIN_MESSAGE);
                break;
            case R.id.click_reveal_player:
                context.showScreenWithCode(Screen.USER_PHOTO, seatIndex);
                break;
            case R.id.click_dialog_bannissement:
                context.showScreenWithCode(Screen.DIALOG_BAN_PLAYER, seatIndex);
                break;
            case R.id.click_admin_ban_details:
                context.showScreenWithCode(Screen.DIALOG_KICK_PLAYER, seatIndex);
                break;
            case R.id.click_rooms_all_chats:
                lobby.startChatSearch(seatIndex);
                break;
            case R.id.click_mute_put:
                lobby.mutePlayer(seatIndex);
                // Open chat views are told to refresh, since the mute state filters what they
                // show.
                ChatFragment.notifyChatsChanged(context);
                break;
            case R.id.click_mute_remove:
                lobby.unmutePlayer(seatIndex);
                ChatFragment.notifyChatsChanged(context);
                break;
            case R.id.click_watch_put:
                lobby.markPlayerWatched(seatIndex);
                break;
            case R.id.click_watch_remove:
                lobby.unmarkPlayerWatched(seatIndex);
                break;
            case R.id.click_friend_add:
                lobby.addBuddy(seatIndex);
                break;
            case R.id.click_friend_remove:
                lobby.removeBuddy(seatIndex);
                break;
            case R.id.click_block_add:
                lobby.addBlockedBuddy(seatIndex);
                break;
            case R.id.click_block_remove:
                lobby.removeBlockedBuddy(seatIndex);
                break;
            case R.id.click_player_seat:
                lobby.sendTableNotice(seatIndex);
                break;
            case R.id.click_player_video_chat:
                AchievementTracker cs = context.sessionManager.achievementTracker;
                // Chat opens only once turnCount has reached triggerFour; with triggerFour 20 and
                // turnCount 12 the text dialog gets 20 and then 12 as its format arguments.
                if (cs.turnCount < cs.triggerFour) {
                    context.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(context.getString(R.string.msg_chat_requires_turns),
                            context.sessionManager.achievementTracker.triggerFour, context.sessionManager.achievementTracker.turnCount));
                } else {
                    context.showScreenWithCode(Screen.CHAT, seatIndex);
                }
                break;
        }
        // Every handled or unknown click closes the menu after its action.
        context.navigationManager.removeFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same cached-view reuse as in AvatarFragment: detach from the old parent, then
        // return.
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return view;
        }
        view = inflater.inflate(R.layout.dialog_player_mover, container, false);
        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            if (act.sessionManager.isModeratorUser()) {
                // The ban check is requested when the menu is built, and its scrollable text box
                // is set up for the reply.
                act.sessionManager.adminCheckBan(seatIndex);
                TextView box = view.findViewById(R.id.dialog_ban_info_text);
                box.setMovementMethod(new ScrollingMovementMethod());
            }
            act.sessionManager.avatarBinder.bind(seatIndex, view);
            // The flag set here is cleared in onDetach.
            act.sessionManager.userDirectory.addFlag(seatIndex, 4);
        }

        view.setOnClickListener(this);
        // Listeners are attached to all matching views, hidden ones included; updateVisibility
        // then decides which of them the user sees.
        bindClickListeners(view);
        updateVisibility();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            act.sessionManager.userDirectory.clearFlag(seatIndex, 4);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // A pick delivered after detaching is dropped and not remembered either.
        MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        hour = hourOfDay;
        this.minute = minute;
        act.sessionManager.adminFindPlayersInGame(this.seatIndex, hour, minute);
    }

    /**
     * Walks the view tree depth-first. A Button gets this listener. An ImageView, ImageButton
     * included since it is tested first, gets it only when cacheManager says the player's avatar
     * is a photo. A ViewGroup passes the walk to each child, and any other view is left without a
     * listener.
     */
    public void bindClickListeners(View view) {
        if (view instanceof ImageView) {
            MainActivity act = (MainActivity) getActivity();
            if (act != null && act.cacheManager.isPhoto(
                    act.sessionManager.getPlayerAvatar(seatIndex))) {
                view.setOnClickListener(this);
            }
        } else if (view instanceof Button) {
            view.setOnClickListener(this);
        } else if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) view;
            int count = container.getChildCount();
            for (int i = 0; i < count; i++) {
                bindClickListeners(container.getChildAt(i));
            }
        }
    }
}
