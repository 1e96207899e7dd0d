// Stand-in for the SmartFoxServer 2X client request LogoutRequest (sfs2x.client.requests.LogoutRequest).
package sfs2x.client.requests;

public class LogoutRequest extends BaseRequest {
    public LogoutRequest() {
        super("logout");
    }
}
