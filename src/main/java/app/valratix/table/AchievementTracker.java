/*
 * Tracks progress toward seven goals kept in parallel arrays, and queues events to show one at a
 * time. Goals 0 to 2 are measured against a counter that addPoints raises by one per call. Goals 3
 * to 6 are measured against points or the player's score. reset must run first, since it creates
 * the reached flags and sets the starting values. addPoints and advanceTurn add goal indices and
 * negative message codes to a sorted set. popEvent removes and shows the smallest, so message
 * codes always come before goal screens.
 */
package app.valratix.table;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import java.util.concurrent.ConcurrentSkipListSet;

import app.ui.ConfirmDialog;
import app.ui.RoomInfoFragment;

public class AchievementTracker {
    private final MainActivity activity;
    private boolean[] reached;
    /**
     * Sorted ascending and free of duplicates, so an event queued twice before popEvent is shown
     * only once.
     */
    private final ConcurrentSkipListSet pending;
    public int highest;
    /**
     * The thresholds, iconIds and adjustable arrays are indexed together, so all three must keep
     * the same length and order.
     */
    private final int[] thresholds = {10, 100, 1000, 50, 70, 90, 100};
    private final int[] iconIds = {R.drawable.medal_bronze, R.drawable.medal_silver, R.drawable.medal_gold, R.drawable.table_small, R.drawable.table_quick, R.drawable.table_classic, R.drawable.table_o};
    private final boolean[] adjustable = {false, false, false, true, true, true, true};
    /**
     * Counter for the non-adjustable goals. reset overwrites it, and addPoints adds one per call
     * whatever points it receives.
     */
    private int baseValue = 5;
    public int turnCount = 0;
    /**
     * Turn numbers at which advanceTurn queues a message. A value of 0 never matches there, since
     * turnCount is at least 1. addPoints queues -2 or -5 only while the matching trigger is still
     * 0.
     */
    public int triggerTwo = 0;
    public int triggerThree = 0;
    public int triggerFour = 0;
    public int triggerFive = 0;

    public AchievementTracker(MainActivity activity) {
        this.activity = activity;
        this.pending = new ConcurrentSkipListSet();
    }

    private int currentValue(int idx) {
        if (this.adjustable[idx]) {
            return (int) this.activity.sessionManager.getPlayerScore(this.activity.sessionManager.getMyUserId());
        }
        return this.baseValue;
    }

    public void advanceTurn() {
        int i = this.turnCount + 1;
        this.turnCount = i;
        if (i > 0) {
            if (i == this.triggerTwo) {
                this.pending.add(-2);
            }
            if (this.turnCount == this.triggerFive) {
                this.pending.add(-5);
            }
            // -4 takes precedence: when the turn matches both triggerFour and triggerThree while
            // waiting for a table, only -4 is queued.
            if (this.turnCount == this.triggerFour && this.activity.sessionManager.isWaitingForTable()) {
                this.pending.add(-4);
            } else if (this.turnCount == this.triggerThree && this.activity.sessionManager.isWaitingForTable()) {
                this.pending.add(-3);
            }
        }
    }

    public int iconFor(int idx) {
        return this.iconIds[idx];
    }

    /**
     * Integer percentage with no cap. A counter of 5 against threshold 10 gives 50, while a
     * counter of 25 gives 250.
     */
    public int percentOf(int idx) {
        return (currentValue(idx) * 100) / this.thresholds[idx];
    }

    public String labelFor(int idx) {
        boolean isAdjustable = this.adjustable[idx];
        // Only goal 2 (threshold 1000, non-adjustable) can get the done label, and it shows the
        // counter itself. Replacing %1$d with %,d adds digit grouping, so 1500 formats as 1,500 in
        // an English locale.
        if (!isAdjustable && this.thresholds[idx] == 1000 && this.baseValue >= 1000) {
            return String.format(this.activity.getString(R.string.achievement_done_label).replace("%1$d", "%,d"), Integer.valueOf(this.baseValue));
        }
        return String.format(this.activity.getString(isAdjustable ? R.string.tracker_progress_fmt : R.string.achievement_locked_label).replace("%1$d", "%,d"), Integer.valueOf(this.thresholds[idx]));
    }

    public String nameFor(int idx) {
        return this.activity.getResources().getStringArray(R.array.progress_labels)[idx];
    }

    public boolean isReached(int idx) {
        return this.reached[idx];
    }

    /**
     * Requires reset to have run, since reached is null until then. A goal fires once: after its
     * flag is set it is skipped, so its index is never queued again. Example: with the counter at
     * 9, a call with points 75 raises the counter to 10, and goals 0, 3 and 4 fire if not yet
     * reached.
     */
    public void addPoints(int points) {
        int val;
        this.baseValue++;
        int i = 0;
        while (true) {
            boolean[] flags = this.reached;
            if (i < flags.length) {
                if (!flags[i]) {
                    if (this.adjustable[i]) {
                        val = points;
                    } else {
                        val = this.baseValue;
                    }
                    if (val >= this.thresholds[i]) {
                        flags[i] = true;
                        this.pending.add(Integer.valueOf(i));
                    }
                }
                i++;
            } else {
                break;
            }
        }
        // Queues -2 only on the call where points first reach minPlayersRequired, because highest
        // still holds the previous maximum here. The -5 check below works the same way with
        // maxPlayersRequired.
        if (this.triggerTwo == 0 && !this.activity.sessionManager.isWaitingForTable() && this.highest < this.activity.sessionManager.minPlayersRequired && points >= this.activity.sessionManager.minPlayersRequired) {
            this.pending.add(-2);
        }
        if (this.triggerFive == 0 && !this.activity.sessionManager.isWaitingForTable() && this.highest < this.activity.sessionManager.maxPlayersRequired && points >= this.activity.sessionManager.maxPlayersRequired) {
            this.pending.add(-5);
        }
        // Updated last, so both crossing checks above compare against the maximum from before this
        // call.
        this.highest = Math.max(this.highest, points);
    }

    /**
     * Recomputes every flag without queuing anything, so goals already met are not shown again.
     * Example: highPoints 75 with progress 150 marks goals 0, 1, 3 and 4 as reached.
     */
    public void reset(int highPoints, int achievementProgress) {
        int val;
        this.baseValue = achievementProgress;
        this.highest = highPoints;
        this.reached = new boolean[this.thresholds.length];
        int i = 0;
        while (true) {
            boolean[] flags = this.reached;
            if (i < flags.length) {
                if (this.adjustable[i]) {
                    val = highPoints;
                } else {
                    val = achievementProgress;
                }
                flags[i] = val >= this.thresholds[i];
                i++;
            } else {
                // Clearing pending drops events queued before the reset. Zeroing the triggers
                // stops advanceTurn from queuing until new turn numbers are set.
                this.pending.clear();
                this.turnCount = 0;
                this.triggerTwo = 0;
                this.triggerThree = 0;
                this.triggerFour = 0;
                this.triggerFive = 0;
                return;
            }
        }
    }

    /**
     * Shows one event per call and does nothing when the set is empty. Codes -2 to -5 open a
     * message dialog; any other value is a goal index and opens RoomInfoFragment for it.
     */
    public void popEvent() {
        ConfirmDialog fragment;
        if (this.pending.isEmpty()) {
            return;
        }
        int info = ((Integer) this.pending.first()).intValue();
        this.pending.remove(Integer.valueOf(info));
        if (info == -2) {
            fragment = new ConfirmDialog(this.activity.getString(R.string.quick_message));
        } else {
            fragment = null;
        }
        if (info == -5) {
            fragment = new ConfirmDialog(this.activity.getString(R.string.good_message));
        }
        if (info == -3) {
            fragment = new ConfirmDialog(this.activity.getString(R.string.obs_message_n));
        }
        if (info == -4) {
            fragment = new ConfirmDialog(this.activity.getString(R.string.no_players_found_n));
        }
        if (fragment != null) {
            this.activity.navigationManager.showDialog(fragment);
        } else {
            this.activity.navigationManager.pushFragment(new RoomInfoFragment(info));
        }
    }

    public int count() {
        return this.thresholds.length;
    }
}
