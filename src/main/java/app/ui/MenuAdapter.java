/*
 * Backs a list of player name buttons with one extra trailing row for adding a player. getCount
 * reports one more than the item list. getView labels each row inside the list with that
 * PlayerRecord's key and shows a remove button, while the last row shows the add-player title and
 * hides the button. Both buttons in every row report to the single listener given at construction,
 * so that listener must tell the views apart.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import app.ads.audio.ScreenNavigator;
import app.valratix.table.PlayerRecord;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

    ArrayList items;

    MainActivity activity;

    View.OnClickListener clickListener;

    public MenuAdapter(MainActivity activity, ArrayList items, View.OnClickListener onClickListener) {
        this.items = items;
        this.activity = activity;
        clickListener = onClickListener;
    }

    @Override
    public int getCount() {
        // An empty item list still yields one row, the add-player row; for example, 2 records give
        // 3 rows.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // No item is exposed, so callers get null for every position, including real records.
        return null;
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
            rowView = inflater.inflate(R.layout.player_list_item, parent, false);
            ((Button) rowView.findViewById(R.id.nametag)).setTypeface(activity.navigationManager.typeface);
            ScreenNavigator.setViewBackground(rowView.findViewById(R.id.remove), activity.cacheManager.createButtonDrawable("key_back"));
        }

        // Listeners are set on every bind, not only at inflation, so recycled rows keep reporting
        // to the same listener.
        rowView.findViewById(R.id.nametag).setOnClickListener(clickListener);
        rowView.findViewById(R.id.remove).setOnClickListener(clickListener);

        if (position < items.size()) {
            ((Button) rowView.findViewById(R.id.nametag)).setText(((PlayerRecord) items.get(position)).key);
            rowView.findViewById(R.id.remove).setVisibility(View.VISIBLE);
        } else {
            // the extra last row adds a player
            ((Button) rowView.findViewById(R.id.nametag)).setText(R.string.addplayer_title);
            rowView.findViewById(R.id.remove).setVisibility(View.GONE);
        }

        return rowView;

    }

}
