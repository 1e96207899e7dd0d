/*
 * Feeds a chat ListView in three modes chosen by setFilter. With no filter and group 0 it lists
 * chat tab ids as a tab overview; with a room filter it shows that room's entries; otherwise it
 * shows the entries of one chat tab. Entries are copied from the session only in setFilter and
 * refresh, so the list changes only when one of those is called. In room mode, each user in
 * markedIds is collapsed to a single row: buildSortedIndices records which entries stay, and
 * getCount, getItemId and getItem translate list positions through that array. getView builds each
 * row for its mode and stores the position that onClick turns into the selection refresh carries
 * over.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import androidx.core.view.ViewCompat;
import app.valratix.table.ItemBatch;
import app.valratix.table.RecordHeader;

public class MessageAdapter extends BaseAdapter implements View.OnClickListener
{
    private final MainActivity activity;
    private final DateFormat dateTimeFormat;
    private final DateFormat timeFormat;

    public MessageAdapter(MainActivity activity)
    {
        this.activity = activity;
        // Both formats are built once with the default locale. timeFormat is used for entries from
        // today and dateTimeFormat for older ones.
        this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        this.dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        this.itemsById = new HashMap<>();
        this.markedIds = new HashSet<>();

        // Looked up once per adapter. When nothing matches, translateCallback stays null and
        // message text keeps the default selection menu.
        findTranslateApp();
    }

    /**
     * Fills sortedIndices[0..sortedCount) with the indices of items to show in room mode: every
     * entry from unmarked senders and one representative entry per marked sender. Example: items
     * [A from 1, B from 2, C from 1], markedIds {1}, nothing stored. A becomes the representative
     * of 1, so the indices are [0,1] and sortedCount is 2. With no marked ids the array is set to
     * null, and the other methods then use items directly.
     */
    private void buildSortedIndices()
    {
        synchronized (items)
        {
            if (markedIds.isEmpty())
            {
                sortedIndices = null;
                return;
            }
            if (sortedIndices == null || sortedIndices.length < items.size())
            {
                // The array is reused while it is large enough. Only the first sortedCount slots
                // are meaningful; older values can remain after them.
                sortedIndices = new int[items.size()];
            }
            int count = 0;
            for (int i = 0; i < items.size(); i++)
            {
                if (!markedIds.contains(((RecordHeader) items.get(i)).senderId))
                {
                    sortedIndices[count++] = i;
                }
                else
                {
                    // Keep only one entry per marked user.
                    if (!items.contains(itemsById.get(((RecordHeader) items.get(i)).senderId)))
                    {
                        // A new representative is chosen only when the stored one for this sender
                        // is not found in items. The first such entry in list order then takes the
                        // slot.
                        itemsById.put(((RecordHeader) items.get(i)).senderId, items.get(i));
                    }
                    // A stored representative that is still present, such as one pinned by
                    // refresh, wins over earlier entries of the same sender.
                    if (itemsById.get(((RecordHeader) items.get(i)).senderId) == items.get(i))
                    {
                        sortedIndices[count++] = i;
                    }
                }
            }
            sortedCount = count;
        }
    }

    /**
     * Room name whose entries are shown, or null in the tab modes.
     */
    private String filter;
    /**
     * Chat tab shown when filter is null. A null filter together with 0 means the tab overview.
     */
    private int groupId;
    /**
     * Snapshot of entries, read as RecordHeader, copied from the session; null in the tab
     * overview. It is locked while indices are built and looked up.
     */
    private ArrayList items;
    private TranslateActionCallback translateCallback;
    /**
     * Searches activities that accept ACTION_PROCESS_TEXT for plain text and takes the first whose
     * package name contains the fixed translate package name. It then builds an explicit read-only
     * intent for the selection callback. Any exception leaves the callback unset.
     */
    private void findTranslateApp()
    {
        try
        {
            PackageManager manager = activity.getPackageManager();
            List<ResolveInfo> infos = manager.queryIntentActivities(
                    new Intent().setAction(Intent.ACTION_PROCESS_TEXT).setType("text/plain"),
                    0);
            for (ResolveInfo info : infos)
            {
                if (info != null && info.activityInfo != null && info.activityInfo.packageName != null &&
                        info.activityInfo.packageName.contains("com.google.android.apps.translate"))
                {
                    translateCallback = new TranslateActionCallback(info.loadLabel(manager).toString(),
                            new Intent().setAction(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                                    .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
                                    .setClassName(info.activityInfo.packageName, info.activityInfo.name));
                    return;
                }
            }
        }
        catch (Exception ignore) {}
    }

    /**
     * Maps a marked sender id to the single entry that represents that sender in room mode. It is
     * kept across setFilter and refresh calls.
     */
    private HashMap itemsById;
    /**
     * A copy of the session's friends collection, so that refresh can detect changes there by
     * comparing sizes.
     */
    private Collection markedIds;
    /**
     * Tab ids in display order for the overview; null in the other modes.
     */
    private ArrayList tabIds;
    /**
     * Index into items (not a list position) of the last clicked entry, or -1. refresh uses it to
     * follow that entry into a new copy.
     */
    private int selectedPosition;

    private boolean topLevel;
    private int[] sortedIndices;
    private int sortedCount;

    /**
     * Switches mode and reloads its data, clears the selection and takes a new friends copy, then
     * notifies the list.
     */
    public void setFilter(String filter, int groupId)
    {
        this.filter = filter;
        this.groupId = groupId;
        this.topLevel = (filter == null && groupId == 0);
        this.selectedPosition = -1;
        this.markedIds = new HashSet(activity.sessionManager.pendingLogin.friends);

        if (topLevel)
        {
            items = null;
            // Unmarked tabs sort before marked ones. On each side, tabs with unread messages come
            // before those without, then tabs are ordered by nickname and finally by id. Example:
            // neither marked, id 5 with 3 unread against id 7 with none returns -1, so 5 is listed
            // first.
            Comparator<Integer> comparator = (id1, id2) ->
            {
                boolean friend1 = markedIds.contains(id1);
                boolean friend2 = markedIds.contains(id2);

                if (friend1 != friend2)
                {
                    return friend1 ? 1 : -1;
                }

                int count1 = ((ItemBatch) activity.sessionManager.chatTabs.get(id1)).unreadCount;
                int count2 = ((ItemBatch) activity.sessionManager.chatTabs.get(id2)).unreadCount;

                // This branch covers every case except id1 having no unread while id2 has some;
                // that case returns 1 below and puts id1 after id2.
                if (count1 != 0 || count2 <= 0)
                {
                    if (count1 > 0 && count2 == 0)
                    {
                        return -1;
                    }

                    String name1 = activity.sessionManager.getPlayerNickname(id1);
                    String name2 = activity.sessionManager.getPlayerNickname(id2);

                    if (!name1.equals(name2))
                    {
                        return name1.compareTo(name2);
                    }

                    // Equal nicknames fall back to numeric id order.
                    return id1 - id2;
                }
                return 1;
            };

            synchronized (activity.sessionManager.chatTabs)
            {
                // Keys are copied and sorted under the chatTabs lock, so tabIds is a separate list
                // that later tab changes do not touch.
                ArrayList temp = new ArrayList(activity.sessionManager.chatTabs.keySet());
                Collections.sort(temp, comparator);
                tabIds = temp;
            }
        }
        else
        {
            tabIds = null;
            if (filter != null)
            {
                items = new ArrayList(activity.sessionManager.getRoomState(filter).entries);
                buildSortedIndices();
            }
            else
            {
                synchronized (activity.sessionManager.chatTabs)
                {
                    // The tab is created if missing before it is read, and opening it clears its
                    // unread count.
                    activity.sessionManager.ensureChatTab(groupId);
                    ((ItemBatch) activity.sessionManager.chatTabs.get(groupId)).unreadCount = 0;
                    items = new ArrayList(((ItemBatch) activity.sessionManager.chatTabs.get(groupId)).items);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Re-reads the current mode's data without resetting the selection, then notifies the list. In
     * the tab overview only notifyDataSetChanged runs, so tabIds is not rebuilt here.
     */
    public void refresh()
    {
        topLevel = (filter == null && groupId == 0);
        if (!topLevel)
        {
            if (filter != null)
            {
                // The selected row is followed into the new list, where earlier lines may come
                // before it.
                Object selected = selectedPosition >= 0 && selectedPosition < items.size() ? items.get(selectedPosition) : null;
                items = new ArrayList(activity.sessionManager.getRoomState(filter).entries);
                selectedPosition = items.indexOf(selected);
                // Only a change in the number of friends is noticed. The user's own id is removed
                // from the session's friends collection itself before the new copy is taken.
                if (activity.sessionManager.pendingLogin.friends.size() != markedIds.size())
                {
                    activity.sessionManager.pendingLogin.friends.remove(activity.sessionManager.getMyUserId());
                    if (selectedPosition >= 0 && selectedPosition < items.size())
                    {
                        int userId = ((RecordHeader) items.get(selectedPosition)).senderId;
                        // When the selected entry's sender has just become marked, that entry is
                        // stored as the sender's representative. buildSortedIndices then keeps the
                        // entry the user clicked rather than the sender's first one.
                        if (activity.sessionManager.pendingLogin.friends.contains(userId) && !markedIds.contains(userId))
                        {
                            itemsById.put(userId, items.get(selectedPosition));
                        }
                    }
                    markedIds = new HashSet(activity.sessionManager.pendingLogin.friends);
                }

                buildSortedIndices();
            }
            else
            {
                synchronized (activity.sessionManager.chatTabs)
                {
                    if (activity.sessionManager.pendingLogin.friends.size() != markedIds.size())
                    {
                        markedIds = new HashSet(activity.sessionManager.pendingLogin.friends);
                    }
                    ((ItemBatch) activity.sessionManager.chatTabs.get(groupId)).unreadCount = 0;
                    items = new ArrayList(((ItemBatch) activity.sessionManager.chatTabs.get(groupId)).items);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * In room mode with marked users, the count is the number of kept entries; otherwise it is the
     * full size of items or tabIds.
     */
    @Override public int getCount()
    {
        if (topLevel)
        {
            if (tabIds == null)
            {
                return 0;
            }
            return tabIds.size();
        }
        else if (items == null)
        {
            return 0;
        }
        else
        {
            synchronized (items)
            {
                if (filter == null || markedIds.isEmpty() || sortedIndices == null)
                {
                    return items.size();
                }

                return sortedCount;
            }
        }
    }

    /**
     * Positions go through getItemId, so in room mode this returns the kept entry for that row. An
     * out-of-range index gives null, which getView turns into a hidden row.
     */
    @Override public Object getItem(int position)
    {
        if (topLevel)
        {
            return tabIds.get(position);
        }
        else
        {
            synchronized (items)
            {
                int index = (int) getItemId(position);
                if (index < 0 || index >= items.size())
                {
                    return null;
                }
                return items.get(index);
            }
        }
    }

    /**
     * Returns the index into items for a list position, and onClick stores this value as
     * selectedPosition. Positions outside the kept range map to themselves.
     */
    @Override public long getItemId(int position)
    {
        if (topLevel || filter == null)
        {
            return position;
        }

        synchronized (items)
        {
            if (items == null || markedIds.isEmpty() || sortedIndices == null ||
                    position < 0 || position >= sortedCount)
            {
                return position;
            }

            return sortedIndices[position];
        }
    }

    @Override public View getView(int position, View view, ViewGroup parent)
    {
        // A view is inflated once, and its fonts and selection callback are set only then. The
        // code below must reset everything else, because a recycled view can come from any mode.
        if(view == null)
        {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.message_item, parent, false);
            ((TextView)view.findViewById(R.id.nameText)).setTypeface(activity.navigationManager.typeface);
            ((TextView)view.findViewById(R.id.timeText)).setTypeface(activity.navigationManager.typeface);
            ((TextView)view.findViewById(R.id.contentText)).setTypeface(activity.navigationManager.typeface);
            if (translateCallback != null)
            {
                ((TextView) view.findViewById(R.id.contentText)).setCustomSelectionActionModeCallback(translateCallback);
            }
        }

        // Cleared so a recycled row carries no old position into onClick; only sender rows set it
        // again.
        view.setTag(R.id.item_position, null);
        // Showing any of the first rows asks the session for older room history. The threshold is
        // max(10, min(size/5, 60)): 20 entries give 10, 200 give 40 and 1000 give 60. It applies
        // only in room mode, since filter is null elsewhere.
        if (filter != null && position < Math.max(10, Math.min(items.size() / 5, 60)))
        {
            activity.sessionManager.requestRoomHistory(filter);
        }

        if (topLevel)
        {
            view.setVisibility(View.VISIBLE);
            view.findViewById(R.id.bubbleView).setBackgroundResource(R.drawable.bubble_tab_selector);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.findViewById(R.id.imageView).getLayoutParams();
            // A fresh LayoutParams keeps only the size. Otherwise rules left on a recycled view's
            // old params would stay in effect next to the new ones.
            params = new RelativeLayout.LayoutParams(params.width, params.height);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            view.findViewById(R.id.imageView).setLayoutParams(params);

            params = (RelativeLayout.LayoutParams)view.findViewById(R.id.bubbleView).getLayoutParams();
            params = new RelativeLayout.LayoutParams(params.width, params.height);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.imageView);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            view.findViewById(R.id.bubbleView).setLayoutParams(params);

            view.findViewById(R.id.nameText).setVisibility(View.GONE);
            view.findViewById(R.id.timeText).setVisibility(View.GONE);

            view.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bubbleView).setVisibility(View.VISIBLE);

            // At top level, getItem returns the tab id from tabIds.
            int userId = (int)getItem(position);
            // Binds the avatar for the tab's user. The text then shows the nickname with the
            // unread count in parentheses when it is above zero, e.g. "Ann(2)".
            activity.sessionManager.avatarBinder.bind(userId, view);
            ((TextView)view.findViewById(R.id.contentText)).setText(activity.sessionManager.getPlayerNickname(userId) +
                    ((activity.sessionManager.chatTabs.containsKey(userId) &&
                            ((ItemBatch) activity.sessionManager.chatTabs.get(userId)).unreadCount > 0) ? ("(" +
                                    ((ItemBatch) activity.sessionManager.chatTabs.get(userId)).unreadCount + ")") : ""));
            // In this mode onClick reads the view's plain tag as the tab id.
            view.setOnClickListener(this);
            return view;
        }

        RecordHeader header = (RecordHeader)getItem(position);
        // A null header means the position has no entry. The row is hidden and its tag cleared, so
        // a click on it does nothing.
        if (header == null)
        {
            view.setVisibility(View.GONE);
            view.setTag(null);
        }
        else
        {
            // Entries with senderId 0 are drawn as a centered bubble with no avatar, name or time
            // and no click handling. All other entries are drawn as sender bubbles.
            if (header.senderId != 0)
            {
                view.setVisibility(View.VISIBLE);
                // In left-to-right layouts the user's own entries sit on the right and others on
                // the left.
                boolean mine = activity.sessionManager.isMe(header.senderId);
                view.findViewById(R.id.bubbleView).setBackgroundResource(mine ? R.drawable.bubble_right_selector :
                        R.drawable.bubble_left_selector);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.findViewById(R.id.imageView).getLayoutParams();
                params = new RelativeLayout.LayoutParams(params.width, params.height);
                int direction = (mine ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
                // Swap sides when the layout direction is not the default one.
                if (ViewCompat.getLayoutDirection(parent) != ViewCompat.LAYOUT_DIRECTION_LTR)
                {
                    direction = (direction == RelativeLayout.ALIGN_PARENT_RIGHT ?
                            RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                params.addRule(direction);
                view.findViewById(R.id.imageView).setLayoutParams(params);

                params = (RelativeLayout.LayoutParams)view.findViewById(R.id.bubbleView).getLayoutParams();
                params = new RelativeLayout.LayoutParams(params.width, params.height);
                // The bubble is placed beside the avatar, on the side facing the middle of the
                // row.
                params.addRule(direction == RelativeLayout.ALIGN_PARENT_LEFT ? RelativeLayout.RIGHT_OF : RelativeLayout.LEFT_OF,
                        R.id.imageView);
                view.findViewById(R.id.bubbleView).setLayoutParams(params);

                view.findViewById(R.id.nameText).setVisibility(View.VISIBLE);
                view.findViewById(R.id.timeText).setVisibility(View.VISIBLE);

                view.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                // A muted sender's bubble is hidden, while the avatar stays visible.
                view.findViewById(R.id.bubbleView).setVisibility(activity.sessionManager.isMuted(header.senderId) ? View.GONE : View.VISIBLE);

                activity.sessionManager.avatarBinder.bind(header.senderId, view);
                // Stores the list position here; onClick converts it into an items index via
                // getItemId.
                view.setTag(R.id.item_position, position);
                view.setOnClickListener(this);

                Date date = new Date(header.timestamp);

                String dateText;
                // Entries from today show only the time; older ones also show the date.
                if (DateUtils.isToday(header.timestamp))
                {
                    dateText = timeFormat.format(date);
                }
                else
                {
                    dateText = dateTimeFormat.format(date);
                }

                ((TextView)view.findViewById(R.id.timeText)).setText(dateText);
            }
            else
            {
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(null);
                view.setTag(null);

                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.findViewById(R.id.bubbleView).getLayoutParams();
                final RelativeLayout.LayoutParams netParams = new RelativeLayout.LayoutParams(params.width, params.height);
                netParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                view.findViewById(R.id.bubbleView).setLayoutParams(netParams);

                view.findViewById(R.id.nameText).setVisibility(View.GONE);
                view.findViewById(R.id.timeText).setVisibility(View.GONE);

                view.findViewById(R.id.imageView).setVisibility(View.GONE);
                view.findViewById(R.id.bubbleView).setVisibility(View.VISIBLE);
                view.findViewById(R.id.bubbleView).setBackgroundResource(R.drawable.bubble_center_selector);
            }

            ((TextView)view.findViewById(R.id.contentText)).setText(header.text);
        }

        return view;
    }

    /**
     * In the overview, a click opens that tab after clearing its unread count. In entry mode, it
     * records the clicked entry and passes clicks on other users' rows to the avatar binder.
     */
    @Override public void onClick(View view)
    {
        if (topLevel)
        {
            ChatFragment chatFragment = (ChatFragment)activity.navigationManager.findFragment("CHAT");

            // At top level the row tag is read as the tab id; it must be an Integer or the cast
            // fails.
            int tabId = (int)view.getTag();
            if (activity.sessionManager.chatTabs.containsKey(tabId))
            {
                ((ItemBatch) activity.sessionManager.chatTabs.get(tabId)).unreadCount = 0;
            }
            if (chatFragment != null)
            {
                chatFragment.showRoom(null, tabId);
            }
        }
        else
        {
            Object itemPosition = view.getTag(R.id.item_position);
            if (itemPosition != null)
            {
                // Stored as an items index so refresh can find the same entry after a reload.
                selectedPosition = (int)getItemId((int)itemPosition);
            }
            Integer userId = (Integer)view.getTag();
            // Rows without an Integer plain tag, the user's own rows and id -1 go no further.
            if (userId == null || activity.sessionManager.isMe(userId) || userId == -1)
            {
                return;
            }

            activity.sessionManager.avatarBinder.onClick(view);
        }
    }
}
