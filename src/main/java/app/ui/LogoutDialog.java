/*
 * Reports an invalid login in a dialog that cannot be cancelled. Its one button plays a sound,
 * leaves the current room and shows the online menu. It then closes the dialog and asks the
 * activity to remove dialogs.
 */
package app.ui;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ads.audio.Screen;
import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseDialogFragment;

public class LogoutDialog extends BaseDialogFragment implements OnClickListener {

    @Override
    public void onClick(final View v) {
        final MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        if (v.getId() == R.id.btn_next) {
            act.feedbackManager.playEffect(R.raw.pop_high);
            // disconnect from any game
            act.sessionManager.leaveCurrentRoom();
            // Here the menu is requested before dismiss, and REMOVE_DIALOGS still comes last.
            act.showScreen(Screen.ONLINE_MENU);
            dismiss();
            act.showScreen(Screen.REMOVE_DIALOGS);
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, so back press and outside taps are ignored from the start.
        setCancelable(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.warning_dialog, container, false);
        ((TextView) v.findViewById(R.id.message)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) v.findViewById(R.id.message)).setText(R.string.invalid_login);
        v.findViewById(R.id.btn_next).setOnClickListener(this);
        return v;
    }

}
