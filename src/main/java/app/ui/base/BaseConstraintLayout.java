/*
 * An abstract ConstraintLayout that subclasses extend to implement LayoutContract, passing context
 * and XML attributes straight through; it also holds one shared static flag.
 */
package app.ui.base;

import android.content.Context;
import android.util.AttributeSet;

import app.layout.LayoutContract;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintLayout extends ConstraintLayout implements LayoutContract {
    public static boolean flag;

    protected BaseConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
