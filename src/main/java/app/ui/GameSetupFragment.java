/*
 * A popup for the player's own account settings: change the nickname, change the password, and set
 * the status, room access, private message, invite and message-permission options through
 * spinners. onCreateView builds the view once, fills each spinner and sets it from sessionManager
 * state. onItemSelected sends each spinner change to the session right away. The two buttons read
 * the text fields, send a nickname or password change and remove the popup. Tapping the root view
 * closes it.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.ads.audio.Screen;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;

public class GameSetupFragment extends BaseFragment implements Dismissable, View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * All three getters turn newlines into spaces and trim, so pasted multi-line text becomes one
     * line.
     */
    private String getNewPassword() {
        return ((EditText) contentView.findViewById(R.id.gameTypeLabel)).getText().toString().replace('\n', ' ').trim();
    }

    private String getNickname() {
        return ((EditText) contentView.findViewById(R.id.gameOptions)).getText().toString().replace('\n', ' ').trim();
    }

    private String getCurrentPassword() {
        return ((EditText) contentView.findViewById(R.id.dealerSeat)).getText().toString().replace('\n', ' ').trim();
    }

    /**
     * A nickname is valid when at least one character is left after trimming; otherwise an error
     * dialog is posted showing the rejected text.
     */
    private boolean isNicknameValid() {
        String inputName = getNickname();
        if (inputName != null && inputName.length() >= 1)
            return true;
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.navigationManager.postAction(Screen.DIALOG_ERROR, String.format(getString(R.string.invalid_game_name), inputName));
        return false;
    }

    /**
     * Removing the fragment is the whole close; it reports true even when the activity is gone.
     */
    @Override
    public boolean close() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.navigationManager.removeFragment(this);
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.feedbackManager.playEffect(R.raw.click);
            // The root view has this listener too, so a tap on it, not on a child control, closes
            // the popup.
            if (v == contentView)
                close();
            if (v.getId() == R.id.createGameButton) {
                if (isNicknameValid()) {
                    // Changing the name needs a set number of finished games; otherwise a message
                    // shows the required count and the current count.
                    if (activity.sessionManager.achievementTracker.turnCount < activity.sessionManager.achievementTracker.triggerTwo) {
                        activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.games_required), activity.sessionManager.achievementTracker.triggerTwo, activity.sessionManager.achievementTracker.turnCount));
                    } else {
                        activity.sessionManager.sendNicknameChange(getNickname());
                        activity.navigationManager.removeFragment(this);
                    }
                }
            }
            // Sends the current and new password, removes the popup and shows the connecting
            // screen; the fields are not checked here.
            if (v.getId() == R.id.joinGameButton) {
                activity.sessionManager.changePassword(getCurrentPassword(), getNewPassword());
                activity.navigationManager.removeFragment(this);
                activity.showScreen(Screen.CONNECTING);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused; it is detached from its old parent first, because a
        // view can belong to only one parent at a time.
        if (contentView != null) {
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            return contentView;
        }

        (contentView = inflater.inflate(R.layout.game_setup_popup, container, false)).findViewById(R.id.createGameButton).setOnClickListener(this);
        contentView.findViewById(R.id.joinGameButton).setOnClickListener(this);
        contentView.setOnClickListener(this);
        // Each spinner is filled from a string array, and the selections below are positions in
        // these arrays.
        setSpinnerItems(R.id.settingsPopup, getResources().getStringArray(R.array.buddy_status_modes));
        setSpinnerItems(R.id.closedIcon, getResources().getStringArray(R.array.game_access_modes));
        setSpinnerItems(R.id.pressedMode, getResources().getStringArray(R.array.social_access_modes));
        setSpinnerItems(R.id.inviteMode, getResources().getStringArray(R.array.social_access_modes));
        setSpinnerItems(R.id.gridView, getResources().getStringArray(R.array.avatar_display_modes));
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            ((TextView) contentView.findViewById(R.id.gameOptions)).setText(activity.sessionManager.getPlayerNickname(activity.sessionManager.getMyUserId()));
            ((Spinner) contentView.findViewById(R.id.settingsPopup)).setSelection(activity.sessionManager.hasBuddyStatus() ? 0 : 1);
            ((Spinner) contentView.findViewById(R.id.closedIcon)).setSelection(activity.sessionManager.roomAccess);
            ((Spinner) contentView.findViewById(R.id.pressedMode)).setSelection(activity.sessionManager.privateMessageMode);
            ((Spinner) contentView.findViewById(R.id.inviteMode)).setSelection(activity.sessionManager.inviteMode);
            ((Spinner) contentView.findViewById(R.id.gridView)).setSelection(activity.sessionManager.allowsPrivateMessages ? 0 : 1);
            // Without invites, the rows holding the room access and private message spinners are
            // hidden.
            if (!activity.sessionManager.allowsInvites) {
                ((View) contentView.findViewById(R.id.closedIcon).getParent()).setVisibility(View.GONE);
                ((View) contentView.findViewById(R.id.pressedMode).getParent()).setVisibility(View.GONE);
            }
        }
        return contentView;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (adapterView.getId() == R.id.settingsPopup) {
                activity.sessionManager.sendStatusFlag(i == 0);
            }
            if (adapterView.getId() == R.id.closedIcon) {
                activity.sessionManager.setRoomAccess(i);
                activity.layoutManager.currentScreen.needsRedraw = true;
            }
            if (adapterView.getId() == R.id.pressedMode) {
                activity.sessionManager.setPrivateMessageMode(i);
                activity.layoutManager.currentScreen.needsRedraw = true;
            }
            if (adapterView.getId() == R.id.inviteMode) {
                activity.sessionManager.setInviteMode(i);
            }
            if (adapterView.getId() == R.id.gridView) {
                activity.sessionManager.sendAllowPrivateMessages(i == 0);
            }
        }
    }

    /**
     * Nothing to do when the selection clears.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
