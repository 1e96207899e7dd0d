// Stand-in for the SmartFoxServer 2X client request KickUserRequest (sfs2x.client.requests.KickUserRequest).
package sfs2x.client.requests;

public class KickUserRequest extends BaseRequest {
    public KickUserRequest(int userId) {
        super("kick", userId);
    }
}
