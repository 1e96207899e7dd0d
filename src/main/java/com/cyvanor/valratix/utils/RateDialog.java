/*
 * Asks the player for a rating. Yes opens the rate screen and marks the dialog as rated, no opens
 * the email screen, and neither closes the dialog. The close button dismisses it, logs a
 * feedback_screen event with the outcome and the round count taken when the dialog was created,
 * and opens the new-game screen if the constructor asked for that.
 */
package com.cyvanor.valratix.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import app.bitmap.SaveManager;
import app.ads.audio.Screen;

public class RateDialog extends BaseDialogFragment implements View.OnClickListener {
    public RateDialog(boolean startNewGame) {
        this.startNewGame = startNewGame;
    }

    private final boolean startNewGame;
    /**
     * Set by the yes button and never cleared, so pressing yes and then no still logs "rated".
     */
    private boolean rated = false;
    /**
     * Read once when the dialog object is constructed, so later changes to SaveManager.roundCount
     * do not reach the logged event.
     */
    private final int metric = SaveManager.roundCount;

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.feedbackManager.playEffect(R.raw.light);
            int id = view.getId();
            if (id == R.id.closeButton) {
                dismiss();
                activity.logEvent("feedback_screen",
                        "result", rated ? "rated" : "declined",
                        "games", metric);
                if (startNewGame) {
                    activity.showScreen(Screen.NEW_GAME);
                }
            } else if (id == R.id.buttonYes) {
                activity.showScreen(Screen.RATE);
                rated = true;
            } else if (id == R.id.buttonNo) {
                activity.showScreen(Screen.SEND_EMAIL);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and taps outside do not close the dialog, which leaves the close button as
        // the way out.
        setCancelable(false);
        View v = inflater.inflate(R.layout.block_rate, container, false);
        ImageView likeImage = (ImageView) v.findViewById(R.id.buttonYes).findViewById(R.id.picture);
        likeImage.setImageBitmap(((MainActivity) getActivity()).cacheManager.getBitmap("key_like"));
        ImageView dislikeImage = (ImageView) v.findViewById(R.id.buttonNo).findViewById(R.id.picture);
        dislikeImage.setImageBitmap(((MainActivity) getActivity()).cacheManager.getBitmap("key_support"));
        // buttons
        v.findViewById(R.id.buttonYes).setOnClickListener(this);
        v.findViewById(R.id.buttonNo).setOnClickListener(this);
        v.findViewById(R.id.closeButton).setOnClickListener(this);
        return v;
    }

}
