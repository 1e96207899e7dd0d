/*
 * Holds buddies as integer user ids parsed from each buddy's name. filterBuddies rebuilds the list
 * from the session's buddy manager. It keeps entries by blocked flag and nickname match, sorts
 * them by nickname with id as tie-break, and notifies observers. getView inflates a row once and
 * hands the id, the stored flag and the row to the avatar binder.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sfs2x.client.entities.Buddy;

public class BuddyListAdapter extends BaseAdapter { 

	ArrayList items;
	private final MainActivity activity;
	private boolean showUnblocked;

	public BuddyListAdapter(MainActivity activity) {
		this.activity = activity;
		items = new ArrayList();
	}

	@Override
	public Integer getItem(int position) {
		return (Integer) items.get(position);
	}

	/**
	 * Shows entries whose blocked flag differs from showUnblocked, so true lists unblocked buddies;
	 * filter must be non-null.
	 */
	public void filterBuddies(boolean showUnblocked,String filter) {
		this.showUnblocked = showUnblocked;
		filter = filter.toLowerCase();
		List<Buddy> list = activity.sessionManager.client.getBuddyManager().getBuddyList();
		this.items.clear();
		for(Buddy buddy:list) {
			// Buddy names must be decimal ids; a non-numeric name throws NumberFormatException out
			// of filterBuddies.
			int id = Integer.parseInt(buddy.getName());
			// Both sides are lower-cased, so matching ignores case. An empty filter keeps every
			// entry whose blocked flag qualifies.
			if(buddy.isBlocked()!=showUnblocked && activity.sessionManager.getPlayerNickname(id).toLowerCase().contains(filter))
				items.add(id);
		}
		Collections.sort(items,new Comparator<Integer>() {		
			@Override
			public int compare(Integer l, Integer r) {
				int diff = activity.sessionManager.getPlayerNickname(l).compareTo(activity.sessionManager.getPlayerNickname(r));
				if(diff!=0)
					return diff;
				// Equal nicknames fall back to id order: ids 12 and 7 with the same nickname sort
				// as 7, then 12.
				return l-r;
			}			
		});
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (view == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.adapter_buddy, parent, false);
			// The typeface is set only when a row is first inflated; recycled rows keep it.
			TextView text = (TextView)view.findViewById(R.id.txPlayer);
			text.setTypeface(activity.navigationManager.typeface);
		}

		int userId = getItem(position);		

		// showUnblocked is the value stored by the most recent filterBuddies call.
		activity.sessionManager.avatarBinder.bindWithFlag(userId, this.showUnblocked, view);

		return view;
	}

}
