/*
 * Holds one set of game statistics counters and turns it into a table of display strings, and its
 * static methods manage three such sets kept on the activity (offline, friendly and rated) plus a
 * shared `selected` index that `current` uses to pick one. `createAll` must run before `saveAll`,
 * `loadAll` or `reset`, since those call into the three activity fields. `saveAll` and `loadAll`
 * stream the sets through `writeTo` and `readFrom` in one fixed order. `readFrom` uses
 * `SaveManager.version` to decide which fields are present and how to adjust old values.
 * `buildTable` reads the counters, formats ratios and percentages, and appends label-first rows
 * whose count depends on the set and on the current rules.
 */
package app.bitmap;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import app.ads.audio.BaseGameHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class GameStats extends BaseGameHelper
{
	/**
	 * Static and shared by all instances: 1 means friendly, 2 means rated, and any other value
	 * means offline, as `current` reads it. `createAll` and `reset` set it back to 0, and it is
	 * saved after the three sets.
	 */
	public static int selected = 0;

	/**
	 * Calls `initFields(null)` so every array is allocated and `games` starts at 0. Without it,
	 * `buildTable` would dereference null arrays such as `bestGame`.
	 */
	public GameStats(MainActivity act)
	{
		super(act);
		initFields(null);
	}

	/**
	 * Order here (offline, friendly, rated, then selected) must match loadAll.
	 */
	public static void saveAll(MainActivity activity, DataOutputStream dos) throws IOException
	{
		activity.offlineStats.writeTo(dos);
		activity.friendlyStats.writeTo(dos);
		activity.ratedStats.writeTo(dos);
		// Written last, so `loadAll` must read it only after the rated set.
		dos.writeInt(selected);
	}

	public static void reset(MainActivity activity)
	{
		// With `selected` at 0, `current` returns the offline set after a reset.
		selected = 0;
		// Only the offline set is passed the game controller, so only it can start with games at 1.
		activity.offlineStats.initFields(activity.mainGameController);
		activity.friendlyStats.initFields(null);
		activity.ratedStats.initFields(null);
	}

	/**
	 * Any selected value other than 1 or 2, including out-of-range ones read from a save, falls
	 * back to offlineStats.
	 */
	public static GameStats current(MainActivity activity)
	{
		if (selected == 1)
			return activity.friendlyStats;
		else if (selected == 2)
			return activity.ratedStats;
		return activity.offlineStats;
	}

	/**
	 * Scalar totals for the whole set; `buildTable` uses `games`, `gamesFinished`, `hands` and
	 * `calledHands` as divisors for most of its ratios.
	 */
	public int games;
	public int gamesFinished;
	public int gamesWon;
	public int margins;
	/**
	 * `bestGame` and `worstGame` are two-element pairs. `buildTable` shows "---" for a pair when
	 * both entries are 0, which is the state `initFields` leaves them in.
	 */
	public int[] bestGame;
	public int[] worstGame;
	public int hands;
	public int calledHands;
	public int madeHands;
	public int takeBackHands;
	public int rounds;
	/**
	 * Per-seat counters indexed by seat 0 to 3, allocated with length 4 by `initFields`.
	 * `buildTable` loops over four seats, so arrays read from a stream need at least four entries.
	 */
	public int[] calls;
	public int[] callsMade;
	public int[] marches;
	public int[] alones;
	public int[] aloneWins;
	public int[] aloneMarches;
	public int[] stuckCalls;
	public int[] stuckCallsMade;

	public int[] tricks;
	public int[] bennies;
	public int[] aces;
	public int[] jacks;
	public int[] deals;
	public int[] benniesTurned;
	public int[] jacksTurned;
	public int[] acesTurned;

	/**
	 * Returns "---" when the divisor is 0 or negative. Otherwise it divides as doubles and formats
	 * with locale grouping and at most `dp` fraction digits, truncated toward zero. For example
	 * 2/3 with dp 2 gives "0.66", and -2/3 gives "-0.66".
	 */
	private String formatRatio(long v1, int v2, int dp)
	{
		if (v2 <= 0)
			return "---";
		NumberFormat fmt = NumberFormat.getNumberInstance();
		fmt.setMaximumFractionDigits(dp);
		fmt.setRoundingMode(RoundingMode.DOWN);
		return fmt.format((double)v1 / (double)v2);
	}

	private String formatCount(int count)
	{
		// Uses the default locale's grouping, so 1234567 becomes "1,234,567" in an English locale.
		return String.format("%,d", count);
	}

	private String formatPercent(long v1, int v2)
	{
		// Caps the text at four characters, per the `max + 1` test in `formatPercentFit`.
		return formatPercentFit(v1, v2, 3);
	}

	/**
	 * Tries 5 fraction digits down to 0 and keeps the first result no longer than `max + 1`
	 * characters. For 1/3 with max 5 in an English locale, "33.33333%" through "33.333%" are too
	 * long, so the result is "33.33%". With max 3 it falls to "33%". If nothing fits, the 0-digit
	 * text is returned anyway.
	 */
	private String formatPercentFit(long v1, int v2, int max)
	{
		if (v2 <= 0)
			return "---";
		NumberFormat fmt = NumberFormat.getPercentInstance();
		fmt.setRoundingMode(RoundingMode.DOWN);
		String res = "";
		for (int dp = 5; dp >= 0; dp--)
		{
			fmt.setMaximumFractionDigits(dp);
			res = fmt.format((double)v1 / (double)v2);
			if (res.length() <= max + 1)
				break;
		}
		return res;
	}

	/**
	 * Replaces all three sets with fresh objects. Unlike `reset`, the offline set gets no game
	 * controller here, so its `games` starts at 0.
	 */
	public static void createAll(MainActivity activity)
	{
		selected = 0;
		activity.offlineStats = new GameStats(activity);
		activity.friendlyStats = new GameStats(activity);
		activity.ratedStats = new GameStats(activity);
	}

	/**
	 * Reads in the order `saveAll` writes. Saves older than version 18 hold only the offline set,
	 * so the friendly set, the rated set and `selected` keep the values they had before the call.
	 * A short stream makes `readInt` throw.
	 */
	public static void loadAll(MainActivity activity, DataInputStream dis) throws Exception
	{
		activity.offlineStats.readFrom(dis);
		if (SaveManager.version >= 18)
		{
			activity.friendlyStats.readFrom(dis);
			activity.ratedStats.readFrom(dis);
			selected = dis.readInt();
		}
	}

	public static int getGames(MainActivity activity)
	{
		// Reads the count from the rated set, not from the selected one.
		return activity.ratedStats.games;
	}

	/**
	 * Starts from a null table and reassigns each `appendStringRow` result. Per-seat rows hold a
	 * label followed by four values. The rows included vary with the set, with
	 * `rules.detailedStats` and with `rules.variant`.
	 */
	public String[][] buildTable()
	{
		String[][] data = null;
		data = appendStringRow(data, new String[]{getText(R.string.stats_rounds), formatCount(games)});
		data = appendStringRow(data, new String[]{getText(R.string.stats_roundsWon), formatPercentFit(gamesFinished, games, 5)});
		data = appendStringRow(data, new String[]{getText(R.string.stats_soloRounds), formatPercentFit(gamesWon, gamesFinished, 5)});
		data = appendStringRow(data, new String[]{getText(R.string.stats_avgRound), formatRatio(margins, gamesFinished, 2)});
		// Shows the pair as "a : b" with each side grouped by `formatCount`.
		data = appendStringRow(data, new String[]{getText(R.string.stats_score), bestGame[0] == 0 && bestGame[1] == 0 ? "---" : String.format(Locale.getDefault(), "%s : %s", formatCount(bestGame[0]), formatCount(bestGame[1]))});
		data = appendStringRow(data, new String[]{getText(R.string.stats_tricks), worstGame[0] == 0 && worstGame[1] == 0 ? "---" : String.format(Locale.getDefault(), "%s : %s", formatCount(worstGame[0]), formatCount(worstGame[1]))});
		data = appendStringRow(data, new String[]{getText(R.string.stats_hands), formatCount(hands)});
		data = appendStringRow(data, new String[]{getText(R.string.stats_handsCalled), formatPercentFit(calledHands, hands, 5)});
		data = appendStringRow(data, new String[]{getText(R.string.stats_handsWon), formatPercentFit(madeHands, calledHands, 5)});
		if (this == activity.offlineStats)
		{
			// Only the offline set shows a loners row, so row positions below differ between sets.
			data = appendStringRow(data, new String[]{getText(R.string.stats_loners), takeBackHands == 0 ? "---" : formatPercent(takeBackHands, calledHands)});
		}
		data = appendStringRow(data, null);

		// Starts with an empty cell so the four seat names line up over the value columns of the
		// per-seat rows below.
		String[] seats = new String[]{""};
		for (int i = 0; i < 4; i++)
		{
			String seat;
			// Outside the offline set, seats 1 to 3 take names from a fixed string array indexed
			// from 0; seat 0 always uses the game manager's name.
			if (i != 0 && this != activity.offlineStats)
				seat = activity.getResources().getStringArray(R.array.player_names_banner)[i - 1];
			else
				seat = activity.gameManager.getPlayerName(i);
			seats = BaseGameHelper.appendString(seats, seat);
		}
		data = appendStringRow(data, seats);
		String[] calls = new String[]{getText(R.string.stats_calls)};
		for (int i = 0; i < 4; i++)
			calls = BaseGameHelper.appendString(calls, formatPercentFit(this.calls[i], calledHands, 4));
		data = appendStringRow(data, calls);
		String[] callsWon = new String[]{getText(R.string.stats_callsWon)};
		for (int i = 0; i < 4; i++)
			callsWon = BaseGameHelper.appendString(callsWon, formatPercentFit(callsMade[i], this.calls[i], 4));
		data = appendStringRow(data, callsWon);
		String[] marchesRow = new String[]{getText(R.string.stats_euchreds)};
		for (int i = 0; i < 4; i++)
			marchesRow = BaseGameHelper.appendString(marchesRow, formatPercentFit(marches[i], this.calls[i], 4));
		data = appendStringRow(data, marchesRow);
		String[] callsLost = new String[]{getText(R.string.stats_callsLost)};
		for (int i = 0; i < 4; i++)
		{
			// Share of the seat's own calls not made: 10 calls with 7 made gives 3/10, shown as
			// "30%".
			int lost = this.calls[i] - callsMade[i];
			callsLost = BaseGameHelper.appendString(callsLost, formatPercentFit(lost, this.calls[i], 4));
		}
		data = appendStringRow(data, callsLost);
		data = appendStringRow(data, new String[]{""});
		String[] alones = new String[]{getText(R.string.stats_alones)};
		for (int i = 0; i < 4; i++)
			alones = BaseGameHelper.appendString(alones, formatPercentFit(this.alones[i], calledHands, 4));
		data = appendStringRow(data, alones);
		String[] aloneWins = new String[]{getText(R.string.stats_aloneWins)};
		for (int i = 0; i < 4; i++)
			aloneWins = BaseGameHelper.appendString(aloneWins, formatPercent(this.aloneWins[i], this.alones[i]));
		data = appendStringRow(data, aloneWins);
		String[] aloneMarchesRow = new String[]{getText(R.string.stats_aloneTricks)};
		for (int i = 0; i < 4; i++)
		{
			aloneMarchesRow = BaseGameHelper.appendString(aloneMarchesRow, formatPercent(aloneMarches[i], this.alones[i]));
		}
		data = appendStringRow(data, aloneMarchesRow);
		String[] aloneLosses = new String[]{getText(R.string.stats_aloneLosses)};
		for (int i = 0; i < 4; i++)
			aloneLosses = BaseGameHelper.appendString(aloneLosses, formatPercent(this.alones[i] - this.aloneWins[i], this.alones[i]));
		data = appendStringRow(data, aloneLosses);
		// Both stuck-call rows and their separator appear only when `detailedStats` is on.
		if (SaveManager.rules.detailedStats)
		{
			data = appendStringRow(data, new String[]{""});
			String[] stuckCallsRow = new String[]{getText(R.string.stats_bonuses)};
			for (int i = 0; i < 4; i++)
				stuckCallsRow = BaseGameHelper.appendString(stuckCallsRow, formatPercentFit(this.stuckCalls[i], calledHands, 4));
			data = appendStringRow(data, stuckCallsRow);
			String[] stuckCallsMadeRow = new String[]{getText(R.string.stats_bonusWins)};
			for (int i = 0; i < 4; i++)
				stuckCallsMadeRow = BaseGameHelper.appendString(stuckCallsMadeRow, formatPercent(this.stuckCallsMade[i], this.stuckCalls[i]));
			data = appendStringRow(data, stuckCallsMadeRow);
		}
		data = appendStringRow(data, new String[]{""});
		String[] tricksRow = new String[]{getText(R.string.stats_points)};
		for (int i = 0; i < 4; i++)
		{
			// Divides by `calledHands` for every seat, not by that seat's own count, shown with up
			// to 3 truncated decimals.
			tricksRow = BaseGameHelper.appendString(tricksRow, formatRatio(tricks[i], calledHands, 3));
		}
		data = appendStringRow(data, tricksRow);
		String[] callPoints = new String[]{getText(R.string.stats_pointsCalls)};
		for (int i = 0; i < 4; i++)
		{
			// Seat (i + 1) % 4 is the next seat and (i + 3) % 4 the previous one; each failed call
			// by either of them adds 1 to this seat's points, along with 1 per made call and 2 per
			// alone march. For example calls 2, made 1 at the next seat gives 1.
			int points = this.callsMade[i] + 2 * this.aloneMarches[i] + (this.calls[(i + 1) % 4] - this.callsMade[(i + 1) % 4]);
			int oppPoints = this.marches[i] + (this.calls[(i + 3) % 4] - this.callsMade[(i + 3) % 4]);
			callPoints = BaseGameHelper.appendString(callPoints, formatRatio(points + oppPoints, calledHands, 3));
		}
		data = appendStringRow(data, callPoints);
		String[] handPoints = new String[]{getText(R.string.stats_pointsHands)};
		for (int i = 0; i < 4; i++)
		{
			// Adds 1 per march, 1 per made call and 2 per alone march, then subtracts 2 per failed
			// call. For example marches 1, made 3, alone marches 0 and calls 5 gives 4 - 4 = 0.
			// The value can go negative, and `formatRatio` keeps the sign.
			int points = this.marches[i] + this.callsMade[i] + 2 * this.aloneMarches[i];
			int oppPoints = 2 * (this.calls[i] - this.callsMade[i]);
			handPoints = BaseGameHelper.appendString(handPoints, formatRatio(points - oppPoints, calledHands, 3));
		}
		data = appendStringRow(data, handPoints);
		// A label-only row with no per-seat values.
		data = appendStringRow(data, new String[]{getText(R.string.stats_pointsTotal)});
		data = appendStringRow(data, new String[]{""});
		data = appendStringRow(data, new String[]{getText(R.string.stats_team)});
		// The `bennies` row, and the `benniesTurned` row below, appear only when `rules.variant`
		// is not 0.
		if (SaveManager.rules.variant != 0)
		{
			String[] benniesRow = new String[]{getText(R.string.stats_avgScore)};
			for (int i = 0; i < 4; i++)
				benniesRow = BaseGameHelper.appendString(benniesRow, formatRatio(bennies[i], rounds, 2));
			data = appendStringRow(data, benniesRow);
		}
		String[] jacksRow = new String[]{getText(R.string.stats_scoreDiff)};
		for (int i = 0; i < 4; i++)
			jacksRow = BaseGameHelper.appendString(jacksRow, formatRatio(jacks[i], rounds, 2));
		data = appendStringRow(data, jacksRow);
		String[] acesRow = new String[]{getText(R.string.stats_avgPenalty)};
		for (int i = 0; i < 4; i++)
			acesRow = BaseGameHelper.appendString(acesRow, formatRatio(aces[i], rounds, 2));
		data = appendStringRow(data, acesRow);
		if (SaveManager.rules.variant != 0)
		{
			String[] benniesTurnedRow = new String[]{getText(R.string.stats_hasPenalty)};
			for (int i = 0; i < 4; i++)
				benniesTurnedRow = BaseGameHelper.appendString(benniesTurnedRow, formatPercent(this.benniesTurned[i], this.deals[i]));
			data = appendStringRow(data, benniesTurnedRow);
		}
		String[] jacksTurnedRow = new String[]{getText(R.string.stats_hasWon)};
		for (int i = 0; i < 4; i++)
			jacksTurnedRow = BaseGameHelper.appendString(jacksTurnedRow, formatPercentFit(jacksTurned[i], deals[i], 4));
		data = appendStringRow(data, jacksTurnedRow);
		String[] acesTurnedRow = new String[]{getText(R.string.stats_handsPlayed)};
		for (int i = 0; i < 4; i++)
			acesTurnedRow = BaseGameHelper.appendString(acesTurnedRow, formatPercentFit(acesTurned[i], deals[i], 4));
		data = appendStringRow(data, acesTurnedRow);
		return data;
	}

	/**
	 * Zeroes every scalar and allocates new arrays (length 2 for the game pairs, 4 for per-seat
	 * counters), so no array is shared with earlier contents. When given a round whose
	 * `isActiveRound` returns true, `games` starts at 1.
	 */
	public void initFields(Round session)
	{
		games = 0;
		gamesFinished = 0;
		gamesWon = 0;
		margins = 0;
		bestGame = new int[2];
		worstGame = new int[2];
		hands = 0;
		calledHands = 0;
		madeHands = 0;
		rounds = 0;
		takeBackHands = 0;
		calls = new int[4];
		callsMade = new int[4];
		marches = new int[4];
		alones = new int[4];
		aloneWins = new int[4];
		aloneMarches = new int[4];
		stuckCalls = new int[4];
		stuckCallsMade = new int[4];
		tricks = new int[4];
		bennies = new int[4];
		aces = new int[4];
		jacks = new int[4];
		deals = new int[4];
		benniesTurned = new int[4];
		jacksTurned = new int[4];
		acesTurned = new int[4];
		// The null check comes first, so `isActiveRound` is never called on a null round.
		if (session != null)
			if (session.isActiveRound())
				games++;
	}

	public void readFrom(DataInputStream dis) throws Exception
	{
		// Reads fields in exactly the order `writeTo` writes them. Any change to one needs the
		// same change in the other, with a version check for older saves.
		games = dis.readInt();
		gamesFinished = dis.readInt();
		gamesWon = dis.readInt();
		margins = dis.readInt();
		hands = dis.readInt();
		calledHands = dis.readInt();
		madeHands = dis.readInt();
		rounds = dis.readInt();
		// Saves older than version 44 carry no takeBackHands value, so it keeps whatever it held
		// before this call.
		if (SaveManager.version >= 44)
			takeBackHands = dis.readInt();
		// data saved by version 44 is converted on load
		if (SaveManager.version == 44)
		{
			// Version 44 saves are normalized on load: takeBackHands collapses to 0 or 1, and rounds
			// is reset to the hand count.
			takeBackHands = takeBackHands > 0 ? 1 : 0;
			// For example, a version 44 save with `takeBackHands` 3 and `hands` 20 loads as
			// `takeBackHands` 1 and `rounds` 20.
			rounds = hands;
		}
		// Each array is replaced by what `readIntArray` decodes, so its length comes from the
		// stream rather than from `initFields`.
		bestGame = BaseGameHelper.readIntArray(dis);
		worstGame = BaseGameHelper.readIntArray(dis);
		calls = BaseGameHelper.readIntArray(dis);
		callsMade = BaseGameHelper.readIntArray(dis);
		marches = BaseGameHelper.readIntArray(dis);
		alones = BaseGameHelper.readIntArray(dis);
		aloneWins = BaseGameHelper.readIntArray(dis);
		aloneMarches = BaseGameHelper.readIntArray(dis);
		stuckCalls = BaseGameHelper.readIntArray(dis);
		stuckCallsMade = BaseGameHelper.readIntArray(dis);
		tricks = BaseGameHelper.readIntArray(dis);
		bennies = BaseGameHelper.readIntArray(dis);
		aces = BaseGameHelper.readIntArray(dis);
		jacks = BaseGameHelper.readIntArray(dis);
		deals = BaseGameHelper.readIntArray(dis);
		benniesTurned = BaseGameHelper.readIntArray(dis);
		jacksTurned = BaseGameHelper.readIntArray(dis);
		acesTurned = BaseGameHelper.readIntArray(dis);
	}

	/**
	 * Writes takeBackHands unconditionally, so readFrom depends on SaveManager.version being at least
	 * 44 for data written by this method.
	 */
	public void writeTo(DataOutputStream dos) throws IOException
	{
		// The order must stay in step with `readFrom`. The scalars come first, then the arrays
		// through `writeIntArray`, the counterpart of `readIntArray`.
		dos.writeInt(games);
		dos.writeInt(gamesFinished);
		dos.writeInt(gamesWon);
		dos.writeInt(margins);
		dos.writeInt(hands);
		dos.writeInt(calledHands);
		dos.writeInt(madeHands);
		dos.writeInt(rounds);
		dos.writeInt(takeBackHands);
		BaseGameHelper.writeIntArray(dos, bestGame);
		BaseGameHelper.writeIntArray(dos, worstGame);
		BaseGameHelper.writeIntArray(dos, calls);
		BaseGameHelper.writeIntArray(dos, callsMade);
		BaseGameHelper.writeIntArray(dos, marches);
		BaseGameHelper.writeIntArray(dos, alones);
		BaseGameHelper.writeIntArray(dos, aloneWins);
		BaseGameHelper.writeIntArray(dos, aloneMarches);
		BaseGameHelper.writeIntArray(dos, stuckCalls);
		BaseGameHelper.writeIntArray(dos, stuckCallsMade);
		BaseGameHelper.writeIntArray(dos, tricks);
		BaseGameHelper.writeIntArray(dos, bennies);
		BaseGameHelper.writeIntArray(dos, aces);
		BaseGameHelper.writeIntArray(dos, jacks);
		BaseGameHelper.writeIntArray(dos, deals);
		BaseGameHelper.writeIntArray(dos, benniesTurned);
		BaseGameHelper.writeIntArray(dos, jacksTurned);
		BaseGameHelper.writeIntArray(dos, acesTurned);
	}

}
