package constraints;

import solver.LinearSystem;

public abstract class MatchConstraints {

    static boolean flags[] = new boolean[3];

    /**
     * An axis is pinned only when the parent does not wrap content and the widget matches its
     * parent. Both match states are reset to -1 first, so an axis left unpinned reads -1.
     */
    static void applyMatchConstraints(RootWidget parent, LinearSystem system, ConstraintWidget widget) {
        widget.horizontalMatchState = -1;
        widget.verticalMatchState = -1;
        ConstraintWidget.DimensionBehaviour horizontalBehaviour = parent.dimensionBehaviours[0];
        int width;
        int height;

        if (horizontalBehaviour != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT
            && widget.dimensionBehaviours[0] ==
                ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            // Despite their names, width and height hold start and end positions. For example,
            // parent width 100 with margins 8 and 8 gives left 8 and right 92.
            width = widget.left.margin;
            height = parent.getWidth() - widget.right.margin;
            widget.left.solverVariable = system.createObjectVariable(widget.left);
            widget.right.solverVariable = system.createObjectVariable(widget.right);
            system.addEquality(widget.left.solverVariable, width);
            system.addEquality(widget.right.solverVariable, height);
            widget.horizontalMatchState = 2;
            widget.setHorizontalDimension(width, height);
        }
        if (parent.dimensionBehaviours[1] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT
            && widget.dimensionBehaviours[1] ==
                ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            width = widget.top.margin;
            height = parent.getHeight() - widget.bottom.margin;
            widget.top.solverVariable = system.createObjectVariable(widget.top);
            widget.bottom.solverVariable = system.createObjectVariable(widget.bottom);
            system.addEquality(widget.top.solverVariable, width);
            system.addEquality(widget.bottom.solverVariable, height);
            // 8 = gone
            if (widget.baselineDistance
                > 0 || widget.getVisibility() == 8) {
                widget.baseline.solverVariable = system.createObjectVariable(widget.baseline);
                system.addEquality(widget.baseline.solverVariable, width + widget.baselineDistance);
            }
            widget.verticalMatchState = 2;
            widget.setVerticalDimension(width, height);
        }

    }

    /**
     * True only when every bit of flag is set in flags, so a flag of 0 is always true.
     */
    public static final boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

}
