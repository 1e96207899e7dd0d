package app.ui.base;

import app.layout.LayoutContract;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintLayout extends ConstraintLayout implements LayoutContract {
    public static boolean flag;

    protected BaseConstraintLayout() {
        // Passes null for context and attributes; the subclass must supply a working view.
        super(null, null);
    }
}
