/*
 * Caps a ScrollView's measured width at a maximum read from its styled attributes, keeping the
 * parent's measure mode.
 */
package com.cyvanor.valratix.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import app.bitmap.StyleableAttrIds;

public class MaxWidthScrollView
  extends ScrollView
{
  private final int maxWidth;
  
  public MaxWidthScrollView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrIds.maxWidthScrollView);
    // Without the attribute the cap is Integer.MAX_VALUE, so no width is reduced.
    maxWidth = a.getDimensionPixelSize(0, Integer.MAX_VALUE);
    a.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int measureSpec = widthMeasureSpec;
    if (maxWidth > 0)
    {
      measureSpec = widthMeasureSpec;
      if (maxWidth < width) {
        // E.g. 1200 offered with a 600 cap measures the content against 600.
        measureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
      }
    }
    super.onMeasure(measureSpec, heightMeasureSpec);
  }
}
