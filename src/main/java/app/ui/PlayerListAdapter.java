/*
 * Feeds a list with one card per entry of the session's AchievementTracker. A list position is
 * used directly as the tracker key, and getView fills each card with that key's name, label,
 * percentage text, progress bar and icon. Cards for unreached entries have a nearly transparent
 * icon, hide the name and show full_card_button instead.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import app.ads.audio.ScreenNavigator;
import app.valratix.table.AchievementTracker;

import java.text.NumberFormat;

public class PlayerListAdapter extends BaseAdapter {
    private final MainActivity context;
    private final AchievementTracker achievements;

    public PlayerListAdapter(MainActivity ctx) {
        context = ctx;
        achievements = ctx.sessionManager.achievementTracker;
    }

    @Override
    public Integer getItem(int id) {
        return id;
    }

    @Override
    public int getCount() {
        return achievements.count();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View view, ViewGroup container) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflation and applyTypeface run only for new views; a recycled view already has the
            // typeface and only has its contents rewritten.
            view = inflater.inflate(R.layout.inventory_card, container, false);
            context.navigationManager.applyTypeface(view);
        }
        int keyId = getItem(pos);
        ((TextView) view.findViewById(R.id.turn_label_text)).setText(achievements.nameFor(keyId));
        ((TextView) view.findViewById(R.id.characters_label_text)).setText(achievements.labelFor(keyId));
        // percentOf is divided by 100.0 because the percent formatter multiplies by 100: 37
        // becomes 0.37, shown as "37%" with no decimals.
        NumberFormat nf = NumberFormat.getPercentInstance();
        nf.setMaximumFractionDigits(0);
        ((TextView) view.findViewById(R.id.full_card_layout)).setText(
                nf.format(achievements.percentOf(keyId) / 100.0));
        // A nonzero value is squeezed into 5..95 with integer division, so any progress stays
        // visible: 37 gives 37*90/100 = 33, plus 5 = 38; 100 gives 95; 0 stays 0.
        int widthPercent = (achievements.percentOf(keyId) > 0 ?
                ((achievements.percentOf(keyId) * 90 / 100) + 5) : 0);
        ((ProgressBar) view.findViewById(R.id.ui_progress_bar_widget)).setProgress(widthPercent);
        ((ImageView) view.findViewById(R.id.character_avatar_badge)).setImageResource(
                achievements.iconFor(keyId));
        // 0.05 nearly hides the icon of an entry that is not reached.
        ScreenNavigator.setViewAlpha(view.findViewById(R.id.character_avatar_badge), achievements.isReached(keyId) ?
                1.0F : 0.05F);
        view.findViewById(R.id.turn_label_text).setVisibility(achievements.isReached(keyId) ?
                View.VISIBLE : View.GONE);
        // This button shows exactly when the name above is hidden.
        view.findViewById(R.id.full_card_button).setVisibility(achievements.isReached(keyId) ?
                View.GONE : View.VISIBLE);
        return view;
    }
}
