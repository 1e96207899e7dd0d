// Stand-in for the SmartFoxServer 2X client request LeaveRoomRequest (sfs2x.client.requests.LeaveRoomRequest).
package sfs2x.client.requests;

import sfs2x.client.entities.Room;

public class LeaveRoomRequest extends BaseRequest {
    public LeaveRoomRequest(Room room) {
        super("leave", room);
    }
}
