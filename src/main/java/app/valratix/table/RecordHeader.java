package app.valratix.table;

/**
 * Plain data holder with no defaults set.
 */
public class RecordHeader {
    public int code;
    public String label;
    public long timestamp;

}
