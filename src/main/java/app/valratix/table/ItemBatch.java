package app.valratix.table;

import java.util.ArrayList;

/**
 * unreadCount is kept by callers and is not derived from items.
 */
public class ItemBatch {
    public int unreadCount = 0;
    public ArrayList items = new ArrayList();
}
