/*
 * Lists the first fifteen names of the preference language array, plus the label of each dialog
 * the session can currently act on, sorted by name. The chosen entry is sent to the session as a
 * table change. sortOrder maps each visible row back to its code: 0 to 14 for array entries, and
 * 15 plus the dialog index for appended ones. Tapping outside the list closes the picker.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;
import com.cyvanor.valratix.utils.FontArrayAdapter;

import java.util.Arrays;

import app.ads.audio.GameTableFragment;
import app.bitmap.Constants;

public class LanguagePickerFragment extends BaseFragment
    implements Dismissable, AdapterView.OnItemClickListener, View.OnClickListener
{
    private View rootView;
    /**
     * Runs parallel to the displayed names: sortOrder[row] is the code of that row. Codes below 15
     * are array positions; codes from 15 up are 15 plus an index into Constants.DIALOG_IDS.
     */
    private int[] sortOrder;

    private void populateLanguages()
    {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null)
        {
            return;
        }

        String[] languages = new String[15];
        // Exactly 15 names are copied, so the resource array must hold at least 15 entries or
        // arraycopy throws.
        System.arraycopy(getResources().getStringArray(R.array.preference_language_names), 0, languages, 0, 15);
        sortOrder = new int[languages.length];

        for (int i = 0 ; i < sortOrder.length ; i++)
        {
            sortOrder[i] = i;
        }

        for (int i = 0 ; i < Constants.DIALOG_IDS.length ; i++)
        {
            if (activity.sessionManager.canPerformGameAction(i))
            {
                languages = GameTableFragment.appendString(languages, getString(Constants.DIALOG_IDS[i]));
                // Both arrays are appended together, so each name and its code share an index
                // before sorting.
                sortOrder = GameTableFragment.appendInt(sortOrder, i + 15);
            }
        }

        // Insertion sort by name, keeping the order array in step.
        for (int i = 0 ; i < languages.length ; i++)
        {
            int j = 0;
            for ( ; j < i ; j++)
            {
                // j stops at the first earlier name greater than languages[i], or at i if there is
                // none. Names compare with case-sensitive String.compareTo.
                if (languages[i].compareTo(languages[j]) < 0)
                {
                    break;
                }
            }

            String tempLanguage = languages[i];
            System.arraycopy(languages, j, languages, j + 1, i - j);
            // Example: names ["b","a"] with codes [0,1]. At i=1, j=0, so the names become
            // ["a","b"] and the codes [1,0], with the same shift applied to both arrays.
            languages[j] = tempLanguage;

            int tempOrder = sortOrder[i];
            System.arraycopy(sortOrder, j, sortOrder, j + 1, i - j);
            sortOrder[j] = tempOrder;
        }

        FontArrayAdapter adapter = new FontArrayAdapter(getActivity(), R.layout.language_item, Arrays.asList(languages));
        ((ListView)rootView.findViewById(R.id.languagesList)).setAdapter(adapter);
        ((ListView)rootView.findViewById(R.id.languagesList)).setOnItemClickListener(this);
    }

    @Override public boolean close()
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            activity.navigationManager.removeFragment(this);
        }
        return true;
    }

    @Override public void onClick(View view)
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
        {
            return;
        }

        activity.feedbackManager.playEffect(R.raw.click);

        // Only a click on the root view itself closes the picker; taps on list rows go to
        // onItemClick.
        if (view == rootView)
        {
            close();
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.language_picker, container, false);
        rootView.setOnClickListener(this);
        populateLanguages();
        return rootView;
    }

    @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
        {
            return;
        }

        int index = sortOrder[i];
        // Array entries are always sent, while a dialog entry is sent only when its dialog id is
        // not blocked. The picker closes in both cases.
        if (index < 15 || !activity.gameController.isBlocked(Constants.DIALOG_IDS[index - 15]))
        {
            // The flag tells the session whether the index is a dialog index (code minus 15) or an
            // array position.
            activity.sessionManager.sendTableChange(index >= 15, index >= 15 ? (index - 15) : index);
        }

        activity.navigationManager.removeFragment(this);
    }
}
