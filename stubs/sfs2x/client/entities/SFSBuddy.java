// Stand-in for the SmartFoxServer 2X client buddy (sfs2x.client.entities.SFSBuddy): one client's view of an account in its buddy list.
package sfs2x.client.entities;

import gameserver.GameServer;
import sfs2x.client.entities.variables.BuddyVariable;
import sfs2x.client.entities.variables.SFSVariable;

public class SFSBuddy implements Buddy {
    private final GameServer.Session viewer;
    private final GameServer.Account account;

    public SFSBuddy(GameServer.Session viewer, GameServer.Account account) {
        this.viewer = viewer;
        this.account = account;
    }

    @Override
    public String getName() {
        return "" + account.id;
    }

    @Override
    public boolean isBlocked() {
        synchronized (GameServer.LOCK) {
            return viewer.account != null && Boolean.TRUE.equals(viewer.account.buddies.get(account));
        }
    }

    @Override
    public boolean containsVariable(String name) {
        return getVariable(name) != null;
    }

    /** $n nickname, $a avatar, $r rating x 100, $o online status (-1 when offline or hidden). */
    @Override
    public BuddyVariable getVariable(String name) {
        synchronized (GameServer.LOCK) {
            // A null name throws NullPointerException from this switch; the library's map lookup
            // gives null instead.
            switch (name) {
                case "$n": return new SFSVariable(name, account.nick);
                case "$a": return new SFSVariable(name, account.avatar);
                case "$r": return new SFSVariable(name, account.rating);
                case "$o": return new SFSVariable(name, account.session != null && account.session.loggedIn ? account.status : -1);
                default: return null;
            }
        }
    }
}
