/*
 * Shows a string resource passed in at construction in a dialog that cannot be cancelled. Its
 * single button returns the player to the main menu.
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

public class ResourceMessageDialog extends BaseDialogFragment implements OnClickListener {
    /**
     * A string resource id, handed straight to setText.
     */
    private final int messageRes;

    public ResourceMessageDialog(final int message) {
        this.messageRes = message;
    }

    @Override
    public void onClick(final View v) {
        final MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        if (v.getId() == R.id.btn_next) {
            act.feedbackManager.playEffect(R.raw.pop_high);
            dismiss();
            // Closed before the menu is shown, and no room is left on this path.
            act.showScreen(Screen.MENU);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Applied on each view creation; only btn_next closes the dialog.
        setCancelable(false);
        final View v = inflater.inflate(R.layout.warning_dialog, container, false);
        ((TextView) v.findViewById(R.id.message)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) v.findViewById(R.id.message)).setText(messageRes);
        v.findViewById(R.id.btn_next).setOnClickListener(this);
        return v;
    }

}
