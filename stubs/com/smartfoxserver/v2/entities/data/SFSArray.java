// Stand-in for the SmartFoxServer 2X array (com.smartfoxserver.v2.entities.data.SFSArray): typed storage.
package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores each element with its type tag; getSFSObject casts the stored value.
 */
public class SFSArray implements ISFSArray {
    private final List<SFSDataWrapper> data = new ArrayList<>();

    @Override
    public synchronized int size() {
        return data.size();
    }

    @Override
    public synchronized Object getElementAt(int index) {
        return data.get(index).getObject();
    }

    @Override
    public ISFSObject getSFSObject(int index) {
        return (ISFSObject) getElementAt(index);
    }

    public synchronized void addUtfString(String value) {
        data.add(new SFSDataWrapper(SFSDataType.UTF_STRING, value));
    }

    public synchronized void addSFSObject(ISFSObject value) {
        data.add(new SFSDataWrapper(SFSDataType.SFS_OBJECT, value));
    }
}
