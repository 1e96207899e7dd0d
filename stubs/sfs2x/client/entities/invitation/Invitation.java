// Stand-in for the SmartFoxServer 2X client invitation (sfs2x.client.entities.invitation.Invitation).
package sfs2x.client.entities.invitation;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import sfs2x.client.entities.User;

public interface Invitation {
    User getInviter();

    ISFSObject getParams();
}
