/*
 * Callback letting screens refresh when the room with an id changes.
 */
package app.ui;

public interface RoomUpdateListener {

	void onRoomUpdated(int rid);

}
