/*
 * Holds one saved account with its profile details and two integer sets, and reads or writes it as
 * a sequence of stream fields. readFrom accepts several saved-format versions and uses
 * SaveManager.version to decide which fields exist. writeTo always writes the full newest layout,
 * so the two must keep the same field order. sameAs compares every field, so callers can tell
 * whether a record changed.
 */
package app.valratix.table;

import app.bitmap.SaveManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

public class PlayerRecord {
    public String name;
    public String key;
    String token;
    public String avatar = "";
    public String nickname = "";
    public int rating;
    public String title = "";
    public int titleLevel;
    public int wins = 0;
    /**
     * Copied from defaultSlots when each record is created, so changing defaultSlots later affects
     * only new records.
     */
    public int slots = defaultSlots;
    public boolean visible = true;
    public boolean notify = true;
    public boolean online = true;
    public SortedSet friends;
    SortedSet blocked;
    public static int defaultSlots = 4;

    PlayerRecord(String name, String key, String token) {
        this.name = name;
        this.key = key;
        this.token = token;
        this.friends = newSet();
        this.blocked = newSet();
    }

    private SortedSet readIntSet(DataInputStream ds) throws Exception {
        int[] values = SaveManager.readIntArray(ds);
        SortedSet set = newSet();
        for (int value : values) {
            set.add(value);
        }
        return set;
    }

    /**
     * Skip-list sets keep their elements sorted, so writeSet emits them in ascending order, and
     * equals compares contents only.
     */
    private SortedSet newSet() {
        return new ConcurrentSkipListSet();
    }

    /**
     * Writes a count, then each element as an int; every element must be an Integer.
     */
    private void writeSet(Set set, DataOutputStream ds) throws IOException {
        Object[] elements = set.toArray();
        ds.writeInt(elements.length);
        for (Object element : elements) {
            ds.writeInt(((Integer) element).intValue());
        }
    }

    /**
     * Field-by-field comparison used to skip a redundant re-insert.
     */
    public boolean sameAs(PlayerRecord rec) {
        return this.key.equals(rec.key) && this.name.equals(rec.name) && this.token.equals(rec.token) && this.avatar.equals(rec.avatar) && this.nickname.equals(rec.nickname) && this.rating == rec.rating && this.title.equals(rec.title) && this.titleLevel == rec.titleLevel && this.friends.equals(rec.friends) && this.blocked.equals(rec.blocked) && this.visible == rec.visible && this.notify == rec.notify && this.wins == rec.wins && this.online == rec.online && this.slots == rec.slots;
    }

    void readFrom(DataInputStream dis) throws Exception {
        // Names are lowercased on load, so later name comparisons see the lowercase form.
        this.name = dis.readUTF().toLowerCase();
        this.key = dis.readUTF();
        this.token = dis.readUTF();
        this.avatar = dis.readUTF();
        // Formats 37 to 58 carry one extra string, which is read and discarded.
        if (SaveManager.version >= 37 && SaveManager.version < 59) {
            dis.readUTF();
        }
        if (SaveManager.version >= 50) {
            this.visible = dis.readBoolean();
        }
        if (SaveManager.version >= 40) {
            this.nickname = dis.readUTF();
        } else {
            // Before format 40, an int sits where the nickname now is; it is skipped and the
            // nickname stays empty.
            dis.readInt();
        }
        this.rating = dis.readInt();
        if (SaveManager.version >= 51) {
            this.title = dis.readUTF();
            this.titleLevel = dis.readInt();
        }
        // Older formats leave slots, wins, notify and online at their field defaults.
        if (SaveManager.version >= 81) {
            this.slots = dis.readInt();
            this.wins = dis.readInt();
            this.notify = dis.readBoolean();
            this.online = dis.readBoolean();
        }
        this.friends = readIntSet(dis);
        this.blocked = readIntSet(dis);
    }

    /**
     * Writes the layout that readFrom expects for format 81 and later, so this output must be read
     * back with such a version.
     */
    void writeTo(DataOutputStream ds) throws IOException {
        ds.writeUTF(this.name);
        ds.writeUTF(this.key);
        ds.writeUTF(this.token);
        ds.writeUTF(this.avatar);
        ds.writeBoolean(this.visible);
        ds.writeUTF(this.nickname);
        ds.writeInt(this.rating);
        ds.writeUTF(this.title);
        ds.writeInt(this.titleLevel);
        ds.writeInt(this.slots);
        ds.writeInt(this.wins);
        ds.writeBoolean(this.notify);
        ds.writeBoolean(this.online);
        writeSet(this.friends, ds);
        writeSet(this.blocked, ds);
    }

    /**
     * The sets are created first and then replaced by readFrom. Fields missing from older formats
     * keep their initializer values.
     */
    public PlayerRecord(DataInputStream dis) throws Exception {
        this.friends = newSet();
        this.blocked = newSet();
        readFrom(dis);
    }
}
