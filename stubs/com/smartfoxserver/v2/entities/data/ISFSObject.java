// Stand-in for the SmartFoxServer 2X key/value object interface (com.smartfoxserver.v2.entities.data.ISFSObject).
package com.smartfoxserver.v2.entities.data;

import java.util.Collection;

public interface ISFSObject {
    boolean containsKey(String key);

    SFSDataWrapper get(String key);

    /** The raw stored value of key, or null. */
    Object getClass(String key);

    Boolean getBool(String key);

    Byte getByte(String key);

    Integer getInt(String key);

    Long getLong(String key);

    String getUtfString(String key);

    byte[] getByteArray(String key);

    Collection<Integer> getIntArray(String key);

    ISFSArray getSFSArray(String key);
}
