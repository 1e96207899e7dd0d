// Stand-in for the SmartFoxServer 2X data types (com.smartfoxserver.v2.entities.data.SFSDataType).
package com.smartfoxserver.v2.entities.data;

public enum SFSDataType {
    NULL, BOOL, BYTE, INT, LONG, UTF_STRING, BYTE_ARRAY, INT_ARRAY, SFS_OBJECT, SFS_ARRAY
}
