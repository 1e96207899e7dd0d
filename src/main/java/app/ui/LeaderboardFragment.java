/*
 * A scrollable leaderboard that pages data through a LeaderboardAdapter. refreshLeaderboard finds
 * the fragment by its tag and calls refreshContent. That method updates the title, saves a scroll
 * anchor, reloads the adapter, and restores the anchor by absolute item id, so the view stays in
 * place when baseId shifts. onScroll asks the session for the previous or next block when the
 * first visible row nears either end. onScrollStateChanged records the anchor whenever scrolling
 * stops.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;

public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, PositionListener, Dismissable, AbsListView.OnScrollListener {

	private View rootView;

	private LeaderboardAdapter adapter;

	/**
	 * scrollItemId is an absolute id from getItemIdAtPosition, equal to baseId plus position, and
	 * scrollTop is the pixel offset of the first visible child. A value of -1 means no anchor has
	 * been saved yet.
	 */
	private int scrollTop;
	private int scrollItemId = -1;
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	private void saveScrollPosition() {
		ListView view = (ListView) rootView.findViewById(R.id.listview);
		// The anchor is an absolute id rather than a position, so it still points at the same
		// entry after the page reloads with a different baseId.
		scrollItemId = (int) view.getItemIdAtPosition(view.getFirstVisiblePosition());
		View vChild = view.getChildAt(0);
		scrollTop = (vChild == null) ? 0 : vChild.getTop();
	}

	public static void refreshLeaderboard(MainActivity activity) {
		LeaderboardFragment fragment = (LeaderboardFragment) activity.getSupportFragmentManager().findFragmentByTag("LEADERBOARD");
		if (fragment != null)
			fragment.refreshContent();
	}

	private void refreshContent() {
		ListView view = (ListView) rootView.findViewById(R.id.listview);

		MainActivity activity = (MainActivity) getActivity();
		// The title shows the total count only while the list is empty. "%,d" groups digits, so
		// 12345 shows as "12,345", and a negative count shows blanks.
		if (activity != null && adapter.getCount() <= 0) {
			TextView tx = (TextView) rootView.findViewById(R.id.title);
			int entryCount = activity.sessionManager.leaderboardPage;
			tx.setText(String.format(getString(R.string.rating_leaderboard_no_gamefound),
					entryCount >= 0 ? String.format("%,d", entryCount) : "      "));
		}

		// The anchor is taken from the current view when none exists yet or when the list is
		// mid-scroll. When the list is idle, the value saved by onScrollStateChanged is kept.
		if ((scrollItemId < 0 || scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && adapter.getCount() > 0)
			saveScrollPosition();

		adapter.refresh();
		if (scrollItemId >= 0)
			view.setSelectionFromTop(scrollItemId - adapter.baseId, scrollTop - view.getPaddingTop());
		// Only a fixed, positive container width is checked. Once it is set to MATCH_PARENT, which
		// is negative, this block no longer runs.
		if (((View) view.getParent()).getLayoutParams().width > 0 && adapter.getCount() > 0) {
			// Calling getView measures priceWidth and rankWidth as a side effect.
			if (adapter.priceWidth < 0)
				adapter.getView(0, null, view);
			// If the container is narrower than three price columns plus the rank column plus the
			// extra dimension, it is widened to match its parent.
			if (((View) view.getParent()).getLayoutParams().width < 3 * adapter.priceWidth + adapter.rankWidth +
					getResources().getDimension(R.dimen.leaderboard_width_ext))
				((View) view.getParent()).getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
		}
	}

	@Override
	public void onPositionChanged(int position) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;
		// The position value serves both as the view tag to look up and as the id passed to bind.
		View view = rootView.findViewWithTag(position);
		if (view != null)
			activity.sessionManager.avatarBinder.bind(position, view);

		refreshTaggedViews();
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
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;

		if (v == rootView) {
			activity.feedbackManager.playEffect(R.raw.tap);
			close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_leaderboard, container, false);

		MainActivity activity = (MainActivity) getActivity();

		adapter = new LeaderboardAdapter(activity);

		ListView view = (ListView) rootView.findViewById(R.id.listview);
		view.setAdapter(adapter);
		view.setOnScrollListener(this);

		TextView tx = (TextView) rootView.findViewById(R.id.title);
		tx.setText(String.format(getString(R.string.rating_leaderboard_no_gamefound), "      "));

		rootView.setOnClickListener(this);

		refreshContent();

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
			activity.sessionManager.userDirectory.clearFlags(32);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The threshold is a fifth of the loaded rows, clamped to 5..60: 100 rows give 20, 10 rows
		// give 5, and 1000 rows give 60.
		int thr = Math.min(totalItemCount / 5, 60);
		thr = Math.max(5, thr);
		// Near the top of a page that does not start at index 0, this requests the block starting
		// 40 entries earlier, clamped at 0.
		if (firstVisibleItem < thr && totalItemCount > 0 && adapter.baseId > 0) {
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				synchronized (activity.sessionManager.leaderboardEntries) {
					activity.sessionManager.requestLeaderboard(Math.max(0, adapter.baseId - 40));
				}
			}
		}
		// Near the bottom, this requests the block starting just after the last loaded row. It
		// fires on every scroll event inside that zone.
		if (firstVisibleItem + visibleItemCount > totalItemCount - 1 - thr && totalItemCount > 0) {
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				synchronized (activity.sessionManager.leaderboardEntries) {
					activity.sessionManager.requestLeaderboard(adapter.baseId + adapter.items.size());
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The stored state lets refreshContent keep the idle-time anchor and re-take it only while
		// scrolling.
		this.scrollState = scrollState;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			saveScrollPosition();
		}
	}
}
