// Stand-in for the SmartFoxServer 2X client variable values (sfs2x.client.entities.variables): one name and value.
package sfs2x.client.entities.variables;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;

/**
 * Lacks the type, null check and double accessor of the SmartFoxServer class.
 */
public class SFSVariable implements RoomVariable, UserVariable, BuddyVariable {
    private final String name;
    private final Object value;

    public SFSVariable(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Integer getIntValue() {
        return (Integer) value;
    }

    @Override
    public Boolean getBoolValue() {
        return (Boolean) value;
    }

    @Override
    public String getStringValue() {
        return (String) value;
    }

    @Override
    public ISFSObject getSFSObjectValue() {
        return (ISFSObject) value;
    }

    @Override
    public ISFSArray getSFSArrayValue() {
        return (ISFSArray) value;
    }
}
