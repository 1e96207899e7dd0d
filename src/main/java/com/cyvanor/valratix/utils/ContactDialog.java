/*
 * Shows the contact message in a scrollable text view with two buttons. Either button plays a
 * click sound and closes the dialog; the settings button then opens the email screen through
 * MainActivity.showScreen.
 */
package com.cyvanor.valratix.utils;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import app.ads.audio.Screen;

public class ContactDialog extends BaseDialogFragment implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity)getActivity();
        // With no attached activity there is nothing to play the sound through or show a screen
        // on, so the click is ignored.
        if (activity == null) {
            return;
        }
        activity.feedbackManager.playEffect(R.raw.light);
        int id = view.getId();
        if (id == R.id.continueButton) {
            dismiss();
        } else if (id == R.id.settingsButton) {
            // The dialog is dismissed first, then the email screen is shown.
            dismiss();
            activity.showScreen(Screen.SEND_EMAIL);
        }
    }
    // scrollable message text with two buttons
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the block_dialog layout shared with the other message dialogs; the text set below
        // is what makes it the contact dialog.
        View v = inflater.inflate(R.layout.block_dialog, container, false);
        ((TextView)v.findViewById(R.id.textView)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView)v.findViewById(R.id.textView)).setText(getText(R.string.contact));
        // buttons
        v.findViewById(R.id.settingsButton).setOnClickListener(this);
        v.findViewById(R.id.continueButton).setOnClickListener(this);
        return v;
    }
}
