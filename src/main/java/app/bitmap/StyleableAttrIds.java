package app.bitmap;

import com.cyvanor.valratix.R;

/**
 * Attribute sets read by the custom views through obtainStyledAttributes; indexes follow the
 * declare-styleable order.
 */
public final class StyleableAttrIds {
    /**
     * The same array as R.styleable; it is not copied.
     */
    public static final int[] maxWidthScrollView = R.styleable.MaxWidthScrollView;
    public static final int[] rowLayout = R.styleable.RowLayout;
}
