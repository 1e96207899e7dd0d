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
  
  public MaxWidthScrollView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    TypedArray localTypedArray = getContext().obtainStyledAttributes(paramAttributeSet, StyleableAttrIds.maxWidthScrollView);
    // Without the attribute the width is unlimited.
    maxWidth = localTypedArray.getDimensionPixelSize(0, Integer.MAX_VALUE);
    localTypedArray.recycle();
  }
  
  @Override
  protected void onMeasure(int paramInt1, int paramInt2)
  {
    int j = MeasureSpec.getSize(paramInt1);
    int i = paramInt1;
    // Caps the width but keeps the parent's measure mode; 0 or less means no cap.
    if (maxWidth > 0)
    {
      i = paramInt1;
      if (maxWidth < j) {
        i = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(paramInt1));
      }
    }
    super.onMeasure(i, paramInt2);
  }
}
