// Stand-in for the SmartFoxServer 2X client request PrivateMessageRequest (sfs2x.client.requests.PrivateMessageRequest).
package sfs2x.client.requests;

public class PrivateMessageRequest extends BaseRequest {
    public PrivateMessageRequest(String message, int recipientId) {
        super("private", message, recipientId);
    }
}
