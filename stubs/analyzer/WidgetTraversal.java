// Stand-in for the constraint solver's widget traversal used by the bundled constraints/WidgetGroup:
// collects the widget, then walks its group's subtree.
package analyzer;

import java.util.ArrayList;

import constraints.ConstraintWidget;
import constraints.WidgetGroup;

public final class WidgetTraversal {
    private WidgetTraversal() {
    }

    public static void collectWidgets(ConstraintWidget widget, int typeFilter, ArrayList widgets, ChildVisitor visitor) {
        widgets.add(widget);
        if (widget instanceof WidgetGroup) {
            ((WidgetGroup) widget).collectWidgets(widgets, typeFilter, visitor);
        }
    }
}
