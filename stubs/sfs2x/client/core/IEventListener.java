// Stand-in for the SmartFoxServer 2X client event listener (sfs2x.client.core.IEventListener).
package sfs2x.client.core;

public interface IEventListener {
    void dispatch(BaseEvent event);
}
