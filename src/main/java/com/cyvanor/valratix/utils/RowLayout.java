/*
 * Lays out visible children left to right in wrapped rows, with spacing read from styled
 * attributes. onMeasure measures each child, groups children into Row records by whether they fit
 * the inner width, and stores that list; onLayout walks the same children again, taking row
 * heights and free space from the stored rows, so it relies on a measure pass having run first.
 * When a child would overflow, onMeasure first tries shrinking the previous child so both fit.
 * Rows are vertically centred within the minimum height, and children can be pushed to the row's
 * right or end edge or aligned by vertical gravity.
 */
package com.cyvanor.valratix.utils;

import androidx.core.view.ViewCompat;

import app.bitmap.StyleableAttrIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RowLayout extends LinearLayout {

    private final int horizontalSpacing;
    private final int verticalSpacing;

    private final int extraSpacing;

    /**
     * Rows from the latest measure pass; an empty list until then.
     */
    private List<Row> rows;

    /**
     * Running width and tallest height of one line of children; maxWidth and measureMode decide
     * when the next child no longer fits.
     */
    private final class Row {
        private int height;
        private final int maxWidth;
        private final int measureMode;
        private int usedWidth;

        public Row(int maxWidth, int measureMode) {
            this.maxWidth = maxWidth;
            this.measureMode = measureMode;
        }

        /**
         * Spacing is added only between children, so the first child costs just its width; e.g.
         * with spacing 8, widths 40 then 30 give 78.
         */
        private int widthWithChild(int childWidth) {
            if (this.usedWidth == 0) {
                return childWidth;
            }
            return this.usedWidth + RowLayout.getHorizontalSpacing(RowLayout.this) + childWidth;
        }

        public void addChild(int childWidth, int childHeight) {
            this.usedWidth = widthWithChild(childWidth);
            this.height = Math.max(this.height, childHeight);
        }

        public int getMaxHeight() {
            return this.height;
        }

        public int getWidth() {
            return this.usedWidth;
        }

        /**
         * An unspecified width never overflows, so all children then share one row.
         */
        public boolean wouldOverflow(int childWidth) {
            return this.measureMode != View.MeasureSpec.UNSPECIFIED && widthWithChild(childWidth) > this.maxWidth;
        }
    }

    public RowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.rows = Collections.emptyList();
        // Indexes 0, 1 and 2 of this attribute set give horizontal, vertical and extra spacing,
        // each defaulting to 0 pixels.
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrIds.rowLayout);
        this.horizontalSpacing = ta.getDimensionPixelSize(0, 0);
        this.verticalSpacing = ta.getDimensionPixelSize(1, 0);
        this.extraSpacing = ta.getDimensionPixelSize(2, 0);
        ta.recycle();
    }

    static int getHorizontalSpacing(RowLayout rowLayout) {
        return rowLayout.horizontalSpacing;
    }

    /**
     * MATCH_PARENT takes the whole available size exactly, WRAP_CONTENT is capped by it unless the
     * parent is unspecified, and any other value is an exact pixel size.
     */
    private int makeChildMeasureSpec(int layoutDimension, int parentSize, int mode) {
        if (layoutDimension == LayoutParams.MATCH_PARENT) {
            return View.MeasureSpec.makeMeasureSpec(parentSize, View.MeasureSpec.EXACTLY);
        }
        if (layoutDimension == LayoutParams.WRAP_CONTENT) {
            return View.MeasureSpec.makeMeasureSpec(parentSize, mode == View.MeasureSpec.UNSPECIFIED ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.AT_MOST);
        }
        return View.MeasureSpec.makeMeasureSpec(layoutDimension, View.MeasureSpec.EXACTLY);
    }

    /**
     * GONE children are left out here, and onLayout skips them the same way, so both passes see
     * the same sequence.
     */
    private List<View> getLayoutChildren() {
        List<View> layoutChildren = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                layoutChildren.add(child);
            }
        }
        return layoutChildren;
    }

    protected int getHorizontalPadding() {
        return getPaddingLeft() + getPaddingRight();
    }

    /**
     * Used both to centre the rows vertically in onLayout and as the lower bound of the measured
     * height.
     */
    public int getMinHeight() {
        return super.getMinimumHeight();
    }

    protected int getVerticalPadding() {
        return getPaddingTop() + getPaddingBottom();
    }

    @Override 
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean leftToRight = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_LTR;
        // In right-to-left mode x counts from the right edge and is mirrored when each child is
        // placed, so the same wrap logic serves both directions.
        int rightEdge = getMeasuredWidth() - (leftToRight ? getPaddingRight() : getPaddingLeft());
        int totalHeight = 0;
        for (Row row : this.rows) {
            totalHeight += row.getMaxHeight();
        }
        int x = leftToRight ? getPaddingLeft() : getPaddingRight();
        // Rows are centred when the minimum height exceeds their total, but never start above the
        // top padding; vertical spacing is not counted in this total.
        int currentY = Math.max(getPaddingTop(), (getMinHeight() - totalHeight) / 2);
        Iterator<Row> it = this.rows.iterator();
        // onMeasure always creates at least one row, so a first row exists after a measure pass.
        Row currentRow = it.next();
        // marginX is the row's unused width, spent once by the first right- or end-gravity child
        // to push it and the rest of the row toward the far edge.
        int marginX = (rightEdge - x) - currentRow.usedWidth;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // A child that would pass the right edge starts the next row, which moves down by
                // the finished row's height plus vertical spacing; the iterator stays on the last
                // row when no more are stored.
                if (x + childWidth > rightEdge) {
                    x = leftToRight ? getPaddingLeft() : getPaddingRight();
                    currentY += currentRow.height + this.verticalSpacing;
                    if (it.hasNext()) {
                        currentRow = it.next();
                    }
                    marginX = (rightEdge - x) - currentRow.usedWidth;
                }
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                // Centre-vertical gravity centres the child in the row; unset gravity (-1) and
                // other values put it at the row's top, with bottom gravity adjusted below; e.g. a
                // 20-pixel child in a 50-pixel row sits 15 pixels down when centred and 30 at the
                // bottom.
                int childY = lp.gravity != -1 ? (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL ? ((currentRow.height - childHeight) / 2) + currentY : currentY : currentY;
                if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                    childY += currentRow.height - childHeight;
                }
                // Right gravity counts only left to right, while END counts in both directions;
                // because x is mirrored in right-to-left mode, adding the free space still pushes
                // toward the end edge.
                if ((leftToRight && (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) || (lp.gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END) {
                    x += marginX;
                    marginX = 0;
                }
                if (leftToRight) {
                    child.layout(x, childY, x + childWidth, childY + childHeight);
                } else {
                    // Right to left, x is the distance from the right edge, so the child's box is
                    // mirrored.
                    child.layout((getMeasuredWidth() - x) - childWidth, childY, getMeasuredWidth() - x, childY + childHeight);
                }
                // Spacing is added after every child, so the next child on the row starts one gap
                // further on.
                x += childWidth + this.horizontalSpacing;
            }
        }
    }

    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        // Padding is removed up front so rows are filled against the inner width and height.
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec) - getHorizontalPadding();
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec) - getVerticalPadding();
        List<Row> newRows = new ArrayList<>();
        Row currentRow = new Row(widthSize, widthMode);
        newRows.add(currentRow);
        List<View> layoutChildren = getLayoutChildren();
        for (int i = 0; i < layoutChildren.size(); i++) {
            View child = layoutChildren.get(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            child.measure(makeChildMeasureSpec(lp.width, widthSize, widthMode), makeChildMeasureSpec(lp.height, heightSize, heightMode));
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Taken only when the width mode is not unspecified and this child plus one spacing
            // would exceed the inner width.
            if (currentRow.wouldOverflow(childWidth)) {
                if (i > 0 && currentRow.usedWidth > 0) {
                    // Try shrinking the previous child so that this one still fits on the row
                    View lastChild = layoutChildren.get(i - 1);
                    int lastWidth = lastChild.getMeasuredWidth();
                    LinearLayout.LayoutParams lastLp = (LinearLayout.LayoutParams) lastChild.getLayoutParams();
                    // The previous child is offered only the width left after this child and one
                    // spacing; e.g. inner width 100, spacing 10 and a new child of 40 leave it 50.
                    lastChild.measure(makeChildMeasureSpec(lastLp.width, (widthSize - this.horizontalSpacing) - childWidth, widthMode), makeChildMeasureSpec(lastLp.height, heightSize, heightMode));
                    int newLastWidth = lastChild.getMeasuredWidth();
                    int newLastHeight = lastChild.getMeasuredHeight();
                    // The shrink is kept only if the row then fits and stays shorter than a new
                    // row would make it; e.g. a 60-wide child shrinking to 50 next to a 40-wide
                    // one gives 50+10+40 = 100, which fits a width of 100. Otherwise the previous
                    // child is measured again at full width and this child opens a new row.
                    if (currentRow.getWidth() + newLastWidth - lastWidth + this.horizontalSpacing + childWidth <= widthSize && Math.max(currentRow.getMaxHeight(), newLastHeight) < currentRow.getMaxHeight() + this.verticalSpacing + childHeight) {
                        currentRow.usedWidth = currentRow.usedWidth + (newLastWidth - lastWidth);
                        currentRow.height = Math.max(currentRow.height, newLastHeight);
                    } else {
                        lastChild.measure(makeChildMeasureSpec(lastLp.width, widthSize, widthMode), makeChildMeasureSpec(lastLp.height, heightSize, heightMode));
                        currentRow = new Row(widthSize, widthMode);
                        newRows.add(currentRow);
                    }
                } else {
                    currentRow = new Row(widthSize, widthMode);
                    newRows.add(currentRow);
                }
            }
            // The child joins the current row, either the one it fit into or one just opened.
            currentRow.addChild(childWidth, childHeight);
        }
        int width = 0;
        int height = 0;
        // Height sums row heights with vertical spacing only between rows; e.g. rows of 30 and 40
        // with spacing 5 give 75.
        for (int i = 0; i < newRows.size(); i++) {
            Row row = newRows.get(i);
            height += row.getMaxHeight();
            if (i < newRows.size() - 1) {
                height += this.verticalSpacing;
            }
            width = Math.max(width, row.getWidth());
        }
        // The minimum height also bounds the height, so a layout with few children still reports
        // at least that much.
        int measuredHeight = Math.max(height + getVerticalPadding(), getMinHeight());
        // An exact spec is used as given; otherwise the widest row plus padding is
        // used, and the height is at least the minimum height.
        setMeasuredDimension(widthMode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.getSize(widthMeasureSpec) : getHorizontalPadding() + width, heightMode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.getSize(heightMeasureSpec) : measuredHeight);
        // Stored as an unmodifiable list for onLayout, which reads each row's height and used
        // width.
        this.rows = Collections.unmodifiableList(newRows);
    }
}
