/*
 * Lets a moderator pick a ban length and unit for one target player, then sends the ban.
 * onCreateView builds the duration list, adding a ten-year entry for admin users, and turns each
 * value into a label. onClick reads both spinners and passes the picked value and unit flag to the
 * session. The durations field links the labels built at creation to the values read on OK.
 */
package app.ui;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.ads.audio.GameTableFragment;
import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseDialogFragment;
import com.cyvanor.valratix.utils.FontArrayAdapter;

import java.util.Arrays;
import java.util.Calendar;

public class DurationDialog extends BaseDialogFragment implements OnClickListener, PositionListener, OnItemSelectedListener {
    private final int targetId;
    /**
     * Base choices in hours; index 6 (24) is the default selection.
     */
    private static final int[] HOURS = {1, 2, 4, 6, 8, 12, 24, 48, 72, 120, 168, 240};
    /**
     * Starts as HOURS. For admins, onCreateView replaces it with a copy carrying one extra entry,
     * so its last index is the permanent choice.
     */
    private int[] durations = HOURS;

    public DurationDialog(final int id) {
        this.targetId = id;
        setCancelable(true);
    }

    /**
     * Only the duration spinner's last entry triggers this. Picking it forces the unit spinner
     * back to item 0, the same item onClick treats as minutes.
     */
    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // reset the unit when the longest duration is chosen
        if (parent.getId() == R.id.duration && position == durations.length - 1) {
            ((Spinner) getView().findViewById(R.id.unit)).setSelection(0);
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

    /**
     * Called with a player id; only a change for this dialog's own target rebinds the avatar into
     * the current view.
     */
    @Override
    public void onPositionChanged(final int id) {
        final MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        // update shown player
        if (id == targetId) {
            act.sessionManager.avatarBinder.bind(id, getView());
        }
    }

    @Override
    public void onClick(final View v) {
        // play sound
        final MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        act.feedbackManager.playEffect(R.raw.pop_high);
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            // The duration spinner's selected item id indexes durations, so item order must match
            // the labels built in onCreateView. Unit item 0 means minutes and any other item means
            // not.
            case R.id.btn_ok:
                dismiss();
                // get duration
                int duration = durations[(int) ((Spinner) getView().findViewById(R.id.duration)).getSelectedItemId()];
                // check units
                final boolean isMinutes = ((Spinner) getView().findViewById(R.id.unit)).getSelectedItemId() == 0;
                // With the default selection this passes 24 and the unit spinner's current choice.
                act.sessionManager.adminBan(targetId, duration, isMinutes);
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final MainActivity act = (MainActivity) getActivity();

        final View v = inflater.inflate(R.layout.admin_ban_dialog, container, false);
        ((TextView) v.findViewById(R.id.message)).setMovementMethod(new ScrollingMovementMethod());
        // who are we showing
        act.sessionManager.avatarBinder.bind(targetId, v);
        ((TextView) v.findViewById(R.id.message)).setText(
                String.format(getString(R.string.warn_ban), act.sessionManager.getPlayerNickname(targetId))
        );

        // Ten years ahead via Calendar, so leap days count. The difference divided by 3,600,000 ms
        // gives 87,648 or 87,672 hours, cast to int.
        if (act.sessionManager.isAdminUser()) {
            final long now = System.currentTimeMillis();
            Calendar longTime = Calendar.getInstance();
            longTime.setTimeInMillis(now);
            longTime.add(Calendar.YEAR, 10); // ten years
            long diffInMillis = longTime.getTimeInMillis() - now;
            // Appended to the fixed list, so a recreated view still has a single such entry.
            durations = GameTableFragment.appendInt(HOURS, (int) (diffInMillis / (1 * 60 * 60 * 1000L)));
        }
        final String[] stringsInterval = new String[durations.length];
        for (int c = 0; c < durations.length; c++) {
            // Multiples of 24 are shown in days, others in hours: 24 → "1 day", 72 → "3 days", 8 →
            // "8 hours".
            if (durations[c] % 24 != 0) {
                stringsInterval[c] = durations[c] + " " + getString(R.string.hours);
            } else {
                stringsInterval[c] = durations[c] / 24 + " " + (durations[c] == 24 ? getString(R.string.day) : getString(R.string.days));
            }
        }
        // For admins the last label, the ten-year entry, is replaced by the permanent text
        // whatever number it produced.
        if (act.sessionManager.isAdminUser()) {
            stringsInterval[durations.length - 1] = getString(R.string.permanent);
        }
        // duration
        final Spinner duration = (Spinner) v.findViewById(R.id.duration);
        ArrayAdapter dataAdapter = new FontArrayAdapter(act, android.R.layout.simple_spinner_item, Arrays.asList(stringsInterval));
        duration.setAdapter(dataAdapter);
        // Index 6 of HOURS is 24, hence the one-day default. Admins keep it because their extra
        // entry is appended at the end.
        duration.setSelection(6); // default 1 day
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        duration.setOnItemSelectedListener(this);
        // units
        final Spinner unit = (Spinner) v.findViewById(R.id.unit);
        dataAdapter = new FontArrayAdapter(act, android.R.layout.simple_spinner_item, Arrays.asList(getResources().getStringArray(R.array.unit_array)));
        unit.setAdapter(dataAdapter);
        unit.setSelection(0);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        v.findViewById(R.id.btn_ok).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        v.setOnClickListener(null);
        return v;
    }

}
