/*
 * Admin lookup panel. One click handler sends taps on the three buttons to session lookups by
 * display name, by e-mail or by numeric user id, and a tap on the root view closes the fragment.
 * Each lookup reads its edit field fresh on every click. Name and e-mail must pass simple checks
 * before anything is sent.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Locale;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;

/**
 * Player search by name or e-mail; the player-number search is only shown to admins with user id
 * 10 or below.
 */
public class ContactFragment extends BaseFragment
implements View.OnClickListener, Dismissable {

	private View rootView;

	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;

		activity.feedbackManager.playEffect(R.raw.tap);

		// Closing does not return early; the id checks below still run against the same view.
		if (v == rootView)
			close();

		if (v.getId() == R.id.send && isDisplayNameValid())
			activity.sessionManager.adminLookupName(getDisplayName());

		if (v.getId() == R.id.sendEmail && isEmailValid())
			activity.sessionManager.adminLookupByEmail(getEmail());

		if (v.getId() == R.id.ok) {
			// An empty or non-numeric player number is ignored by the catch below rather than sent.
			String s = ((EditText) rootView.findViewById(R.id.edLevel)).getText().toString();
			try {
				activity.sessionManager.adminLookupUserId(Integer.parseInt(s));
			} catch (NumberFormatException e) {
				// input is not a number
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_contact, container, false);

		rootView.findViewById(R.id.send).setOnClickListener(this);
		rootView.findViewById(R.id.sendEmail).setOnClickListener(this);
		rootView.findViewById(R.id.ok).setOnClickListener(this);
		MainActivity activity = (MainActivity) getActivity();
		// A null activity also hides both rows, as does a non-admin session.
		if(activity == null || (!activity.sessionManager.isAdminUser() || activity.sessionManager.getMyUserId() > 10)) {
			rootView.findViewById(R.id.addticket).setVisibility(View.GONE);
			((View)rootView.findViewById(R.id.ok).getParent()).setVisibility(View.GONE);
		}

		rootView.setOnClickListener(this);

		return rootView;
	}

	private boolean isEmailValid() {
		String email = getEmail();
		// This only checks for length of at least 5 and for the presence of '@' and '.', in any
		// order, so "a.b@c" passes.
		return !(email == null || email.length() < 5
				|| !email.contains("@") || !email.contains("."));
	}

	private String getEmail() {
		String txt = ((EditText) rootView.findViewById(R.id.edValue))
				.getText().toString();
		// Newlines become spaces first, so a line break inside the text stays as a space, while
		// leading and trailing ones are removed by trim.
		txt = txt.replace('\n', ' ');
		// Locale.ROOT keeps lower-casing independent of the device language.
		return txt.trim().toLowerCase(Locale.ROOT);
	}

	private String getDisplayName() {
		String txt = ((EditText) rootView.findViewById(R.id.edDisplayName))
				.getText().toString();
		txt = txt.replace('\n', ' ');
		return txt.trim();
	}

	private boolean isDisplayNameValid() {
		String n = getDisplayName();
		// getDisplayName never returns null, so in practice this only rejects a name that is empty
		// after trimming, such as one made only of spaces.
		return !(n == null || n.length() < 1);
	}

	@Override
	public boolean close()
	{
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
			activity.navigationManager.removeFragment(this);
		// This always reports the dismissal as handled, even when the fragment is detached and
		// nothing is removed.
		return true;
	}

}
