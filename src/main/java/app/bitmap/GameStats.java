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
	public static int selected = 0;

	public GameStats(MainActivity act)
	{
		super(act);
		initFields(null);
	}

	/**
	 * Order here (banner, reward, interstitial, then selected) must match loadAll.
	 */
	public static void saveAll(MainActivity activity, DataOutputStream dos) throws IOException
	{
		activity.bannerManager.writeTo(dos);
		activity.rewardManager.writeTo(dos);
		activity.interstitialManager.writeTo(dos);
		dos.writeInt(selected);
	}

	public static void reset(MainActivity activity)
	{
		selected = 0;
		// Only the banner set is passed the game controller, so only it can start with games at 1.
		activity.bannerManager.initFields(activity.mainGameController);
		activity.rewardManager.initFields(null);
		activity.interstitialManager.initFields(null);
	}

	/**
	 * Any selected value other than 1 or 2, including out-of-range ones read from a save, falls
	 * back to bannerManager.
	 */
	public static GameStats current(MainActivity activity)
	{
		if (selected == 1)
			return activity.rewardManager;
		else if (selected == 2)
			return activity.interstitialManager;
		return activity.bannerManager;
	}

	public int games;
	public int wins;
	public int soloWins;
	public int points;
	public int[] scoreRange;
	public int[] tricksRange;
	public int hands;
	public int calledHands;
	public int madeHands;
	public int loners;
	public int rounds;
	public int[] calls;
	public int[] callsMade;
	public int[] euchred;
	public int[] alones;
	public int[] aloneWins;
	public int[] tricks;
	public int[] bonuses;
	public int[] bonusWins;

	public int[] scores;
	public int[] avgWins;
	public int[] avgLosses;
	public int[] avgPoints;
	public int[] seatGames;
	public int[] penalties;
	public int[] bids;
	public int[] deadHands;

	private String formatRatio(long v1, int v2, int dp)
	{
		if (v2 <= 0)
			return "---";
		NumberFormat fmt = NumberFormat.getNumberInstance();
		fmt.setMaximumFractionDigits(dp);
		// Rounding down keeps a ratio such as 2/3 at 0.66 with 2 digits, so a value never shows
		// higher than it is.
		fmt.setRoundingMode(RoundingMode.DOWN);
		return fmt.format((double)v1 / (double)v2);
	}

	private String formatCount(int count)
	{
		return String.format("%,d", count);
	}

	private String formatPercent(long v1, int v2)
	{
		return formatPercentFit(v1, v2, 3);
	}

	private String formatPercentFit(long v1, int v2, int max)
	{
		// A zero or negative denominator yields "---", so empty stats never divide by zero.
		if (v2 <= 0)
			return "---";
		NumberFormat fmt = NumberFormat.getPercentInstance();
		fmt.setRoundingMode(RoundingMode.DOWN);
		String res = "";
		for (int dp = 5; dp >= 0; dp--)
		{
			fmt.setMaximumFractionDigits(dp);
			res = fmt.format((double)v1 / (double)v2);
			// Tries 5 fraction digits down to 0 and keeps the first result no longer than max + 1
			// characters; if none fits, the 0-digit result is returned anyway. For 1 of 3 with max
			// 5, "33.333%" has 7 characters, "33.33%" has 6 and is kept.
			if (res.length() <= max + 1)
				break;
		}
		return res;
	}

	public static void createAll(MainActivity activity)
	{
		selected = 0;
		activity.bannerManager = new GameStats(activity);
		activity.rewardManager = new GameStats(activity);
		activity.interstitialManager = new GameStats(activity);
	}

	/**
	 * Saves older than version 18 hold only the first set; the other two keep their current
	 * contents and selected is left unchanged.
	 */
	public static void loadAll(MainActivity activity, DataInputStream dis) throws Exception
	{
		activity.bannerManager.readFrom(dis);
		if (SaveManager.version >= 18)
		{
			activity.rewardManager.readFrom(dis);
			activity.interstitialManager.readFrom(dis);
			selected = dis.readInt();
		}
	}

	public static int getGames(MainActivity activity)
	{
		// Reads the count from the interstitial set, not from the selected one.
		return activity.interstitialManager.games;
	}

	public String[][] buildTable()
	{
		String[][] data = null;
		data = appendStringRow(data, new String[]{getText(R.string.stats_rounds), formatCount(games)});
		data = appendStringRow(data, new String[]{getText(R.string.stats_roundsWon), formatPercentFit(wins, games, 5)});
		data = appendStringRow(data, new String[]{getText(R.string.stats_soloRounds), formatPercentFit(soloWins, wins, 5)});
		data = appendStringRow(data, new String[]{getText(R.string.stats_avgRound), formatRatio(points, wins, 2)});
		// A range of 0 : 0 is treated as no data and shown as "---".
		data = appendStringRow(data, new String[]{getText(R.string.stats_score), scoreRange[0] == 0 && scoreRange[1] == 0 ? "---" : String.format(Locale.getDefault(), "%s : %s", formatCount(scoreRange[0]), formatCount(scoreRange[1]))});
		data = appendStringRow(data, new String[]{getText(R.string.stats_tricks), tricksRange[0] == 0 && tricksRange[1] == 0 ? "---" : String.format(Locale.getDefault(), "%s : %s", formatCount(tricksRange[0]), formatCount(tricksRange[1]))});
		data = appendStringRow(data, new String[]{getText(R.string.stats_hands), formatCount(hands)});
		data = appendStringRow(data, new String[]{getText(R.string.stats_handsCalled), formatPercentFit(calledHands, hands, 5)});
		data = appendStringRow(data, new String[]{getText(R.string.stats_handsWon), formatPercentFit(madeHands, calledHands, 5)});
		if (this == activity.bannerManager)
		{
			// Only the banner set shows a loners row, so row positions below differ between sets.
			data = appendStringRow(data, new String[]{getText(R.string.stats_loners), loners == 0 ? "---" : formatPercent(loners, calledHands)});
		}
		data = appendStringRow(data, null);

		String[] seats = new String[]{""};
		for (int i = 0; i < 4; i++)
		{
			String seat;
			// Outside the banner set, seats 1 to 3 take names from a fixed string array indexed
			// from 0; seat 0 always uses the game manager's name.
			if (i != 0 && this != activity.bannerManager)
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
		String[] euchreds = new String[]{getText(R.string.stats_euchreds)};
		for (int i = 0; i < 4; i++)
			euchreds = BaseGameHelper.appendString(euchreds, formatPercentFit(euchred[i], this.calls[i], 4));
		data = appendStringRow(data, euchreds);
		String[] callsLost = new String[]{getText(R.string.stats_callsLost)};
		for (int i = 0; i < 4; i++)
		{
			// Calls lost is derived as calls minus calls made, so callsMade[i] is expected never
			// to exceed calls[i].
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
		String[] alonePlays = new String[]{getText(R.string.stats_aloneTricks)};
		for (int i = 0; i < 4; i++)
		{
			alonePlays = BaseGameHelper.appendString(alonePlays, formatPercent(tricks[i], this.alones[i]));
		}
		data = appendStringRow(data, alonePlays);
		String[] aloneLosses = new String[]{getText(R.string.stats_aloneLosses)};
		for (int i = 0; i < 4; i++)
			aloneLosses = BaseGameHelper.appendString(aloneLosses, formatPercent(this.alones[i] - this.aloneWins[i], this.alones[i]));
		data = appendStringRow(data, aloneLosses);
		if (SaveManager.rules.detailedStats)
		{
			data = appendStringRow(data, new String[]{""});
			String[] bonuses = new String[]{getText(R.string.stats_bonuses)};
			for (int i = 0; i < 4; i++)
				bonuses = BaseGameHelper.appendString(bonuses, formatPercentFit(this.bonuses[i], calledHands, 4));
			data = appendStringRow(data, bonuses);
			String[] bonusWins = new String[]{getText(R.string.stats_bonusWins)};
			for (int i = 0; i < 4; i++)
				bonusWins = BaseGameHelper.appendString(bonusWins, formatPercent(this.bonusWins[i], this.bonuses[i]));
			data = appendStringRow(data, bonusWins);
		}
		data = appendStringRow(data, new String[]{""});
		String[] allScores = new String[]{getText(R.string.stats_points)};
		for (int i = 0; i < 4; i++)
		{
			allScores = BaseGameHelper.appendString(allScores, formatRatio(scores[i], calledHands, 3));
		}
		data = appendStringRow(data, allScores);
		String[] callPoints = new String[]{getText(R.string.stats_pointsCalls)};
		for (int i = 0; i < 4; i++)
		{
			// Seat (i + 1) % 4 is the next seat and (i + 3) % 4 the previous one; each failed call
			// by either of them adds 1 to this seat's points, along with 1 per made call and 2 per
			// alone march. For example calls 2, made 1 at the next seat gives 1.
			int points = this.callsMade[i] + 2 * this.tricks[i] + (this.calls[(i + 1) % 4] - this.callsMade[(i + 1) % 4]);
			int oppPoints = this.euchred[i] + (this.calls[(i + 3) % 4] - this.callsMade[(i + 3) % 4]);
			callPoints = BaseGameHelper.appendString(callPoints, formatRatio(points + oppPoints, calledHands, 3));
		}
		data = appendStringRow(data, callPoints);
		String[] handPoints = new String[]{getText(R.string.stats_pointsHands)};
		for (int i = 0; i < 4; i++)
		{
			int points = this.euchred[i] + this.callsMade[i] + 2 * this.tricks[i];
			// Each failed own call counts as 2 points against; with 5 calls and 3 made, oppPoints
			// is 4.
			int oppPoints = 2 * (this.calls[i] - this.callsMade[i]);
			handPoints = BaseGameHelper.appendString(handPoints, formatRatio(points - oppPoints, calledHands, 3));
		}
		data = appendStringRow(data, handPoints);
		// Single-cell header row with no per-seat values.
		data = appendStringRow(data, new String[]{getText(R.string.stats_pointsTotal)});
		data = appendStringRow(data, new String[]{""});
		data = appendStringRow(data, new String[]{getText(R.string.stats_team)});
		if (SaveManager.rules.variant != 0)
		{
			String[] avgScore = new String[]{getText(R.string.stats_avgScore)};
			for (int i = 0; i < 4; i++)
				avgScore = BaseGameHelper.appendString(avgScore, formatRatio(avgWins[i], rounds, 2));
			data = appendStringRow(data, avgScore);
		}
		String[] avgDiff = new String[]{getText(R.string.stats_scoreDiff)};
		for (int i = 0; i < 4; i++)
			avgDiff = BaseGameHelper.appendString(avgDiff, formatRatio(avgPoints[i], rounds, 2));
		data = appendStringRow(data, avgDiff);
		String[] avgPenalty = new String[]{getText(R.string.stats_avgPenalty)};
		for (int i = 0; i < 4; i++)
			avgPenalty = BaseGameHelper.appendString(avgPenalty, formatRatio(avgLosses[i], rounds, 2));
		data = appendStringRow(data, avgPenalty);
		if (SaveManager.rules.variant != 0)
		{
			String[] penalties = new String[]{getText(R.string.stats_hasPenalty)};
			for (int i = 0; i < 4; i++)
				penalties = BaseGameHelper.appendString(penalties, formatPercent(this.penalties[i], this.seatGames[i]));
			data = appendStringRow(data, penalties);
		}
		String[] won = new String[]{getText(R.string.stats_hasWon)};
		for (int i = 0; i < 4; i++)
			won = BaseGameHelper.appendString(won, formatPercentFit(bids[i], seatGames[i], 4));
		data = appendStringRow(data, won);
		String[] fails = new String[]{getText(R.string.stats_handsPlayed)};
		for (int i = 0; i < 4; i++)
			fails = BaseGameHelper.appendString(fails, formatPercentFit(deadHands[i], seatGames[i], 4));
		data = appendStringRow(data, fails);
		return data;
	}

	/**
	 * Reallocates every array at length 4 because buildTable indexes seats 0 to 3 directly. A
	 * non-null session with an active round starts games at 1, counting the round in progress.
	 */
	public void initFields(Round session)
	{
		games = 0;
		wins = 0;
		soloWins = 0;
		points = 0;
		scoreRange = new int[2];
		tricksRange = new int[2];
		hands = 0;
		calledHands = 0;
		madeHands = 0;
		rounds = 0;
		loners = 0;
		calls = new int[4];
		callsMade = new int[4];
		euchred = new int[4];
		alones = new int[4];
		aloneWins = new int[4];
		tricks = new int[4];
		bonuses = new int[4];
		bonusWins = new int[4];
		scores = new int[4];
		avgWins = new int[4];
		avgLosses = new int[4];
		avgPoints = new int[4];
		seatGames = new int[4];
		penalties = new int[4];
		bids = new int[4];
		deadHands = new int[4];
		if (session != null)
			if (session.isActiveRound())
				games++;
	}

	/**
	 * Field order here must match writeTo exactly; every value is a raw int or int array with no
	 * tags, so reading one out of place shifts all later fields.
	 */
	public void readFrom(DataInputStream dis) throws Exception
	{
		games = dis.readInt();
		wins = dis.readInt();
		soloWins = dis.readInt();
		points = dis.readInt();
		hands = dis.readInt();
		calledHands = dis.readInt();
		madeHands = dis.readInt();
		rounds = dis.readInt();
		// Saves older than version 44 carry no loners value, so it keeps whatever it held before
		// this call.
		if (SaveManager.version >= 44)
			loners = dis.readInt();
		// data saved by version 44 is converted on load
		if (SaveManager.version == 44)
		{
			// Version 44 saves are normalized on load: loners collapses to 0 or 1, and rounds is
			// reset to the hand count.
			loners = loners > 0 ? 1 : 0;
			rounds = hands;
		}
		scoreRange = BaseGameHelper.readIntArray(dis);
		tricksRange = BaseGameHelper.readIntArray(dis);
		calls = BaseGameHelper.readIntArray(dis);
		callsMade = BaseGameHelper.readIntArray(dis);
		euchred = BaseGameHelper.readIntArray(dis);
		alones = BaseGameHelper.readIntArray(dis);
		aloneWins = BaseGameHelper.readIntArray(dis);
		tricks = BaseGameHelper.readIntArray(dis);
		bonuses = BaseGameHelper.readIntArray(dis);
		bonusWins = BaseGameHelper.readIntArray(dis);
		scores = BaseGameHelper.readIntArray(dis);
		avgWins = BaseGameHelper.readIntArray(dis);
		avgLosses = BaseGameHelper.readIntArray(dis);
		avgPoints = BaseGameHelper.readIntArray(dis);
		seatGames = BaseGameHelper.readIntArray(dis);
		penalties = BaseGameHelper.readIntArray(dis);
		bids = BaseGameHelper.readIntArray(dis);
		deadHands = BaseGameHelper.readIntArray(dis);
	}

	/**
	 * Writes loners unconditionally, so readFrom depends on SaveManager.version being at least 44
	 * for data written by this method.
	 */
	public void writeTo(DataOutputStream dos) throws IOException
	{
		dos.writeInt(games);
		dos.writeInt(wins);
		dos.writeInt(soloWins);
		dos.writeInt(points);
		dos.writeInt(hands);
		dos.writeInt(calledHands);
		dos.writeInt(madeHands);
		dos.writeInt(rounds);
		dos.writeInt(loners);
		BaseGameHelper.writeIntArray(dos, scoreRange);
		BaseGameHelper.writeIntArray(dos, tricksRange);
		BaseGameHelper.writeIntArray(dos, calls);
		BaseGameHelper.writeIntArray(dos, callsMade);
		BaseGameHelper.writeIntArray(dos, euchred);
		BaseGameHelper.writeIntArray(dos, alones);
		BaseGameHelper.writeIntArray(dos, aloneWins);
		BaseGameHelper.writeIntArray(dos, tricks);
		BaseGameHelper.writeIntArray(dos, bonuses);
		BaseGameHelper.writeIntArray(dos, bonusWins);
		BaseGameHelper.writeIntArray(dos, scores);
		BaseGameHelper.writeIntArray(dos, avgWins);
		BaseGameHelper.writeIntArray(dos, avgLosses);
		BaseGameHelper.writeIntArray(dos, avgPoints);
		BaseGameHelper.writeIntArray(dos, seatGames);
		BaseGameHelper.writeIntArray(dos, penalties);
		BaseGameHelper.writeIntArray(dos, bids);
		BaseGameHelper.writeIntArray(dos, deadHands);
	}

}
