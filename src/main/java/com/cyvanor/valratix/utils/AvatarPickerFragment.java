/*
 * Shows the avatar grid as a dismissable overlay and stores the chosen avatar for the slot given
 * by index. onCreateView computes hasFrame once and hands the same flag to the adapter, so
 * onItemClick can map grid positions back to avatar numbers. Picking an avatar writes it to
 * SaveManager.avatars, sends it through the session for slot 0, refreshes any fragment tagged
 * Settings and removes the picker. Picking the frame cell removes the picker, then shows a locked
 * message, stops, or opens the system document picker.
 */
package com.cyvanor.valratix.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import app.ads.audio.Screen;
import app.bitmap.SaveManager;
import app.bitmap.SettingsFragment;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

public class AvatarPickerFragment extends BaseFragment implements Dismissable, AdapterView.OnItemClickListener, View.OnClickListener {

    private final int index;
    private boolean hasFrame;

    public AvatarPickerFragment(int index) {
        this.index = index;
    }

    public static void openImagePicker(MainActivity activity) {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("image/*");
        // The chooser is started from the activity, so its result goes to the activity with
        // request code 1020, not to this fragment.
        activity.startActivityForResult(Intent.createChooser(intent, null), 1020);
    }

    @Override
    public boolean close() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.navigationManager.removeFragment(this);
            return true;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.feedbackManager.playEffect(R.raw.click);
            close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.avatar_picker, container, false);
        // The frame cell is offered only for slot 0 and only when the session allows private
        // messages; this must be set before the adapter is built so both agree on the extra first
        // cell.
        this.hasFrame = this.index == 0 && ((MainActivity) getActivity()).sessionManager.allowsPrivateMessages;
        ((GridView) rootView.findViewById(R.id.avatars)).setAdapter(new AvatarAdapter((MainActivity) getActivity(), this.hasFrame));
        ((GridView) rootView.findViewById(R.id.avatars)).setOnItemClickListener(this);
        rootView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (!this.hasFrame || position != 0) {
                // The first cell is the frame entry when it is shown
                int avatarId = this.hasFrame ? position - 1 : position;
                // Only slot 0 is sent to the session; other slots are only stored locally.
                if (this.index == 0) {
                    activity.sessionManager.sendAvatar(avatarId);
                }
                SaveManager.avatars[this.index] = avatarId;
                // A settings fragment that is currently added is refreshed so it shows the new
                // avatar at once.
                Fragment fragment = getFragmentManager().findFragmentByTag("Settings");

                if (fragment != null) {
                    ((SettingsFragment) fragment).refreshSettingViews();
                }
                activity.navigationManager.removeFragment(this);
                return;
            }
            activity.navigationManager.removeFragment(this);
            // With a positive triggerFive the frame stays locked until turnCount reaches it; e.g.
            // triggerFive 5 and turnCount 3 shows the locked message filled with 5 and 3.
            if (activity.sessionManager.achievementTracker.triggerFive > 0 && activity.sessionManager.achievementTracker.turnCount < activity.sessionManager.achievementTracker.triggerFive) {
                activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.frame_locked_reason), Integer.valueOf(activity.sessionManager.achievementTracker.triggerFive), Integer.valueOf(activity.sessionManager.achievementTracker.turnCount)));
                return;
            } else if (activity.sessionManager.achievementTracker.triggerFive <= 0 && !activity.sessionManager.tryChangeState(3)) {
                return;
            } else {
                openImagePicker(activity);
                return;
            }
        }
    }
}
