// Stand-in for the SmartFoxServer 2X client variable accessors shared by room, user and buddy variables (sfs2x.client.entities.variables.Variable).
package sfs2x.client.entities.variables;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;

public interface Variable {
    String getName();

    Object getValue();

    Integer getIntValue();

    Boolean getBoolValue();

    String getStringValue();

    ISFSObject getSFSObjectValue();

    ISFSArray getSFSArrayValue();
}
