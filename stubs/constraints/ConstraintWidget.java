// Stand-in for the constraint solver widget the bundled constraints/* fragment extends (its names are
// not those of the served androidx.constraintlayout.core): position, size, anchors and parent.
package constraints;

import solver.Painter;

/**
 * Keeps parent, bounds, anchors and match states; the dimension setters take two edges and store
 * start and size, and reset clears only parent, bounds and match states.
 */
public class ConstraintWidget {
    public enum DimensionBehaviour { WRAP_CONTENT, MATCH_PARENT }

    public static class Anchor {
        public int margin;
        public Object solverVariable;
    }

    public final Anchor left = new Anchor();
    public final Anchor top = new Anchor();
    public final Anchor right = new Anchor();
    public final Anchor bottom = new Anchor();
    public final Anchor baseline = new Anchor();
    public DimensionBehaviour[] dimensionBehaviours = new DimensionBehaviour[2];
    public int horizontalMatchState = -1;
    public int verticalMatchState = -1;
    public int baselineDistance;
    public int anchorX = -1;
    public int anchorY = -1;

    private ConstraintWidget parent;
    private int x, y, width, height, visibility;

    public ConstraintWidget getParent() {
        return parent;
    }

    public void setParent(ConstraintWidget parent) {
        this.parent = parent;
    }

    public void reset() {
        parent = null;
        x = y = width = height = 0;
        horizontalMatchState = verticalMatchState = -1;
    }

    // A bare widget draws nothing.
    public void paint(Painter painter) {
    }

    public int getVisibility() {
        return visibility;
    }

    public void setHorizontalDimension(int left, int right) {
        x = left;
        width = right - left;
    }

    public void setVerticalDimension(int top, int bottom) {
        y = top;
        height = bottom - top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
