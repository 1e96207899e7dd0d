/*
 * Holds shared constant tables and a device manufacturer flag that other classes read, including
 * the version list checked when loading saves.
 */
package app.bitmap;

import android.os.Build;

import com.cyvanor.valratix.R;

import com.cyvanor.valratix.utils.AbstractHelper;

public abstract class Constants extends AbstractHelper {
    public static final String[] STORE_NAMES = new String[]{"Unknown", "Google Play", "Samsung Apps", "Amazon"};
    public static final boolean IS_NOT_AMAZON = !Build.MANUFACTURER.equals("Amazon");
    /**
     * SaveManager.getVersionCode falls back to the second-to-last entry, which is 94 with the
     * current two entries.
     */
    public static final int[] TITLE_IDS = {94, R.string.title_teen};
    /**
     * SaveManager looks these up with Arrays.binarySearch, so the entries must stay sorted
     * ascending.
     */
    public static final int[] RESET_VERSIONS = {88, 89};
    public static final int[] SCREEN_SIZES = {720, 1080};
    public static final int[] DIALOG_IDS = { R.string.chatDialogItemLock10, R.string.chatDialogItemLock11, R.string.moderatorActionError5};
    public static final String[] GAME_PACKAGES = {"com.example.spades", "com.example.hearts", "com.example.canasta", "com.example.pinochle", "com.example.solitaire", "com.example.spider", "com.example.freecell"};
}
