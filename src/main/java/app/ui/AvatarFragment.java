/*
 * Shows one player's picture in a tappable view, taken either from a byte array decoded into a
 * bitmap or, when built with a seat index, drawn by the session's avatarBinder for that seat. In
 * seat mode, onCreateView also sets flag 4 on the seat in userDirectory, and onDetach clears it.
 * The inflated view is cached, so later onCreateView calls return the same instance. A tap plays a
 * button sound and removes the fragment; close removes it silently, and onPositionChanged rebinds
 * the view when its own seat is announced.
 */
package app.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;

public class AvatarFragment extends BaseFragment implements PositionListener, Dismissable, View.OnClickListener {
    private View view;
    private int seatIndex;
    /**
     * When non-null it selects bytes mode, and seatIndex keeps its default 0 in that mode.
     */
    private byte[] avatarBytes;

    public AvatarFragment(int position) {
        seatIndex = position;
    }

    /**
     * With this constructor nothing registers a seat, so onDetach unregisters none.
     */
    public AvatarFragment(byte[] stream) {
        avatarBytes = stream;
    }

    @Override
    public void onPositionChanged(int position) {
        // Notifications for other seats are ignored, so each instance only rebinds its own seat.
        if (seatIndex != position) {
            return;
        }
        MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        act.sessionManager.avatarBinder.bind(seatIndex, view);
        view.setOnClickListener(this);
        view.requestFocus();
    }

    @Override
    public boolean close() {
        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            act.navigationManager.removeFragment(this);
        }
        // Reports the dismissal as handled even when the fragment has no activity and nothing was
        // removed.
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity context = (MainActivity) getActivity();
        if (context == null) {
            return;
        }
        context.feedbackManager.playEffect(R.raw.sfx_input_button_pressed);

        context.navigationManager.removeFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the cached view is detached from its old container
        // before being returned; adding it again while attached would throw IllegalStateException.
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return view;
        }
        view = inflater.inflate(R.layout.dialog_player_photo, container, false);
        if (avatarBytes != null) {
            // decodeByteArray returns null for undecodable data, which leaves the image empty; any
            // exception is swallowed and the dialog still opens.
            try {
                ((ImageView) view.findViewById(R.id.click_reveal_player)).setImageBitmap(BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length));
            } catch (Exception ignored) {

            }
        } else {
            MainActivity act = (MainActivity) getActivity();
            if (act != null) {
                act.sessionManager.avatarBinder.bind(seatIndex, view);
                // This flag is cleared in onDetach under the same avatarBytes == null condition
                // that selects this branch.
                act.sessionManager.userDirectory.addFlag(seatIndex, 4);
            }
        }
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity act = (MainActivity) getActivity();
        if (act != null && avatarBytes == null) {
            act.sessionManager.userDirectory.clearFlag(seatIndex, 4);
        }
    }
}
