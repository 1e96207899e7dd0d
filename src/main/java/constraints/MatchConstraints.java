/*
 * When a widget is MATCH_PARENT along an axis and the parent is not WRAP_CONTENT on it, pins the
 * widget's edges in the linear system to the parent's edges, inset by the widget's margins. It
 * also records that span on the widget. Each axis is handled on its own, and a match state becomes
 * 2 only for a pinned axis. hasFlag tests bits in a mask.
 */
package constraints;

import solver.LinearSystem;

public abstract class MatchConstraints {

    static boolean flags[] = new boolean[3];

    static void applyMatchConstraints(RootWidget parent, LinearSystem system, ConstraintWidget widget) {
        // Both states are reset first, so an axis that does not qualify ends at -1 even if an
        // earlier call pinned it.
        widget.horizontalMatchState = -1;
        widget.verticalMatchState = -1;
        ConstraintWidget.DimensionBehaviour horizontalBehaviour = parent.dimensionBehaviours[0];
        int start;
        int end;

        if (horizontalBehaviour != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT
            && widget.dimensionBehaviours[0] ==
                ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            // For example, parent width 100 with margins 8 and 8 gives start 8 and end 92.
            start = widget.left.margin;
            end = parent.getWidth() - widget.right.margin;
            // New solver variables replace any earlier ones on these anchors before the equalities
            // fix them at start and end.
            widget.left.solverVariable = system.createObjectVariable(widget.left);
            widget.right.solverVariable = system.createObjectVariable(widget.right);
            system.addEquality(widget.left.solverVariable, start);
            system.addEquality(widget.right.solverVariable, end);
            widget.horizontalMatchState = 2;
            widget.setHorizontalDimension(start, end);
        }
        if (parent.dimensionBehaviours[1] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT
            && widget.dimensionBehaviours[1] ==
                ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            // This mirrors the horizontal case: height 200 with top margin 10 and bottom margin 20
            // gives start 10 and end 180.
            start = widget.top.margin;
            end = parent.getHeight() - widget.bottom.margin;
            widget.top.solverVariable = system.createObjectVariable(widget.top);
            widget.bottom.solverVariable = system.createObjectVariable(widget.bottom);
            system.addEquality(widget.top.solverVariable, start);
            system.addEquality(widget.bottom.solverVariable, end);
            // 8 = gone
            if (widget.baselineDistance
                > 0 || widget.getVisibility() == 8) {
                widget.baseline.solverVariable = system.createObjectVariable(widget.baseline);
                // The baseline sits baselineDistance below the top edge, for example 10 + 12 = 22.
                // A gone widget with distance 0 gets its baseline at the top.
                system.addEquality(widget.baseline.solverVariable, start + widget.baselineDistance);
            }
            widget.verticalMatchState = 2;
            widget.setVerticalDimension(start, end);
        }

    }

    /**
     * True only when every bit of flag is set: flags 6 with flag 2 gives true, but flag 3 gives
     * false because 6 & 3 is 2. A flag of 0 is always true.
     */
    public static final boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

}
