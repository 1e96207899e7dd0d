/*
 * Shows a detail card for one entry of the session's achievementTracker. bindInfo copies the name,
 * label and icon for roomIndex into the inflated layout. Tapping the root or the back button plays
 * a click and calls close, which removes the fragment through the navigation manager and then pops
 * the tracker.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;

public class RoomInfoFragment extends BaseFragment implements View.OnClickListener, Dismissable {

    /**
     * Index into achievementTracker that selects the title, subtitle and icon shown.
     */
    private final int roomIndex;

    private View rootView;

    public RoomInfoFragment(int index) {
        roomIndex = index;
    }

    /**
     * Must run after rootView is inflated, since it writes into its children; onCreateView calls
     * it right after inflation and before listeners are set.
     */
    private void bindInfo() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        ((TextView)rootView.findViewById(R.id.heading1)).setText(activity.sessionManager.achievementTracker.nameFor(roomIndex));
        ((TextView)rootView.findViewById(R.id.smileyFaqLabel)).setText(activity.sessionManager.achievementTracker.labelFor(roomIndex));
        ((ImageView)rootView.findViewById(R.id.room_status)).setImageResource(activity.sessionManager.achievementTracker.iconFor(roomIndex));
        rootView.requestLayout();
    }

    @Override
    public boolean close() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.navigationManager.removeFragment(this);
            // The next queued achievement event is shown after the fragment is removed, and only while an
            // activity is attached.
            activity.sessionManager.achievementTracker.popEvent();
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        // The root and the back button share this listener; taps on any other view are ignored.
        if (view == rootView || view.getId() == R.id.back) {
            activity.feedbackManager.playEffect(R.raw.button_click);
            close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.smiley_faq, container, false);
        bindInfo();
        rootView.setOnClickListener(this);
        rootView.findViewById(R.id.back).setOnClickListener(this);
        return rootView;
    }

}
