/*
 * Keeps the app's settings in static fields and persists them as one binary stream in internal
 * files, together with rules, statistics, session state and game controller state. The constructor
 * resets every field to defaults and, when the game controller exists, loads. load reads fields in
 * the same order save writes them, skipping or adapting some by the stored version so older files
 * still parse. save writes only after load has finished, skips writing when the bytes equal the
 * last ones read or written, and writes temp.dat before s.dat so load can recover from an
 * interrupted save.
 */
package app.bitmap;

import com.google.android.gms.instantapps.InstantApps;
import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.ColorSwatchAdapter;

import app.valratix.table.PlayerRecord;
import app.valratix.table.ProtocolSkipper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SaveManager {
    public static int version;
    public static int roundCount;
    public static int backgroundColor;
    public static int ourColor;
    public static int theirColor;
    public static int deck;
    public static int animationSpeed;
    public static int playSpeed;
    public static int trickSpeed;
    public static int autoPlayMode;
    public static int effectsVolume;
    public static int voiceVolume;
    public static boolean showDealer;
    public static boolean dimCards;
    public static boolean showStatusBar;
    public static boolean reverseHand;
    public static boolean tapToPlay;
    public static boolean vibrate;
    public static int[] avatars;
    public static String[] names;
    public static int partnerBidding;
    public static boolean showNavigationBar;
    public static RuleSettings rules;
    /**
     * The last bytes read from or written to disk; save compares against them to avoid rewriting
     * unchanged data.
     */
    private static byte[] data;
    /**
     * loaded becomes true at the end of load, whether it succeeded or not. save does nothing
     * before that, so defaults never overwrite a save that has not yet been read.
     */
    private static boolean hasCookie, loaded;
    private final MainActivity activity;

    public SaveManager(MainActivity act) {
        // The manager registers itself on the activity before loading. load runs only when
        // mainGameController exists, because load writes into it and rules must be attached to it
        // first.
        act.gameManager = this;
        activity = act;
        reset();
        if (act.mainGameController != null) {
            act.mainGameController.config = rules;
            load();
        }
    }

    private boolean canUseInstantApps() {
        return false;
    }

    public static int[] readIntArray(DataInputStream stream) throws Exception {
        int length = stream.readInt();
        // A negative length is the marker that writeIntArray writes for null.
        if (length < 0) {
            return null;
        }
        // Lengths above two million are treated as a damaged file and throw before any array is
        // allocated, which sends load to its fallback.
        if (length > 2000000) {
            throw new Exception("Wrong save");
        }
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = stream.readInt();
        }
        return result;
    }

    public static int[] readByteArray(DataInputStream stream) throws IOException {
        // The length is a single signed byte, so there are at most 127 entries, and each element
        // keeps its sign, from -128 to 127.
        int length = stream.readByte();
        if (length < 0) {
            return null;
        }
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = stream.readByte();
        }
        return result;
    }

    public static void writeIntArray(DataOutputStream stream, int[] values) throws IOException {
        if (values == null) {
            stream.writeInt(-1);
            return;
        }
        stream.writeInt(values.length);
        for (int v : values) {
            stream.writeInt(v);
        }
    }

    public String getPlayerName(int seat) {
        String name = names[seat];
        // A missing or empty name falls back to the default name at the same seat index from
        // resources.
        if (name == null || name.length() == 0) {
            return activity.getResources().getStringArray(R.array.PlayerNames)[seat];
        } else {
            return names[seat];
        }
    }

    /**
     * Reads temp.dat first, because a save that was cut off before its cleanup leaves a complete
     * copy there, and falls back to s.dat; a temp.dat that fails to read is deleted and s.dat is
     * read; any other read failure resets to defaults and tries SaveFileReader.
     */
    public void load() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            synchronized (SaveManager.this) {
                // Try the temporary file first, then the main save, until one yields data
                String path = null;
                // again stays true until a file gives at least one byte. A missing, unreadable or
                // empty temp.dat moves on to s.dat, and after s.dat the loop ends. If neither file
                // has data, the stream is empty and the first readInt fails into the catch.
                boolean again = true;
                while (again) {
                    try {
                        if (path == null) {
                            path = "temp.dat";
                        } else if (path.equals("temp.dat")) {
                            path = "s.dat";
                        } else {
                            break;
                        }
                        FileInputStream in = activity.openFileInput(path);
                        byte[] buffer = new byte[4096];
                        int count = 1;
                        while (count > 0) {
                            count = in.read(buffer);
                            if (count > 0) {
                                stream.write(buffer, 0, count);
                                again = false;
                            }
                        }
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            data = stream.toByteArray();
            if (canUseInstantApps() && data.length == 0) {
                data = InstantApps.getPackageManagerCompat(activity).getInstantAppCookie();
                hasCookie = data != null && data.length > 0;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Each version check below skips fields that an older file lacks, leaving the reset
            // defaults in place. Example: a version 20 file has no colors, has both volumes and
            // has no vibrate flag.
            version = in.readInt();
            roundCount = in.readInt();
            backgroundColor = in.readInt();
            if (version >= 23) {
                ourColor = in.readInt();
                theirColor = in.readInt();
            }
            deck = in.readInt();
            animationSpeed = in.readInt();
            playSpeed = in.readInt();
            trickSpeed = in.readInt();
            autoPlayMode = in.readInt();
            if (version >= 18) {
                effectsVolume = in.readInt();
                // An effects volume of 100 from files before version 26 becomes 20, which is the
                // reset default.
                if (effectsVolume == 100 && version < 26) {
                    effectsVolume = 20;
                }
                voiceVolume = in.readInt();
            }
            if (version >= 37) {
                vibrate = in.readBoolean();
            }
            showStatusBar = in.readBoolean();
            if (version >= 88) {
                showNavigationBar = in.readBoolean();
            }
            dimCards = in.readBoolean();
            if (version >= 80) {
                showDealer = in.readBoolean();
            }
            reverseHand = in.readBoolean();
            tapToPlay = in.readBoolean();
            avatars = readIntArray(in);
            // Files before version 30 store avatar indexes 3 lower. A null or short array throws
            // here, and load then falls back to defaults.
            if (version < 30) {
                for (int i = 0; i < 4; i++) {
                    avatars[i] += 3;
                }
            }
            for (int i = 0; i < names.length; i++) {
                names[i] = in.readUTF();
            }
            // These reads discard fields that only certain versions contain, keeping the stream
            // aligned with what follows.
            if (version >= 26 && version <= 36) {
                in.readBoolean();
            }
            if (version >= 20 && version < 27) {
                in.readInt();
            }
            if (version >= 18 && version < 81) {
                PlayerRecord.defaultSlots = in.readInt();
            }
            if (version >= 37) {
                partnerBidding = in.readInt();
            }
            // The remaining sections are read in the same order save writes them: rules,
            // statistics, session state, then game controller state.
            rules.readFrom(in);
            ProtocolSkipper.skipVersionFields(in);
            GameStats.loadAll(activity, in);
            activity.sessionManager.loadState(in);
            activity.mainGameController.readState2(in);
            boolean resetNeeded = false;
            // Checks every version after the stored one up to the running one; if any is listed in
            // RESET_VERSIONS, trickBonus is filled with -1. Example: stored 87 with running 90
            // checks 88, 89 and 90, and resets. Stored 89 checks only 90 and keeps the values.
            for (int i = version + 1; i <= getVersionCode(); i++) {
                if (Arrays.binarySearch(Constants.RESET_VERSIONS, i) >= 0) {
                    resetNeeded = true;
                }
            }
            if (resetNeeded && activity.mainGameController.trickBonus != null) {
                Arrays.fill(activity.mainGameController.trickBonus, -1);
            }
            in.close();
        } catch (Exception e) {
            // On any parse failure, all settings, the controller state and the statistics go back
            // to defaults before a recovery path is tried.
            reset();
            activity.mainGameController.state = 0;
            GameStats.reset(activity);
            // A temp.dat cut off while it was written is dropped, and the whole s.dat is read.
            if (activity.getFileStreamPath("temp.dat").delete()) {
                // The retry cannot repeat this branch, because delete returns false once temp.dat
                // is gone.
                load();
                return;
            }
            try {
                // When no temp.dat was deleted, SaveFileReader gets a try; if that also fails,
                // defaults are restored again.
                SaveFileReader.loadSaveFile(activity);
            } catch (Exception e2) {
                reset();
                activity.mainGameController.state = 0;
                GameStats.reset(activity);
            }
        }
        // Set even after a failed load, so save may then write defaults.
        loaded = true;
    }

    public void save() {
        if (!loaded) {
            return;
        }
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            // The running version code is written, so the next load treats every version-gated
            // field as present.
            out.writeInt(getVersionCode());
            out.writeInt(roundCount);
            out.writeInt(backgroundColor);
            out.writeInt(ourColor);
            out.writeInt(theirColor);
            out.writeInt(deck);
            out.writeInt(animationSpeed);
            out.writeInt(playSpeed);
            out.writeInt(trickSpeed);
            out.writeInt(autoPlayMode);
            out.writeInt(effectsVolume);
            out.writeInt(voiceVolume);
            out.writeBoolean(vibrate);
            out.writeBoolean(showStatusBar);
            out.writeBoolean(showNavigationBar);
            out.writeBoolean(dimCards);
            out.writeBoolean(showDealer);
            out.writeBoolean(reverseHand);
            out.writeBoolean(tapToPlay);
            writeIntArray(out, avatars);
            for (int i = 0; i < names.length; i++) {
                // Null names are written as empty strings, which getPlayerName turns back into
                // default names.
                out.writeUTF(names[i] != null ? names[i] : "");
            }
            out.writeInt(partnerBidding);
            rules.writeTo(out);
            GameStats.saveAll(activity, out);
            activity.sessionManager.saveState(out);
            activity.mainGameController.writeState(out);
            out.close();
            byte[] bytes = stream.toByteArray();
            synchronized (SaveManager.this) {
                // Skips disk work when the bytes match what was last read or written.
                if (data != null && Arrays.equals(data, bytes)) {
                    return;
                }
                // The order matters: temp.dat gets a full copy first, then s.dat, and temp.dat is
                // deleted only after both writes return.
                try (FileOutputStream fileStream = activity.openFileOutput("temp.dat", 0)) {
                    fileStream.write(bytes);
                }
                try (FileOutputStream fileStream = activity.openFileOutput("s.dat", 0)) {
                    fileStream.write(bytes);
                }
                activity.getFileStreamPath("temp.dat").delete();
                // Kept only once both files hold it, so a failed write is tried again.
                data = bytes;
            }
            if (canUseInstantApps() && hasCookie) {
                (new Thread(() -> InstantApps.getPackageManagerCompat(activity).setInstantAppCookie(null))).start();
            }
        } catch (Exception ignored) {
        }
    }

    public void reset() {
        version = -1;
        roundCount = 0;
        backgroundColor = ColorSwatchAdapter.COLORS[0];
        ourColor = 0;
        theirColor = 2;
        deck = 0;
        animationSpeed = 70;
        playSpeed = 50;
        trickSpeed = 90;
        autoPlayMode = 0;
        effectsVolume = 20;
        voiceVolume = 100;
        showDealer = true;
        dimCards = true;
        showStatusBar = true;
        reverseHand = false;
        tapToPlay = true;
        vibrate = true;
        avatars = new int[]{0, 7, 8, 5};
        names = new String[4];
        // A fresh RuleSettings is made on each reset and handed to the controller, so both refer
        // to the same object that load fills.
        rules = new RuleSettings();
        if (activity.mainGameController != null) {
            activity.mainGameController.config = rules;
        }
        partnerBidding = 50;
    }

    public int getVersionCode() {
        try {
            // Only the last four digits of the package version code are used. Example: 1230088
            // becomes 88. If the package lookup fails, the fallback from Constants.TITLE_IDS is
            // returned.
            return ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) ? (int) activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode() : activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode) % 10000;
        } catch (Exception e) {
            return Constants.TITLE_IDS.length >= 2 ? Constants.TITLE_IDS[Constants.TITLE_IDS.length - 2] : 1;
        }
    }
}
