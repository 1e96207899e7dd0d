// Stand-in for the SmartFoxServer 2X client request base (sfs2x.client.requests.BaseRequest): a kind and its arguments, read by the in-process game server stand-in.
package sfs2x.client.requests;

public class BaseRequest implements IRequest {
    public final String kind;
    public final Object[] args;

    /**
     * Arguments are kept as given with no validation; the library checks a request when it is sent
     * and throws SFSValidationException.
     */
    protected BaseRequest(String kind, Object... args) {
        this.kind = kind;
        this.args = args;
    }
}
