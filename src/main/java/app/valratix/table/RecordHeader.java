/*
 * Holds a sender id, text and timestamp, with no behavior.
 */
package app.valratix.table;

public class RecordHeader {
    public int senderId;
    public String text;
    public long timestamp;

}
