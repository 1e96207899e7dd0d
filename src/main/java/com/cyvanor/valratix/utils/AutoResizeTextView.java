/*
 * A TextView that picks the largest text size between a minimum and the requested size at which
 * its text fits in the measured area minus compound padding. resizeText builds that area and
 * binary-searches sizes, asking the anonymous SizeTester whether the text fits at each one,
 * optionally through a cache, and applies the result with the superclass setter. Text, size and
 * line-count changes lead back to resizeText, and the overridden setters record the line limit and
 * spacing the tester reads.
 */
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
  /**
   * Maps text length to a found size, so texts of equal length share one entry; a stored 0 counts
   * as missing.
   */
  private final SparseIntArray sizeCache = new SparseIntArray();
  private float lineSpacingMultiplier = 1.0F;
  private float lineSpacingExtra = 0.0F;
  private boolean enableSizeCache = false;
  private boolean autoResize = false;
  /**
   * Four pixels, since COMPLEX_UNIT_PX returns the value unchanged.
   */
  private float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 4.0F, getResources().getDisplayMetrics());
  /**
   * Field initializers run after the superclass constructor, so this is the size already set from
   * XML attributes.
   */
  private float targetTextSize = getTextSize();
  private int layoutWidth;
  private int maxLines;
  
  public AutoResizeTextView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    // The superclass constructor may already have set a line count; otherwise 0 becomes -1,
    // meaning no line limit.
    if (this.maxLines == 0) {
      this.maxLines = -1;
    }
    this.sizeTester = new SizeTester()
    {
      final RectF textRect = new RectF();
      // A copy, so setting sizes during tests leaves the view's own paint alone; setTypeface
      // refreshes it.
      TextPaint paint = new TextPaint(getPaint());
      
      @Override
      public void updatePaint(TextPaint textPaint)
      {
        this.paint = new TextPaint(textPaint);
      }
      
      // -1 if the text fits into the available rect at this size, 1 otherwise
      @Override
      public int compareSize(int size, RectF availableSpace)
      {
        this.paint.setTextSize(size);
        String str = getText().toString();
        // A single line is measured as one font spacing high and its full unwrapped text width.
        if (getMaxLines() == 1)
        {
          this.textRect.bottom = this.paint.getFontSpacing();
          this.textRect.right = this.paint.measureText(str);
        }
        else
        {
          // Wraps at layoutWidth, which resizeText sets before each search.
          StaticLayout layout = new StaticLayout(str, this.paint, layoutWidth,
              Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
          if ((getMaxLines() != -1) && (layout.getLineCount() > getMaxLines())) {
            return 1;
          }
          this.textRect.bottom = layout.getHeight();
          int maxWidth = -1;
          for (int i = 0; i < layout.getLineCount(); i++) {
            if (maxWidth < layout.getLineWidth(i)) {
              maxWidth = (int)layout.getLineWidth(i);
            }
          }
          this.textRect.right = maxWidth;
        }
        this.textRect.offsetTo(0.0F, 0.0F);
        if (availableSpace.contains(this.textRect)) {
          return -1;
        }
        return 1;
      }
    };
    // Until here, resize calls made during superclass construction return at once.
    this.autoResize = true;
  }
  
  private int getCachedSize(int start, int end, SizeTester sizeTester, RectF availableSpace)
  {
    if (!this.enableSizeCache) {
      return searchSize(start, end, sizeTester, availableSpace);
    }
    String str = getText().toString();
    int key;
    if (str == null) {
      key = 0;
    } else {
      key = str.length();
    }
    int size = sizeCache.get(key);
    if (size != 0) {
      return size;
    }
    size = searchSize(start, end, sizeTester, availableSpace);
    sizeCache.put(key, size);
    return size;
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
  private int searchSize(int start, int end, SizeTester sizeTester, RectF availableSpace)
  {
    // The end size is exclusive, so start to end - 1 are tried; e.g. 4 to 20 first tests (4 + 19)
    // >>> 1 = 11.
    int high = end - 1;
    int low = start;
    int lastBest = start;
    while (low <= high)
    {
      int middle = low + high >>> 1;
      int result = sizeTester.compareSize(middle, availableSpace);
      // This tester returns only -1 or 1, so the loop runs until low passes high and returns
      // lastBest.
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
    int startSize = (int)this.minTextSize;
    int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
    int widthLimit = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
    this.layoutWidth = widthLimit;
    // Before the first measure the width is zero, so nothing is resized until a real size exists.
    if (widthLimit <= 0) {
      return;
    }
    this.r.right = widthLimit;
    this.r.bottom = heightLimit;
    // The superclass setter leaves targetTextSize as requested and does not recurse into
    // resizeText.
    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, getCachedSize(startSize, (int)this.targetTextSize, this.sizeTester, this.r));
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    // Cleared even when the size is unchanged, since cached sizes depend on the available area.
    this.sizeCache.clear();
    super.onSizeChanged(w, h, oldw, oldh);
    if ((w == oldw) && (h == oldh)) {
      return;
    }
    requestResize();
  }
  
  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
  {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
    requestResize();
  }
  
  public void setEnableSizeCache(boolean enable)
  {
    this.enableSizeCache = enable;
    this.sizeCache.clear();
    resizeText();
  }
  
  @Override
  public void setLineSpacing(float add, float mult)
  {
    super.setLineSpacing(add, mult);
    // The superclass takes (extra, multiplier).
    this.lineSpacingMultiplier = mult;
    this.lineSpacingExtra = add;
  }
  
  @Override
  public void setLines(int lines)
  {
    super.setLines(lines);
    this.maxLines = lines;
    requestResize();
  }
  
  @Override
  public void setMaxLines(int maxLines)
  {
    super.setMaxLines(maxLines);
    this.maxLines = maxLines;
    requestResize();
  }
  
  public void setMinTextSize(float minTextSize)
  {
    this.minTextSize = minTextSize;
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
  public void setSingleLine(boolean singleLine)
  {
    super.setSingleLine(singleLine);
    if (singleLine)
    {
      this.maxLines = 1;
      requestResize();
      return;
    }
    this.maxLines = -1;
    requestResize();
  }
  
  @Override
  public void setTextSize(float size)
  {
    // The value becomes the pixel upper bound as given, with no unit conversion.
    this.targetTextSize = size;
    this.sizeCache.clear();
    resizeText();
  }
  
  @Override
  public void setTextSize(int unit, float size)
  {
    Context context = getContext();
    Resources resources;
    if (context == null) {
      resources = Resources.getSystem();
    } else {
      resources = context.getResources();
    }
    // Converted to pixels so the search bounds share minTextSize's unit.
    this.targetTextSize = TypedValue.applyDimension(unit, size, resources.getDisplayMetrics());
    this.sizeCache.clear();
    resizeText();
  }
  
  @Override
  public void setTypeface(Typeface tf)
  {
    super.setTypeface(tf);
    // Null while the superclass constructor runs, since sizeTester is assigned afterwards.
    if (this.sizeTester != null) {
      this.sizeTester.updatePaint(getPaint());
    }
  }
  
  private interface SizeTester
  {
    int compareSize(int size, RectF availableSpace);
    
    void updatePaint(TextPaint paint);
  }
}
