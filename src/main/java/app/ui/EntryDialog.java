/*
 * Asks for confirmation before a stored player record is removed. The record given to the
 * constructor fills the message and is the one handed to the account store when OK is pressed;
 * Cancel just closes the dialog. Both buttons play the click sound first.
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
import app.valratix.table.PlayerRecord;

/**
 * Confirms removing a saved account from this device; the message shows the record's key and name.
 */
public class EntryDialog extends BaseDialogFragment implements OnClickListener {
    /**
     * Set once by the constructor. onCreateView reads its key and name, and onClick removes it.
     */
    PlayerRecord entry;

    public EntryDialog(final PlayerRecord record) {
        this.entry = record;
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
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_ok:
                // Dismissed first; the removal runs after, so the dialog never stays open waiting on
                // it.
                dismiss();
                // remove the saved account
                act.sessionManager.accountStore.removeProfile(entry);
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The warn_enter format string receives the key first and the name second.
        final View v = inflater.inflate(R.layout.alert_dialog, container, false);
        ((TextView) v.findViewById(R.id.message)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) v.findViewById(R.id.message)).setText(
                String.format(getString(R.string.warn_enter), entry.key, entry.name)
        );
        v.findViewById(R.id.btn_ok).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return v;
    }

}
