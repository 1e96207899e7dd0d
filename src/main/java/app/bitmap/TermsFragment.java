/*
 * Shows the greeting, privacy and age notices, then appends a consent text that links to the terms
 * and policy pages, rendered as HTML with tappable links. Closing always returns to the main menu.
 */
package app.bitmap;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;
import com.cyvanor.valratix.utils.TextUtils;

import app.ads.audio.Screen;

public class TermsFragment extends BaseFragment implements Dismissable {
    @Override public boolean close() {
        MainActivity act = (MainActivity) getActivity();
        // Reports true even when there is no activity to switch screens.
        if (act != null) act.showScreen(Screen.MENU);
        return true;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle b) {
        View rootView = inflater.inflate(R.layout.terms, parent, false);
        ((TextView) rootView.findViewById(R.id.trick)).setText(TextUtils.localizeDigits(getString(R.string.greeting) + "\n\n" + getString(R.string.privacy_sentence) + "\n\n" + getString(R.string.coppa_warning)));
        // Walks down through the last child at each level to the deepest last view. The layout
        // must end in a TextView for the cast below to work.
        View child = rootView;
        while (child instanceof ViewGroup) child = ((ViewGroup) child).getChildAt(((ViewGroup) child).getChildCount() - 1);
        TextView tvLegal = (TextView) child;
        // Newlines become <br/> because HTML parsing would otherwise collapse them into spaces.
        String htmlString = (tvLegal.getText() + "\n\n" + getString(R.string.consent, "http://cardgames.example/terms.html", "http://cardgames.example/policy.html")).replaceAll("\n", "<br/>");
        // Android N and later take the flag argument; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvLegal.setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvLegal.setText(Html.fromHtml(htmlString));
        }
        tvLegal.setMovementMethod(LinkMovementMethod.getInstance());
        return rootView;
    }
}
