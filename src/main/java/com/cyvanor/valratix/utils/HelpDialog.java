/*
 * Shows the help text in a scrollable view with two buttons. Continue just closes the dialog; the
 * settings button closes it, resets the current statistics and, if a stats view is on screen,
 * rebuilds and redraws its table.
 */
package com.cyvanor.valratix.utils;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.common.StatsView;

import app.bitmap.GameStats;

public class HelpDialog extends BaseDialogFragment implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) {
            return;
        }
        activity.feedbackManager.playEffect(R.raw.light);
        int id = view.getId();
        if (id == R.id.continueButton) {
            dismiss();
        } else if (id == R.id.settingsButton) {
            dismiss();
            // erase and reset the stats fields
            GameStats.current(activity).initFields(GameStats.selected == 0 ? ((MainActivity) getActivity()).mainGameController : null);
            // tell stats view to display the reset table
            StatsView statsView = (StatsView) getActivity().findViewById(R.id.statsView);
            if (statsView != null) {
                // rows is rebuilt from the freshly reset statistics; invalidate redraws the view,
                // and requestLayout lets it resize to fit the new table.
                statsView.rows = GameStats.current(activity).buildTable();
                statsView.invalidate();
                statsView.requestLayout();
            }
        }
    }
    // scrollable message text with two buttons
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.block_dialog, container, false);
        ((TextView)v.findViewById(R.id.textView)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView)v.findViewById(R.id.textView)).setText(getText(R.string.help_text));
        // buttons
        v.findViewById(R.id.settingsButton).setOnClickListener(this);
        v.findViewById(R.id.continueButton).setOnClickListener(this);
        return v;
    }
}
