package app.valratix.table;

import sfs2x.client.entities.Room;
import sfs2x.client.entities.variables.RoomVariable;

public abstract class RoomVars {
    /**
     * Matches names case-insensitively and returns the first match, or null if none.
     */
    public static Object getRoomVariable(Room room, String key) {
        int variableCount = room.getVariables().size();

        for(int i = 0; i < variableCount; ++i) {
            if (((RoomVariable)room.getVariables().get(i)).getName().equalsIgnoreCase(key)) {
                return ((RoomVariable)room.getVariables().get(i)).getValue();
            }
        }

        return null;
    }

    public static boolean hasSeat(int seat, Room room) {
        // False when the room has no "b" variable. Otherwise true if seat appears in that
        // variable's int array "b".
        return !room.containsVariable("b") ? false : room.getVariable("b").getSFSObjectValue().getIntArray("b").contains(seat);
    }
}
