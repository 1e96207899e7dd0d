// Stand-in for the SmartFoxServer 2X client room (sfs2x.client.entities.Room).
package sfs2x.client.entities;

import java.util.List;

import sfs2x.client.entities.variables.RoomVariable;

public interface Room {
    int getId();

    String getName();

    String getGroupId();

    boolean isGame();

    boolean isJoined();

    boolean isPasswordProtected();

    int getUserCount();

    int getMaxUsers();

    int getSpectatorCount();

    int getMaxSpectators();

    List<User> getUserList();

    List<User> getPlayerList();

    List<User> getSpectatorList();

    User getUserByName(String name);

    boolean containsUser(User user);

    RoomVariable getVariable(String name);

    boolean containsVariable(String name);

    List<RoomVariable> getVariables();
}
