/*
 * Shows the time-limit notice, with its text passed through TextUtils.localizeDigits, in a dialog
 * that cannot be cancelled. Its button opens the start-rated-game screen.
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
import com.cyvanor.valratix.utils.TextUtils;

public class StartRatedGameDialog extends BaseDialogFragment implements OnClickListener {

    @Override
    public void onClick(final View v) {
        final MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        // Any other view id is ignored, so the dialog stays open until btn_next is pressed.
        if (v.getId() == R.id.btn_next) {
            act.feedbackManager.playEffect(R.raw.pop_high);
            dismiss();
            // Dismissed first, then the screen switch; no room is left here.
            act.showScreen(Screen.START_RATED_GAME);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Set during view creation, so back press and outside taps never close it.
        setCancelable(false);
        final View v = inflater.inflate(R.layout.warning_dialog, container, false);
        ((TextView) v.findViewById(R.id.message)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) v.findViewById(R.id.message)).setText(TextUtils.localizeDigits(getString(R.string.time_limit)));
        v.findViewById(R.id.btn_next).setOnClickListener(this);
        return v;
    }

}
