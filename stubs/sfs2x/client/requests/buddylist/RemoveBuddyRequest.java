// Stand-in for the SmartFoxServer 2X client request RemoveBuddyRequest (sfs2x.client.requests.buddylist.RemoveBuddyRequest).
package sfs2x.client.requests.buddylist;

import sfs2x.client.requests.BaseRequest;

public class RemoveBuddyRequest extends BaseRequest {
    public RemoveBuddyRequest(String buddyName) {
        super("removeBuddy", buddyName);
    }
}
