// Stand-in for the SmartFoxServer 2X client buddy (sfs2x.client.entities.Buddy).
package sfs2x.client.entities;

import sfs2x.client.entities.variables.BuddyVariable;

public interface Buddy {
    String getName();

    boolean isBlocked();

    boolean containsVariable(String name);

    BuddyVariable getVariable(String name);
}
