// Stand-in for the SmartFoxServer 2X client request PublicMessageRequest (sfs2x.client.requests.PublicMessageRequest).
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import sfs2x.client.entities.Room;

public class PublicMessageRequest extends BaseRequest {
    public PublicMessageRequest(String message, ISFSObject params, Room room) {
        super("public", message, params, room);
    }
}
