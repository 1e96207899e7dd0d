// Stand-in for the SmartFoxServer 2X typed value holder (com.smartfoxserver.v2.entities.data.SFSDataWrapper).
package com.smartfoxserver.v2.entities.data;

/**
 * Pairs a stored value with its data type.
 */
public class SFSDataWrapper {
    private final SFSDataType typeId;
    private final Object object;

    public SFSDataWrapper(SFSDataType typeId, Object object) {
        this.typeId = typeId;
        this.object = object;
    }

    public SFSDataType getTypeId() {
        return typeId;
    }

    public Object getObject() {
        return object;
    }
}
