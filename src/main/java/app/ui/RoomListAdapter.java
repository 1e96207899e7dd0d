/*
 * Backs the rated-room ListView with a sorted snapshot of the client's "Rated_Games" rooms.
 * reloadRooms fetches the rooms, sorts them with RoomComparator using the player's own score as
 * the threshold, and notifies the list. getView fills each row with the room's user count, its "p"
 * value and two rule columns. Those columns come from the "u" rules bytes, or from a fixed string
 * when "f" is positive.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.Collections;
import java.util.List;

import app.bitmap.RuleSettings;
import app.valratix.table.RoomVars;
import sfs2x.client.entities.Room;

public class RoomListAdapter extends BaseAdapter {

	/**
	 * Replaced as a whole by each reloadRooms call.
	 */
	List rooms;
	MainActivity activity;

	public RoomListAdapter(MainActivity activity) {
		this.activity = activity;
		// Loading here means getCount never sees a null list.
		reloadRooms();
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
		// Ids are positions, so they change whenever a reload reorders the rooms.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Typefaces are set only on fresh inflation; recycled rows keep them.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.room_list_item, parent, false);
			((TextView) view.findViewById(R.id.roomPoints)).setTypeface(activity.navigationManager.typeface);
			((TextView) view.findViewById(R.id.roomName)).setTypeface(activity.navigationManager.typeface);
			((TextView) view.findViewById(R.id.stayOrGo)).setTypeface(activity.navigationManager.typeface);
			((TextView) view.findViewById(R.id.dealer)).setTypeface(activity.navigationManager.typeface);
		}
		Room room = (Room) getItem(position);
		// An exception stops filling the remaining fields and is swallowed, and the row is still
		// returned.
		try {
			((TextView) view.findViewById(R.id.roomName)).setText(
				String.format("%d", room.getUserCount()));
			((TextView) view.findViewById(R.id.roomPoints)).setText(
				String.format("%d", room.getVariable("p").getIntValue()));
			// Rooms with a positive "f" skip rule decoding and show the fixed string in both rule
			// columns.
			if (room.containsVariable("f") &&
				room.getVariable("f").getIntValue() > 0) {
				((TextView) view.findViewById(R.id.stayOrGo)).setText(activity.getString(R.string.any_score_for_any_dealer) + activity.getString(R.string.any_score_for_any_dealer));
				((TextView) view.findViewById(R.id.dealer)).setText(activity.getString(R.string.any_score_for_any_dealer) + activity.getString(R.string.any_score_for_any_dealer));
			} else {
				// Example: variant 0 picks scoreArray[1] for the first column, and stickTheDealer
				// true picks scoreArray[0] for the second.
				RuleSettings pref = new RuleSettings();
				pref.fromBytes(
					((SFSObject) RoomVars.getRoomVariable(room, "u"))
						.getByteArray("u"));
				((TextView) view.findViewById(R.id.stayOrGo)).setText(
					activity.getResources().getStringArray(R.array.scoreArray)
						[pref.variant == 0 ? 1 : 0]);
				((TextView) view.findViewById(R.id.dealer)).setText(
					activity.getResources().getStringArray(R.array.scoreArray)
						[pref.stickTheDealer ? 0 : 1]);
			}
		} catch (Exception e) {
		}
		view.requestLayout();
		return view;
	}

	public void reloadRooms() {
		List roomList = activity.sessionManager.client.getRoomListFromGroup("Rated_Games");
		try {
			// No buddy list is given, so buddy counting is off and ordering starts at the rules
			// comparison.
			Collections.sort(roomList,
				new RoomComparator(activity.sessionManager.getPlayerScore(activity.sessionManager.getMyUserId())));
		} catch (Exception e) {
		}
		// If sorting threw, the list is kept as it was fetched.
		rooms = roomList;
		notifyDataSetChanged();
	}
}
