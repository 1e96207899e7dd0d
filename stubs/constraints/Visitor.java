// Stand-in for the constraint solver's container interface implemented by the bundled constraints/WidgetGroup.
package constraints;

public interface Visitor {
    void measure(RootWidget root);

    void removeAllWidgets();

    void add(ConstraintWidget widget);
}
