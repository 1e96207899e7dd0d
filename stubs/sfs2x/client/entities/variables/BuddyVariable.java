// Stand-in for the SmartFoxServer 2X client buddy variable (sfs2x.client.entities.variables.BuddyVariable).
package sfs2x.client.entities.variables;

public interface BuddyVariable extends Variable {
}
