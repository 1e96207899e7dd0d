// Stand-in for the SmartFoxServer 2X client user (sfs2x.client.entities.User).
package sfs2x.client.entities;

import sfs2x.client.entities.variables.UserVariable;

public interface User {
    /** The numeric player id. */
    String getName();

    /** The session id. */
    int getId();

    UserVariable getVariable(String name);

    boolean containsVariable(String name);

    boolean isItMe();

    boolean isGuest();

    boolean isAdmin();

    boolean isModerator();

    boolean isPlayerInRoom(Room room);

    boolean isSpectatorInRoom(Room room);
}
