/*
 * Checks the byte form of RuleSettings: toBytes then fromBytes carries every rule, a nonzero
 * variant is taken from SaveManager.rules instead of the bytes, short data leaves later fields as
 * they were, and compareWith ranks two rule sets. Each test replaces SaveManager.rules first,
 * since fromBytes reads it.
 */
package app.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The byte form of the rules that a table's room variable and a save carry. */
public class RuleSettingsTest {
    @Test
    public void byteFormCarriesEveryRuleAndInvertsFlags() {
        SaveManager.rules = new RuleSettings();
        RuleSettings sent = new RuleSettings();
        sent.pointsToWin = 11;
        sent.stickTheDealer = true;
        sent.screwTheDealer = false;
        sent.allowRenege = false;
        sent.lonerAllowed = false;
        sent.showTips = true;
        sent.level = 2;
        sent.sortHand = false;
        sent.quickPlay = false;
        sent.autoPass = false;
        byte[] bytes = sent.toBytes();
        assertEquals(11, bytes.length);
        // flags are stored inverted: zero means true
        assertEquals(0, bytes[2]);
        assertEquals(1, bytes[3]);

        RuleSettings received = new RuleSettings();
        // enabled starts false so that the check below shows fromBytes turning it on rather than a
        // default.
        received.enabled = false;
        received.fromBytes(bytes);
        assertTrue(received.enabled);
        assertEquals(11, received.pointsToWin);
        assertEquals(0, received.variant);
        assertTrue(received.stickTheDealer);
        assertFalse(received.screwTheDealer);
        assertFalse(received.allowRenege);
        assertFalse(received.lonerAllowed);
        assertTrue(received.showTips);
        assertEquals(2, received.level);
        assertFalse(received.sortHand);
        assertFalse(received.quickPlay);
        assertFalse(received.autoPass);
    }

    @Test
    public void nonzeroVariantIsRestoredFromTheGlobalRulesAndShortDataKeepsTheRest() {
        SaveManager.rules = new RuleSettings();
        SaveManager.rules.variant = 2;
        RuleSettings sent = new RuleSettings();
        sent.variant = 1;
        sent.pointsToWin = 7;
        RuleSettings received = new RuleSettings();
        received.level = 9;
        // Only the first three bytes arrive; they are enough to carry pointsToWin 7, and level
        // keeps its 9 because reading stops at the end of the data.
        received.fromBytes(Arrays.copyOf(sent.toBytes(), 3));
        assertEquals(7, received.pointsToWin);
        // The sender's variant 1 is replaced by 2, the variant held in SaveManager.rules.
        assertEquals(2, received.variant);
        assertEquals(9, received.level);
    }

    @Test
    public void compareWithJudgesOnlyVariantKindThenStickTheDealer() {
        SaveManager.rules = new RuleSettings();
        RuleSettings table = new RuleSettings();
        RuleSettings other = new RuleSettings();
        // A differing screwTheDealer still compares as 0, so that flag takes no part in the
        // ordering.
        other.screwTheDealer = !table.screwTheDealer;
        assertEquals(0, table.compareWith(other));
        table.stickTheDealer = true;
        // With the variant kind equal, the side with stickTheDealer on ranks higher: 1 one way, -1
        // the other.
        assertEquals(1, table.compareWith(other));
        assertEquals(-1, other.compareWith(table));
    }
}
