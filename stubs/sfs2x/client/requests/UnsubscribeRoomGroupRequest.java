// Stand-in for the SmartFoxServer 2X client request UnsubscribeRoomGroupRequest (sfs2x.client.requests.UnsubscribeRoomGroupRequest).
package sfs2x.client.requests;

public class UnsubscribeRoomGroupRequest extends BaseRequest {
    public UnsubscribeRoomGroupRequest(String groupId) {
        super("unsubscribe", groupId);
    }
}
