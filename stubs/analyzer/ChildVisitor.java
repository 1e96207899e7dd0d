// Stand-in for the constraint solver's widget visitor used by the bundled constraints/WidgetGroup.
package analyzer;

import constraints.ConstraintWidget;

public interface ChildVisitor {
    void visit(ConstraintWidget widget);
}
