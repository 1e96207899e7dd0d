/*
 * Collects one line of text and sends it as an admin message, either privately to a player or to a
 * room. onCreateView sets up the text field and, when no player is targeted, picks the room. Both
 * the OK button and the keyboard send action lead into sendMessage, which sends the text and then
 * closes the dialog. The room chosen at creation is kept in a field that sendMessage reads later.
 */
package app.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseDialogFragment;

import sfs2x.client.entities.Room;

/**
 * Sends an admin message: to player playerId when positive, otherwise to a room chosen at creation.
 */
public class ChatDialog extends BaseDialogFragment implements OnClickListener, OnEditorActionListener {
    /**
     * Resolved once in onCreateView and only when playerId is 0, so it stays null for any other
     * id.
     */
    private Room room;
    private final int playerId;
    private View rootView;

    public ChatDialog(final int playerId) {
        this.playerId = playerId;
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
        if (v.getId() == R.id.ok) {
            sendMessage();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.chatline, container, false);
        final EditText edit = ((EditText) rootView.findViewById(R.id.edit));
        edit.setOnEditorActionListener(this);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        edit.setSingleLine(true);
        edit.setLines(5);
        edit.setHorizontallyScrolling(false);
        edit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Room lookup runs only for playerId 0. A negative id leaves room null, so sendMessage
        // then sends nothing.
        if (playerId == 0) {
            final MainActivity act = (MainActivity) getActivity();
            if (act != null) {
                // The room named by an open CHAT fragment comes first. Failing that, the session's
                // current room is used, and last the room called "Chat".
                final ChatFragment frag = (ChatFragment) act.navigationManager.findFragment("CHAT");
                if (frag != null && frag.roomName != null) {
                    room = act.sessionManager.client.getRoomByName(frag.roomName);
                } else {
                    if (act.sessionManager.currentRoom != null) {
                        room = act.sessionManager.currentRoom;
                    } else {
                        room = act.sessionManager.client.getRoomByName("Chat");
                    }
                }
            }
            // If no room was found, the field text and hint are left as the layout defines them.
            if (room != null) {
                edit.setText("");
                edit.setHint("Message to " + room.getName());
            }
        }
        rootView.findViewById(R.id.edit).requestFocus();
        rootView.findViewById(R.id.ok).setOnClickListener(this);
        return rootView;
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND
                || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            sendMessage();
            return true;
        }
        return false;
    }

    private void sendMessage() {
        final MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        // An empty message sends nothing but still closes the dialog below.
        final String msg = ((EditText) rootView.findViewById(R.id.edit)).getText().toString();
        if (msg != null && msg.length() > 0) {
            // A positive playerId always wins over room.
            if (playerId > 0) {
                act.sessionManager.sendAdminMessageTo(playerId, msg);
            } else if (room != null) {
                act.sessionManager.sendRoomAdminMessage(room, msg);
            }
        }
        // close
        dismiss();
    }

}
