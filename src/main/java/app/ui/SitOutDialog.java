/*
 * Shows the sit-out notice in a dialog that cannot be cancelled; its one button clears the game
 * controller's timedOut flag and closes it.
 */
package app.ui;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseDialogFragment;

/**
 * Non-cancelable notice after the turn clock ran out: moves are made for the player until its
 * button brings the player back.
 */
public class SitOutDialog extends BaseDialogFragment implements OnClickListener {

    @Override
    public void onClick(final View v) {
        final MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        // Back and outside taps are blocked by setCancelable(false), so this button is the only
        // way to close the dialog.
        if (v.getId() == R.id.btn_next) {
            act.feedbackManager.playEffect(R.raw.pop_high);
            // The next turn gets the full clock again.
            act.gameController.timedOut = false;
            dismiss();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // It must stay non-cancelable, or the dialog could close while timedOut is still set.
        setCancelable(false);
        final View v = inflater.inflate(R.layout.warning_dialog, container, false);
        ((TextView) v.findViewById(R.id.message)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) v.findViewById(R.id.message)).setText(R.string.sit_out_text);
        ((TextView) v.findViewById(R.id.btn_next)).setText(R.string.sit_out_back);
        v.findViewById(R.id.btn_next).setOnClickListener(this);
        return v;
    }

}
