// Stand-in for the SmartFoxServer 2X client request InvitationReplyRequest (sfs2x.client.requests.game.InvitationReplyRequest).
package sfs2x.client.requests.game;

import sfs2x.client.entities.invitation.Invitation;
import sfs2x.client.requests.BaseRequest;

public class InvitationReplyRequest extends BaseRequest {
    public InvitationReplyRequest(Invitation invitation, int invitationReply) {
        super("invitationReply", invitation, invitationReply);
    }
}
