/*
 * A message dialog whose OK button plays a click, dismisses the dialog and pops the achievement
 * tracker's current event; other views and a detached fragment are ignored.
 */
package app.ui;

import android.view.View;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

public class ConfirmDialog extends StringMessageDialog {
    public ConfirmDialog(String msg) {
        super(msg);
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (v.getId() == R.id.popupOkButton) {
                activity.feedbackManager.playEffect(R.raw.click);
                dismiss();
                activity.sessionManager.achievementTracker.popEvent();
            }
        }
    }
}
