// Stand-in for the SmartFoxServer 2X client request AdminMessageRequest (sfs2x.client.requests.AdminMessageRequest).
package sfs2x.client.requests;

public class AdminMessageRequest extends BaseRequest {
    public AdminMessageRequest(String message, MessageRecipientMode recipientMode) {
        super("admin", message, recipientMode);
    }
}
