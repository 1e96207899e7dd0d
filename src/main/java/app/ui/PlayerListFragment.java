/*
 * Shows an overlay listing the given player ids through a PlayerIdAdapter, dismissed by tapping
 * the root view. When a player's position changes, the row tagged with that id is rebound through
 * the avatarBinder. On detach, flag 64 in the user directory is cleared, but only when no other
 * PlayerListFragment remains among the activity's fragments.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;

import java.util.Iterator;
import java.util.List;

public class PlayerListFragment extends BaseFragment implements View.OnClickListener, PositionListener, Dismissable {

    /**
     * Handed unchanged to the adapter in onCreateView; the adapter treats null as an empty list.
     */
    private final List players;

    private View rootView;

    public PlayerListFragment(List players) {
        this.players = players;
    }

    @Override
    public void onPositionChanged(int seatId) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        // If no row carries that id as its tag, only the tagged-view refresh runs.
        View view = rootView.findViewWithTag(seatId);
        if (view != null)
            activity.sessionManager.avatarBinder.bind(seatId, view);
        refreshTaggedViews();
    }

    @Override
    public boolean close() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.navigationManager.removeFragment(this);
        return true;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        if (view == rootView) {
            activity.feedbackManager.playEffect(R.raw.button_click);
            close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.player_list, container, false);
        MainActivity activity = (MainActivity) getActivity();
        PlayerIdAdapter playerAdapter = new PlayerIdAdapter(activity, players);
        ((ListView) rootView.findViewById(R.id.room_players)).setAdapter(playerAdapter);
        rootView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        MainActivity activity = (MainActivity) getActivity();
        // Without an activity, nothing is cleared.
        if (activity == null) return;
        List fragmentList = activity.getSupportFragmentManager().getFragments();
        if (fragmentList != null) {

            // another player list is still open
            Iterator iterator = fragmentList.iterator();
            // If another PlayerListFragment is still attached, this returns early and leaves flag
            // 64 set for it; this fragment itself is skipped by identity.
            while (iterator.hasNext()) {
                Fragment fragment = (Fragment) iterator.next();
                if (fragment != this && (fragment instanceof PlayerListFragment))
                    return;
            }
        }
        activity.sessionManager.userDirectory.clearFlags(64);

    }

}
