/*
 * Displays one page of leaderboard user ids copied from the session, with ranks derived from the
 * page's starting index. refresh takes a snapshot of the entries and the index under the entries
 * lock. getItemId returns an absolute index, so the fragment can restore its scroll when the page
 * shifts. getView measures the widest price and rank text once, pins column minimum widths, and
 * fills in avatar, score and rank.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LeaderboardAdapter extends BaseAdapter { 

	ArrayList items;	
	private final MainActivity activity;
	/**
	 * This is the absolute leaderboard index of items[0], set by refresh.
	 */
	int baseId;
	/**
	 * These stay -1 until first measured in getView; the fragment reads both fields.
	 */
	int rankWidth = -1;	
	int priceWidth = -1;

	public LeaderboardAdapter(MainActivity activity) {
		this.activity = activity;
		items = new ArrayList();
	}

	@Override
	public Integer getItem(int position) {
		return (Integer) items.get(position);
	}

	public void refresh() {
		synchronized (activity.sessionManager.leaderboardEntries) {
			baseId = activity.sessionManager.leaderboardIndex;
			// The list is copied, so later changes to the session list do not alter the rows until
			// the next refresh.
			items = new ArrayList(activity.sessionManager.leaderboardEntries);
			notifyDataSetChanged();
			// The flag is reset while the lock is still held, together with the copy.
			activity.sessionManager.leaderboardRequested = false;
		}
	}

	@Override
	public int getCount() {
		if (items == null)
			return 0;
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// For example, baseId 40 at position 3 gives id 43, which getView shows as rank 44.
		return baseId + position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (view == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.adapter_leaderboard, parent, false);
			TextView text = (TextView)view.findViewById(R.id.txPlayer);
			text.setTypeface(activity.navigationManager.typeface);
			text = (TextView)view.findViewById(R.id.txRank);
			text.setTypeface(activity.navigationManager.typeface);
			text = (TextView)view.findViewById(R.id.txPrice);
			text.setTypeface(activity.navigationManager.typeface);
			// Measuring happens once per adapter, using "99.99" as the sample price text.
			if (priceWidth < 0) {
				DecimalFormat df = new DecimalFormat("#0.00");
				((TextView)view.findViewById(R.id.txPrice)).setText(df.format(99.99));
				view.findViewById(R.id.txPrice).measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				priceWidth = view.findViewById(R.id.txPrice).getMeasuredWidth();
				// Builds the smallest all-nines number not below leaderboardPage: for 250 it goes
				// 9, 99, 999. The place > 0 test stops the loop if the long wraps negative.
				long place = 9;
				while (place < activity.sessionManager.leaderboardPage && place > 0)
					place = place * 10 + 9;
				((TextView)view.findViewById(R.id.txRank)).setText(String.format("%d", place));
				view.findViewById(R.id.txRank).measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				rankWidth = view.findViewById(R.id.txRank).getMeasuredWidth();
			}

			((TextView)view.findViewById(R.id.txPrice)).setMinWidth(priceWidth);
			((TextView)view.findViewById(R.id.txRank)).setMinWidth(rankWidth);
		}

		int userId = getItem(position);		

		activity.sessionManager.avatarBinder.bind(userId, view);

		DecimalFormat df = new DecimalFormat("#0.00");
		String s;
		double amount = activity.sessionManager.getPlayerScore(userId);
		// A score of exactly 100 prints as "100" with no decimals. Any other score uses two
		// decimals, so 7.5 shows as "7.50".
		if (amount == 100)
			s = String.format("%.0f", amount);
		else
			s = df.format(amount);

		((TextView)view.findViewById(R.id.txPrice)).setText(s);
		((TextView)view.findViewById(R.id.txRank)).setText(String.format("%d", getItemId(position) + 1));

		return view;
	}

}
