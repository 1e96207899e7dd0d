/*
 * Shows the buddy list in a grid that is re-filtered as the user types. inviteMode decides which
 * buddies the adapter keeps, since it is passed as showUnblocked, and whether the find-friends
 * button appears. Outside invite mode the title becomes the players string. Text edits and
 * position updates both re-run the filter against the current search text.
 */
package app.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;

import app.ads.audio.Screen;

public class FindFriendsFragment extends BaseFragment
implements TextWatcher, View.OnClickListener, PositionListener, Dismissable {

	private View rootView;
	private BuddyListAdapter adapter;
	private final boolean inviteMode;

	public FindFriendsFragment(boolean inviteMode) {
		this.inviteMode = inviteMode;
	}

	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;

		activity.feedbackManager.playEffect(R.raw.tap);

		if (v == rootView)
			close();

		if (v.getId() == R.id.findFriends)
			activity.showScreen(Screen.FIND_FRIENDS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_find_friends, container, false);

		MainActivity activity = (MainActivity) getActivity();

		// The adapter must exist before updateFilter below, which uses both it and rootView.
		adapter = new BuddyListAdapter(activity);

		if (!inviteMode)
			((TextView)rootView.findViewById(R.id.title)).setText(R.string.players); 

		GridView grid = (GridView)rootView.findViewById(R.id.gridCycle);
		grid.setAdapter(adapter);

		rootView.findViewById(R.id.findFriends).setVisibility(inviteMode ? View.VISIBLE : View.GONE);

		rootView.findViewById(R.id.findFriends).setOnClickListener(this);

		rootView.setOnClickListener(this);
		
		((EditText)rootView.findViewById(R.id.editFind)).addTextChangedListener(this);
		
		// Filters once with the field's current text so that the count check below sees the real
		// list size.
		updateFilter();
		
		// With buddies present, the search field gets focus. In invite mode with none, the
		// find-friends screen opens directly instead.
		if(adapter.getCount()>0)
			rootView.findViewById(R.id.editFind).requestFocus();
		else if(activity!=null && inviteMode) {
			activity.showScreen(Screen.FIND_FRIENDS);
		}

		return rootView;
	}

	private void updateFilter() {
		// A true inviteMode keeps unblocked buddies, because filterBuddies shows entries whose
		// blocked flag differs from it.
		adapter.filterBuddies(inviteMode,((TextView)rootView.findViewById(R.id.editFind)).getText().toString());
	}

	@Override
	public boolean close()
	{		
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
			activity.navigationManager.removeFragment(this);
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {	

	}

	@Override
	public void afterTextChanged(Editable s) {
		updateFilter();
	}

	@Override
	public void onPositionChanged(int position) {
		// Any position update re-runs the whole filter and ignores the position, so changed
		// nicknames are matched and sorted again.
		updateFilter();
	}
}
