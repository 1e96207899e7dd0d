/*
 * Lists players by integer id. Each row inflated from user_list_item gets the shared typeface
 * once, and every bind hands the row and the id at its position to the session's avatarBinder,
 * which fills in the row.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import java.util.List;

public class PlayerIdAdapter extends BaseAdapter {

    List ids;

    private final MainActivity activity;

    public PlayerIdAdapter(MainActivity activity, List playerList) {
        this.activity = activity;
        ids = playerList;
    }

    @Override
    public Integer getItem(int index) {
        return (Integer) ids.get(index);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the adapter can be built before any ids exist.
        if (ids == null) return 0;
        return ids.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        if (rowView == null) {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.user_list_item, parent, false);
            ((TextView) rowView.findViewById(R.id.name)).setTypeface(activity.navigationManager.typeface);

        }

        // The Integer from getItem is unboxed here before binding.
        int playerSeat = getItem(position);
        activity.sessionManager.avatarBinder.bind(playerSeat, rowView);

        return rowView;

    }

}
