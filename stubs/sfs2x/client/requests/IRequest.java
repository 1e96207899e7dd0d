// Stand-in for the SmartFoxServer 2X client request interface (sfs2x.client.requests.IRequest).
package sfs2x.client.requests;

public interface IRequest {
}
