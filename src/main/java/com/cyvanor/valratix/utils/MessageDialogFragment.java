/*
 * Dialog that shows the navigation manager's what's-new text in a scrollable TextView and closes
 * when its dismiss button is pressed. Each click plays the cancel sound while the fragment is
 * attached, but only the dismiss button closes the dialog.
 */
package com.cyvanor.valratix.utils;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bitmap.SaveManager;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

public class MessageDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        activity.feedbackManager.playEffect(R.string.sound_cancel_key);
        if (v.getId() == R.id.whatsnew_dismiss_button) {
            // Just kill the fragment to dismiss the dialog
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_dialog, container, false);

        TextView messageTxt = (TextView) view.findViewById(R.id.whatsnew_text);
        // Lets long text scroll inside the TextView's fixed height.
        messageTxt.setMovementMethod(new ScrollingMovementMethod());

        // Left-aligns the text when the saved version is zero or more; otherwise the layout's own
        // gravity stays.
        if (SaveManager.version >= 0) {
            messageTxt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        // The text is set only when the manager has one, so the layout's default text stays
        // otherwise; the activity must be attached here.
        if (((MainActivity) getActivity()).navigationManager.getWhatsNewText() != null) {
            messageTxt.setText(((MainActivity) getActivity()).navigationManager.getWhatsNewText());
        }

        // Set the event listener for the Ok button
        view.findViewById(R.id.whatsnew_dismiss_button).setOnClickListener(this);

        return view;
    }
}
