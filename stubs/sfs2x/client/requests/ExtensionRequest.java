// Stand-in for the SmartFoxServer 2X client request ExtensionRequest (sfs2x.client.requests.ExtensionRequest).
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import sfs2x.client.entities.Room;

public class ExtensionRequest extends BaseRequest {
    public ExtensionRequest(String extCmd, ISFSObject params) {
        this(extCmd, params, null);
    }

    /** room != null makes it a room-level command. */
    public ExtensionRequest(String extCmd, ISFSObject params, Room room) {
        super("ext", extCmd, params, room);
    }
}
