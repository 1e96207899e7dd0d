/*
 * Base for the app's dialogs: it removes the title bar, applies the navigation manager's typeface
 * to the dialog's view on each start, and on detach calls onResume on the fragment tagged "GAME"
 * if one is found.
 */
package com.cyvanor.valratix.utils;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyvanor.valratix.MainActivity;

public class BaseDialogFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dialog without a title bar
        setStyle(STYLE_NO_TITLE, 0);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // resume the game fragment behind the dialog
        Fragment mainFragment = getActivity().getSupportFragmentManager().findFragmentByTag("GAME");
        if (mainFragment != null) {
            mainFragment.onResume();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // The cast assumes the host activity is MainActivity; any other host throws
        // ClassCastException here.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.navigationManager.applyTypeface(getView());
    }
    // dismiss without the state-loss check
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }
}
