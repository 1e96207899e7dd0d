// Stand-in for the SmartFoxServer 2X client request LoginRequest (sfs2x.client.requests.LoginRequest).
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

public class LoginRequest extends BaseRequest {
    public LoginRequest(String userName, String password, String zoneName) {
        this(userName, password, zoneName, null);
    }

    public LoginRequest(String userName, String password, String zoneName, ISFSObject params) {
        super("login", userName, password, zoneName, params);
    }
}
