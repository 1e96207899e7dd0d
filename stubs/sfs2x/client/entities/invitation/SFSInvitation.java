// Stand-in for the SmartFoxServer 2X client invitation (sfs2x.client.entities.invitation.SFSInvitation).
package sfs2x.client.entities.invitation;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import sfs2x.client.entities.User;

/**
 * Lacks SmartFoxServer's invitee, id and answer-timeout members.
 */
public class SFSInvitation implements Invitation {
    private final User inviter;
    private final ISFSObject params;

    public SFSInvitation(User inviter, ISFSObject params) {
        this.inviter = inviter;
        this.params = params;
    }

    @Override
    public User getInviter() {
        return inviter;
    }

    @Override
    public ISFSObject getParams() {
        return params;
    }
}
