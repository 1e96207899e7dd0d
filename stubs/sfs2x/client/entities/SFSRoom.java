// Stand-in for the SmartFoxServer 2X client room (sfs2x.client.entities.SFSRoom): one client's view of a room of the in-process game server.
package sfs2x.client.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;
import sfs2x.client.entities.variables.RoomVariable;
import sfs2x.client.entities.variables.SFSVariable;

public class SFSRoom implements Room {
    private final GameServer.Session viewer;
    final GameServer.Table table;

    public SFSRoom(GameServer.Session viewer, GameServer.Table table) {
        this.viewer = viewer;
        this.table = table;
    }

    @Override
    public int getId() {
        return table.id;
    }

    @Override
    public String getName() {
        return table.name;
    }

    @Override
    public String getGroupId() {
        return table.group;
    }

    @Override
    public boolean isGame() {
        return table.game;
    }

    @Override
    public boolean isJoined() {
        synchronized (GameServer.LOCK) {
            return table.users.contains(viewer);
        }
    }

    @Override
    public boolean isPasswordProtected() {
        return !table.password.isEmpty();
    }

    @Override
    public int getUserCount() {
        synchronized (GameServer.LOCK) {
            return table.users.size() - table.spectators.size();
        }
    }

    @Override
    public int getMaxUsers() {
        return table.maxUsers;
    }

    @Override
    public int getSpectatorCount() {
        synchronized (GameServer.LOCK) {
            return table.spectators.size();
        }
    }

    @Override
    public int getMaxSpectators() {
        return table.maxSpectators;
    }

    /** The users of a joined room (players or spectators or both); empty for a room not joined. */
    private List<User> users(boolean players, boolean spectators) {
        List<User> list = new ArrayList<>();
        synchronized (GameServer.LOCK) {
            if (table.users.contains(viewer)) {
                for (GameServer.Session user : table.users) {
                    if (table.spectators.contains(user) ? spectators : players) {
                        list.add(new SFSUser(viewer, user));
                    }
                }
            }
        }
        return list;
    }

    @Override
    public List<User> getUserList() {
        return users(true, true);
    }

    @Override
    public List<User> getPlayerList() {
        return table.game ? users(true, false) : new ArrayList<>();
    }

    @Override
    public List<User> getSpectatorList() {
        return users(false, true);
    }

    @Override
    public User getUserByName(String name) {
        for (User user : getUserList()) {
            if (user.getName().equals(name)) {
                return user;
            }
        }
        return null;
    }

    @Override
    public boolean containsUser(User user) {
        synchronized (GameServer.LOCK) {
            return user instanceof SFSUser && table.users.contains(((SFSUser) user).session);
        }
    }

    @Override
    public RoomVariable getVariable(String name) {
        synchronized (GameServer.LOCK) {
            // Each call wraps a new SFSVariable, so two calls never give the same object, unlike
            // the library, which returns its stored variable.
            return table.vars.containsKey(name) ? new SFSVariable(name, table.vars.get(name)) : null;
        }
    }

    @Override
    public boolean containsVariable(String name) {
        synchronized (GameServer.LOCK) {
            return table.vars.containsKey(name);
        }
    }

    @Override
    public List<RoomVariable> getVariables() {
        List<RoomVariable> list = new ArrayList<>();
        synchronized (GameServer.LOCK) {
            for (Map.Entry<String, Object> variable : table.vars.entrySet()) {
                list.add(new SFSVariable(variable.getKey(), variable.getValue()));
            }
        }
        return list;
    }
}
