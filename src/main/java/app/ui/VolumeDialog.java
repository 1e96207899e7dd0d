/*
 * Pause menu with two volume sliders and buttons to resume or quit the game. setupSlider fills
 * each slider from SaveManager and wires it to onProgressChanged, which writes user changes back
 * to SaveManager. When the voice volume crosses zero, it also tells other players. Quit either
 * leaves the room at once or asks the game controller to leave, depending on sitting-out, host and
 * game state.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseDialogFragment;
import app.ads.audio.Screen;
import app.ads.audio.SoundManager;
import app.bitmap.SaveManager;

public class VolumeDialog extends BaseDialogFragment implements OnClickListener, OnSeekBarChangeListener {
    /**
     * Assigned in onCreateView before setupSlider runs, which reads it.
     */
    private View rootView;

    /**
     * Each container holds a SeekBar seek and a TextView pu. Progress is set before the listener
     * is attached, so the initial value never reaches onProgressChanged.
     */
    private void setupSlider(final int containerId, final int value) {
        ((SeekBar) rootView.findViewById(containerId).findViewById(R.id.seek)).setProgress(value);
        ((SeekBar) rootView.findViewById(containerId).findViewById(R.id.seek)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(containerId).findViewById(R.id.pu)).setText(String.format("%d", value));
    }

    @Override
    public void onClick(final View v) {
        // play sound
        final MainActivity act = (MainActivity) getActivity();
        if (act == null) {
            return;
        }
        if (v.getId() == R.id.btn_resume) {
            act.feedbackManager.playEffect(R.raw.pop_high);
            dismiss();
        }
        // Checked separately from resume. A quit first closes the controller's dialogs and then
        // takes one of two paths.
        if (v.getId() == R.id.btn_quit) {
            act.feedbackManager.playEffect(R.raw.pop_high);
            act.gameController.dismissDialogs();
            // A player sitting out leaves the room directly and returns to the after-game menu.
            if (act.gameController.isSittingOut()) {
                // disconnect from any game
                act.sessionManager.leaveCurrentRoom();
                act.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
                dismiss();
            } else {
                boolean host = act.gameController.isHost();
                if (!host) {
                    // Non-hosts announce a plain leave (reason 0) and mark seat 0 as gone
                    // before either quit path.
                    act.gameController.sendBid(0);
                    act.gameController.lastAction = 0;
                }
                // && binds tighter than ||, so state 19 leaves directly for anyone and state 18
                // only for the host. Every other case goes through sendLeave instead.
                if (act.gameController.state == 19 || act.gameController.state == 18 && host) {
                    // disconnect from any game
                    act.sessionManager.leaveCurrentRoom();
                    act.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
                } else {
                    act.gameController.sendLeave();
                }
                dismiss();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.volume_dialog, container, false);
        rootView.findViewById(R.id.btn_resume).setOnClickListener(this);
        rootView.findViewById(R.id.btn_quit).setOnClickListener(this);
        setupSlider(R.id.pause, SaveManager.effectsVolume);
        setupSlider(R.id.limit, SaveManager.voiceVolume);
        final MainActivity act = (MainActivity) getActivity();
        // roomAccess 2 hides the second slider, the one bound to SaveManager.voiceVolume.
        if (act != null && act.sessionManager.roomAccess == 2) {
            rootView.findViewById(R.id.limit).setVisibility(View.GONE);
        }
        return rootView;
    }

    /** Sets the effects volume, and the ads' volume with it. */
    public static void setEffectsVolume(final int progress) {
        SaveManager.effectsVolume = progress;
        try {
            // The stored value is set first, so if the ads volume call fails, the exception is
            // swallowed and the new setting is kept.
            MobileAds.setAppVolume(SoundManager.toVolume(progress));
        } catch (final Exception e) {
        }
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Progress changes made from code are ignored.
        if (fromUser) {
            // Records whether voiceVolume was above zero before this change, for comparison after
            // it.
            final boolean isLimited = SaveManager.voiceVolume > 0;
            // The slider's grandparent is the container passed to setupSlider, which tells which
            // setting moves; its parent holds the pu label.
            switch (((ViewGroup) seekBar.getParent().getParent()).getId()) {
                case R.id.pause:
                    setEffectsVolume(progress);
                    break;
                case R.id.limit:
                    SaveManager.voiceVolume = progress;
                    break;
            }
            ((TextView) ((ViewGroup) seekBar.getParent()).findViewById(R.id.pu)).setText(String.format("%d", progress));
            // update settings if changed
            final boolean isNowLimited = SaveManager.voiceVolume > 0;
            // Only a crossing of zero counts: 0 → 3 or 3 → 0 notifies, 3 → 5 does not. Nothing is
            // sent before the game has started.
            if (isLimited != isNowLimited) {
                final MainActivity act = (MainActivity) getActivity();
                if (act == null) {
                    return;
                }
                // let other players know of change
                if (act.gameController.started) {
                    act.sessionManager.sendSpectateState();
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
