/*
 * Keeps an untyped list of child widgets, moves a widget out of its previous group when it is
 * added, and paints the group first and then its children in list order. Subclasses supply
 * updateChildren.
 */
package constraints;

import java.util.ArrayList;

import solver.Painter;

public abstract class ListWidgetGroup extends ConstraintWidget {

    public ArrayList children = new ArrayList();

    public abstract void updateChildren();

    public void addChild(ConstraintWidget widget) {
        children.add(widget);
        if (widget.getParent() != null) {
            // Any existing parent must be a ListWidgetGroup, or this cast throws
            // ClassCastException.
            ListWidgetGroup group = (ListWidgetGroup) widget.getParent();
            group.removeChild(widget);
        }
        widget.setParent(this);
    }

    public ArrayList getChildren() {
        return children;
    }

    /**
     * reset is dispatched on the widget, so removing a child that is itself a ListWidgetGroup also
     * clears that group's own children.
     */
    public void removeChild(ConstraintWidget widget) {
        children.remove(widget);
        widget.reset();
    }

    @Override
    public void reset() {
        children.clear();
        super.reset();
    }

    /**
     * Unlike reset, this empties the list without resetting the children or the group itself.
     */
    public void clearChildren() {
        children.clear();
    }

    @Override
    public void paint(Painter painter) {
        super.paint(painter);
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = (ConstraintWidget) children.get(i);
            widget.paint(painter);
        }
    }
}
