/*
 * Orders rated rooms for display through a chain of tie-breakers, each consulted only when the
 * earlier ones tie. More buddies come first. Then rooms whose "f" is missing or not positive come
 * before the others and are ordered by their decoded RuleSettings. Then, for game rooms, the "s"
 * flag and the "r" score against the threshold decide. Any exception while reading room variables
 * ends the chain, and the room name decides.
 */
package app.ui;

import com.smartfoxserver.v2.entities.data.ISFSArray;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.bitmap.RuleSettings;
import app.bitmap.SaveManager;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;

public class RoomComparator implements Comparator {

	/**
	 * Compared against each room's "r" value; RoomListAdapter passes the player's own score.
	 */
	private final double ratingThreshold;
	/**
	 * Integer ids of unblocked buddies; null with the one-argument constructor, which turns buddy
	 * counting off.
	 */
	private final Set buddyIds;

	RoomComparator(double ratingThreshold, List buddies) {
		this.ratingThreshold = ratingThreshold;
		buddyIds = new HashSet();
		if (buddies != null) {
			// Buddy names must parse as integers, or Integer.parseInt throws out of the
			// constructor.
			for (Buddy b : (List<Buddy>) buddies) {
				if (!b.isBlocked())
					buddyIds.add(Integer.parseInt(b.getName()));
			}
		}
	}

	RoomComparator(double ratingThreshold) {
		this.ratingThreshold = ratingThreshold;
		buddyIds = null;
	}

	/**
	 * Counts the entries of the room's "p" array whose "id" is a buddy id; returns 0 when no buddy
	 * set exists or it is empty.
	 */
	private int countBuddiesIn(Room r1) {
		if (buddyIds != null && !buddyIds.isEmpty()) {
			ISFSArray usersIn = r1.getVariable("p").getSFSArrayValue();
			int totalBuds = 0;
			for (int i = 0; i < usersIn.size(); i++) {
				Integer uid = usersIn.getSFSObject(i).getInt("id");
				if (buddyIds.contains(uid))
					totalBuds++;
			}
			return totalBuds;
		} else {
			return 0;
		}
	}

	public int compareRooms(Room lhs, Room rhs) {
		try {
			// Example: lhs holds 2 buddies and rhs 0, so comp is 2 and -2 is returned, putting lhs
			// first.
			int comp = countBuddiesIn(lhs) - countBuddiesIn(rhs);
			if (comp != 0) {
				// Sort the room with more buddies farther up
				return -comp;
			}

			RuleSettings r1 = null, r2 = null;
			// Rules are decoded from the "u" object's "u" bytes only when "f" is absent or not
			// positive; otherwise r1 stays null.
			if (!lhs.containsVariable("f") || lhs.getVariable("f").getIntValue() <= 0) {
				r1 = new RuleSettings(SaveManager.rules);
				r1.fromBytes(lhs.getVariable("u").getSFSObjectValue().getByteArray("u"));
			}
			if (!rhs.containsVariable("f") || rhs.getVariable("f").getIntValue() <= 0) {
				r2 = new RuleSettings(SaveManager.rules);
				r2.fromBytes(rhs.getVariable("u").getSFSObjectValue().getByteArray("u"));
			}
			// When exactly one room has decoded rules, that room sorts first.
			if ((r1 == null) ^ (r2 == null)) {
				return r1 == null ? 1 : -1;
			}
			if (r1 != null && r2 != null) {
				comp = r1.compareWith(r2);
				if (comp != 0) return comp;
			}

			// Only lhs.isGame() decides whether the "s" and "r" checks run.
			if (lhs.isGame()) {
				// A room whose "s" is true sorts after one whose "s" is false.
				if (!lhs.getVariable("s").getBoolValue().equals(rhs.getVariable("s").getBoolValue())) {
					return lhs.getVariable("s").getBoolValue() ? 1 : -1;
				}

				int r1Score = 0, r2Score = 0;
				if (lhs.containsVariable("r")) {
					r1Score = lhs.getVariable("r").getIntValue();
				}
				if (rhs.containsVariable("r")) {
					r2Score = rhs.getVariable("r").getIntValue();
				}
				// Example with threshold 1500: lhs 1600 and rhs 1400 returns 1, so the room above
				// the threshold sorts later.
				if ((r1Score > ratingThreshold) != r2Score > ratingThreshold) {
					return r1Score > ratingThreshold ? 1 : -1;
				}
				if (r1Score != r2Score) {
					// Both on the same side: lhs 1400 and rhs 1200 gives -200, so the higher score
					// comes first.
					return r2Score - r1Score;
				}
			}
		} catch (Exception e) {
			// Just let it fall back.
		}
		// Reached when every earlier key ties or any exception was swallowed.
		return lhs.getName().compareTo(rhs.getName());
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compare(Object lhs, Object rhs) {
		// Anything that is not a Room throws ClassCastException.
		return compareRooms((Room) lhs, (Room) rhs);
	}
}
