/*
 * Supplies rows for the rooms of the "Friendly_Games" group. reload fetches the group's rooms from
 * the session client, sorts them with a RoomComparator built from the player's own score and buddy
 * list, stores them and notifies observers. getView turns each Room's variables into the row's
 * text and status icon. The constructor calls reload, so the list is filled as soon as the adapter
 * exists, and callers call reload again when rooms change. Row binding reads room variables by
 * short keys and swallows any exception, so one bad room does not stop the list from drawing.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.ads.audio.ScreenNavigator;
import app.bitmap.RuleSettings;
import app.valratix.table.RoomVars;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.Collections;
import java.util.List;

import sfs2x.client.entities.Room;

public class FriendlyRoomListAdapter extends BaseAdapter {

    /**
     * Reassigned only by reload; getCount, getItem and getView all read it, so it must be set
     * before the adapter is attached.
     */
    List rooms;

    MainActivity activity;

    public FriendlyRoomListAdapter(MainActivity activity) {
        this.activity = activity;
        reload();
    }

    public void reload() {

        List roomList = activity.sessionManager.client.getRoomListFromGroup("Friendly_Games");
        try {
            // If the comparator throws, the exception is dropped and the list is shown in whatever
            // order it was left in.
            Collections.sort(roomList, new RoomComparator(
                    activity.sessionManager.getPlayerScore(activity.sessionManager.getMyUserId()),
                    activity.sessionManager.client.getBuddyManager().getBuddyList()));
        } catch (Exception e) {
            // ignore
        }

        rooms = roomList;
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return rooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Only newly inflated rows get the shared typeface; recycled rows already carry it, so
        // only text and backgrounds are rebound below.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.room_list_item, parent, false);
            ((TextView) rowView.findViewById(R.id.room_name)).setTypeface(activity.navigationManager.typeface);
            ((TextView) rowView.findViewById(R.id.room_players)).setTypeface(activity.navigationManager.typeface);
            ((TextView) rowView.findViewById(R.id.room_playerCount)).setTypeface(activity.navigationManager.typeface);
            ((TextView) rowView.findViewById(R.id.room_score)).setTypeface(activity.navigationManager.typeface);
            ((TextView) rowView.findViewById(R.id.room_mode)).setTypeface(activity.navigationManager.typeface);
            ((TextView) rowView.findViewById(R.id.room_dealer)).setTypeface(activity.navigationManager.typeface);
        }

        Room room = (Room) getItem(position);
        try {
            ((TextView) rowView.findViewById(R.id.room_name)).setText(room.getName());
            // With variable "s" true, only the occupant count is shown; otherwise the count is
            // shown over the capacity. For example, a "p" array of 3 entries with getMaxUsers 4
            // gives "3/4", and a missing "p" counts as 0.
            String roomPlayerCountDisplay = room.getVariable("s").getBoolValue()
                    ? String.format("%d",
                    room.containsVariable("p") ? room.getVariable("p").getSFSArrayValue().size() : 0)
                    : String.format("%d/%d",
                    room.containsVariable("p") ? room.getVariable("p").getSFSArrayValue().size() : 0,
                    room.getMaxUsers());
            ((TextView) rowView.findViewById(R.id.room_playerCount)).setText(roomPlayerCountDisplay);
            // A room without "r" shows a score of 0.
            if (room.containsVariable("r"))
                ((TextView) rowView.findViewById(R.id.room_score))
                        .setText(String.format("%d", room.getVariable("r").getIntValue()));
            else
                ((TextView) rowView.findViewById(R.id.room_score)).setText(String.format("%d", 0));
            if (room.containsVariable("f") && room.getVariable("f").getIntValue().intValue() > 0) {
                ((TextView) rowView.findViewById(R.id.room_mode))
                        .setText(activity.getString(R.string.room_oneonone) + activity.getString(R.string.room_oneonone));
                ((TextView) rowView.findViewById(R.id.room_dealer))
                        .setText(activity.getString(R.string.room_oneonone) + activity.getString(R.string.room_oneonone));
            } else {
                // Rules are decoded from the byte array under key "u" of room variable "u". The
                // mode label uses index 0 of rule_variants when variant is nonzero and index 1
                // otherwise, and the dealer label uses index 0 when stickTheDealer is set.
                RuleSettings settings = new RuleSettings();
                settings.fromBytes(((SFSObject) RoomVars.getRoomVariable(room, "u")).getByteArray("u"));
                ((TextView) rowView.findViewById(R.id.room_mode))
                        .setText(activity.getResources().getStringArray(R.array.rule_variants)[settings.variant != 0 ? 0 : 1]);
                ((TextView) rowView.findViewById(R.id.room_dealer))
                        .setText(activity.getResources().getStringArray(R.array.rule_variants)[!settings.stickTheDealer ? 1 : 0]);
            }
            // Occupant names are joined with ", " and no trailing separator, so three entries give
            // "A, B, C"; foundMySmile turns true once any entry's id passes isBuddyNotBlocked.
            String players = "";
            boolean foundMySmile = false;
            if (room.containsVariable("p")) {
                ISFSArray array = room.getVariable("p").getSFSArrayValue();
                for (int i = 0; i < array.size(); i++) {

                    ISFSObject object = array.getSFSObject(i);
                    players += object.getUtfString("n") + (i < array.size() - 1 ? ", " : "");

                    if (activity.sessionManager.isBuddyNotBlocked(object.getInt("id")))
                        foundMySmile = true;
                }
            }
            ((TextView) rowView.findViewById(R.id.room_players)).setText(players);
            String smile = foundMySmile ? "key_smile" : null;
            // Having a seat in the room takes precedence over the password lock when choosing the
            // status icon.
            String status = RoomVars.hasSeat(activity.sessionManager.getMyUserId(), room) ? "key_block2"
                    : room.isPasswordProtected() ? "key_lock" : null;
            // When both icons are present, a two-layer drawable is used, with the status icon
            // drawn over the smile icon. When neither is present, the background is transparent;
            // when only one is present, that bitmap is used alone.
            if (smile != null && status != null) {
                Drawable[] layers = new Drawable[2];
                layers[0] = new BitmapDrawable(activity.getResources(), activity.cacheManager.getBitmap(smile));
                layers[1] = new BitmapDrawable(activity.getResources(), activity.cacheManager.getBitmap(status));
                ScreenNavigator.setViewBackground(rowView.findViewById(R.id.room_status), new LayerDrawable(layers));
            } else if (smile == null && status == null) {
                rowView.findViewById(R.id.room_status).setBackgroundResource(R.drawable.transparent);
            } else {
                ScreenNavigator.setViewBackground(rowView.findViewById(R.id.room_status),
                        new BitmapDrawable(activity.getResources(), activity.cacheManager.getBitmap(smile != null ? smile : status)));
            }

        } catch (Exception e) {
            // ignore
        }
        // Reached even after a swallowed exception, so a recycled row may keep text from its
        // previous room in fields not reached before the failure.
        rowView.requestLayout();

        return rowView;

    }

}
