/*
 * Holds one set of game rules and player preferences and moves it between memory, two binary
 * formats and the screen. fromBytes and toBytes use a compact layout of one byte per field with
 * inverted booleans, while writeTo and readFrom use full ints and booleans and must keep the same
 * field order. compareWith and showDifferences compare these rules with another object, and
 * compareWith also reads the global SaveManager.rules. initDefaults sets the rule defaults plus
 * level, enabled, sortHand and quickPlay, while resetRules sets only the rules.
 */
package app.bitmap;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.cyvanor.valratix.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RuleSettings {
	public int variant;
	public int level;
	public int pointsToWin;
	public boolean enabled;
	public boolean allowRenege;
	public boolean lonerAllowed;
	public boolean stickTheDealer;
	public boolean screwTheDealer;
	public boolean showTips;
	public boolean sortHand;
	public boolean quickPlay;
	public boolean autoPass;
	/**
	 * Only detailedStats has the initializer; confirmMoves and autoSort start false.
	 */
	public boolean confirmMoves, autoSort, detailedStats = true;


	public RuleSettings() {
		initDefaults();
	}

	/**
	 * Copies the fields one by one from settings; confirmMoves, autoSort and detailedStats keep
	 * their declared initial values.
	 */
	public RuleSettings(RuleSettings settings) {
		pointsToWin = settings.pointsToWin;
		variant = settings.variant;
		level = settings.level;
		enabled = settings.enabled;
		lonerAllowed = settings.lonerAllowed;
		stickTheDealer = settings.stickTheDealer;
		screwTheDealer = settings.screwTheDealer;
		allowRenege = settings.allowRenege;
		showTips = settings.showTips;
		sortHand = settings.sortHand;
		quickPlay = settings.quickPlay;
		autoPass = settings.autoPass;
	}

	// Booleans are stored inverted: a zero byte means true.
	public void fromBytes(byte data[]) {
		ByteArrayInputStream  ins = new ByteArrayInputStream(data);
		DataInputStream stream = new DataInputStream(ins);
		// On input shorter than eleven bytes the IOException is ignored: fields read before the
		// end take new values and the rest keep their old ones, and enabled is already true.
		try {
			enabled = true;
			pointsToWin = stream.readByte();
			// only a zero byte changes the variant, taking it from the global settings
			if (stream.readByte() == 0) {
				// Example: toBytes writes 0 for any nonzero variant, so a saved variant 3 reads
				// back as 1, or as 2 when the global variant is 2; a saved 0 writes 1 and leaves
				// variant unchanged here.
				variant = (SaveManager.rules.variant == 2) ? 2 : 1;
			}
			stickTheDealer = (stream.readByte() == 0);
			screwTheDealer = (stream.readByte() == 0);
			allowRenege = (stream.readByte() == 0);
			lonerAllowed = (stream.readByte() == 0);
			showTips = (stream.readByte() == 0);
			// Like pointsToWin, level is read as a signed byte, so a value above 127 comes back
			// negative.
			level = stream.readByte();
			sortHand = (stream.readByte() == 0);
			quickPlay = (stream.readByte() == 0);
			autoPass = (stream.readByte() == 0);
		} catch (IOException e) {
		}
	}


	/**
	 * Writes eleven bytes in the order fromBytes reads them; writeByte keeps only the low 8 bits
	 * of pointsToWin and level.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream  outs = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(outs);

		try {
			stream.writeByte(pointsToWin);
			stream.writeByte((variant == 0) ? 1 : 0);
			stream.writeByte((stickTheDealer == true) ? 0 : 1);
			stream.writeByte((screwTheDealer == true) ? 0 : 1);
			stream.writeByte((allowRenege == true) ? 0 : 1);
			stream.writeByte((lonerAllowed == true) ? 0 : 1);
			stream.writeByte((showTips == true) ? 0 : 1);
			stream.writeByte(level);
			stream.writeByte((sortHand == true) ? 0 : 1);
			stream.writeByte((quickPlay == true) ? 0 : 1);
			stream.writeByte((autoPass == true) ? 0 : 1);
		} catch (IOException e) {
		}

		return outs.toByteArray();
	}




	/**
	 * Uses four-byte ints and one-byte booleans; readFrom reads the same fields in the same order,
	 * so a field added here must be added there at the same place.
	 */
	public void writeTo(DataOutputStream stream) throws IOException  {
		stream.writeInt(pointsToWin);
		stream.writeInt(variant);
		stream.writeInt(level);
		stream.writeBoolean(enabled);
		stream.writeBoolean(lonerAllowed);
		stream.writeBoolean(stickTheDealer);
		stream.writeBoolean(screwTheDealer);
		stream.writeBoolean(allowRenege);
		stream.writeBoolean(showTips);
		stream.writeBoolean(sortHand);
		stream.writeBoolean(quickPlay);
	}



	public void readFrom(DataInputStream stream) throws IOException  {
		pointsToWin = stream.readInt();
		variant = stream.readInt();
		level = stream.readInt();
		enabled = stream.readBoolean();
		lonerAllowed = stream.readBoolean();
		stickTheDealer = stream.readBoolean();
		screwTheDealer = stream.readBoolean();
		allowRenege = stream.readBoolean();
		showTips = stream.readBoolean();
		sortHand = stream.readBoolean();
		quickPlay = stream.readBoolean();
	}


	public boolean isSpecial() {
		return false;
	}


	public boolean isAllowed() {
		return true;
	}

	// Returns 0 when both use the same kind of variant and the same stick-the-dealer rule;
	// otherwise 1 if this differs from the global settings in that rule, else -1.
	public int compareWith(RuleSettings rules) {
		// Example: this variant 0, argument variant 2 and global variant 0 give myDifficulty 1 and
		// urDifficulty 1, so the result is -1; with a global variant of 2 it would be 1.
		int myDifficulty = 0;
		int urDifficulty = 0;

		if ((variant == 0) != (rules.variant == 0)) {
			// The result depends on how this object compares with SaveManager.rules, not with the
			// argument beyond detecting a difference.
			myDifficulty = (variant == 0) ? 1 : 0;
			urDifficulty = (SaveManager.rules.variant == 0) ? 1 : 0;
			return (myDifficulty != urDifficulty) ? 1 : -1;
		}

		if (stickTheDealer != rules.stickTheDealer) {
			myDifficulty = stickTheDealer ? 1 : 0;
			urDifficulty = SaveManager.rules.stickTheDealer ? 1 : 0;
			return (myDifficulty != urDifficulty) ? 1 : -1;
		}
		return 0;
	}


	/**
	 * Adds one line for each rule that differs from rules and shows this object's value. The
	 * check_box entry at index 0 stands for true, and the variant line uses index 1 when variant
	 * is 0. The text goes into the rule_differences TextView inside v, headed by different_rules,
	 * or is same_rules alone when nothing differs.
	 */
	public void showDifferences(View v, Resources res, RuleSettings rules) {
		String differences = "";

		if (pointsToWin != rules.pointsToWin) {
			differences += "\n" + res.getString(R.string.points_to_win) + String.format(": %d", pointsToWin);
		}

		if ((variant == 0) != (rules.variant == 0)) {
			differences += "\n" + res.getString(R.string.valratix_hose);
			differences += ": " + res.getStringArray(R.array.check_box)[variant == 0 ? 1 : 0];
		}

		if (stickTheDealer != rules.stickTheDealer) {
			differences +=
					"\n" + res.getString(R.string.stick_the_dealer) +
						": " + res.getStringArray(R.array.check_box)[stickTheDealer ? 0 : 1];
		}

		if (screwTheDealer != rules.screwTheDealer) {
			differences +=
					"\n" + res.getString(R.string.screw_the_dealer) +
						": " + res.getStringArray(R.array.check_box)[screwTheDealer ? 0 : 1];
		}

		if (allowRenege != rules.allowRenege) {
			differences +=
					"\n" + res.getString(R.string.allow_renege) +
						": " + res.getStringArray(R.array.check_box)[allowRenege ? 0 : 1];
		}

		if (showTips != rules.showTips) {
			differences +=
					"\n" + res.getString(R.string.show_tips) +
						": " + res.getStringArray(R.array.check_box)[showTips ? 0 : 1];
		}

		if (lonerAllowed != rules.lonerAllowed) {
			differences +=
					"\n" + res.getString(R.string.loner_allowed) +
						": " + res.getStringArray(R.array.loner_allowed)[lonerAllowed ? 0 : 1];
		}

		if (differences.length() > 0) {
			differences = res.getString(R.string.different_rules) + differences;
		} else {
			differences = res.getString(R.string.same_rules);
		}
		TextView list = v.findViewById(R.id.rule_differences);
		list.setText(differences);
	}


	/**
	 * Restores only the game rules and autoPass; level, enabled, sortHand and quickPlay keep their
	 * values, so the options screen's reset button leaves them unchanged.
	 */
	public void resetRules() {
		pointsToWin = 10;
		variant = 0;
		lonerAllowed = true;
		stickTheDealer = false;
		screwTheDealer = true;
		allowRenege = true;
		showTips = false;
		autoPass = true;
	}


	/**
	 * Called by the no-argument constructor; resetRules supplies the rule defaults and the lines
	 * after it add the preference defaults it does not set.
	 */
	public void initDefaults() {
		resetRules();
		level = 4;
		enabled = true;
		sortHand = true;
		quickPlay = true;
	}
}
