// Stand-in for the SmartFoxServer 2X client request SubscribeRoomGroupRequest (sfs2x.client.requests.SubscribeRoomGroupRequest).
package sfs2x.client.requests;

public class SubscribeRoomGroupRequest extends BaseRequest {
    public SubscribeRoomGroupRequest(String groupId) {
        super("subscribe", groupId);
    }
}
