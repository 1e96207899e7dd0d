// Stand-in for the SmartFoxServer 2X client request BlockBuddyRequest (sfs2x.client.requests.buddylist.BlockBuddyRequest).
package sfs2x.client.requests.buddylist;

import sfs2x.client.requests.BaseRequest;

public class BlockBuddyRequest extends BaseRequest {
    public BlockBuddyRequest(String buddyName, boolean blocked) {
        super("blockBuddy", buddyName, blocked);
    }
}
