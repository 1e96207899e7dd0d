// Stand-in for the SmartFoxServer 2X client user (sfs2x.client.entities.SFSUser): one client's view of a session of the in-process game server.
package sfs2x.client.entities;

import gameserver.GameServer;
import sfs2x.client.entities.variables.SFSVariable;
import sfs2x.client.entities.variables.UserVariable;

public class SFSUser implements User {
    private final GameServer.Session viewer;
    final GameServer.Session session;

    public SFSUser(GameServer.Session viewer, GameServer.Session session) {
        this.viewer = viewer;
        this.session = session;
    }

    @Override
    public String getName() {
        synchronized (GameServer.LOCK) {
            return session.name();
        }
    }

    @Override
    public int getId() {
        return session.id;
    }

    @Override
    public UserVariable getVariable(String name) {
        synchronized (GameServer.LOCK) {
            Object value = session.var(name);
            return value == null ? null : new SFSVariable(name, value);
        }
    }

    @Override
    public boolean containsVariable(String name) {
        return getVariable(name) != null;
    }

    @Override
    public boolean isItMe() {
        return session == viewer;
    }

    @Override
    public boolean isGuest() {
        return session.account == null;
    }

    @Override
    public boolean isAdmin() {
        GameServer.Account account = session.account;
        return account != null && account.admin;
    }

    @Override
    public boolean isModerator() {
        GameServer.Account account = session.account;
        return account != null && account.moderator;
    }

    @Override
    public boolean isPlayerInRoom(Room room) {
        // A Room that is not an SFSRoom throws ClassCastException here; the library looks the room
        // up by id instead.
        GameServer.Table table = ((SFSRoom) room).table;
        synchronized (GameServer.LOCK) {
            return table.game && table.users.contains(session) && !table.spectators.contains(session);
        }
    }

    @Override
    public boolean isSpectatorInRoom(Room room) {
        synchronized (GameServer.LOCK) {
            return ((SFSRoom) room).table.spectators.contains(session);
        }
    }
}
