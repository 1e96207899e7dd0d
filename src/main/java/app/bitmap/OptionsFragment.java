/*
 * Binds a shared RuleSettings object to a screen of spinners. onCreateView inflates the layout
 * once, fills each spinner's choices and calls refreshSpinners, which moves every spinner to the
 * position that matches the current settings. onItemSelected writes a chosen position straight
 * back into the same object. The reset button restores the rule defaults and refreshes the
 * spinners again. In both directions, position 0 of every yes/no spinner means true and position 1
 * means false.
 */
package app.bitmap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;

public class OptionsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Held by reference, not copied, so each selection changes the caller's object at once;
	 * whether it is the same object as SaveManager.rules decides if the loner title row is shown.
	 */
	public RuleSettings settings;
	/**
	 * Spinner position i of points_to_win stands for pointsChoices[i]; refreshSpinners and
	 * onItemSelected both index this array, so its order defines the mapping.
	 */
	public int pointsChoices[] = {5, 7, 9, 10, 11, 15, 21};


	public OptionsFragment(RuleSettings rules) {
		settings = rules;
	}


	@Override
	public boolean shouldFitSystemWindows() { return false; }


	/**
	 * Returns the last index that holds value, or 0 when value is absent, so a pointsToWin of 13
	 * selects the first choice, 5, rather than failing.
	 */
	private int indexOf(int value, int[] values) {
		int index = 0;
		for (int i = 0; i < values.length; i++) {
			if (value == values[i]) {
				index = i;
			}
		}
		return index;
	}


	private String[] toStringArray(int[] values) {
		String[] array = new String[values.length];
		for(int i = 0; i < values.length; i++){
			array[i] = String.format("%d", values[i]);
		}
		return array;
	}


	private boolean usesGlobalSettings() {
		return (settings == SaveManager.rules);
	}


	/**
	 * The inflated view is kept in contentView and reused on later calls; it is first detached
	 * from any previous parent, because a view that still has a parent cannot be added to the new
	 * container.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (contentView != null) {
			if (contentView.getParent() != null) {
				((ViewGroup) contentView.getParent()).removeView(contentView);
			}
			return contentView;
		}
		contentView = inflater.inflate(R.layout.fragment_options, container, false);

		setSpinnerItems(R.id.valratix_hose, getResources().getStringArray(R.array.valratix_hose));
		setSpinnerItems(R.id.screw_the_dealer, getResources().getStringArray(R.array.check_box));
		setSpinnerItems(R.id.allow_renege, getResources().getStringArray(R.array.check_box));
		setSpinnerItems(R.id.stick_the_dealer, getResources().getStringArray(R.array.check_box));
		setSpinnerItems(R.id.hints, getResources().getStringArray(R.array.check_box));
		setSpinnerItems(R.id.loner_choice, getResources().getStringArray(R.array.loner_allowed));

		View button = contentView.findViewById(R.id.reset_button);
		button.setOnClickListener(this);
		refreshSpinners();
		return contentView;
	}



	public void refreshSpinners() {
		// The points choices are rebuilt on every refresh, before the selection below is set.
		setSpinnerItems(R.id.points_to_win, toStringArray(pointsChoices));
		Spinner spinner;

		spinner = contentView.findViewById(R.id.points_to_win);
		spinner.setSelection(indexOf(settings.pointsToWin, pointsChoices));

		spinner = contentView.findViewById(R.id.valratix_hose);
		// The variant is used directly as the position, so its values must stay within the
		// valratix_hose array length.
		spinner.setSelection(settings.variant);

		spinner = contentView.findViewById(R.id.screw_the_dealer);
		spinner.setSelection((settings.screwTheDealer == true) ? 0 : 1);

		spinner = contentView.findViewById(R.id.allow_renege);
		spinner.setSelection((settings.allowRenege == true) ? 0 : 1);

		spinner = contentView.findViewById(R.id.stick_the_dealer);
		spinner.setSelection((settings.stickTheDealer == true) ? 0 : 1);

		spinner = contentView.findViewById(R.id.hints);
		spinner.setSelection((settings.showTips == true) ? 0 : 1);

		spinner = contentView.findViewById(R.id.loner_choice);
		spinner.setSelection((settings.lonerAllowed == true) ? 0 : 1);

		View button;

		// This row is visible only while the global rules object is being edited.
		button = contentView.findViewById(R.id.allow_loner_title);
		button.setVisibility(usesGlobalSettings() ? View.VISIBLE : View.GONE);
	}



	public void onClick(View v) {
		// Returns early when the fragment is no longer attached, because the sound effect needs
		// the activity; the effect plays for any click before the id is checked.
		MainActivity act = (MainActivity) getActivity();
		if (act == null) {
			return;
		}
		act.feedbackManager.playEffect(R.raw.game_yahtzee_reroll);

		switch (v.getId()) {
			case R.id.reset_button:
				settings.resetRules();
				refreshSpinners();
			break;
		}
	}



	@Override
	public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
		// Each branch reverses the mapping in refreshSpinners: the position indexes pointsChoices,
		// is stored as the variant as is, or gives true only at position 0.
		if (adapter.getId() == R.id.points_to_win) { settings.pointsToWin = pointsChoices[position]; }
		if (adapter.getId() == R.id.valratix_hose) { settings.variant = position; }
		if (adapter.getId() == R.id.screw_the_dealer) { settings.screwTheDealer = (position == 0) ? true : false; }
		if (adapter.getId() == R.id.allow_renege) { settings.allowRenege = (position == 0) ? true : false; }
		if (adapter.getId() == R.id.stick_the_dealer) { settings.stickTheDealer = (position == 0) ? true : false; }
		if (adapter.getId() == R.id.hints) { settings.showTips = (position == 0) ? true : false; }
		if (adapter.getId() == R.id.loner_choice) { settings.lonerAllowed = (position == 0) ? true : false; }
	}



	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
