/*
 * Asks a moderator to confirm one action against a player, chosen by the action code given at
 * creation. onCreateView picks a message for that code and fills in the player's nickname. On OK,
 * onClick dismisses and then sends the matching session request. Both buttons play a sound, and
 * Cancel only closes.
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
 * Confirmation dialog for a moderator action on one player; action 0 blocks the player's photo,
 * 1 kicks and 2 deletes the account, any other value shows the photo text and does nothing on OK.
 */
public class PlayerActionDialog extends BaseDialogFragment implements OnClickListener {
    private final int playerId;
    /**
     * Action codes 0, 1 and 2 each map to one session call in onClick; other values send nothing.
     */
    private final int action;

    public PlayerActionDialog(final int id, final int action) {
        this.action = action;
        this.playerId = id;
        setCancelable(true);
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
            case R.id.btn_ok:
                dismiss();
                // The dialog closes before the request goes out. The mapping is 0 →
                // sendAdminRemoveAvatar with true, 1 → kickUser and 2 → adminDeleteAccount.
                if (action == 0) {
                    act.sessionManager.sendAdminRemoveAvatar(playerId, true);
                } else if (action == 1) {
                    act.sessionManager.kickUser(playerId);
                } else if (action == 2) {
                    act.sessionManager.adminDeleteAccount(playerId);
                }
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.alert_dialog, container, false);
        ((TextView) v.findViewById(R.id.message)).setMovementMethod(new ScrollingMovementMethod());
        // The photo text is the fallback, so an unknown action still shows a message.
        int stringRes = R.string.warn_kick;
        // Code 1 uses warn_invite and 2 uses warn_report, while 0 and any other code keep
        // warn_kick. Whichever text is picked is formatted with the player's nickname.
        switch (action) {
            case 1:
                stringRes = R.string.warn_invite;
                break;
            case 2:
                stringRes = R.string.warn_report;
                break;
        }
        ((TextView) v.findViewById(R.id.message)).setText(
                String.format(getString(stringRes), ((MainActivity) getActivity()).sessionManager.getPlayerNickname(playerId))
        );
        v.findViewById(R.id.btn_ok).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return v;
    }

}
