/*
 * Shows the in-game menu dialog with a scrollable description of the trick and two buttons. Each
 * click plays the button sound and then acts on whether the game controller reports a started
 * game. The end button either leaves the room and shows the after-game online menu, or returns to
 * the main menu. The new-game button either signals leaving the running game or opens the new-game
 * screen.
 */
package app.bitmap;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseDialogFragment;

import app.ads.audio.GameTableFragment;
import app.ads.audio.Screen;

public class MenuDialog extends BaseDialogFragment implements View.OnClickListener {
    @Override public void onClick(View v) {
        MainActivity act = (MainActivity) getActivity();
        // A detached fragment has no activity, so the click is ignored.
        if (act == null) return;
        act.feedbackManager.playEffect(R.raw.button);
        switch (v.getId()) {
            case R.id.endButton: {
                act.showScreen(act.gameController.started ? Screen.ONLINE_MENU_AFTER_GAME : Screen.MENU);
                if (act.gameController.started) act.sessionManager.leaveCurrentRoom();
                dismiss();
                break;
            }
            case R.id.newGameButton: {
                if (act.gameController.started) {
                    // Only the state and the redraw flag change here; no screen switch happens,
                    // unlike with the end button.
                    act.gameController.state = 18;
                    GameTableFragment fragment = act.gameController.getGameFragment();
                    if (fragment != null) fragment.needsRedraw = true;
                    act.gameController.sendLeave();
                } else {
                    act.showScreen(Screen.NEW_GAME);
                }
                dismiss();
                break;
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle b) {
        // Because the dialog is not cancelable and its back button is hidden, it closes only
        // through the dismiss calls of its two buttons.
        setCancelable(false);
        View rootView = inflater.inflate(R.layout.menu, parent, false);
        MainActivity act = (MainActivity) getActivity();
        if (act == null) return rootView;
        ((TextView) rootView.findViewById(R.id.trick)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) rootView.findViewById(R.id.trick)).setText(act.gameController.describeTrick());
        rootView.findViewById(R.id.newGameButton).setOnClickListener(this);
        rootView.findViewById(R.id.endButton).setOnClickListener(this);
        rootView.findViewById(R.id.backButton).setVisibility(View.GONE);
        return rootView;
    }
}
