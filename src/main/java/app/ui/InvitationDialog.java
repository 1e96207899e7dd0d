/*
 * Shows an incoming game invitation with the inviter's avatar and nickname and lets the player
 * accept or decline it. onCreateView registers the inviter in the user directory under flag 4, and
 * onDetach clears that flag again. onPositionChanged keeps the avatar current, and every button
 * click closes the dialog after acting on the invitation.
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
import app.valratix.table.LobbyConnection;

import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;

public class InvitationDialog extends BaseDialogFragment implements OnClickListener, PositionListener {
    /**
     * Read by every method; the inviter's user name doubles as the numeric player id.
     */
    private final Invitation invitation;

    public InvitationDialog(final Invitation invitation) {
        this.invitation = invitation;
    }

    /**
     * The inviter's name is parsed as an int here, in onCreateView and in onDetach; a non-numeric
     * name throws NumberFormatException.
     */
    @Override
    public void onPositionChanged(final int id) {
        final MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        // update inviter
        final int inviterId = Integer.parseInt(invitation.getInviter().getName());
        if (id == inviterId) {
            act.sessionManager.avatarBinder.bind(inviterId, getView());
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
        // OK passes the invitation on for handling, while Cancel and the hidden btn_next both
        // decline it. Each of the three wired buttons ends in dismiss.
        switch (v.getId()) {
            case R.id.btn_ok:
                act.sessionManager.handleInvitation(invitation);
                break;
            case R.id.btn_cancel:
            case R.id.btn_next:
                act.sessionManager.replyInvitation(invitation, false);
                break;
        }
        dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.invite_dialog, container, false);
        ((TextView) v.findViewById(R.id.message)).setMovementMethod(new ScrollingMovementMethod());
        final MainActivity act = (MainActivity) getActivity();
        final User inviter = invitation.getInviter();
        if (act != null) {
            // Flag 4 added here is cleared in onDetach, so the two calls must stay paired.
            act.sessionManager.userDirectory.add(inviter, 4);
            act.sessionManager.avatarBinder.bind(Integer.parseInt(inviter.getName()), v);
        }
        // btn_next is hidden yet still wired below, sharing Cancel's decline path.
        v.findViewById(R.id.btn_next).setVisibility(View.GONE);
        final String message = String.format(getString(R.string.invite), LobbyConnection.getUserNickname(inviter));
        ((TextView) v.findViewById(R.id.message)).setText(message);
        v.findViewById(R.id.btn_ok).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        v.findViewById(R.id.btn_next).setOnClickListener(this);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        final MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        final int inviterId = Integer.parseInt(invitation.getInviter().getName());
        act.sessionManager.userDirectory.clearFlag(inviterId, 4);
    }
}
