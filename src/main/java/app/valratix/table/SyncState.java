/*
 * Plain holder of a history time, two flags and an entry list.
 */
package app.valratix.table;

import java.util.ArrayList;

public class SyncState {
    public long historyTime = 0;
    public boolean ready = false;
    public boolean enabled = true;
    public ArrayList entries = new ArrayList();
}
