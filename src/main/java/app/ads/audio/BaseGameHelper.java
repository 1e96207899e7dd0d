/*
 * Gives game helper subclasses shared access to the main activity, one Random, string resources
 * and the table fragment registered under the tag "GAME". Its static array and stream helpers only
 * forward to GameTableFragment and SaveManager, so their handling of null or out-of-range input is
 * whatever those methods do.
 */
package app.ads.audio;

import androidx.fragment.app.Fragment;

import app.bitmap.SaveManager;
import app.bitmap.TableFragment;

import com.cyvanor.valratix.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public abstract class BaseGameHelper {

    private final Random random;
    protected MainActivity activity;

    protected BaseGameHelper(MainActivity activity) {
        this.random = new Random();
        this.activity = activity;
    }

    public static int[] pushInt(int[] array, int value) {
        return GameTableFragment.appendInt(array, value);
    }

    public static int[] concatIntArrays(int[] a, int[] b) {
        return GameTableFragment.concatInts(a, b);
    }

    public static String[] appendString(String[] array, String value) {
        return GameTableFragment.appendString(array, value);
    }

    public static int[][] appendIntRow(int[][] matrix, int[] row) {
        return GameTableFragment.appendIntRow(matrix, row);
    }

    public static String[][] appendStringRow(String[][] matrix, String[] row) {
        return GameTableFragment.appendStringRow(matrix, row);
    }

    public static int[] readIntArray(DataInputStream dis) throws Exception {
        return SaveManager.readIntArray(dis);
    }

    /**
     * Reads a byte count, then one byte per value, so the stream layout must match what
     * SaveManager.readByteArray expects, not writeIntArray.
     */
    public static int[] readByteArray(DataInputStream dis) throws IOException {
        return SaveManager.readByteArray(dis);
    }

    public static int[] removeIntAt(int[] array, int index) {
        return GameTableFragment.removeInt(array, index);
    }

    public static void writeIntArray(DataOutputStream dos, int[] values) throws IOException {
        SaveManager.writeIntArray(dos, values);
    }

    /**
     * True only while a table fragment is found and reports that it is animating; with no fragment
     * attached it returns false.
     */
    protected boolean isStalled() {
        TableFragment table = getGameFragment();
        if (table != null) {
            return table.isAnimating();
        }
        return false;
    }

    public String getText(int resId) {
        return activity.getString(resId);
    }

    /**
     * Random.nextInt rejects a bound of zero or less, so such a bound is returned unchanged:
     * randomBelow(0) gives 0 and randomBelow(-3) gives -3, while randomBelow(5) gives a value from
     * 0 to 4.
     */
    public int randomBelow(int bound) {
        return bound <= 0 ? bound : random.nextInt(bound);
    }

    /**
     * Sets resetSlots on the table fragment, and does nothing when no fragment is registered under
     * the tag.
     */
    protected void markDirty() {
        TableFragment table = getGameFragment();
        if (table != null) {
            table.resetSlots = true;
        }
    }

    /**
     * Returns null when nothing is registered under "GAME" or when the fragment found is not a
     * TableFragment, so every caller must handle null.
     */
    public TableFragment getGameFragment() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("GAME");
        if (fragment != null && fragment instanceof TableFragment) {
            return (TableFragment) fragment;
        }
        return null;
    }
}
