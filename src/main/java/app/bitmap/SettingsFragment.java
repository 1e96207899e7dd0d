/*
 * Shows and edits the game settings. onCreateView attaches this fragment as listener to the
 * spinners, seek bars and click targets, fills the name fields, then refreshSettingViews copies
 * SaveManager's static values into the views. User changes come back through onItemSelected and
 * onProgressChanged, which write SaveManager at once. Names are read from their fields only in
 * saveNames, on pause or close. Avatar, colour and privacy choices open other screens through
 * MainActivity, and setAvatarImage or refreshSettingViews redraws the views afterwards.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import app.ads.audio.Screen;
import app.ui.VolumeDialog;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.ColorStripAdapter;
import com.cyvanor.valratix.utils.Dismissable;
import com.cyvanor.valratix.utils.SpinnerOptionsAdapter;

/**
 * Settings screen: seat names and avatars, background colour, deck, team colours, play and display
 * options, and the rules of single-player games, all kept in SaveManager's static fields.
 */
public class SettingsFragment extends BaseFragment implements Dismissable, View.OnClickListener,
        AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Index i is seat i in every loop over these arrays; SaveManager.names, SaveManager.avatars
     * and the PlayerNames array are read at the same indexes, so each needs at least four entries.
     */
    private final int[] avatarIds = {R.id.settings_avatar_0, R.id.settings_avatar_1, R.id.settings_avatar_2, R.id.settings_avatar_3};
    private final int[] nameIds = {R.id.settings_name_0, R.id.settings_name_1, R.id.settings_name_2, R.id.settings_name_3};
    /**
     * Yes/no spinners; position 0 means yes, as in the rules panel.
     */
    private final int[] checkIds = {R.id.settings_tap_to_play, R.id.settings_reverse_hand, R.id.settings_show_dealer,
            R.id.settings_dim_cards, R.id.settings_vibrate, R.id.settings_status_bar, R.id.settings_navigation_bar};
    /**
     * The order must match the sliders array in refreshSettingViews, which sets each bar's
     * progress by index.
     */
    private final int[] sliderIds = {R.id.settings_animation_speed, R.id.settings_play_speed, R.id.settings_trick_pause,
            R.id.settings_partner_bidding, R.id.settings_sound_volume};
    // The player's own photo, shown for seat 0 until another avatar is picked for it.
    private Bitmap customAvatar;

    /**
     * Saves the typed names before leaving for the menu; returning true even without an activity
     * reports the back action as handled.
     */
    @Override
    public boolean close() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            saveNames();
            activity.showScreen(Screen.MENU);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        contentView = inflater.inflate(R.layout.fragment_settings, container, false);
        String[] defaultNames = getResources().getStringArray(R.array.PlayerNames);
        for (int i = 0; i < avatarIds.length; i++) {
            contentView.findViewById(avatarIds[i]).setOnClickListener(this);
            ((EditText) contentView.findViewById(nameIds[i])).setHint(defaultNames[i]);
        }
        ((Spinner) contentView.findViewById(R.id.settings_deck)).setAdapter(new ColorStripAdapter(activity));
        ((Spinner) contentView.findViewById(R.id.settings_our_color)).setAdapter(new SpinnerOptionsAdapter(activity));
        ((Spinner) contentView.findViewById(R.id.settings_their_color)).setAdapter(new SpinnerOptionsAdapter(activity));
        ((Spinner) contentView.findViewById(R.id.settings_deck)).setOnItemSelectedListener(this);
        ((Spinner) contentView.findViewById(R.id.settings_our_color)).setOnItemSelectedListener(this);
        ((Spinner) contentView.findViewById(R.id.settings_their_color)).setOnItemSelectedListener(this);
        // Each yes/no spinner gets the check_box items here; which item is selected is set later
        // in refreshSettingViews.
        for (int id : checkIds) {
            setSpinnerItems(id, getResources().getStringArray(R.array.check_box));
        }
        setSpinnerItems(R.id.settings_auto_play, getResources().getStringArray(R.array.settings_auto_play_modes));
        for (int id : sliderIds) {
            ((SeekBar) contentView.findViewById(id)).setOnSeekBarChangeListener(this);
        }
        contentView.findViewById(R.id.settings_background).setOnClickListener(this);
        contentView.findViewById(R.id.settings_privacy).setOnClickListener(this);
        // The privacy item appears only when the consent manager reports that privacy options are
        // required.
        contentView.findViewById(R.id.settings_privacy).setVisibility(
                activity.consentManager.isPrivacyOptionsRequired() ? View.VISIBLE : View.GONE);
        // An empty stored name leaves the field empty, so the hint set above shows that seat's
        // default name.
        for (int i = 0; i < nameIds.length; i++) {
            ((EditText) contentView.findViewById(nameIds[i])).setText(SaveManager.names[i]);
        }
        // Listeners are already attached, so the spinner selections made here may be reported to
        // onItemSelected; they write back the values already saved.
        refreshSettingViews();
        applyBackground();
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The rules panel edits the global rules that single-player games use.
        getChildFragmentManager().beginTransaction().replace(R.id.settings_rules, new OptionsFragment(SaveManager.rules)).commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps text typed before the app leaves the foreground, even when close
        // is never called.
        saveNames();
    }

    /**
     * An empty name is stored as empty, so getPlayerName falls back to the default name.
     */
    private void saveNames() {
        // Without an inflated view there are no name fields to read.
        if (contentView == null) {
            return;
        }
        for (int i = 0; i < nameIds.length; i++) {
            // Trimming stores a name of only spaces as empty as well.
            SaveManager.names[i] = ((EditText) contentView.findViewById(nameIds[i])).getText().toString().trim();
        }
    }

    public void setAvatarImage(Bitmap bitmap) {
        customAvatar = bitmap;
        // Only seat 0 uses customAvatar; the refresh shows the new bitmap at once.
        refreshSettingViews();
    }

    /**
     * Shows the saved settings again, e.g. after an avatar was picked.
     */
    public void refreshSettingViews() {
        MainActivity activity = (MainActivity) getActivity();
        // It can be called from outside, so it first checks that the fragment is attached and its
        // view exists.
        if (activity == null || contentView == null) {
            return;
        }
        for (int i = 0; i < avatarIds.length; i++) {
            // Seat 0 shows customAvatar while it is set; every other case loads the saved avatar
            // by key, e.g. avatars[2] equal to 5 gives "avatar5".
            Bitmap avatar = i == 0 && customAvatar != null ? customAvatar
                    : activity.cacheManager.getBitmap("avatar" + SaveManager.avatars[i]);
            ((ImageView) contentView.findViewById(avatarIds[i])).setImageBitmap(avatar);
        }
        ((Spinner) contentView.findViewById(R.id.settings_deck)).setSelection(SaveManager.deck);
        ((Spinner) contentView.findViewById(R.id.settings_our_color)).setSelection(SaveManager.ourColor);
        ((Spinner) contentView.findViewById(R.id.settings_their_color)).setSelection(SaveManager.theirColor);
        // Entries follow checkIds order; position 0 is yes, so true selects 0 and false selects 1.
        boolean[] checks = {SaveManager.tapToPlay, SaveManager.reverseHand, SaveManager.showDealer, SaveManager.dimCards,
                SaveManager.vibrate, SaveManager.showStatusBar, SaveManager.showNavigationBar};
        for (int i = 0; i < checkIds.length; i++) {
            ((Spinner) contentView.findViewById(checkIds[i])).setSelection(checks[i] ? 0 : 1);
        }
        ((Spinner) contentView.findViewById(R.id.settings_auto_play)).setSelection(SaveManager.autoPlayMode);
        // Entries follow sliderIds order; setProgress reports fromUser false, which
        // onProgressChanged ignores.
        int[] sliders = {SaveManager.animationSpeed, SaveManager.playSpeed, SaveManager.trickSpeed, SaveManager.partnerBidding,
                SaveManager.effectsVolume};
        for (int i = 0; i < sliderIds.length; i++) {
            ((SeekBar) contentView.findViewById(sliderIds[i])).setProgress(sliders[i]);
        }
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.feedbackManager.playEffect(R.raw.click);
        for (int i = 0; i < avatarIds.length; i++) {
            if (v.getId() == avatarIds[i]) {
                // Seat 0's own photo is dropped before choosing, so the avatar picked for it is
                // shown on the next refresh.
                if (i == 0) {
                    customAvatar = null;
                }
                // The request code passes the seat index to the avatar screen.
                activity.showScreenWithCode(Screen.CHOOSE_AVATARS, i);
                return;
            }
        }
        if (v.getId() == R.id.settings_background) {
            activity.showScreen(Screen.PICK_COLOR);
        } else if (v.getId() == R.id.settings_privacy) {
            activity.consentManager.showConsentForm();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // The position serves as an index for deck, colours and auto-play, and as yes or no for
        // the check spinners, where 0 is yes.
        boolean yes = position == 0;
        int viewId = adapter.getId();
        if (viewId == R.id.settings_deck) { SaveManager.deck = position; }
        if (viewId == R.id.settings_our_color) { SaveManager.ourColor = position; }
        if (viewId == R.id.settings_their_color) { SaveManager.theirColor = position; }
        if (viewId == R.id.settings_tap_to_play) { SaveManager.tapToPlay = yes; }
        if (viewId == R.id.settings_reverse_hand) { SaveManager.reverseHand = yes; }
        if (viewId == R.id.settings_show_dealer) { SaveManager.showDealer = yes; }
        if (viewId == R.id.settings_dim_cards) { SaveManager.dimCards = yes; }
        if (viewId == R.id.settings_vibrate) { SaveManager.vibrate = yes; }
        if (viewId == R.id.settings_navigation_bar) { SaveManager.showNavigationBar = yes; }
        if (viewId == R.id.settings_auto_play) { SaveManager.autoPlayMode = position; }
        // The fullscreen flag is reapplied only when the status bar value actually changes, so a
        // selection that repeats the stored value does nothing.
        if (viewId == R.id.settings_status_bar && SaveManager.showStatusBar != yes) {
            SaveManager.showStatusBar = yes;
            activity.navigationManager.applyFullscreenFlag();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapter) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Skips progress set in code by refreshSettingViews, so only a drag by the user writes
        // SaveManager.
        if (!fromUser) {
            return;
        }
        if (seekBar.getId() == R.id.settings_animation_speed) { SaveManager.animationSpeed = progress; }
        if (seekBar.getId() == R.id.settings_play_speed) { SaveManager.playSpeed = progress; }
        if (seekBar.getId() == R.id.settings_trick_pause) { SaveManager.trickSpeed = progress; }
        if (seekBar.getId() == R.id.settings_partner_bidding) { SaveManager.partnerBidding = progress; }
        // The effects volume is stored through VolumeDialog instead of a direct SaveManager field.
        if (seekBar.getId() == R.id.settings_sound_volume) { VolumeDialog.setEffectsVolume(progress); }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
