// Stand-in for the SmartFoxServer 2X array interface (com.smartfoxserver.v2.entities.data.ISFSArray).
package com.smartfoxserver.v2.entities.data;

public interface ISFSArray {
    int size();

    Object getElementAt(int index);

    ISFSObject getSFSObject(int index);
}
