/*
 * Holds child widgets in a growable array with an explicit count and ignores null or self
 * additions. collectWidgets visits each direct child first, then hands each child to
 * WidgetTraversal for a deeper collection. findAnchor returns the first anchor set for an axis,
 * and measure does nothing for groups.
 */
package constraints;

import java.util.ArrayList;
import java.util.Arrays;

import analyzer.ChildVisitor;
import analyzer.WidgetTraversal;

public abstract class WidgetGroup extends ConstraintWidget implements Visitor {

    public ConstraintWidget[] children = new ConstraintWidget[4];
    public int childCount = 0;

    @Override
    public void measure(RootWidget context) {
    }

    @Override
    public void removeAllWidgets() {
        childCount = 0;
        // Nulling the slots drops references to the removed widgets, while the array keeps its
        // grown length.
        Arrays.fill(children, null);
    }

    @Override
    public void add(ConstraintWidget widget) {
        if (widget == this) {
            return;
        } else if (widget == null) {
            return;
        } else {
            // The array doubles when full, for example from 4 slots to 8 on the fifth add;
            // duplicates are not checked.
            if (childCount + 1 > children.length) {
                children = Arrays.copyOf(children, children.length * 2);
            }
            children[childCount] = widget;
            childCount++;
        }
    }

    public void collectWidgets(ArrayList widgets, int typeFilter, ChildVisitor visitor) {
        int i;
        for (i = 0; i < childCount; i++) {
            visitor.visit(children[i]);
        }
        for (i = 0; i < childCount; i++) {
            WidgetTraversal.collectWidgets(children[i], typeFilter, widgets, visitor);
        }
    }

    /**
     * Direction 0 reads anchorX and 1 reads anchorY. Any other direction, no children, or no child
     * whose anchor differs from -1 gives -1.
     */
    public int findAnchor(int direction) {
        for (int i = 0; i < childCount; i++) {
            ConstraintWidget child = children[i];
            if (direction == 0
                && child.anchorX != -1) {
                return child.anchorX;
            } else if (direction == 1
                && child.anchorY != -1){
                return child.anchorY;
            }
        }
        return -1;
    }

}
