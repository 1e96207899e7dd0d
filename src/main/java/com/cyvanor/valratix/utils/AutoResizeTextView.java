package com.cyvanor.valratix.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView
  extends TextView
{
  private final RectF r = new RectF();
  private final SizeTester sizeTester;
  private final SparseIntArray sizeCache = new SparseIntArray();
  private float lineSpacingMultiplier = 1.0F;
  private float lineSpacingExtra = 0.0F;
  private boolean enableSizeCache = false;
  private boolean autoResize = false;
  /**
   * Lower bound for the size search, 4 px.
   */
  private float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 4.0F, getResources().getDisplayMetrics());
  private float targetTextSize = getTextSize();
  private int layoutWidth;
  private int maxLines;
  
  public AutoResizeTextView(Context paramContext, AttributeSet paramAttributeSet)
  {
    this(paramContext, paramAttributeSet, 0);
  }
  
  public AutoResizeTextView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    // maxLines is still 0 while the super constructor runs; -1 means unlimited lines.
    if (this.maxLines == 0) {
      this.maxLines = -1;
    }
    this.sizeTester = new SizeTester()
    {
      final RectF textRect = new RectF();
      // Uses a copy of the paint so test sizes never change the displayed text.
      TextPaint paint = new TextPaint(getPaint());
      
      @Override
      public void updatePaint(TextPaint paramTextPaint)
      {
        this.paint = new TextPaint(paramTextPaint);
      }
      
      // -1 if the text fits into the available rect at this size, 1 otherwise
      @Override
      public int compareSize(int paramInt, RectF paramRectF)
      {
        this.paint.setTextSize(paramInt);
        String str = getText().toString();
        if (getMaxLines() == 1)
        {
          this.textRect.bottom = this.paint.getFontSpacing();
          this.textRect.right = this.paint.measureText(str);
        }
        else
        {
          StaticLayout localStaticLayout = new StaticLayout(str, this.paint, layoutWidth,
              Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
          // More lines than allowed means too big, whatever the width.
          if ((getMaxLines() != -1) && (localStaticLayout.getLineCount() > getMaxLines())) {
            return 1;
          }
          this.textRect.bottom = localStaticLayout.getHeight();
          int maxWidth = -1;
          for (int i = 0; i < localStaticLayout.getLineCount(); i++) {
            if (maxWidth < localStaticLayout.getLineWidth(i)) {
              maxWidth = (int)localStaticLayout.getLineWidth(i);
            }
          }
          this.textRect.right = maxWidth;
        }
        this.textRect.offsetTo(0.0F, 0.0F);
        if (paramRectF.contains(this.textRect)) {
          return -1;
        }
        return 1;
      }
    };
    this.autoResize = true;
  }
  
  /**
   * The cache is keyed only by text length, so differing texts of equal length share one size; a
   * stored 0 counts as absent.
   */
  private int getCachedSize(int paramInt1, int paramInt2, SizeTester paramSizeTester, RectF paramRectF)
  {
    if (!this.enableSizeCache) {
      return searchSize(paramInt1, paramInt2, paramSizeTester, paramRectF);
    }
    String str = getText().toString();
    int j;
    if (str == null) {
      j = 0;
    } else {
      j = str.length();
    }
    int i = sizeCache.get(j);
    if (i != 0) {
      return i;
    }
    i = searchSize(paramInt1, paramInt2, paramSizeTester, paramRectF);
    sizeCache.put(j, i);
    return i;
  }
  
  @Override
  public int getMaxLines()
  {
    return maxLines;
  }
  
  private void requestResize()
  {
    resizeText();
  }
  
  // binary search for the largest size the tester accepts
  private int searchSize(int paramInt1, int paramInt2, SizeTester paramSizeTester, RectF paramRectF)
  {
    // Searches sizes from min up to target - 1.
    int high = paramInt2 - 1;
    int low = paramInt1;
    int lastBest = paramInt1;
    while (low <= high)
    {
      // Unsigned shift gives the midpoint without overflowing the int sum.
      int middle = low + high >>> 1;
      int result = paramSizeTester.compareSize(middle, paramRectF);
      if (result < 0)
      {
        lastBest = low;
        low = middle + 1;
      }
      else if (result > 0)
      {
        high = middle - 1;
        lastBest = high;
      }
      else
      {
        return middle;
      }
    }
    return lastBest;
  }
  
  private void resizeText()
  {
    if (!this.autoResize) {
      return;
    }
    int i = (int)this.minTextSize;
    // Space available for text inside the compound padding.
    int j = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
    int k = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
    this.layoutWidth = k;
    // Before the first measure the width is 0, so resizing waits for onSizeChanged.
    if (k <= 0) {
      return;
    }
    this.r.right = k;
    this.r.bottom = j;
    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, getCachedSize(i, (int)this.targetTextSize, this.sizeTester, this.r));
  }
  
  @Override
  protected void onSizeChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // Cached sizes depend on the view size, so they are cleared on every size change.
    this.sizeCache.clear();
    super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4);
    if ((paramInt1 == paramInt3) && (paramInt2 == paramInt4)) {
      return;
    }
    requestResize();
  }
  
  @Override
  protected void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
    super.onTextChanged(paramCharSequence, paramInt1, paramInt2, paramInt3);
    requestResize();
  }
  
  public void setEnableSizeCache(boolean paramBoolean)
  {
    this.enableSizeCache = paramBoolean;
    this.sizeCache.clear();
    resizeText();
  }
  
  @Override
  public void setLineSpacing(float paramFloat1, float paramFloat2)
  {
    super.setLineSpacing(paramFloat1, paramFloat2);
    // The superclass takes (extra, multiplier); the parameter names are swapped relative to the
    // fields they set.
    this.lineSpacingMultiplier = paramFloat2;
    this.lineSpacingExtra = paramFloat1;
  }
  
  @Override
  public void setLines(int paramInt)
  {
    super.setLines(paramInt);
    this.maxLines = paramInt;
    requestResize();
  }
  
  @Override
  public void setMaxLines(int paramInt)
  {
    super.setMaxLines(paramInt);
    this.maxLines = paramInt;
    requestResize();
  }
  
  public void setMinTextSize(float paramFloat)
  {
    this.minTextSize = paramFloat;
    requestResize();
  }
  
  @Override
  public void setSingleLine()
  {
    super.setSingleLine();
    this.maxLines = 1;
    requestResize();
  }
  
  @Override
  public void setSingleLine(boolean paramBoolean)
  {
    super.setSingleLine(paramBoolean);
    if (paramBoolean)
    {
      this.maxLines = 1;
      requestResize();
      return;
    }
    this.maxLines = -1;
    requestResize();
  }
  
  @Override
  public void setTextSize(float paramFloat)
  {
    this.targetTextSize = paramFloat;
    this.sizeCache.clear();
    resizeText();
  }
  
  @Override
  public void setTextSize(int paramInt, float paramFloat)
  {
    Context localContext = getContext();
    Resources localResources;
    if (localContext == null) {
      localResources = Resources.getSystem();
    } else {
      localResources = localContext.getResources();
    }
    this.targetTextSize = TypedValue.applyDimension(paramInt, paramFloat, localResources.getDisplayMetrics());
    this.sizeCache.clear();
    resizeText();
  }
  
  @Override
  public void setTypeface(Typeface paramTypeface)
  {
    super.setTypeface(paramTypeface);
    SizeTester localSizeTester = this.sizeTester;
    if (localSizeTester != null) {
      // The tester is null while the super constructor calls this, so that call is skipped.
      localSizeTester.updatePaint(getPaint());
    }
  }
  
  private abstract interface SizeTester
  {
    public abstract int compareSize(int paramInt, RectF paramRectF);
    
    public abstract void updatePaint(TextPaint paramTextPaint);
  }
}
