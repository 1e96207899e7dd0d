/*
 * Shows one rated room: a full-game warning when its "f" variable is positive, and otherwise the
 * room's rules compared with the saved rules, with Join and Close buttons. onClick joins only a
 * room not marked full, and onDetach may drop the rated-group subscription. The room passed in is
 * read by all three methods.
 */
package app.ui;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bitmap.RuleSettings;
import app.bitmap.SaveManager;
import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseDialogFragment;

import sfs2x.client.entities.Room;

public class RoomDialog extends BaseDialogFragment implements OnClickListener {
    Room room;

    public RoomDialog(final Room room) {
        this.room = room;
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
            // The full check is repeated at click time, so a room whose "f" rose above zero after
            // opening is not joined; the dialog closes either way.
            case R.id.btn_join:
                dismiss();
                // join (if available)
                if (!room.containsVariable("f") || room.getVariable("f").getIntValue() <= 0) {
                    act.sessionManager.joinRatedRoom(room);
                }
                break;
            // btn_close exists only in the rules layout and btn_next only in the warning layout;
            // both just close.
            case R.id.btn_close:
            case R.id.btn_next:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (room.containsVariable("f") && room.getVariable("f").getIntValue() > 0) {
            // Game full
            final View v = inflater.inflate(R.layout.warning_dialog, container, false);
            ((TextView) v.findViewById(R.id.message)).setMovementMethod(new ScrollingMovementMethod());
            ((TextView) v.findViewById(R.id.message)).setText(R.string.game_full);
            v.findViewById(R.id.btn_next).setOnClickListener(this);
            return v;
        } else {
            final View v = inflater.inflate(R.layout.rated_playlist, container, false);
            final RuleSettings rules = new RuleSettings(SaveManager.rules);
            // Starts from a copy of the saved rules, overwritten from byte array "u" inside the
            // room's "u" object; showDifferences then compares it with SaveManager.rules in the
            // view.
            rules.fromBytes(room.getVariable("u").getSFSObjectValue().getByteArray("u"));
            rules.showDifferences(v, getResources(), SaveManager.rules);
            v.findViewById(R.id.btn_join).setOnClickListener(this);
            v.findViewById(R.id.btn_close).setOnClickListener(this);
            return v;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // unsubscribe
        final MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        // Unsubscribes only when the Rated_Games group lists exactly one room; with zero or
        // several rooms the subscription stays.
        if (act.sessionManager.client.getRoomListFromGroup("Rated_Games").size() == 1) {
            act.sessionManager.unsubscribeRatedGroup();
        }
    }

}
