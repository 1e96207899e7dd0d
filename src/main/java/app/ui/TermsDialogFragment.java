/*
 * Dialog that shows the policy text with its bracketed phrases turned into links. On confirmation
 * it starts sign-up with the details it was created with. OK dismisses the dialog and then calls
 * the session's signUp, while Cancel only dismisses; both play the click sound first.
 */
package app.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

public class TermsDialogFragment extends com.cyvanor.valratix.utils.BaseDialogFragment implements View.OnClickListener
{
    /**
     * Kept unchanged until OK is pressed, then passed to signUp.
     */
    private final String email;
    private final String playerName;
    private final String password;

    public TermsDialogFragment(String email, String playerName, String password)
    {
        this.email = email;
        this.playerName = playerName;
        this.password = password;
    }

    @Override public void onClick(View view)
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
        {
            return;
        }

        activity.feedbackManager.playEffect(R.raw.click);

        switch (view.getId())
        {
            case R.id.cancelButton:
                dismiss();
                break;
            case R.id.okButton:
                // The dialog is dismissed before sign-up starts.
                dismiss();
                activity.sessionManager.signUp(email, playerName, password);
                break;
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.privacy_dialog, container, false);

        String policyText = getString(R.string.policy);
        String[] links = new String[] {
                "http://games.example/terms.html",
                "http://games.example/policy.html" };

        // Turn each [bracketed] part of the text into a link.
        for (String link : links)
        {
            // Each pass links the first bracket pair still in the text to the next link, in order.
            // With "Read [Terms] and [Privacy]", the first pass links "Terms" to the first address
            // and the second pass links "Privacy" to the second. Pairs beyond the number of links
            // stay plain text, and if there are fewer pairs, the remaining links go unused.
            int index = policyText.indexOf('[');
            if (index >= 0)
            {
                int index2 = policyText.indexOf(']', index);
                if (index2 > 0)
                {
                    // Arguments are passed as text then link, so %2$s fills the href and %1$s the
                    // visible text.
                    String linkText = String.format("<a href=\"%2$s\">%1$s</a>",
                            policyText.substring(index + 1, index2), link);
                    policyText = policyText.substring(0, index) + linkText + policyText.substring(index2 + 1);
                }
            }
        }

        Spanned spanned;

        // From API 24 the overload that takes a mode is used; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            spanned = Html.fromHtml(policyText, Html.FROM_HTML_MODE_LEGACY);
        }
        else
        {
            spanned = Html.fromHtml(policyText);
        }

        ((TextView)rootView.findViewById(R.id.contentText)).setText(spanned);
        ((TextView)rootView.findViewById(R.id.contentText)).setMovementMethod(LinkMovementMethod.getInstance());

        ((Button)rootView.findViewById(R.id.okButton)).setText(R.string.ok);
        ((Button)rootView.findViewById(R.id.cancelButton)).setText(R.string.cancel);

        // Both buttons share onClick, which tells them apart by view id.
        rootView.findViewById(R.id.okButton).setOnClickListener(this);
        rootView.findViewById(R.id.cancelButton).setOnClickListener(this);

        return rootView;
    }
}
