// Stand-in for the SmartFoxServer 2X client message recipients (sfs2x.client.requests.MessageRecipientMode): mode 0 a User, 1 a Room.
package sfs2x.client.requests;

public class MessageRecipientMode {
    public final int mode;
    public final Object target;

    public MessageRecipientMode(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }
}
