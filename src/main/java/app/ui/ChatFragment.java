/*
 * A chat panel that shows one of three views: the table's own room chat, a named chat room, or
 * private messages, where a null roomName plus tabIndex picks a player and tabIndex 0 is the list
 * of conversations. showRoom is the central switch: it saves the old room's scroll state, resolves
 * the target, refreshes the title, badge and tab buttons, filters the adapter, sets input
 * visibility and restores the saved scroll. Static notify methods find the fragment registered as
 * "CHAT" and forward message and unread events, which refresh the adapter through
 * keepScrollPosition. Drafts survive in sessionManager.infoText: onPause saves it, onCreateView
 * restores it and sendMessage clears it.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;

import app.ads.audio.Screen;
import app.valratix.table.ItemBatch;
import app.valratix.table.LobbyConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import sfs2x.client.entities.Room;

public class ChatFragment extends BaseFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, PositionListener, Dismissable {
    /**
     * Inflated in onCreateView; almost every method dereferences it, so they must not run before
     * the view exists.
     */
    public View rootView;
    /**
     * Null means private-message mode, where tabIndex selects the conversation and 0 means the
     * conversation list.
     */
    public String roomName;
    public int tabIndex = 0;

    private MessageAdapter chatAdapter;

    /**
     * The room's historyTime at the last refresh; keepScrollPosition compares against it to tell a
     * normal append from a resynchronised history.
     */
    private long lastSeenVersion;

    /**
     * Order matters: index 0 is the table button, 1 the room button and 2 the group button,
     * matching buttonIndex in showRoom and the switch in onClick.
     */
    private final int[] tabButtonIds = {R.id.tablePlayer, R.id.tableRoom, R.id.tableGroup};

    /**
     * Set only by the boolean constructor; it zeroes the button margins, makes the background
     * transparent and disables tap-outside-to-close.
     */
    private boolean embedded = false;

    /**
     * Sends the field's text either privately to the player at tabIndex or publicly to roomName,
     * unless the room's turn thresholds block it.
     */
    private void sendMessage() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        String message = ((EditText) rootView.findViewById(R.id.msgField)).getText().toString();
        // With no room, a private message needs canSendPrivateMessage(tabIndex), otherwise the text stays in the
        // field.
        if (message == null || message.length() <= 0 || (roomName == null && !activity.sessionManager.canSendPrivateMessage(tabIndex))) {
            return;
        }

        // Begin process message and clear
        ((EditText) rootView.findViewById(R.id.msgField)).setText("");
        if (roomName == null) {
            activity.sessionManager.sendPrivateMessage(tabIndex, message);
        } else if (activity.sessionManager.currentRoom != null && !((!activity.sessionManager.currentRoom.isGame() || activity.sessionManager.isFriendlyRoom() || activity.sessionManager.achievementTracker.turnCount >= activity.sessionManager.achievementTracker.triggerThree) && (!activity.sessionManager.currentRoom.getGroupId().equals("Rated_Games") || activity.sessionManager.achievementTracker.turnCount >= activity.sessionManager.achievementTracker.triggerFour))) {
            if (activity.sessionManager.currentRoom.isGame()) {
                // Game rooms format triggerThree then turnCount into the warning; other blocked
                // rooms use triggerFour.
                activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.chatGameMessageWarning), activity.sessionManager.achievementTracker.triggerThree, activity.sessionManager.achievementTracker.turnCount));
            }else{
                activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.chatTableMessageWarning), activity.sessionManager.achievementTracker.triggerFour, activity.sessionManager.achievementTracker.turnCount));
            }
        } else {
            activity.sessionManager.sendPublicMessage(roomName, message);
        }
        // Drops the stored draft so onCreateView does not put the sent text back into the field.
        activity.sessionManager.infoText = null;

    }

    /**
     * Labels the room button, and only when more than one chat room exists: roomName if it is a
     * chat room, otherwise the pending login title, otherwise the default chat name.
     */
    private void updateTitle() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (isChatAvailable()) {
            String name;

            if (roomName == null || !LobbyConnection.isChatRoom(activity.sessionManager.client.getRoomByName(roomName))) {
                if (!activity.sessionManager.pendingLogin.title.isEmpty()) {
                    name = activity.sessionManager.pendingLogin.title;
                } else {
                    name = getDefaultChatName();
                }
            } else {
                name = roomName;
            }
            // The fallback literal from getDefaultChatName is swapped for the localised title.
            if (name.equals("Chat")) {
                name = getString(R.string.title_chat);
            }

            ((TextView) rootView.findViewById(R.id.tableRoom)).setText(name);
        }
    }

    /**
     * Inside a private conversation the group button shows that player's nickname; otherwise it
     * shows the all-chat title prefixed with the unread total.
     */
    private void updateUnreadBadge() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        if (roomName == null && tabIndex > 0) {
            ((TextView) rootView.findViewById(R.id.tableGroup)).setText(activity.sessionManager.getPlayerNickname(tabIndex));
        } else {
            int total = 0;
            // Locks chatTabs while iterating, so the sum matches one consistent map; muted players
            // are skipped, so tabs with 2 and 3 unread messages and one muted tab with 4 give "(5)
            // ".
            synchronized (activity.sessionManager.chatTabs) {
                for (int key : (Set<Integer>) activity.sessionManager.chatTabs.keySet()) {
                    if (!activity.sessionManager.isMuted(key)) {
                        total += ((ItemBatch) activity.sessionManager.chatTabs.get(key)).unreadCount;
                    }
                }
            }

            String countText = "";
            if (total > 0) {
                countText = "(" + total + ") ";
            }

            ((TextView) rootView.findViewById(R.id.tableGroup)).setText(countText + getString(R.string.title_allChat));
        }

    }

    /**
     * These static entry points do nothing when no chat fragment is currently registered.
     */
    public static void notifyChatsChanged(MainActivity activity) {
        ChatFragment chat = (ChatFragment) activity.navigationManager.findFragment("CHAT");
        if (chat != null) {
            chat.keepScrollPosition();
        }
    }

    public static void notifyUnreadChanged(MainActivity activity, int player) {
        ChatFragment chat = (ChatFragment) activity.navigationManager.findFragment("CHAT");
        if (chat != null) {
            chat.onUnreadChanged(player);
        }
    }

    public static void notifyRoomMessage(MainActivity activity, String roomName) {
        ChatFragment chat = (ChatFragment) activity.navigationManager.findFragment("CHAT");
        if (chat != null) {
            chat.onRoomMessage(roomName);
        }
    }

    /**
     * Refreshes the adapter while keeping the row that was at the bottom of the screen in place,
     * unless the user was already at the last row.
     */
    private void keepScrollPosition() {
        ListView list = (ListView) rootView.findViewById(R.id.messageList);

        int previousCount = chatAdapter.getCount();
        int lastPosition = 0;
        int lastId = -1;
        int offset = 0;
        // Captures the bottom visible row's position, its item id and its top edge before the
        // refresh changes the data.
        if (previousCount > 0) {
            lastPosition = list.getLastVisiblePosition();
            if (lastPosition >= 0) {

                lastId = (int) list.getItemIdAtPosition(lastPosition);
                View bottom = list.getChildAt(list.getChildCount() - 1);
                if (bottom != null) {
                    offset = bottom.getTop();
                }
            }
        }

        chatAdapter.refresh();

        MainActivity activity = (MainActivity) getActivity();
        // Repositions only when the user had scrolled up; when the final row was visible, the list
        // is left to follow new messages.
        if (previousCount > 0 && lastPosition >= 0 && lastPosition < previousCount - 1) {
            int newPosition;
            // An unchanged historyTime, or private mode, means rows were appended or trimmed, so
            // the old row is searched for by id; a changed historyTime takes the shift branch
            // below.
            if (activity == null || roomName == null ||
                    lastSeenVersion == activity.sessionManager.getRoomState(roomName).historyTime) {
                // Clamps the old position to the new row count before comparing ids.
                newPosition = Math.min(lastPosition, list.getCount() - 1);

                if (list.getItemIdAtPosition(newPosition) != lastId) {

                    // Some lines may have been removed
                    int newId = (int) list.getItemIdAtPosition(newPosition);
                    if (newId > lastId) {
                        newPosition = Math.max(0, newPosition - newId - lastId);
                    }

                    // Some lines may have been added
                    // Maintain the highest index i such that i.id < lastId
                    int index = newPosition;
                    int rangeMax = list.getCount() - 1;
                    // Narrows the range between index and rangeMax using item ids that increase
                    // down the list; an exact id match collapses the range onto that row, and
                    // rangeMax is taken as the result.
                    while (index < rangeMax) {
                        int midpoint = (rangeMax + index) / 2;
                        int value = (int) list.getItemIdAtPosition(midpoint);

                        if (value == lastId) {
                            index = midpoint;
                            rangeMax = index;
                        } else if (value < lastId) {
                            index = midpoint + 1;
                        } else {
                            index = Math.max(index, midpoint - value + lastId);
                            rangeMax = midpoint;
                        }
                    }

                    newPosition = rangeMax;
                }
            } else {
                // The synchronization might have moved us forward
                newPosition = lastPosition + (chatAdapter.getCount() - previousCount);
            }

            if (newPosition >= 0) {
                // Puts the same row's top at its previous offset, minus the padding that getTop
                // already included, then re-measures the list at its current exact size.
                list.setSelectionFromTop(newPosition, offset - list.getPaddingTop());
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            }
        }

        if (activity != null && roomName != null) {
            // Records the version just displayed for the next comparison.
            lastSeenVersion = activity.sessionManager.getRoomState(roomName).historyTime;
        }
    }

    /**
     * Returns the "Chats" room whose name matches the device's display language ignoring case,
     * keeping the room's own spelling, or "Chat" when none matches or no list exists.
     */
    private String getDefaultChatName() {
        String systemName = Locale.getDefault().getDisplayLanguage();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            List<Room> chatRooms = activity.sessionManager.client.getRoomListFromGroup("Chats");
            if (chatRooms != null) {
                for (Room room : chatRooms) {
                    if (room.getName().equalsIgnoreCase(systemName)) {
                        return room.getName();
                    }
                }
            }
        }

        return "Chat";
    }

    private boolean isChatAvailable() {
        MainActivity activity = (MainActivity) getActivity();
        return activity != null && activity.sessionManager.hasMultipleChatRooms();
    }

    /**
     * One saved scroll position per room: the last visible row and its top offset.
     */
    static class ScrollState {
        public int position;
        public int offset;
    }

    /**
     * Keyed by room name; holds entries only for rooms the user left while scrolled up.
     */
    private final HashMap scrollStates = new HashMap();

    /**
     * Rebinds the adapter, then restores the saved row only if it lies before the last row; with
     * 20 rows, a saved position of 12 is restored while 19, a negative value or no entry jumps to
     * the bottom.
     */
    private void restoreScrollState() {
        if (roomName == null) {
            return;
        }

        ScrollState state = (ScrollState) scrollStates.get(roomName);

        ListView list = (ListView) rootView.findViewById(R.id.messageList);
        list.setAdapter(chatAdapter);
        int last = chatAdapter.getCount() - 1;
        if (state == null || last < 0 || state.position >= last || state.position < 0) {
            list.setSelection(chatAdapter.getCount() - 1);
        } else {
            list.setSelectionFromTop(state.position, state.offset - list.getPaddingTop());
        }
    }

    /**
     * Replaces this room's entry, storing one only when the last visible row is not the final one,
     * so a room left at the bottom reopens at its newest message.
     */
    private void saveScrollState() {
        if (roomName == null) {
            return;
        }

        ListView list = (ListView) rootView.findViewById(R.id.messageList);
        int itemCount = chatAdapter.getCount();
        scrollStates.remove(roomName);
        if (itemCount > 0) {
            ScrollState state = new ScrollState();
            state.position = list.getLastVisiblePosition();
            if (state.position >= chatAdapter.getCount() - 1) {
                scrollStates.remove(roomName);
            } else {
                View bottom = list.getChildAt(list.getChildCount() - 1);
                state.offset = bottom == null ? 0 : bottom.getTop();
                scrollStates.put(roomName, state);
            }
        }
    }

    /**
     * Does nothing for the same named room or the same private tab; for example, at null/0,
     * showRoom(null, 0) is ignored while showRoom(null, 3) switches.
     */
    public void showRoom(String roomName, int tabIndex) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        if ((roomName == null || !roomName.equals(this.roomName)) &&
                (roomName != null || this.roomName != null || this.tabIndex != tabIndex)) {

            saveScrollState();

            // An empty name asks for an automatic choice of chat room; null or any other name is
            // taken as given.
            if (roomName == null || !roomName.isEmpty()) {
                this.roomName = roomName;
                this.tabIndex = tabIndex;
            } else {
                if (!isChatAvailable()) {
                    roomName = "Chat";
                } else {
                    // Reuses the pending login title only if that room exists and titleLevel
                    // equals the current size of the "Chats" group; otherwise it falls back to the
                    // default name and opens the picker.
                    if (!activity.sessionManager.pendingLogin.title.isEmpty() &&
                            activity.sessionManager.client.getRoomByName(activity.sessionManager.pendingLogin.title) != null &&
                            activity.sessionManager.pendingLogin.titleLevel == activity.sessionManager.client.getRoomListFromGroup("Chats").size()) {
                        roomName = activity.sessionManager.pendingLogin.title;
                    } else {
                        roomName = getDefaultChatName();
                        // Force open the room picker
                        activity.navigationManager.pushFragment(new ChatRoomPickerFragment(this));
                    }
                }
                this.roomName = roomName;
                this.tabIndex = tabIndex;
            }

            // Title and badge run after roomName and tabIndex are assigned, because both read
            // them.
            updateTitle();
            updateUnreadBadge();

            // Player status is requested only for rooms that LobbyConnection treats as chat rooms.
            if (roomName != null && LobbyConnection.isChatRoom(activity.sessionManager.client.getRoomByName(roomName))) {
                activity.sessionManager.sendPlayerStatusOf(roomName);
            }

            AbsListView list = (ListView) rootView.findViewById(R.id.messageList);
            // Only the conversation list (null room, tab 0) stacks from the top.
            list.setStackFromBottom(this.roomName != null || tabIndex != 0);

            // Maps the view onto the button order in tabButtonIds: private mode selects the group
            // button, a chat room the room button, any other room the table button.
            int buttonIndex;
            if (roomName == null) {
                buttonIndex = 2;
            } else if (LobbyConnection.isChatRoom(activity.sessionManager.client.getRoomByName(roomName))) {
                buttonIndex = 1;
            } else {
                buttonIndex = 0;
            }

            for (int i = 0; i < 3; ++i) {
                // The room button gets the tab drawables only when several chat rooms exist; the
                // rest use the blue and discrete drawables.
                if (i == 1 && isChatAvailable()) {
                    rootView.findViewById(tabButtonIds[i]).setBackgroundResource(i == buttonIndex ? R.drawable.button_tab_down : R.drawable.button_tab_discrete);
                } else {
                    rootView.findViewById(tabButtonIds[i]).setBackgroundResource(i == buttonIndex ? R.drawable.button_blue : R.drawable.button_tab_2_discrete);
                }
            }

            chatAdapter.setFilter(this.roomName, tabIndex);
            // Resets the history version for the new room so the first refresh does not mistake it
            // for a resync; private mode uses 0.
            lastSeenVersion = this.roomName == null ? 0 : activity.sessionManager.getRoomState(roomName).historyTime;

            // The input row is hidden only on the conversation list.
            rootView.findViewById(R.id.inputLayout).setVisibility(this.roomName == null && this.tabIndex == 0 ? View.GONE : View.VISIBLE);
            // Templates are offered only while seated in a game room and viewing that same room.
            rootView.findViewById(R.id.templateButton).setVisibility(activity.sessionManager.inGameRoom && !activity.gameController.isSittingOut() && this.roomName != null && activity.sessionManager.currentRoom != null && this.roomName.equals(activity.sessionManager.currentRoom.getName()) ? View.VISIBLE : View.GONE);
            // With roomAccess 2, room chats lose the send button and field, while private
            // conversations keep them.
            rootView.findViewById(R.id.sendButton).setVisibility(activity.sessionManager.roomAccess == 2 && this.tabIndex == 0 ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.msgField).setVisibility(activity.sessionManager.roomAccess == 2 && this.tabIndex == 0 ? View.GONE : View.VISIBLE);

            // Runs after the filter change so row counts belong to the new room.
            restoreScrollState();
        }
    }

    /**
     * On the conversation list the filter is reapplied to rebuild it; inside the affected player's
     * conversation the new rows are merged while keeping the scroll position.
     */
    public void onUnreadChanged(int player) {
        updateUnreadBadge();

        if (roomName == null && tabIndex == 0) {
            chatAdapter.setFilter(null, tabIndex);
        } else if (roomName == null && player == tabIndex) {
            keepScrollPosition();
        }
    }

    /**
     * Ignores messages for any room other than the one shown; room must not be null.
     */
    public void onRoomMessage(String room) {
        if (!room.equals(roomName)) {
            return;
        }
        keepScrollPosition();
    }

    @Override
    public void onPositionChanged(int position) {
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }

        // Refreshes the adapter only when a view tagged with this position is currently inside the
        // layout.
        if (rootView.findViewWithTag(position) != null) {
            chatAdapter.notifyDataSetChanged();
        }

        refreshTaggedViews();
    }

    @Override
    public boolean close() {
        // From an open private conversation, back returns to the conversation list instead of
        // removing the fragment; it always reports the event as handled.
        if (roomName == null && tabIndex != 0) {
            showRoom(null, 0);
        }else{
            MainActivity activity = (MainActivity) getActivity();

            if (activity != null) {
                activity.navigationManager.removeFragment(this);
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // The click sound plays before any branch, even for taps that change nothing.
        activity.feedbackManager.playEffect(R.raw.buttonclick);

        // Tapping the background closes the panel; only the non-embedded layout registers it.
        if (v == rootView) {
            close();
        }

        if (v.getId() == R.id.templateButton) {
            activity.showScreen(Screen.CHAT_TEMPLATES);
        }

        for (int i = 0; i < 3; ++i) {
            if (v.getId() == tabButtonIds[i]) {
                switch (i) {
                    case 0:
                        if (activity.sessionManager.currentRoom != null) {
                            showRoom(activity.sessionManager.currentRoom.getName(), 0);
                        }
                        break;
                    case 2:
                        showRoom(null, 0);
                        break;
                    // If chat is unavailable, in private mode or showing the table's room, this
                    // opens the pending login title, where an empty title triggers showRoom's
                    // automatic choice; from another chat room it opens the picker.
                    case 1:
                        if (!isChatAvailable() || roomName == null || (activity.sessionManager.currentRoom != null && activity.sessionManager.currentRoom.getName().equals(roomName))) {
                            showRoom(activity.sessionManager.pendingLogin.title, 0);
                        } else {
                            activity.navigationManager.pushFragment(new ChatRoomPickerFragment(this));
                        }
                        break;

                }
            }
        }

        if (v.getId() == R.id.sendButton) {
            sendMessage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        MainActivity activity = (MainActivity) getActivity();

        // tabIndex here is the constructor value; 0 means pick a room and anything else is a
        // player conversation to open.
        chatAdapter = new MessageAdapter(activity);

        if (tabIndex == 0) {

            String requestedRoom = null;

            // Opens the table's room when one exists, access allows it (access 0, or a game room
            // with access other than 2 or while in the game) and the turn thresholds are met.
            if (activity.sessionManager.currentRoom != null &&
                    (activity.sessionManager.roomAccess == 0 ||
                            (activity.sessionManager.currentRoom.isGame() && (activity.sessionManager.roomAccess != 2 || activity.sessionManager.inGameRoom))) &&
                    (activity.sessionManager.achievementTracker.turnCount >= activity.sessionManager.achievementTracker.triggerFour || activity.sessionManager.currentRoom.isGame() || (activity.sessionManager.currentRoom.getGroupId().equals("Rated_Games") && activity.sessionManager.achievementTracker.turnCount >= activity.sessionManager.achievementTracker.triggerThree))) {
                requestedRoom = activity.sessionManager.currentRoom.getName();
            } else if (activity.sessionManager.roomAccess != 0 || activity.sessionManager.achievementTracker.turnCount < activity.sessionManager.achievementTracker.triggerFour) {
                // Setting tabIndex to 1 makes showRoom(null, 0) differ from the current state, so
                // the conversation list is actually built instead of being skipped as unchanged.
                this.tabIndex = 1;
            } else {
                // An empty name makes showRoom choose a chat room itself.
                requestedRoom = "";
            }
            showRoom(requestedRoom, 0);
        } else {
            int requestedTab = tabIndex;
            // Resetting to 0 makes showRoom see the requested tab as a change; otherwise the equal
            // values would skip setup.
            this.tabIndex = 0;
            showRoom(null, requestedTab);
        }

        if (embedded) {
            ViewGroup.MarginLayoutParams buttonLayoutParams = (ViewGroup.MarginLayoutParams) rootView.findViewById(R.id.buttonLayout).getLayoutParams();
            buttonLayoutParams.setMargins(0, 0, 0, 0);
            rootView.findViewById(R.id.buttonLayout).setLayoutParams(buttonLayoutParams);
        } else if (activity.sessionManager.currentRoom == null) {
            ViewGroup.MarginLayoutParams buttonLayoutParams = (ViewGroup.MarginLayoutParams) rootView.findViewById(R.id.buttonLayout).getLayoutParams();
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            if (screenWidth < screenHeight) {
                buttonLayoutParams.setMargins(0, buttonLayoutParams.topMargin / 2, 0, buttonLayoutParams.bottomMargin);
            } else {
                buttonLayoutParams.setMargins(buttonLayoutParams.leftMargin, 0, buttonLayoutParams.rightMargin, 0);
            }
            rootView.findViewById(R.id.buttonLayout).setLayoutParams(buttonLayoutParams);
        }

        // Hides the whole row containing the table button when private messages are in mode 2 and
        // room chat is limited, or when turnCount is below triggerFour.
        if ((activity.sessionManager.privateMessageMode == 2 && (activity.sessionManager.roomAccess != 0 || (activity.sessionManager.currentRoom == null && !isChatAvailable())) || activity.sessionManager.achievementTracker.turnCount < activity.sessionManager.achievementTracker.triggerFour)) {
            ((View) rootView.findViewById(R.id.tablePlayer).getParent()).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.tablePlayer).setVisibility(activity.sessionManager.currentRoom == null || (activity.sessionManager.roomAccess != 0 || activity.sessionManager.achievementTracker.turnCount < activity.sessionManager.achievementTracker.triggerFour) && (!activity.sessionManager.currentRoom.isGame() || (activity.sessionManager.roomAccess == 2 && !activity.sessionManager.inGameRoom)) ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.tableRoom).setVisibility(activity.sessionManager.roomAccess == 0 && activity.sessionManager.achievementTracker.turnCount >= activity.sessionManager.achievementTracker.triggerFour ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.tableGroup).setVisibility(activity.sessionManager.privateMessageMode == 2 || activity.sessionManager.achievementTracker.turnCount < activity.sessionManager.achievementTracker.triggerFour ? View.GONE : View.VISIBLE);

        ((ListView) rootView.findViewById(R.id.messageList)).setAdapter(chatAdapter);
        // Restores the draft saved in onPause.
        if (activity.sessionManager.infoText != null) {
            ((EditText) rootView.findViewById(R.id.msgField)).setText(activity.sessionManager.infoText);
        }
        ((EditText) rootView.findViewById(R.id.msgField)).setOnEditorActionListener(this);
        rootView.findViewById(R.id.msgField).requestFocus();

        rootView.findViewById(R.id.templateButton).setOnClickListener(this);
        rootView.findViewById(R.id.sendButton).setOnClickListener(this);

        for (int i = 0; i < 3; ++i) {
            rootView.findViewById(tabButtonIds[i]).setOnClickListener(this);
        }

        // Only the full-screen variant closes on a background tap; the embedded one stays
        // transparent over its host.
        if (!embedded) {
            rootView.setOnClickListener(this);
        } else {
            rootView.setBackgroundColor(Color.TRANSPARENT);
        }

        return rootView;
    }

    /**
     * The index is read once in onCreateView as the player conversation to open, 0 meaning
     * automatic room choice.
     */
    public ChatFragment(int index) {
        this.tabIndex = index;
    }

    public ChatFragment(boolean embedded) {
        this.embedded = embedded;
    }

    /**
     * Leaves the chat rooms and hides the soft keyboard, only when getActivity still returns an
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.sessionManager.leaveChatRooms();

            rootView.findViewById(R.id.msgField).clearFocus();
            if (activity.getCurrentFocus() != null) {
                InputMethodManager inputManager = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(activity
                        .getCurrentFocus().getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {

        // A hardware Enter key-down and the keyboard's send action both send; returning true
        // consumes the event, false leaves other actions to default handling.
        if (keyEvent != null
                && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            sendMessage();
            return true;
        }

        if (actionId == EditorInfo.IME_ACTION_SEND) {
            sendMessage();
            return true;
        }

        return false;
    }

    /**
     * Keeps the unsent text so a recreated view can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.sessionManager.infoText = ((EditText) rootView
                    .findViewById(R.id.msgField)).getText().toString();
        }
    }
}
