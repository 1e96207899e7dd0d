/*
 * Fills the table's user grid from the current room's user list, sorted by rating from high to
 * low, then by nickname, then by id. Each cell binds its avatar and is drawn at full or 0.6 alpha.
 * The alpha comes from comparing the user's rating bracket, of width segmentSize, with the
 * player's own bracket and with highlightValue, which TableFragment pushes on each turn change.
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

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.valratix.table.LobbyConnection;
import app.ads.audio.ScreenNavigator;
import sfs2x.client.entities.User;

public class UserGridAdapter extends BaseAdapter {

	List users;
	private final MainActivity activity;
	/**
	 * Must be nonzero; the modulo in getView throws ArithmeticException on 0.
	 */
	private final int segmentSize;
	/**
	 * Starts at 0 until TableFragment calls setHighlightValue.
	 */
	private int highlightValue;

	public UserGridAdapter(MainActivity activity, int segmentSize) {
		this.activity = activity;
		this.segmentSize = segmentSize;
		reloadUsers();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public User getItem(int position) {
		return (User) users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setHighlightValue(int value) {
		this.highlightValue = value;
		// Redraws the visible cells so their alpha uses the new value.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.user_list_item, parent, false);
			((TextView) view.findViewById(R.id.userName)).setTypeface(activity.navigationManager.typeface);
		}
		User user = getItem(position);
		if (user != null) {
			activity.sessionManager.avatarBinder.bind(
				LobbyConnection.getUserId(user), view);

			// Ratings are truncated to int before bracketing.
			int theirScore = (int) LobbyConnection.getUserRating(user);
			int myScore =
				(int) activity.sessionManager.getPlayerScore(
					activity.sessionManager.getMyUserId());

			// Compare whole score brackets only
			theirScore -= (theirScore % segmentSize);
			myScore -= (myScore % segmentSize);
			// Example with segment 10: 1437 becomes 1430 and 1452 becomes 1450, so the user is in
			// a lower bracket and is enabled only if 1430 is at least highlightValue.
			boolean enable = theirScore == myScore;

			if (theirScore > myScore) {
				// Users in a higher bracket stay bright only when their id is in blockedRoomSet.
				enable = activity.sessionManager.blockedRoomSet.contains(LobbyConnection.getUserId(user));
			} else if (theirScore < myScore) {
				enable = theirScore >= highlightValue;
			}
			ScreenNavigator.setViewAlpha(view, enable ? 1.0f : 0.6f);
		}

		return view;
	}

	public void reloadUsers() {
		// Needs a current room; the list is sorted in place.
		List userList = activity.sessionManager.currentRoom.getUserList();
		Collections.sort(userList, new Comparator() {
			public int compareUsers(User u1, User u2) {
				double rating2 = LobbyConnection.getUserRating(u2);
				double rating1 = LobbyConnection.getUserRating(u1);
				// signum keeps small gaps: 1500.4 against 1500.1 differs by 0.3, which an int cast
				// would make 0, but signum gives 1.
				int comp = (int) Math.signum(rating2 - rating1);
				if (comp != 0) return comp;
				comp = LobbyConnection.getUserNickname(u1).compareTo(LobbyConnection.getUserNickname(u2));
				if (comp != 0) return comp;
				// The id comparison settles ties left by rating and nickname.
				return u1.getId() - u2.getId();
			}

			@Override
			public int compare(Object lhs, Object rhs) {
				return compareUsers((User) lhs, (User) rhs);
			}
		});
		users = userList;
		notifyDataSetChanged();
	}
}
