/*
 * Moves one inflated layout through four login states by toggling visibility. Every button, each
 * row control and the root view share one onClick handler, which branches on the tapped view id
 * and the step flags: it either advances to the next form or checks the fields and submits them to
 * the session manager. close steps back one state per call before leaving for the main menu. The
 * inflated view is kept across onCreateView calls, so form state and typed text survive a
 * re-attach.
 */
package app.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import app.ads.audio.Screen;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;

/**
 * Login screen that switches among a saved-account list, a choice form, a sign-in form and a
 * sign-up form by toggling view visibility; choiceFormShowing and firstStep record which step is
 * showing.
 */
public class LoginFragment extends BaseFragment implements OnClickListener, Dismissable {
	
	private View rootView;
	private boolean choiceFormShowing;
	private boolean firstStep = true;

	/**
	 * Newlines become spaces and the ends are trimmed, so a box holding only whitespace yields an
	 * empty string.
	 */
	private String getSignUpPassword(){
		return ((EditText)rootView.findViewById(R.id.textbox_choose_password)).getText().toString().replace('\n', ' ').trim();		
	}
	
	/**
	 * getPlayerName trims and never returns null, so this fails only for a blank name; the error
	 * dialog is posted only while an activity is attached, and false is returned either way.
	 */
	private boolean isNameValid() {
		String name = getPlayerName();
		if (name == null || name.length() < 1) {
			MainActivity main = (MainActivity)getActivity();
			if (main != null) main.navigationManager.postAction(Screen.DIALOG_ERROR, 
					String.format(getString(R.string.must_have_a_name), name));
			return false;
		}
		return true;
	}

	private boolean isPasswordValid() {		
		return true;
	}

	/**
	 * Finds the fragment by its tag and returns it to the sign-in form; if no fragment has that
	 * tag, nothing happens.
	 */
	public static void resetLoginScreen(MainActivity activity){
		LoginFragment screen = (LoginFragment)activity.navigationManager.findFragment("LOGIN SCREEN");
		if (screen != null) screen.showSignInForm();
	}
	
	/**
	 * Hides the saved-account list and shows the three entry choices with every input field
	 * hidden; choiceFormShowing becomes true so the next button tap opens a form instead of submitting.
	 */
	private void showChoiceForm(){
		rootView.findViewById(R.id.list).setVisibility(View.GONE);
		rootView.findViewById(R.id.button_email_sign_in).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.button_not_registered).setVisibility(View.VISIBLE);
		
		rootView.findViewById(R.id.button).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.button_already_chose_password).setVisibility(View.GONE);
				
		rootView.findViewById(R.id.button_forgot_password).setVisibility(View.GONE);
		rootView.findViewById(R.id.text_view_privacy_policy).setVisibility(View.GONE);
		
		setEmailFieldVisible(false);
		setNameFieldVisible(false);
		setSignUpPasswordVisible(false);
		setLoginPasswordVisible(false);
				
		choiceFormShowing = true;
	}
	
	private void setLoginPasswordVisible(boolean visible) {
		rootView.findViewById(R.id.caption_enter_password).setVisibility(visible ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.textbox_enter_password).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setEmailFieldVisible(boolean visible) {
		rootView.findViewById(R.id.caption_enter_email_option_two).setVisibility(visible ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.textbox_enter_email_option_two).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	private void setNameFieldVisible(boolean visible) {
		rootView.findViewById(R.id.caption_choose_a_name).setVisibility(visible ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.textbox_choose_a_name).setVisibility(visible ? View.VISIBLE : View.GONE);	
	}
	private void setSignUpPasswordVisible(boolean visible){
		rootView.findViewById(R.id.caption_choose_password).setVisibility(visible ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.textbox_choose_password).setVisibility(visible ? View.VISIBLE : View.GONE);		
	}

	private boolean isEmailValid() {
		String email = getEmail();
		if (email == null || email.length() < 5 || !email.contains("@") || !email.contains(".")) {
			MainActivity main = (MainActivity)getActivity();
			if (main != null) main.navigationManager.postAction(Screen.DIALOG_ERROR, 
					String.format(getString(R.string.valid_email_required), email));
			return false;
		}
		return true;
	}
	
	private String getLoginPassword(){
		return ((EditText)rootView.findViewById(R.id.textbox_enter_password)).getText().toString().replace('\n', ' ').trim();		
	}
	/**
	 * Lower-casing with Locale.ROOT keeps the result independent of the device language; inner
	 * spaces are kept here and are removed only by the sign-up and password-login submissions.
	 */
	private String getEmail(){
		return ((EditText)rootView.findViewById(R.id.textbox_enter_email_option_two)).getText().toString().replace('\n', ' ').trim().toLowerCase(Locale.ROOT);		
	}

	private String getPlayerName() {
		return ((EditText)rootView.findViewById(R.id.textbox_choose_a_name)).getText().toString().replace('\n', ' ').trim();
	}
	
	/**
	 * A count below 2 leaves only the trailing create row, so the choice form replaces the empty
	 * list.
	 */
	public void refreshAccountList() {
		BaseAdapter adapter;
		ListView list = (ListView)rootView.findViewById(R.id.list);
		adapter = (BaseAdapter)(list.getAdapter());
		adapter.notifyDataSetChanged();
		if ( list.getAdapter().getCount() < 2 ) showChoiceForm();
	}

	/**
	 * Resetting firstStep makes the next visit to the choice form try the saved credential again.
	 * This form leaves the email sign-in button visible and shows the password-reset button.
	 */
	public void showSignInForm() {
		firstStep = true;
		setEmailFieldVisible(true);
		setSignUpPasswordVisible(true);
		rootView.findViewById(R.id.button_not_registered).setVisibility(View.GONE);
		rootView.findViewById(R.id.button).setVisibility(View.GONE);
		rootView.findViewById(R.id.button_already_chose_password).setVisibility(View.VISIBLE);
		choiceFormShowing = false;
	}

	/**
	 * A form goes back to the choice form. The choice form goes back to the account list when at
	 * least one saved account exists. Any other state leaves for the main menu. The event is
	 * always reported as handled.
	 */
	@Override
	public boolean close() {
		if (rootView.findViewById(R.id.list).getVisibility() == View.GONE) {			
			if (!choiceFormShowing ) {
				showChoiceForm();
				return true;
			} else {
				// Same rule as in refreshAccountList: 2 or more rows means at least one saved
				// account besides the trailing create row.
				if (((ListView)rootView.findViewById(R.id.list)).getCount() >= 2) {
					rootView.findViewById(R.id.list).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.button_email_sign_in).setVisibility(View.GONE);
					rootView.findViewById(R.id.button_not_registered).setVisibility(View.GONE);			
					rootView.findViewById(R.id.button_forgot_password).setVisibility(View.GONE);
					rootView.findViewById(R.id.button_already_chose_password).setVisibility(View.GONE);
					rootView.findViewById(R.id.button).setVisibility(View.GONE);
					rootView.findViewById(R.id.text_view_privacy_policy).setVisibility(View.GONE);
					return true;
				}
			}
		}
		MainActivity main = (MainActivity)getActivity();
		if (main != null) main.showScreen(Screen.MENU);
		return true;
	}

	/**
	 * The id checks are separate ifs rather than an else chain, but each view matches at most one
	 * of them; a tap that reaches the root view acts as back.
	 */
	@Override
	public void onClick(View view) {		
		MainActivity main = (MainActivity)getActivity();
		if (main == null) return;
		main.feedbackManager.playEffect(R.raw.menu_touch);		
		if (view == rootView) {
			close();
			return;
		}

		ListView list = (ListView)rootView.findViewById(R.id.list);
		// The row index comes from the tapped view's parent, so it means something only for
		// nametag and remove, which sit inside list rows.
		int position = list.getPositionForView((View)(view.getParent()));
				
		if (view.getId() == R.id.nametag) {
			if (position == list.getAdapter().getCount() - 1) 
				showChoiceForm();
			else main.sessionManager.loginWithProfile(position);
		}
		if (view.getId() == R.id.remove) {
			main.navigationManager.postAction(Screen.DIALOG_DELETE_ACCOUNT, main.sessionManager.accountStore.getProfile(position));
		}
		if (view.getId() == R.id.button_email_sign_in) {
			if (choiceFormShowing) {
				// In the choice form the first tap tries the stored credential and clears
				// firstStep; the next tap opens the sign-in form, which sets firstStep back to
				// true.
				if(firstStep){
					main.sessionManager.accountStore.signInWithSavedCredential();
					firstStep = false;
				}
				else showSignInForm();
			}
			else if (isEmailValid() && isPasswordValid()) {				
				// The password is read from the choose-password box, the one showSignInForm
				// reveals, and the address keeps any inner spaces.
				main.sessionManager.loginWithEmail(getEmail(), getSignUpPassword());
			}
		}
		
		// The first tap opens the sign-up form with the forgot-password and privacy-policy views;
		// the next tap, with a valid email and name, opens the terms dialog with all spaces
		// removed from the address.
		if (view.getId() == R.id.button_not_registered) {
			if (choiceFormShowing) {
				main.sessionManager.accountStore.onRefresh();
				setEmailFieldVisible(true);
				setNameFieldVisible(true);
				setSignUpPasswordVisible(true);
				rootView.findViewById(R.id.button_email_sign_in).setVisibility(View.GONE);
				rootView.findViewById(R.id.button_already_chose_password).setVisibility(View.GONE);
				rootView.findViewById(R.id.button).setVisibility(View.GONE);
				rootView.findViewById(R.id.button_forgot_password).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.text_view_privacy_policy).setVisibility(View.VISIBLE);
				choiceFormShowing = false;	
				
			}
			else if (isEmailValid() && isNameValid() && isPasswordValid()) {							
				main.navigationManager.showDialog(new TermsDialogFragment(getEmail().replaceAll(" ", ""), 
					getPlayerName(), getSignUpPassword()));	
			}
		}
		
		// The first tap reveals the email and login-password boxes; the next tap checks only the
		// email.
		if (view.getId() == R.id.button) {
			if (choiceFormShowing) {
				main.sessionManager.accountStore.onRefresh();
				setEmailFieldVisible(true);
				setLoginPasswordVisible(true);
				rootView.findViewById(R.id.button_email_sign_in).setVisibility(View.GONE);
				rootView.findViewById(R.id.button_not_registered).setVisibility(View.GONE);
				choiceFormShowing = false;
			}
			else if (isEmailValid()) { 
				main.sessionManager.loginWithEmail(getEmail().replaceAll(" ", ""), getLoginPassword());				
			}			
		}
		
		// Requests a password reset for the entered address once it passes the email check.
		if (view.getId() == R.id.button_already_chose_password) {
			if(isEmailValid()) main.sessionManager.requestPasswordReset(getEmail());		
		}	
	}
	 
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so a kept rootView is detached from its old container
		// before being returned; the setup below therefore runs once.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup)rootView.getParent();
			if (parent != null) parent.removeView(rootView);
			return rootView;
		}
		
		rootView = inflater.inflate(R.layout.main_menu_screen, container, false);
		MainActivity main =(MainActivity)getActivity();
		ListView list = (ListView)rootView.findViewById(R.id.list);
		list.setAdapter(new MenuAdapter(main, main.sessionManager.accountStore.profiles, this));

		rootView.findViewById(R.id.button_email_sign_in).setOnClickListener(this);
		rootView.findViewById(R.id.button_not_registered).setOnClickListener(this);
		rootView.findViewById(R.id.button).setOnClickListener(this);
		rootView.findViewById(R.id.button_already_chose_password).setOnClickListener(this);

        String html = getString(R.string.privacy_policy);

		final String[] urlToOpen = new String[] { "http://studio.example/policy.html" };

        // Replace [Some text] with a clickable link
        int startToken = html.indexOf('[');
        // Only the first '[' and the first ']' after it are used: 'Read [our policy] here' becomes
        // 'Read ', then a link labelled 'our policy', then ' here'. Without a closing bracket the
        // text stays unchanged.
        if (startToken >= 0) {
            int endToken = html.indexOf(']', startToken);
            if (endToken > 0) {
                String before = html.substring(0, startToken);
                String between = html.substring(startToken + 1, endToken);
                String after = html.substring(endToken + 1);

                html = before + String.format("<a href=\"%2$s\">%1$s</a>", between, urlToOpen[0]) + after;
            }
        }

        // From Android N the overload that takes a mode flag is used; LinkMovementMethod is needed
        // for the anchor to respond to taps.
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) :
        	Html.fromHtml(html);
        ((TextView)(rootView.findViewById(R.id.text_view_privacy_policy))).setText(spanned);
        ((TextView)(rootView.findViewById(R.id.text_view_privacy_policy))).setMovementMethod(LinkMovementMethod.getInstance());
		
		rootView.setOnClickListener(this);
					
		// With no saved account the screen opens directly on the choice form.
		if (main.sessionManager.accountStore.getCount() == 0)   showChoiceForm();

		return rootView;
	} 

}
