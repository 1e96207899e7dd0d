/*
 * Runs the table screen for the current room. It shows the room's points, a user grid, a play or
 * start button, an optional chat child fragment and a seconds timer. timerTask ticks once per
 * second on the handler. When the elapsed time reaches pendingValue, it calls updateTurnState,
 * which lowers `remaining` by one step of the room's "t" wait array, picks the next wait and sends
 * a rated request. A moderator first sees a start button that sends an admin play. close leaves
 * the room unless a game room is current.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.text.NumberFormat;

import app.bitmap.GameStats;
import app.bitmap.RuleSettings;
import app.valratix.table.LobbyConnection;
import app.valratix.table.RoomVars;
import app.ads.audio.Screen;
import sfs2x.client.entities.Room;

public class TableFragment extends BaseFragment implements Dismissable, View.OnClickListener,
	PositionListener, RoomUpdateListener {

	/**
	 * Taken from sessionManager.currentRoom in onCreateView.
	 */
	public Room room;
	private UserGridAdapter userAdapter;
	private final Handler handler = new Handler();
	/**
	 * -1 until updateTurnState seeds it from the player's score; 0 stops all turn updates;
	 * otherwise it is shown as "N+".
	 */
	private int remaining = -1;
	/**
	 * Set by close so later updateTurnState calls do nothing.
	 */
	private boolean leaving = false;
	/**
	 * Toggled by btnPlay; while true, a due tick shows the continue button instead of advancing a
	 * step.
	 */
	private boolean expanded;
	/**
	 * Lets a moderator start the game once; cleared by the first press.
	 */
	private boolean canStart = true;
	/**
	 * Whole seconds after startTime at which the next step is due.
	 */
	private int pendingValue;
	/**
	 * Uptime in milliseconds of the last startTimer; 0 means stopped.
	 */
	private long startTime;

	private final Runnable timerTask = new Runnable() {

		@Override
		public void run() {
			// stopTimer sets startTime to 0, so a tick already queued exits without rescheduling.
			if (startTime == 0) {
				return;
			}
			long elapsed = (SystemClock.uptimeMillis() - startTime) / 1000;
			NumberFormat f = NumberFormat.getIntegerInstance();
			f.setMinimumIntegerDigits(2);
			// Example: 75 seconds shows "1:15" and 5 seconds shows "0:05".
			String val = String.format("%d:%s",
				(elapsed / 60),
				f.format(elapsed % 60));
			((TextView) contentView.findViewById(R.id.turnTime)).setText(val);
			// Runs once, at the 5-second tick after remaining reaches 0, and shows the hint
			// reminder only to a player with no games and a 0.0 score.
			if (elapsed == 5 && remaining == 0) {
				MainActivity mainActivity = (MainActivity) TableFragment.this.getActivity();
				if (GameStats.getGames(mainActivity) == 0) {
					LobbyConnection sc = mainActivity.sessionManager;
					if (sc.getPlayerScore(sc.getMyUserId()) == 0.0) {
						RuleSettings pref = new RuleSettings();
						try {
							pref.fromBytes(
								((SFSObject) RoomVars.getRoomVariable(room, "u"))
									.getByteArray("u"));
						} catch (Exception e) {
						}
						mainActivity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT,
							String.format(mainActivity.getString(
								R.string.reminder_press_p_for_hints),
								4));
					}
				}
			}
			// When due and not expanded, updateTurnState takes over and normally restarts the
			// timer, so no tick is scheduled here.
			if (remaining != 0 && elapsed >= pendingValue && !expanded) {
				updateTurnState();
			} else {
				if (remaining != 0 && elapsed >= pendingValue && expanded) {
					((Button) contentView.findViewById(R.id.btnPlay))
						.setText(getString(R.string.btnTextContinue));
					contentView.findViewById(R.id.btnPlay).setVisibility(View.VISIBLE);
				}
				// Scheduling from startTime keeps ticks on whole seconds since the start instead
				// of drifting by each run's delay.
				handler.postAtTime(this, startTime + (elapsed + 1) * 1000);
			}
		}
	};

	private void updateTurnState() {
		if (remaining == 0) {
			return;
		}
		MainActivity mainActivity = (MainActivity) getActivity();
		// Without "t" or an activity, it retries after 3 seconds.
		if (!room.containsVariable("t") || mainActivity == null) {
			pendingValue = 3;
			startTimer();
			return;
		}
		if (leaving) return;
		Room openRoom = mainActivity.sessionManager.currentRoom;
		// Nothing happens while no room is current or a game room is current.
		if (openRoom == null || openRoom.isGame()) {
			return;
		}
		boolean newTurn;
		// The first call only seeds the value from the player's score and sends no request.
		if (remaining < 0) {
			LobbyConnection sc = mainActivity.sessionManager;
			remaining = (int) sc.getPlayerScore(sc.getMyUserId());
			newTurn = false;
		} else {
			remaining--;
			newTurn = true;
		}
		byte[] stepWaits =
			room.getVariable("t").getSFSObjectValue().getByteArray("t");
		// Round down to a whole step; each step has its own wait time in the array
		int stepWidth = (100 / stepWaits.length);
		// Integer division throws if stepWaits is empty, or if it has more than 100 entries, which
		// makes stepWidth 0.
		remaining -= (remaining % stepWidth);
		// Example: 10 waits give stepWidth 10; a score of 47 snaps to 40, index 4, and waits
		// stepWaits[3] seconds; the next call gives 39, then 30 and stepWaits[2].
		int index = remaining / stepWidth;
		// An index of 0 or above the array length keeps the previous pendingValue.
		if (index >= 1 && index <= stepWaits.length) {
			pendingValue = stepWaits[remaining / stepWidth - 1];
		}
		refreshButtons();
		// A moderator who can still start gets no timer until pressing start.
		if (!mainActivity.sessionManager.isModeratorUser() || !canStart) {
			startTimer();
		}
		if (newTurn) {
			// Only decrements send a request, and they send the rounded value.
			mainActivity.sessionManager.sendRatedRequest(remaining);
		}
	}

	private void refreshButtons() {
		((TextView) contentView.findViewById(R.id.header)).setText(
			String.format(getString(R.string.turn_feature_pct_rounds), String.format("%d+", remaining)));
		// Admin mode shows "-:--" and the start label instead of play.
		boolean admin =
			((MainActivity) getActivity()).sessionManager.isModeratorUser() && canStart;
		if (admin) {
			((TextView) contentView.findViewById(R.id.turnTime)).setText("-:--");
		}
		((Button) contentView.findViewById(R.id.btnPlay)).setText(getString(admin ? R.string.btn_start_game : R.string.btn_play));
		// Outside admin mode the button is hidden once remaining is 0 or below.
		contentView.findViewById(R.id.btnPlay).setVisibility(remaining <= 0 && !admin ? View.INVISIBLE : View.VISIBLE);
		contentView.findViewById(R.id.header).setVisibility(View.VISIBLE);
		// The grid dims players in lower brackets that fall under this value.
		userAdapter.setHighlightValue(this.remaining);
	}


	private void showPoints() {
		((TextView) contentView.findViewById(R.id.tablePoints)).setText(String.format(
			getString(R.string.points_field_name) + ": %d",
			room.getVariable("p").getIntValue()));
	}

	private final static String CHAT = "CHAT";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager childFragmentManager = getChildFragmentManager();
		// The chat frame may have been removed in onCreateView; then no chat fragment is added.
		if (contentView.findViewById(R.id.chat_frame) != null) {
			childFragmentManager.beginTransaction().replace(R.id.chat_frame, new ChatFragment(true),
				CHAT).commit();
		}
	}

	public void startTimer() {
		startTime = SystemClock.uptimeMillis();
		// Removing the queued tick before running one now prevents two ticks from running at once.
		handler.removeCallbacks(timerTask);
		timerTask.run();
	}

	public void stopTimer() {
		handler.removeCallbacks(timerTask);
		startTime = 0;
	}

	@Override
	public void onPositionChanged(int position) {
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity == null) return;
		// Cells are found by a tag equal to the position.
		View v = contentView.findViewWithTag(position);
		if (v != null) {
			mainActivity.sessionManager.avatarBinder.bind(position, v);
		}
		refreshTaggedViews();
	}

	@Override
	public void onRoomUpdated(int roomId) {
		try {
			// Updates for other rooms are ignored; exceptions, such as before the view exists, are
			// swallowed.
			if (roomId == room.getId()) {
				showPoints();
				userAdapter.reloadUsers();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean close() {
		leaving = true;
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			mainActivity.sessionManager.pendingLogin.nickname = "";
			// With no current room, as after a disconnect, the room is left as well.
			if (mainActivity.sessionManager.currentRoom == null || !mainActivity.sessionManager.currentRoom.isGame()) {
				// A game room is not left here.
				if (!room.isGame()) {
					mainActivity.sessionManager.leaveRoom(room);
				}
				mainActivity.showScreen(Screen.ONLINE_MENU);
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity == null) return;
		mainActivity.feedbackManager.playEffect(R.raw.tap);
		if (v.getId() == R.id.btnPlay) {
			// The first moderator press sends admin play, swaps the start label for play and
			// starts the timer.
			if (canStart && mainActivity.sessionManager.isModeratorUser()) {
				canStart = false;
				mainActivity.sessionManager.sendAdminPlay();
				refreshButtons();
				startTimer();
			} else {
				// For anyone else the press toggles expanded; the timer shows the button again
				// once a step is due.
				expanded = !expanded;
				if (expanded) {
					v.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		enableRelayout();
		try {
			MainActivity mainActivity = (MainActivity) getActivity();
			// currentRoom must be set before this screen is built; a null room ends in the catch
			// below.
			room = mainActivity.sessionManager.currentRoom;
			contentView = inflater.inflate(R.layout.table_view, container, false);

			showPoints();
			// Default step width of 10 when the room has no "t" array. It has to match stepWidth in
			// updateTurnState so the adapter's brackets line up.
			int increment = 10;
			if (room.containsVariable("t")) {
				byte[] stepWaits =
					room.getVariable("t").getSFSObjectValue().getByteArray("t");
				// Example: 10 waits give 10, the same width updateTurnState uses.
				increment = (100 / stepWaits.length);
			}
			userAdapter = new UserGridAdapter(mainActivity, increment);
			((GridView) contentView.findViewById(R.id.roomPoints)).setAdapter(userAdapter);
			contentView.findViewById(R.id.header).setVisibility(View.GONE);

			contentView.findViewById(R.id.btnPlay).setOnClickListener(this);
			// The chat container is removed when roomAccess is nonzero or turnCount is below
			// triggerThree.
			if (mainActivity.sessionManager.roomAccess != 0) {
				View v = (View) contentView.findViewById(R.id.chat_frame).getParent();
				((ViewGroup) v.getParent()).removeView(v);
			} else if (mainActivity.sessionManager.achievementTracker.turnCount < mainActivity.sessionManager.achievementTracker.triggerThree) {
				View v = (View) contentView.findViewById(R.id.chat_frame).getParent();
				((ViewGroup) v.getParent()).removeView(v);
			}
			applyBackground();
			// On the first build this seeds remaining; a rebuilt view keeps its value and only
			// redraws.
			if (remaining < 0) {
				updateTurnState();
			} else {
				refreshButtons();
			}
			return contentView;
		} catch (Exception e) {
		}
		return contentView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stopping first keeps queued ticks from touching the old view.
		stopTimer();
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			Room openRoom = mainActivity.sessionManager.currentRoom;
			if (openRoom != null) {
				// Flag 8 is cleared only while this fragment's room is still the current one.
				if (room.equals(openRoom)) {
					mainActivity.sessionManager.userDirectory.clearFlags(8);
				}
			}
		}
	}
}
