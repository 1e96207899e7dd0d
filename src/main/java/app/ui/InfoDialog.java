/*
 * A scrollable info popup with two buttons: Rate dismisses it and opens the rate screen, Cancel
 * only dismisses it; clicks are ignored once the fragment is detached.
 */
package app.ui;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ads.audio.Screen;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseDialogFragment;

public class InfoDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Set once in the constructor; onCreateView shows the camsuccess string when true and
     * info_text when false.
     */
    boolean useAlternateText;

    public InfoDialog(boolean useAlternateText) {
        this.useAlternateText = useAlternateText;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.feedbackManager.playEffect(R.raw.click);
            if (v.getId() == R.id.popupCancelButton) {
                dismiss();
            } else if (v.getId() == R.id.rateButton) {
                dismiss();
                activity.showScreen(Screen.RATE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.info_popup, container, false);
        ((TextView) rootView.findViewById(R.id.infoLabel)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) rootView.findViewById(R.id.infoLabel)).setText(useAlternateText ? R.string.camsuccess : R.string.info_text);
        rootView.findViewById(R.id.rateButton).setOnClickListener(this);
        rootView.findViewById(R.id.popupCancelButton).setOnClickListener(this);
        return rootView;
    }
}
