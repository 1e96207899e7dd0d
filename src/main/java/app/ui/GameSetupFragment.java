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

    private String getNickname() {
        return ((EditText) rootView.findViewById(R.id.gameTypeLabel)).getText().toString().replace('\n', ' ').trim();
    }

    private String getGameName() {
        return ((EditText) rootView.findViewById(R.id.gameOptions)).getText().toString().replace('\n', ' ').trim();
    }

    private String getServerAddress() {
        return ((EditText) rootView.findViewById(R.id.dealerSeat)).getText().toString().replace('\n', ' ').trim();
    }

    private boolean isGameNameValid() {
        String inputName = getGameName();
        // A name made only of spaces or newlines is trimmed to empty and rejected.
        if (inputName != null && inputName.length() >= 1)
            return true;
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.navigationManager.showDialog(Screen.DIALOG_ERROR, String.format(getString(R.string.invalid_game_name), inputName));
        return false;
    }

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
            activity.feedbackManager.playSound(R.raw.click);
            if (v == rootView)
                close();
            if (v.getId() == R.id.createGameButton) {
                if (isGameNameValid()) {
                    // Creating a game needs a set number of finished turns; otherwise a message
                    // shows the required count and the current count.
                    if (activity.sessionManager.chatSettings.turnCount < activity.sessionManager.chatSettings.triggerTwo) {
                        activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.games_required), activity.sessionManager.chatSettings.triggerTwo, activity.sessionManager.chatSettings.turnCount));
                    } else {
                        activity.sessionManager.createGame(getGameName());
                        activity.navigationManager.removeFragment(this);
                    }
                }
            }
            if (v.getId() == R.id.joinGameButton) {
                activity.sessionManager.joinGame(getServerAddress(), getNickname());
                activity.navigationManager.removeFragment(this);
                activity.showScreen(Screen.CONNECTING);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across creations; it is detached from any old parent first, because a
        // view can have only one parent.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }

        (rootView = inflater.inflate(R.layout.game_setup_popup, container, false)).findViewById(R.id.createGameButton).setOnClickListener(this);
        rootView.findViewById(R.id.joinGameButton).setOnClickListener(this);
        rootView.setOnClickListener(this);
        setupSpinner(R.id.settingsPopup, getResources().getStringArray(R.array.buddy_status_modes));
        setupSpinner(R.id.closedIcon, getResources().getStringArray(R.array.game_access_modes));
        setupSpinner(R.id.pressedMode, getResources().getStringArray(R.array.social_access_modes));
        setupSpinner(R.id.inviteMode, getResources().getStringArray(R.array.social_access_modes));
        setupSpinner(R.id.gridView, getResources().getStringArray(R.array.avatar_display_modes));
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            ((TextView) rootView.findViewById(R.id.gameOptions)).setText(activity.sessionManager.getPlayerNickname(activity.sessionManager.getMyUserId()));
            ((Spinner) rootView.findViewById(R.id.settingsPopup)).setSelection(activity.sessionManager.hasBuddyStatus() ? 0 : 1);
            ((Spinner) rootView.findViewById(R.id.closedIcon)).setSelection(activity.sessionManager.roomAccess);
            ((Spinner) rootView.findViewById(R.id.pressedMode)).setSelection(activity.sessionManager.privateMessageMode);
            ((Spinner) rootView.findViewById(R.id.inviteMode)).setSelection(activity.sessionManager.inviteMode);
            ((Spinner) rootView.findViewById(R.id.gridView)).setSelection(activity.sessionManager.allowsPrivateMessages ? 0 : 1);
            // Without invites the room-access and private-message rows are hidden as whole rows.
            if (!activity.sessionManager.allowsInvites) {
                ((View) rootView.findViewById(R.id.closedIcon).getParent()).setVisibility(View.GONE);
                ((View) rootView.findViewById(R.id.pressedMode).getParent()).setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (adapterView.getId() == R.id.settingsPopup) {
                activity.sessionManager.setBuddyStatus(i == 0);
            }
            if (adapterView.getId() == R.id.closedIcon) {
                activity.sessionManager.setRoomAccess(i);
                // Room access and private-message mode change what the table shows, so it is
                // redrawn.
                activity.layoutManager.tableFragment.needsRedraw = true;
            }
            if (adapterView.getId() == R.id.pressedMode) {
                activity.sessionManager.setPrivateMessageMode(i);
                activity.layoutManager.tableFragment.needsRedraw = true;
            }
            if (adapterView.getId() == R.id.inviteMode) {
                activity.sessionManager.setInviteMode(i);
            }
            if (adapterView.getId() == R.id.gridView) {
                activity.sessionManager.setAllowsPrivateMessages(i == 0);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
