// Stand-in for the SmartFoxServer 2X client request AddBuddyRequest (sfs2x.client.requests.buddylist.AddBuddyRequest).
package sfs2x.client.requests.buddylist;

import sfs2x.client.requests.BaseRequest;

public class AddBuddyRequest extends BaseRequest {
    public AddBuddyRequest(String buddyName) {
        super("addBuddy", buddyName);
    }
}
