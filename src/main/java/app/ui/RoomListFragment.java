/*
 * Shows the friendly-game room list with a header row and a create-table button. onCreateView
 * inflates the layout, labels the header and attaches a FriendlyRoomListAdapter. Room updates
 * reload the adapter and hide the header and list when no rooms remain, while position changes
 * only refresh rows if that player sits in some friendly room. Tapping a room either reports it as
 * private, opens the joined room or posts its details. Tapping the background returns to the
 * online menu, and detaching unsubscribes from the friendly group.
 */
package app.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import app.ads.audio.Screen;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.Dismissable;
import com.smartfoxserver.v2.entities.data.ISFSArray;

import java.util.Iterator;
import java.util.List;

import sfs2x.client.entities.Room;

public class RoomListFragment extends BaseFragment implements Dismissable, AdapterView.OnItemClickListener, View.OnClickListener, RoomUpdateListener, PositionListener {

    private FriendlyRoomListAdapter roomAdapter;

    /**
     * Hides the room_players view found in contentView and gives the other header cells their
     * titles at the small points size; the dealer title may wrap onto at most two lines.
     */
    private void setupViews() {
        contentView.findViewById(R.id.room_players).setVisibility( View.GONE);
        setupTextView(R.id.room_score, R.string.room_score);
        setupTextView(R.id.room_mode, R.string.room_mode);
        setupTextView(R.id.room_dealer, R.string.room_dealer);
        setupTextView(R.id.room_playerCount, R.string.room_playerCount);
        ((TextView)contentView.findViewById(R.id.heading1).findViewById(R.id.room_dealer)).setSingleLine(false);
        ((TextView)contentView.findViewById(R.id.heading1).findViewById(R.id.room_dealer)).setMaxLines(2);

    }

    private void setupTextView(int resId, int stringRes) {

        TextView textView = (TextView) contentView.findViewById(resId);
        textView.setText(stringRes);
        // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to
        // avoid scaling it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.scored_player_points_size_small));

    }

    @Override
    public void onPositionChanged(int seatId) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        List rooms = activity.sessionManager.client.getRoomListFromGroup("Friendly_Games");
        Iterator iterator = rooms.iterator();

        // Stops at the first room whose "p" array holds an entry with this id and refreshes the
        // list once; if no room seats the player, nothing is redrawn.
        while (iterator.hasNext()) {
            Room room = (Room) iterator.next();
            if (!room.containsVariable("p")) continue;
            ISFSArray array = room.getVariable("p").getSFSArrayValue();
            for (int i = 0; i < array.size(); i++) {
                if (seatId == array.getSFSObject(i).getInt("id").intValue()) {
                    roomAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    public void onRoomUpdated(int roomId) {
        // reload refetches and resorts the rooms, so the count checked next is the new one.
        roomAdapter.reload();
        if (((ListView) contentView.findViewById(R.id.room_list)).getAdapter().getCount() == 0) {
            contentView.findViewById(R.id.heading1).setVisibility( View.GONE);
            contentView.findViewById(R.id.room_list).setVisibility( View.GONE);
        } else {
            contentView.findViewById(R.id.heading1).setVisibility( View.VISIBLE);
            contentView.findViewById(R.id.room_list).setVisibility( View.VISIBLE);
        }
    }

    @Override
    public boolean close() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.showScreen(Screen.ONLINE_MENU);
        return true;
    }

    @Override
    public void onClick(View view) {

        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        activity.feedbackManager.playEffect(R.raw.button_click);

        // The two checks are independent and the click sound plays before either, so every click
        // on this listener is heard even if it neither closes nor opens a table.
        if (view == contentView)
            close();

        if (view.getId() == R.id.create_room)
            activity.navigationManager.pushFragment(new CreateTableFragment());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        enableRelayout();

        contentView = inflater.inflate(R.layout.room_list, container, false);

        contentView.findViewById(R.id.create_room).setOnClickListener(this);

        setupViews();

        MainActivity activity = (MainActivity) getActivity();
        roomAdapter = new FriendlyRoomListAdapter(activity);
        ((ListView) contentView.findViewById(R.id.room_list)).setAdapter(roomAdapter);
        ((ListView) contentView.findViewById(R.id.room_list)).setOnItemClickListener(this);
        contentView.setOnClickListener(this);

        // A freshly inflated layout hides the header and list at once when the group has no rooms;
        // onRoomUpdated shows them again when rooms appear.
        if (((ListView) contentView.findViewById(R.id.room_list)).getAdapter().getCount() == 0) {
            contentView.findViewById(R.id.heading1).setVisibility( View.GONE);
            contentView.findViewById(R.id.room_list).setVisibility( View.GONE);
        }

        // Room name text auto-sizes in 1 px steps from 2 px up to room_status_textSize, unit 0
        // being pixels.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration((TextView) contentView.findViewById(R.id.room_name), 2, getResources().getDimensionPixelSize(R.dimen.room_status_textSize), 1, 0);

        return contentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        // Leaving this screen unsubscribes from the friendly group.
        activity.sessionManager.unsubscribeFriendlyGroup();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {

        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.feedbackManager.playEffect(R.raw.button_click);

        Room room = (Room) adapterView.getAdapter().getItem(index);

        // The "f" check runs first, so a room with a positive "f" shows the private-room message
        // even if already joined. A joined room opens directly, and any other room posts
        // ROOM_DETAILS with the Room.
        if (room.containsVariable("f") && room.getVariable("f").getIntValue().intValue() > 0) {
            activity.navigationManager.postAction(Screen.DIALOG_SHOW_TEXT, getString(R.string.err_room_private));
            return;
        }
        if (room.isJoined()) {
            activity.showScreen(Screen.SHOW_ROOM);
            return;
        }
        activity.navigationManager.postAction(Screen.ROOM_DETAILS, room);
    }

}
