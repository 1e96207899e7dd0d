package app.valratix.table;

import app.bitmap.SaveManager;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class ProtocolSkipper {
    // Reads and discards fields that only versions 19 to 36 wrote
    public static void skipVersionFields(DataInputStream stream) throws IOException {
        // Field order must match what those versions wrote. Version 28 has no boolean, and version
        // 19 stores a byte where 20 stores a double and later versions an int.
        if (SaveManager.version >= 19 && SaveManager.version < 37) {
            if (SaveManager.version >= 26 && SaveManager.version != 28) {
                stream.readBoolean();
            }

            if (SaveManager.version == 19) {
                stream.readByte();
            } else if (SaveManager.version == 20) {
                stream.readDouble();
            } else {
                stream.readInt();
            }

            stream.readByte();
            if (SaveManager.version >= 23) {
                stream.readInt();
            }

            if (SaveManager.version >= 28) {
                stream.readInt();

                int i;
                // The count is followed by that many UTF-string and int pairs. A count of 0 or
                // less reads nothing.
                for(i = stream.readInt(); i > 0; --i) {
                    stream.readUTF();
                    stream.readInt();
                }
            }

        }
    }
}
