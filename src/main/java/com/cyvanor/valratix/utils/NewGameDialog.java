/*
 * Shows the new-game text in a scrollable dialog with two buttons. Continue closes it; the
 * settings button opens the new-game screen through MainActivity.showScreen and then closes the
 * dialog.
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

public class NewGameDialog extends BaseDialogFragment implements View.OnClickListener {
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
            // Here the screen is shown before the dialog is dismissed, the reverse of
            // ContactDialog's order.
            activity.showScreen(Screen.NEW_GAME);
            dismiss();
        }
    }
    // scrollable message text with two buttons
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the block_dialog layout shared with the other message dialogs; only the text
        // resource differs.
        View v = inflater.inflate(R.layout.block_dialog, container, false);
        ((TextView)v.findViewById(R.id.textView)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView)v.findViewById(R.id.textView)).setText(getText(R.string.new_game_text));
        // buttons
        v.findViewById(R.id.settingsButton).setOnClickListener(this);
        v.findViewById(R.id.continueButton).setOnClickListener(this);
        return v;
    }
}
