/*
 * Runs the create-table dialog. It inflates the layout and fills the room name, threshold slider,
 * rating bar and two yes/no spinners from sessionManager.pendingLogin. It also nests an
 * OptionsFragment over the shared options object in the private subpanel. Rating changes go back
 * into pendingLogin at once. The other values are stored when the send button is pressed, after
 * the slider value is checked against the player's own score, and only then is createRoom called
 * with the name, the shown password, the threshold and the options. Every handler reads
 * contentView, so onCreateView must have run before any callback.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;

import java.security.SecureRandom;

import app.bitmap.SaveManager;
import app.bitmap.OptionsFragment;
import app.bitmap.RuleSettings;
import app.ads.audio.Screen;

public class CreateTableFragment extends BaseFragment implements Dismissable, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        RatingBar.OnRatingBarChangeListener {
    /**
     * Each row pairs a header button with the subpanel it toggles. onCreateView hides every
     * subpanel and wires every button, and onClick flips the subpanel matching the clicked button,
     * so a new row needs both ids in the inflated layout.
     */
    public int[][] panelIds = { /* container panel button, subpanel container */
            { R.id.button_private, R.id.panel_private },
    };
    /**
     * Starts as a RuleSettings built from SaveManager.rules. The nested OptionsFragment and
     * createRoom both receive this same instance, and level and autoPass are overwritten just
     * before sending.
     */
    private final RuleSettings options = new RuleSettings(SaveManager.rules);

    /**
     * Progress is set before the listener is attached. The value label is written here directly
     * because onProgressChanged skips changes the user did not make.
     */
    private void setSliderValue(int containerId, int score) {
        ((SeekBar) contentView.findViewById(containerId).findViewById(R.id.seek)).setProgress(score);
        ((SeekBar) contentView.findViewById(containerId).findViewById(R.id.seek)).setOnSeekBarChangeListener(this);
        ((TextView) contentView.findViewById(containerId).findViewById(R.id.value)).setText(String.format("%d", score));
    }

    @Override
    public boolean close() {
        // Removal goes through the activity's navigationManager. Without an activity nothing is
        // removed, yet true is still returned, so the dismissal counts as handled.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.navigationManager.removeFragment(this);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.feedbackManager.playEffect(R.raw.click);
            // contentView is made a click target at the end of onCreateView, so a tap on the
            // dialog background closes it. The checks below still run for that view.
            if (v == contentView) {
                close();
            }
            for (int[] panel : panelIds) {
                if (v.getId() == panel[0]) { /* the button was clicked, so toggle the content panel which is the next one in the array */
                    // Subpanels start GONE, so the first click expands: the dropdown background
                    // and arrow_down are set and the subpanel becomes visible. The next click
                    // reverses all three.
                    boolean expand = (activity.findViewById(panel[1]).getVisibility() == View.GONE);
                    v.setBackgroundResource(expand ? R.drawable.dropdown : R.drawable.dropdown_top);
                    ((ImageView) v.findViewById(R.id.arrow)).setImageResource(expand ? R.drawable.arrow_down : R.drawable.arrow_right);
                    activity.findViewById(panel[1]).setVisibility(expand ? View.VISIBLE : View.GONE);
                }
            }
            // Read on every click, though only the send branch uses it.
            String roomName = ((TextView) contentView.findViewById(R.id.input_room_name)).getText().toString().trim();
            if (v.getId() == R.id.generate_password_button) {
                SecureRandom rand = new SecureRandom();
                String newPassword = "";
                // Builds eight characters, each '0' plus a value from 0 to 74, which gives codes
                // 48 to 122. The result is only shown in the newpassword field, which the send
                // branch later reads for createRoom.
                for (int i = 0; i < 8; i++) {
                    newPassword += (char) (rand.nextInt(75) + '0');
                }
                ((TextView) contentView.findViewById(R.id.newpassword)).setText(newPassword);
            }
            if (v.getId() == R.id.send_board_button) {
                // The name is saved before the threshold check, so it survives a refused attempt
                // and onCreateView puts it back into the field next time.
                activity.sessionManager.pendingLogin.avatar = roomName;
                int wins = ((SeekBar) contentView.findViewById(R.id.panel_threshold).findViewById(R.id.seek)).getProgress();
                // A threshold above the player's own score is refused. With the slider at 1500 and
                // a score of 1400, the rating_higher dialog is shown and nothing else is stored or
                // sent.
                if (wins > activity.sessionManager.getPlayerScore(activity.sessionManager.getMyUserId())) {
                    activity.navigationManager.postAction(Screen.DIALOG_SHOW_TEXT, String.format(getString(R.string.rating_higher), roomName));
                } else {
                    activity.sessionManager.pendingLogin.wins = wins;
                    // Position 0 means yes for both spinners, matching onCreateView, which selects
                    // 0 for true.
                    activity.sessionManager.pendingLogin.notify = (((Spinner) contentView.findViewById(R.id.spinner_reconnect)).getSelectedItemPosition() == 0);
                    activity.sessionManager.pendingLogin.online = (((Spinner) contentView.findViewById(R.id.spinner_online)).getSelectedItemPosition() == 0);
                    // level takes the slot count, which onRatingChanged keeps at 3 or more.
                    // autoPass reuses the reconnect spinner's choice, the same one stored in
                    // notify.
                    options.level = activity.sessionManager.pendingLogin.slots;
                    options.autoPass = (((Spinner) contentView.findViewById(R.id.spinner_reconnect)).getSelectedItemPosition() == 0);
                    activity.sessionManager.createRoom(roomName != null ? roomName : "", ((TextView) contentView.findViewById(R.id.newpassword)).getText().toString(),
                            wins, (((Spinner) contentView.findViewById(R.id.spinner_online)).getSelectedItemPosition() == 0), options);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs before inflation; the listeners below need contentView, so they come after it.
        enableRelayout();
        contentView = inflater.inflate(R.layout.dialog_create_table, container, false);
        for (int[] panel : panelIds) {
            contentView.findViewById(panel[0]).setOnClickListener(this);
            // Hidden at creation so that the first header click expands the panel.
            contentView.findViewById(panel[1]).setVisibility(View.GONE);
        }
        contentView.findViewById(R.id.send_board_button).setOnClickListener(this);
        contentView.findViewById(R.id.generate_password_button).setOnClickListener(this);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            ((TextView) contentView.findViewById(R.id.input_room_name)).setText(activity.sessionManager.pendingLogin.avatar);
            // The room name and password rows stay visible only while waiting for a table and once
            // turnCount has reached triggerFour. In every other case with an activity, both are
            // hidden.
            if (activity.sessionManager.isWaitingForTable()) {
                if (activity.sessionManager.achievementTracker.turnCount < activity.sessionManager.achievementTracker.triggerFour) {
                    ((View) contentView.findViewById(R.id.input_room_name).getParent()).setVisibility(View.GONE);
                    contentView.findViewById(R.id.password_row).setVisibility(View.GONE);
                }
            } else {
                ((View) contentView.findViewById(R.id.input_room_name).getParent()).setVisibility(View.GONE);
                contentView.findViewById(R.id.password_row).setVisibility(View.GONE);
            }
        }
        contentView.findViewById(R.id.input_room_name).requestFocus();
        // The lines from here use activity without a null check, so they rely on the activity being
        // attached.
        setSliderValue(R.id.panel_threshold, activity.sessionManager.pendingLogin.wins);
        ((RatingBar) contentView.findViewById(R.id.board_rating)).setOnRatingBarChangeListener(this);
        ((RatingBar) contentView.findViewById(R.id.board_rating)).setRating(activity.sessionManager.pendingLogin.slots);
        // Both spinners share one choice array, and on send selection 0 is read as true.
        setSpinnerItems(R.id.spinner_reconnect, getResources().getStringArray(R.array.reconnect_choices));
        setSpinnerItems(R.id.spinner_online, getResources().getStringArray(R.array.reconnect_choices));
        ((Spinner) contentView.findViewById(R.id.spinner_reconnect)).setSelection(activity.sessionManager.pendingLogin.notify ? 0 : 1);
        ((Spinner) contentView.findViewById(R.id.spinner_online)).setSelection(activity.sessionManager.pendingLogin.online ? 0 : 1);
        // Registered last, so a tap outside the inner controls reaches onClick as a close request.
        contentView.setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls are ignored here, because setSliderValue writes the label
        // itself.
        if (!fromUser) {
            return;
        }
        ((TextView) ((ViewGroup) seekBar.getParent()).findViewById(R.id.value)).setText(String.format("%d", progress));
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Ratings below 3 are pushed back to 3 on the bar. The stored slot count is the whole
            // part, never below 3: a user rating of 4.5 stores 4, and 2 stores 3.
            if (rating < 3) {
                ratingBar.setRating(3f);
            }
            if (fromUser) {
                activity.sessionManager.pendingLogin.slots = Math.max(3, (int) rating);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has returned contentView, so panel_private exists. The child
        // fragment gets this fragment's own options object.
        getChildFragmentManager().beginTransaction().replace(R.id.panel_private, new OptionsFragment(options)).commit();
    }
}
