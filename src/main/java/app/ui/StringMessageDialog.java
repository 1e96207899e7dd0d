/*
 * Shows a caller-supplied string in the warning layout. Its single button plays a sound and only
 * closes the dialog, with no screen change.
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

public class StringMessageDialog extends BaseDialogFragment implements OnClickListener {
    /**
     * Given as-is to setText; a null value shows an empty text view.
     */
    private final String message;

    public StringMessageDialog(final String message) {
        this.message = message;
    }

    @Override
    public void onClick(final View v) {
        final MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        // Only btn_next is wired, and it only dismisses.
        if (v.getId() == R.id.btn_next) {
            act.feedbackManager.playEffect(R.raw.pop_high);
            dismiss();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.warning_dialog, container, false);
        ((TextView) v.findViewById(R.id.message)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) v.findViewById(R.id.message)).setText(message);
        ((TextView) v.findViewById(R.id.message)).setMovementMethod(new ScrollingMovementMethod());
        v.findViewById(R.id.btn_next).setOnClickListener(this);
        return v;
    }

}
