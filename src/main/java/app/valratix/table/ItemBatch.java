package app.valratix.table;

import java.util.ArrayList;

/**
 * count is kept by callers and is not derived from items.
 */
public class ItemBatch {
    public int count = 0;
    public ArrayList items = new ArrayList();
}
