/*
 * Confirms taking a seat. The seat index is fixed at construction. OK closes the dialog and sends
 * a seat request for that seat through the session manager, while Cancel only closes it.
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
 * Asks a spectator at an open table whether to take the empty seat that was tapped.
 */
public class TakeSeatDialog extends BaseDialogFragment implements OnClickListener {
    private final int seat;

    public TakeSeatDialog(final int seat) {
        this.seat = seat;
        // Back and outside taps close the dialog like Cancel, without sending a request.
        setCancelable(true);
    }

    @Override
    public void onClick(final View v) {
        final MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        // Both buttons play the same effect before acting.
        act.feedbackManager.playEffect(R.raw.pop_high);
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_ok:
                // The dialog is dismissed before the request is sent, so it is already gone when
                // the session manager handles the reply.
                dismiss();
                act.sessionManager.sendSeatRequest(seat);
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.alert_dialog, container, false);
        ((TextView) v.findViewById(R.id.message)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) v.findViewById(R.id.message)).setText(R.string.take_seat_text);
        v.findViewById(R.id.btn_ok).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return v;
    }
}
