/*
 * Declares one callback that receives an item number when a position changes.
 */
package app.ui;

public interface PositionListener {
	void onPositionChanged(int itemNumber);
}
