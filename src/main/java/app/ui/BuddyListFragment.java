/*
 * Shows an overlay with a buddy list. onCreateView fills the layout's ListView from a
 * PlayerListAdapter built on the host activity and makes the whole root view a click target. A tap
 * on the root plays the click sound and calls close, which asks the activity's navigation manager
 * to remove this fragment.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;

public class BuddyListFragment extends BaseFragment implements View.OnClickListener, Dismissable {

    private View rootView;

    @Override
    public boolean close() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.navigationManager.removeFragment(this);
        // Returns true whether or not an activity was attached, so the dismiss request counts as
        // handled even when nothing was removed.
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

        rootView = inflater.inflate(R.layout.buddy_list, container, false);

        MainActivity activity = (MainActivity) getActivity();
        PlayerListAdapter playerAdapter = new PlayerListAdapter(activity);
        ((ListView) rootView.findViewById(R.id.player_list)).setAdapter(playerAdapter);
        rootView.setOnClickListener(this);

        return rootView;
    }

}
