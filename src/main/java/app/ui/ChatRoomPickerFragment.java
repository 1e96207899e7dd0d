/*
 * Shows a popup list of the client's chat rooms from the "Chats" room group so the user can switch
 * the parent ChatFragment to one of them. onCreateView inflates the layout and calls
 * populateRooms, which fills the list, sorts it with RoomNameComparator and sizes the popup once.
 * After that, every global layout pass calls resizePopup again, so the list keeps the title's
 * width and sits just below it. A tapped row records the choice on the session's pending login,
 * removes this picker and asks the parent to show the room.
 */
package app.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;
import com.cyvanor.valratix.utils.FontArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import sfs2x.client.entities.Room;

public class ChatRoomPickerFragment extends BaseFragment
    implements AdapterView.OnItemClickListener, Dismissable, ViewTreeObserver.OnGlobalLayoutListener
{
    /**
     * The chat screen that receives the chosen room through showRoom, and whose title view the
     * popup is sized and aligned against.
     */
    private final ChatFragment parentFragment;
    /**
     * Display names in list order. onItemClick reads it by the tapped position, so it must stay in
     * the same order as the adapter's data.
     */
    private List roomNames;
    private View rootView;

    ChatRoomPickerFragment(ChatFragment parentFragment)
    {
        this.parentFragment = parentFragment;
    }

    private void populateRooms()
    {
        MainActivity activity = (MainActivity)getActivity();

        // The room named "Chat" is skipped below because the public-room title added first stands
        // for it; onItemClick maps that title back to "Chat".
        List<Room> rooms = activity.sessionManager.client.getRoomListFromGroup("Chats");
        roomNames = new ArrayList();
        roomNames.add(getString(R.string.public_room_title));
        for (Room room : rooms)
        {
            if (!room.getName().equals("Chat"))
            {
                roomNames.add(room.getName());
            }
        }

        // Example: the default locale's display language is "English" and the rooms are "Deutsch"
        // and "English". The list [public title, Deutsch, English] then sorts to [English, public
        // title, Deutsch].
        Collections.sort(roomNames, new RoomNameComparator());

        FontArrayAdapter adapter = new FontArrayAdapter(getActivity(), R.layout.room_item, roomNames);
        ((ListView)rootView.findViewById(R.id.catalogList)).setAdapter(adapter);
        // Registered so resizePopup runs again after layout, when the title's width and window
        // position are known. The direct call below covers the state before the first pass.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        resizePopup();
        ((ListView)rootView.findViewById(R.id.catalogList)).setOnItemClickListener(this);
    }

    /**
     * Puts the current locale's display-language name first and the public-room title second.
     * Every other pair is ordered by case-sensitive String.compareTo.
     */
    private class RoomNameComparator implements Comparator<String>
    {
        @Override public int compare(String s1, String s2)
        {
            return compareNames(s1, s2);
        }

        int compareNames(String s1, String s2)
        {
            if (s1.compareTo(s2) == 0)
            {
                return 0;
            }

            // getString needs the fragment to be attached. Any exception here falls through to
            // plain natural ordering.
            try
            {
                // The language name is matched ignoring case, while the final tie-break below is
                // case-sensitive.
                String currentLanguage = Locale.getDefault().getDisplayLanguage();
                if (s1.equalsIgnoreCase(currentLanguage))
                {
                    return -1;
                }
                if (s2.equalsIgnoreCase(currentLanguage))
                {
                    return 1;
                }

                if (s1.equals(getString(R.string.public_room_title)))
                {
                    return -1;
                }
                if (s2.equals(getString(R.string.public_room_title)))
                {
                    return 1;
                }
            }
            catch (Exception ignore) {}

            return s1.compareTo(s2);
        }
    }

    /**
     * Makes the list as wide as its widest row and moves it just under the parent's title. Any
     * exception, for example when views are not there yet, leaves the layout as it was.
     */
    private void resizePopup()
    {
        try
        {
            ListView list = (ListView)rootView.findViewById(R.id.catalogList);
            Adapter adapter = list.getAdapter();

            View item = null;
            // The FrameLayout only serves as the parent argument for getView and is never attached
            // to the window.
            FrameLayout temp = getContext() == null ? null : new FrameLayout(getContext());

            int width = 0;
            for (int i = 0 ; i < adapter.getCount() ; i++)
            {
                // The previous row view is passed back as convertView, so one view can be reused
                // while every row is measured.
                item = adapter.getView(i, item, temp);
                item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                width = Math.max(width, item.getMeasuredWidth());
            }

            width += list.getPaddingLeft() + list.getPaddingRight();

            if (parentFragment.getView() != null)
            {
                // The popup is never narrower than the title text view.
                width = Math.max(width, parentFragment.getView().findViewById(R.id.titleText).getWidth());
            }

            // A copy of the params taken before anything is changed, used below to detect whether
            // the list actually moved or resized.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((FrameLayout.LayoutParams)list.getLayoutParams());
            list.getLayoutParams().width = width;

            // Place the list just below the title.
            if (parentFragment.getView() != null && getActivity() != null)
            {
                int[] parentLocation = new int[2];
                int[] thisLocation = new int[2];

                getActivity().findViewById(R.id.titleText).getLocationInWindow(parentLocation);
                // Both locations are in window coordinates. Subtracting them gives the title's
                // offset inside the top-level layout; this view's padding is also removed because
                // the margins apply inside it.
                getActivity().findViewById(R.id.topLevelLayout).getLocationInWindow(thisLocation);

                ((FrameLayout.LayoutParams) list.getLayoutParams()).gravity = Gravity.LEFT | Gravity.TOP;
                ((FrameLayout.LayoutParams) list.getLayoutParams()).leftMargin =
                        parentLocation[0] - thisLocation[0] - rootView.getPaddingLeft();
                ((FrameLayout.LayoutParams) list.getLayoutParams()).topMargin =
                        parentLocation[1] + parentFragment.getView().findViewById(R.id.titleText).getHeight() -
                        thisLocation[1] - rootView.getPaddingTop();

                FrameLayout.LayoutParams newParams = (FrameLayout.LayoutParams)list.getLayoutParams();
                // Layout is requested only on a real change. This runs from onGlobalLayout, so an
                // unconditional requestLayout would start another layout pass and another callback
                // without end.
                if (params.gravity != newParams.gravity || params.width != newParams.width ||
                        params.leftMargin != newParams.leftMargin || params.topMargin != newParams.topMargin)
                {
                    list.requestLayout();
                }
            }
        }
        catch (Exception ignore) {}
    }

    /**
     * Removes this picker through the navigation manager. Returns true even when no activity is
     * attached.
     */
    @Override public boolean close()
    {
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null)
        {
            activity.navigationManager.removeFragment(this);
        }
        return true;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.chat_room_picker, container, false);
        populateRooms();
        return rootView;
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();
        // Removes the layout listener so it does not keep running after the view is destroyed. The
        // view is detached by now, so the listener is taken off the window's observer.
        requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override public void onGlobalLayout()
    {
        resizePopup();
    }

    @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
        {
            return;
        }

        // The public-room title is only a display string; the room it stands for is named "Chat".
        String roomName = ((String)roomNames.get(i)).equals(getString(R.string.public_room_title)) ?
                "Chat" : (String)roomNames.get(i);

        activity.sessionManager.pendingLogin.title = roomName;
        // titleLevel is set to the number of rows listed, the public-room entry included.
        activity.sessionManager.pendingLogin.titleLevel = roomNames.size();

        activity.navigationManager.removeFragment(this);
        // The picker is removed before the parent switches rooms. A room name is passed together
        // with 0 as the second argument.
        parentFragment.showRoom(roomName, 0);
    }
}
