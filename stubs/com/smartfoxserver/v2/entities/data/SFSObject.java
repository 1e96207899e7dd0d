// Stand-in for the SmartFoxServer 2X key/value object (com.smartfoxserver.v2.entities.data.SFSObject): typed storage.
package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps each key's value with its type tag in an insertion-ordered map. The typed getters cast the
 * raw value, so a missing key gives null and a value of another type throws ClassCastException.
 * putIntArray stores a copy, so later changes to the caller's collection are not seen.
 */
public class SFSObject implements ISFSObject {
    private final Map<String, SFSDataWrapper> data = new LinkedHashMap<>();

    @Override
    public synchronized boolean containsKey(String key) {
        return data.containsKey(key);
    }

    @Override
    public synchronized SFSDataWrapper get(String key) {
        return data.get(key);
    }

    @Override
    public Object getClass(String key) {
        SFSDataWrapper wrapper = get(key);
        return wrapper == null ? null : wrapper.getObject();
    }

    @Override
    public Boolean getBool(String key) {
        return (Boolean) getClass(key);
    }

    @Override
    public Byte getByte(String key) {
        return (Byte) getClass(key);
    }

    @Override
    public Integer getInt(String key) {
        return (Integer) getClass(key);
    }

    @Override
    public Long getLong(String key) {
        return (Long) getClass(key);
    }

    @Override
    public String getUtfString(String key) {
        return (String) getClass(key);
    }

    @Override
    public byte[] getByteArray(String key) {
        return (byte[]) getClass(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<Integer> getIntArray(String key) {
        return (Collection<Integer>) getClass(key);
    }

    @Override
    public ISFSArray getSFSArray(String key) {
        return (ISFSArray) getClass(key);
    }

    private synchronized void put(String key, SFSDataType type, Object value) {
        data.put(key, new SFSDataWrapper(type, value));
    }

    public void putNull(String key) {
        put(key, SFSDataType.NULL, null);
    }

    public void putBool(String key, boolean value) {
        put(key, SFSDataType.BOOL, value);
    }

    public void putByte(String key, byte value) {
        put(key, SFSDataType.BYTE, value);
    }

    public void putInt(String key, int value) {
        put(key, SFSDataType.INT, value);
    }

    public void putLong(String key, long value) {
        put(key, SFSDataType.LONG, value);
    }

    public void putUtfString(String key, String value) {
        put(key, SFSDataType.UTF_STRING, value);
    }

    public void putByteArray(String key, byte[] value) {
        put(key, SFSDataType.BYTE_ARRAY, value);
    }

    public void putIntArray(String key, Collection<Integer> value) {
        put(key, SFSDataType.INT_ARRAY, new ArrayList<>(value));
    }

    public void putSFSArray(String key, ISFSArray value) {
        put(key, SFSDataType.SFS_ARRAY, value);
    }
}
