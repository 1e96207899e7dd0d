/*
 * Shows a blank placeholder while connecting and refuses early dismissal: the constructor stores
 * the creation time, and close only asks the activity to show Screen.REMOVE_CONNECTING once more
 * than 15000 ms have passed.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ads.audio.Screen;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;

public class ConnectingFragment extends BaseFragment implements Dismissable {

    private final long startTime;

    public ConnectingFragment() {
        startTime = System.currentTimeMillis();
    }

    @Override
    public boolean close() {

        // closing is only allowed once 15 seconds have passed
        if (startTime + 15000 < System.currentTimeMillis()) {

            MainActivity activity = (MainActivity)getActivity();
            if (activity != null)
                activity.showScreen(Screen.REMOVE_CONNECTING);

        }

        // Returns true even before the timeout, so an early close is consumed and does nothing; at
        // exactly 15000 ms the strict comparison still refuses.
        return true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.blank, container, false);
    }

}
