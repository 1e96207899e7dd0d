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

/**
 * Per-seat popup of actions for one player. Each button is shown or hidden by updateVisibility
 * from the current room and the local user's rights, and every click except the time picker closes
 * the popup.
 */
public class PlayerSeatFragment extends BaseFragment implements PositionListener, Dismissable, View.OnClickListener, TimePickerDialog.OnTimeSetListener {
    private View view;
    private final int seatIndex;
    private int hour, minute;

    public PlayerSeatFragment(int position) {
        seatIndex = position;
    }

    private void updateVisibility() {
        MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        LobbyConnection smsFox = act.sessionManager;

        final Room room = smsFox.currentRoom;
        // Seat is offered only in a game room that has a free user slot and no user named by this
        // seat number. In a game room there must also be a free spectator slot. If the room sets
        // "r", the player score for this seat must be at least that value.
        boolean available = (room != null && (!smsFox.inGameRoom || (room.getSpectatorCount() < room.getMaxSpectators())) && room.isGame()) &&
                (room.getUserCount() < room.getMaxUsers()) &&
                (room.getUserByName(seatIndex + "") == null) &&
                (!room.containsVariable("r") || room.getVariable("r").getIntValue() <= act.sessionManager.getPlayerScore(seatIndex));
        view.findViewById(R.id.click_player_seat).setVisibility(available ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_player_video_chat).setVisibility(smsFox.canSendPrivateMessage(seatIndex) ? View.VISIBLE : View.GONE);

        // Add-friend is hidden when the player is already blocked or already a buddy, so only one
        // of add, remove and block shows at a time.
        boolean isBlocked = smsFox.isBlockedBuddy(seatIndex) || smsFox.isBuddyNotBlocked(seatIndex);
        view.findViewById(R.id.click_friend_add).setVisibility(!isBlocked ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_friend_remove).setVisibility(smsFox.isBuddyNotBlocked(seatIndex) ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.click_mute_put).setVisibility(!smsFox.isMuted(seatIndex) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_mute_remove).setVisibility(smsFox.isMuted(seatIndex) ? View.VISIBLE : View.GONE);

        // Watch-put needs both an unmarked player and hasPlayerPhoto; watch-remove shows whenever
        // the player is marked.
        view.findViewById(R.id.click_watch_put).setVisibility(
                (!smsFox.isPlayerMarked(seatIndex) && smsFox.hasPlayerPhoto(seatIndex)) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_watch_remove).setVisibility(smsFox.isPlayerMarked(seatIndex) ? View.VISIBLE : View.GONE);

        // Same test as isBlocked above; block-add is hidden for buddies as well as for blocked
        // players.
        boolean isBlocked1 = smsFox.isBlockedBuddy(seatIndex) || smsFox.isBuddyNotBlocked(seatIndex);
        view.findViewById(R.id.click_block_add).setVisibility(!isBlocked1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_block_remove).setVisibility(smsFox.isBlockedBuddy(seatIndex) ? View.VISIBLE : View.GONE);

        boolean isBanned = smsFox.isModeratorUser() && smsFox.client.getUserManager().getUserByName(seatIndex + "") != null;
        // For moderators, INVISIBLE rather than GONE keeps the layout space when no user is found,
        // so the rows below do not shift.
        view.findViewById(R.id.click_admin_ban_details).setVisibility(smsFox.isModeratorUser() ? (isBanned ? View.VISIBLE : View.INVISIBLE) : View.GONE);
        view.findViewById(R.id.click_dialog_bannissement).setVisibility(smsFox.isModeratorUser() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.click_dialog_message_admin).setVisibility(smsFox.isAdminUser() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_blacklist_add_ip).setVisibility(smsFox.isAdminUser() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.click_rooms_all_chats).setVisibility(smsFox.isModeratorUser() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_admin_find_by_ip).setVisibility(smsFox.isModeratorUser() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_admin_find_by_time).setVisibility(smsFox.isModeratorUser() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_admin_rename_player).setVisibility(smsFox.isModeratorUser() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_admin_block_avatar).setVisibility(smsFox.isModeratorUser() && smsFox.hasPlayerPhoto(seatIndex) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_admin_remove_avatar).setVisibility(smsFox.isModeratorUser() && smsFox.hasPlayerPhoto(seatIndex) ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.click_admin_allow_avatar).setVisibility(smsFox.isAdminUser() && !smsFox.hasPlayerPhoto(seatIndex) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_admin_show_avatar).setVisibility(smsFox.isAdminUser() ? View.VISIBLE : View.GONE);
        // Remove-player and lift-ban need admin rights and a local user id below 10.
        view.findViewById(R.id.click_admin_remove_player).setVisibility(smsFox.isAdminUser() && smsFox.getMyUserId() < 10 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.click_admin_lift_ban).setVisibility(smsFox.isAdminUser() && smsFox.getMyUserId() < 10 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPositionChanged(int position) {
        // Every open popup gets this event, so only the one for the matching seat rebinds itself.
        if (seatIndex != position) {
            return;
        }
        MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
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

        LobbyConnection smsFox = context.sessionManager;
        context.feedbackManager.playEffect(R.raw.sfx_input_button_pressed);

        switch (v.getId()) {
            case R.id.click_dialog_message_admin:
                smsFox.adminLookupId(seatIndex);
                break;
            case R.id.click_admin_remove_avatar:
                context.showScreenWithCode(Screen.DIALOG_BLOCK_PHOTO, seatIndex);
                break;
            case R.id.click_admin_allow_avatar:
                smsFox.adminAllowAvatar(seatIndex);
                break;
            case R.id.click_admin_block_avatar:
                smsFox.sendAdminMessageTo(seatIndex, getString(R.string.msg_admin_avatar));
                smsFox.sendAdminRemoveAvatar(seatIndex, false);
                break;
            case R.id.click_admin_remove_player:
                // 0:00 means nothing has been picked yet, so the picker starts at the current
                // local time. Once a time is picked, it is kept for the next opening. A pick of
                // exactly 0:00 is treated as unset.
                if (hour == 0 && minute == 0) {
                    long start = System.currentTimeMillis();
                    start += TimeZone.getDefault().getOffset(start);
                    // Converts milliseconds to whole minutes since the epoch in local time. For
                    // example, 1,000,000 minutes gives hour 1,000,000/60 % 24 = 10 and minute
                    // 1,000,000 % 60 = 40.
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
                smsFox.adminShowRemovedAvatar(seatIndex);
                break;
            case R.id.click_admin_lift_ban:
                context.showScreenWithCode(Screen.DIALOG_ADMIN_DELETE_PLAYER, seatIndex);
                break;
            case R.id.click_admin_find_by_ip:
                context.navigationManager.postAction(Screen.DIALOG_ADMIN_MESSAGE, seatIndex);
                break;
            case R.id.click_admin_rename_player:
                smsFox.adminChangeName(seatIndex);
                break;
            case R.id.click_blacklist_add_ip:
                smsFox.adminLiftBan(seatIndex);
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
                smsFox.startChatSearch(seatIndex);
                break;
            case R.id.click_mute_put:
                smsFox.mutePlayer(seatIndex);
                ChatFragment.notifyChatsChanged(context);
                break;
            case R.id.click_mute_remove:
                smsFox.unmutePlayer(seatIndex);
                ChatFragment.notifyChatsChanged(context);
                break;
            case R.id.click_watch_put:
                smsFox.markPlayerWatched(seatIndex);
                break;
            case R.id.click_watch_remove:
                smsFox.unmarkPlayerWatched(seatIndex);
                break;
            case R.id.click_friend_add:
                smsFox.addBuddy(seatIndex);
                break;
            case R.id.click_friend_remove:
                smsFox.removeBuddy(seatIndex);
                break;
            case R.id.click_block_add:
                smsFox.addBlockedBuddy(seatIndex);
                break;
            case R.id.click_block_remove:
                smsFox.removeBlockedBuddy(seatIndex);
                break;
            case R.id.click_player_seat:
                smsFox.sendTableNotice(seatIndex);
                break;
            case R.id.click_player_video_chat:
                // Chat opens only once turnCount reaches triggerFour. Before that, a message shows
                // both numbers instead.
                AchievementTracker cs = context.sessionManager.achievementTracker;
                if (cs.turnCount < cs.triggerFour) {
                    context.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(context.getString(R.string.msg_chat_requires_turns),
                            context.sessionManager.achievementTracker.triggerFour, context.sessionManager.achievementTracker.turnCount));
                } else {
                    context.showScreenWithCode(Screen.CHAT, seatIndex);
                }
                break;
        }
        // All cases that fall through to here close the popup, including clicks on ids not listed.
        context.navigationManager.removeFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment reused after its view was detached would otherwise be added twice. The cached
        // view is removed from its old parent and returned.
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
                // The ban check is only requested for moderators, and the ban text box is made
                // scrollable for them.
                act.sessionManager.adminCheckBan(seatIndex);
                TextView box = view.findViewById(R.id.dialog_ban_info_text);
                box.setMovementMethod(new ScrollingMovementMethod());
            }
            act.sessionManager.avatarBinder.bind(seatIndex, view);
            // Registers with tag 4; onDetach unregisters the same seat and tag, so the two must
            // stay paired.
            act.sessionManager.userDirectory.addFlag(seatIndex, 4);
        }

        view.setOnClickListener(this);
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
        MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        hour = hourOfDay;
        this.minute = minute;
        act.sessionManager.adminFindPlayersInGame(this.seatIndex, hour, minute);
    }

    /**
     * Walks the view tree and sets this as click listener on every Button. An ImageView gets the
     * listener only when the seat's display name is in the cache; otherwise clicks on it do
     * nothing.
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
