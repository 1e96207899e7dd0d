/*
 * Shows the rooms of the "Rated_Games" group as a sorted list backed by RoomListAdapter and
 * reloads the whole list whenever any room update arrives. Tapping a row plays a tap sound and
 * posts the rated-rules dialog with that row's Room. Tapping the background closes the screen,
 * which unsubscribes from the rated group and returns to the online menu. The checkbox is seeded
 * from pendingLogin.visible when the view is built and written back to it on detach.
 */
package app.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;

import app.ads.audio.Screen;
import sfs2x.client.entities.Room;

public class RatedRoomsFragment extends BaseFragment
	implements AdapterView.OnItemClickListener, View.OnClickListener, Dismissable, RoomUpdateListener {

	private RoomListAdapter roomAdapter;

	/**
	 * Needs contentView to be inflated already. Sets the header space to fill its parent, sizes
	 * the four header columns in pixels from the given dimension resource, and lets the dealer
	 * header wrap to two lines.
	 */
	private void applyTextSize(int id) {
		contentView.findViewById(R.id.header).findViewById(R.id.space).getLayoutParams().height =
			ViewGroup.LayoutParams.MATCH_PARENT;
		((TextView) contentView.findViewById(R.id.header).findViewById(R.id.roomName)).
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(id));
		((TextView) contentView.findViewById(R.id.header).findViewById(R.id.roomPoints))
			.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(id));
		((TextView) contentView.findViewById(R.id.header).findViewById(R.id.stayOrGo))
			.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(id));
		((TextView) contentView.findViewById(R.id.header).findViewById(R.id.dealer))
			.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(id));
		((TextView) contentView.findViewById(R.id.header).findViewById(R.id.dealer)).setSingleLine(false);
		((TextView) contentView.findViewById(R.id.header).findViewById(R.id.dealer)).setMaxLines(2);
	}

	@Override
	public void onRoomUpdated(int roomId) {
		// roomId is ignored, so any room change re-fetches and re-sorts every rated room.
		roomAdapter.reloadRooms();
	}

	@Override
	public boolean close() {
		// onDetach also unsubscribes from the rated group, so closing by tap and then detaching
		// reaches that call twice.
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			mainActivity.sessionManager.unsubscribeRatedGroup();
			mainActivity.showScreen(Screen.ONLINE_MENU);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity == null) return;
		mainActivity.feedbackManager.playEffect(R.raw.tap);
		// Only the root view has this fragment as its click listener here, so other sources only
		// get the tap sound.
		if (v == contentView) {
			close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		enableRelayout();
		contentView = inflater.inflate(R.layout.rated_list_view, container, false);
		MainActivity activity = (MainActivity) getActivity();
		// The adapter fetches and sorts rooms in its constructor, so sessionManager must already
		// be connected when the view is built.
		roomAdapter = new RoomListAdapter(activity);
		// INVISIBLE rather than GONE, so the space still takes its place in the header layout.
		contentView.findViewById(R.id.header).findViewById(R.id.space).setVisibility(View.INVISIBLE);
		applyTextSize(R.dimen.font_xlarge);
		((ListView) contentView.findViewById(R.id.gridRoomList)).setAdapter(roomAdapter);
		((ListView) contentView.findViewById(R.id.gridRoomList)).setOnItemClickListener(this);
		((CheckBox) contentView.findViewById(R.id.checkRemember)).setChecked(activity.sessionManager.pendingLogin.visible);
		((CheckBox) contentView.findViewById(R.id.checkRemember)).setText(" " + getString(R.string.bots_play_on_your_behalf));
		// Clicks that reach the root view close the screen through onClick.
		contentView.setOnClickListener(this);
		return contentView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) return;
		// Nothing is saved and the group stays subscribed if the fragment has no activity at this
		// point.
		activity.sessionManager.pendingLogin.visible =
			((CheckBox) contentView.findViewById(R.id.checkRemember)).isChecked();

		activity.sessionManager.unsubscribeRatedGroup();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
	                        long id) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) return;
		activity.feedbackManager.playEffect(R.raw.tap);
		// The position indexes the adapter's sorted snapshot, so the Room matches the row as
		// drawn.
		Room room = (Room) parent.getAdapter().getItem(position);
		activity.navigationManager.postAction(Screen.DIALOG_RATED_RULES, room);
	}
}
