/*
 * Builds a byte array from single bytes, through a DataOutputStream over an in-memory buffer.
 * writeBool writes 0 for true and 1 for false. toBytes returns everything written so far.
 */
package app.valratix.table;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ByteWriter {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final DataOutputStream output = new DataOutputStream(buffer);

    public byte[] toBytes() {
        return this.buffer.toByteArray();
    }

    public void writeBool(boolean flag) {
        writeByte(!flag ? 1 : 0);
    }

    public void writeByte(int val) {
        try {
            this.output.writeByte(val);
        } catch (IOException e) {
        }
    }
}
