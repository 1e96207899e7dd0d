package com.cyvanor.valratix.common;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.ads.audio.GameTableFragment;

import com.cyvanor.valratix.utils.BitmapCanvas;

/**
 * Draws rows of strings as a table; a row's length picks its layout, one cell is a centred title
 * and longer rows are a label plus value cells.
 */
public class StatsView
  extends View
{
  private final int textSize;
  private final Paint paint;
  public String[][] rows;
  
  public StatsView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    this.textSize = GameTableFragment.nameTextSize;
    this.paint = new Paint();
  }
  
  private void drawText(BitmapCanvas paramBitmapCanvas, String paramString, int paramInt1, int paramInt2, int paramInt3)
  {
    paramBitmapCanvas.paint.setTextSize(this.textSize);
    paramBitmapCanvas.drawText(paramString, paramInt1, paramInt2, paramInt3);
  }
  
  /**
   * Shortens the text until it plus a trailing dot fits in the width less 2 px, e.g. width 50
   * means the text must measure under 48.
   */
  private String ellipsize(String paramString, int paramInt)
  {
    int limit = paramInt - 2;
    if (measureTextWidth(paramString) > limit)
    {
      int length = 0;
      for (int w = 0; w < limit; w = measureTextWidth(paramString.substring(0, length) + "."))
        length++;
      // drop the overflowing character and any trailing spaces
      while (--length > 0 && paramString.charAt(length - 1) == ' ') {}
      paramString = paramString.substring(0, length) + ".";
    }
    return paramString;
  }
  
  private int getRowHeight()
  {
    return getFontHeight();
  }
  
  private int getContentWidth()
  {
    // Width needed on one line: the single-cell width, or for rows of 3 to 5 cells the label plus
    // one column per value plus a 1 px border.
    int[][] arrayOfInt = getWidths();
    int[] arrayOfInt1 = arrayOfInt[1];
    int i;
    if (arrayOfInt1 != null)
    {
      i = arrayOfInt1[0];
    }
    else
    {
      i = 0;
    }
    for (int j = 3; j <= 5; j++)
    {
      int[] arrayOfInt2 = arrayOfInt[j];
      if (arrayOfInt2 != null)
        i = Math.max(i, arrayOfInt2[0] + 1 + (j - 1) * arrayOfInt2[1]);
    }
    return i;
  }
  
  private int getFontHeight()
  {
    this.paint.setTextSize(this.textSize);
    // Uses top rather than ascent so the tallest glyphs fit within one row.
    return -this.paint.getFontMetricsInt().top + this.paint.getFontMetricsInt().bottom;
  }
  
  // per row length: [0] = label column width, [1] = widest value column width
  private int[][] getWidths()
  {
    // Indexed by cell count, so rows longer than 5 cells would overflow this array.
    int[][] arrayOfInt = new int[6][];
    for (String[] arrayOfString1 : this.rows)
    {
      if (arrayOfString1 != null)
      {
        int i1 = arrayOfString1.length;
        if (arrayOfInt[i1] == null)
          arrayOfInt[i1] = new int[Math.min(2, i1)];
        for (int i2 = 0; i2 < i1; i2++)
          if ((i1 <= 2) || (arrayOfString1[0].length() > 0) || (i2 == 1))
            arrayOfInt[i1][Math.min(1, i2)] = Math.max(arrayOfInt[i1][Math.min(1, i2)], 4 + measureTextWidth(arrayOfString1[i2]));
      }
    }
    return arrayOfInt;
  }
  
  private int measureTextWidth(String paramString)
  {
    this.paint.setTextSize(this.textSize);
    return (int)this.paint.measureText(paramString);
  }
  
  protected void drawTable(BitmapCanvas paramBitmapCanvas, int paramInt)
  {
    String[][] arrayOfString = this.rows;
    int[][] arrayOfInt1 = getWidths();
    int contentWidth = getContentWidth();
    int column = 3;
    boolean stacked;
    // when too wide, rows with several values put their label on its own line
    if (contentWidth > paramInt)
    {
      for (int k = 3; k <= 5; k++)
      {
        int[] arrayOfInt5 = arrayOfInt1[1];
        if (arrayOfInt5 != null)
        {
          int[] arrayOfInt6 = arrayOfInt1[k];
          if (arrayOfInt6 != null)
            arrayOfInt5[0] = Math.max(arrayOfInt5[0], arrayOfInt6[0]);
        }
      }
      stacked = true;
    }
    else
    {
      stacked = false;
    }
    // Cell gap starts at 1/40 of the width and shrinks when rows would not fit; later layout steps
    // reuse the shrunken value.
    int gap = paramInt / 40;
    int tableWidth = 0;
    for (int k = 0; k < arrayOfInt1.length; k++)
    {
      int[] arrayOfInt3 = arrayOfInt1[k];
      if (arrayOfInt3 != null)
      {
        if (arrayOfInt3.length == 1)
        {
          tableWidth = Math.max(tableWidth, arrayOfInt3[0] + gap);
        }
        else if ((k > 2) && stacked)
        {
          int cells = k - 1;
          gap = Math.min(gap, paramInt / cells - arrayOfInt3[1]);
          tableWidth = Math.max(tableWidth, cells * (arrayOfInt1[k][1] + gap));
        }
        else
        {
          int free = paramInt - arrayOfInt3[0];
          int cells = k - 1;
          // Spreads the free space over the label and value gaps but never drops below 1 px.
          gap = Math.max(1, Math.min(gap, (free - arrayOfInt3[1] * cells) / k));
          int[] arrayOfInt7 = arrayOfInt1[k];
          tableWidth = Math.max(tableWidth, arrayOfInt7[0] + gap + cells * (arrayOfInt7[1] + gap));
        }
      }
    }
    if (stacked)
    {
      for (; column <= 5; column++)
      {
        int[] arrayOfInt4 = arrayOfInt1[column];
        if (arrayOfInt4 != null)
          arrayOfInt4[1] = Math.max(arrayOfInt4[1], arrayOfInt4[0] / (column - 1) + 1 - gap);
      }
    }
    int rowHeight = getRowHeight();
    paramBitmapCanvas.setColor(0);
    boolean leftToRight;
    if (ViewCompat.getLayoutDirection(this) == 0)
    {
      leftToRight = true;
    }
    else
    {
      leftToRight = false;
    }
    int y = 0;
    for (int n = 0; n < arrayOfString.length; n++)
    {
      String[] arrayOfString1 = arrayOfString[n];
      if (arrayOfString1 != null)
      {
        if (arrayOfString1.length == 1)
        {
          paramBitmapCanvas.setColor(0);
          drawText(paramBitmapCanvas, arrayOfString[n][0], paramInt / 2, y, 17);
        }
        else
        {
          int length = arrayOfString1.length;
          int labelWidth;
          if ((length > 2) && stacked)
          {
            labelWidth = 0;
          }
          else
          {
            int[] arrayOfInt2 = arrayOfInt1[length];
            // The label is clipped to whatever width the value columns leave free.
            labelWidth = Math.min(arrayOfInt2[0] + gap, paramInt - (length - 1) * (arrayOfInt2[1] + gap));
          }
          int cells = length - 1;
          // Centres the row horizontally; in right-to-left layouts x is mirrored when drawing.
          int x = (paramInt - labelWidth - (arrayOfInt1[length][1] + gap) * cells) / 2;
          for (int i = 0; i < length; i++)
          {
            // an empty label marks a header row
            if (arrayOfString[n][0].length() == 0)
              paramBitmapCanvas.setColor(0);
            else if (i == 0)
              paramBitmapCanvas.setColor(n % 2 == 0 ? 8344635 : 12734226);
            else
              paramBitmapCanvas.setColor(15327407);
            int cellWidth;
            if ((i <= 0) && stacked && (length > 2))
              cellWidth = (arrayOfInt1[length][1] + gap) * cells;
            else
              cellWidth = arrayOfInt1[length][Math.min(1, i)] + gap;
            paramBitmapCanvas.fillRect(leftToRight ? x : paramInt - x - cellWidth, y, cellWidth, rowHeight);
            if (arrayOfString[n][0].length() == 0)
            {
              paramBitmapCanvas.setColor(16777215);
              // Header cells are drawn within the value column width, so long header text is
              // ellipsized.
              drawText(paramBitmapCanvas, arrayOfString[n][0].length() == 0 ? ellipsize(arrayOfString[n][i], arrayOfInt1[length][1] + gap - 2) : arrayOfString[n][i],
                  leftToRight ? x + (arrayOfInt1[length][1] + gap) / 2
                  : paramInt - x - (arrayOfInt1[length][1] + gap) / 2, y, 17);
            }
            else if (i == 0)
            {
              paramBitmapCanvas.setColor(16777215);
              if ((length > 2) && stacked)
                drawText(paramBitmapCanvas, arrayOfString[n][0], paramInt / 2, y, 17);
              else if (leftToRight)
                drawText(paramBitmapCanvas, ellipsize(arrayOfString[n][i], labelWidth - gap), x + (gap + 1) / 2, y, 20);
              else
                drawText(paramBitmapCanvas, ellipsize(arrayOfString[n][i], labelWidth - gap), paramInt - x - (gap + 1) / 2, y, 24);
              paramBitmapCanvas.setColor(0);
            }
            else
            {
              paramBitmapCanvas.setColor(0);
              if (leftToRight)
                drawText(paramBitmapCanvas, arrayOfString[n][i], x + (arrayOfInt1[length][1] + gap) / 2, y, 17);
              else
                drawText(paramBitmapCanvas, arrayOfString[n][i], paramInt - x - (arrayOfInt1[length][1] + gap) / 2, y, 17);
            }
            int advance;
            if (i == 0)
              advance = labelWidth;
            else
              advance = arrayOfInt1[length][1] + gap;
            int borderWidth;
            if ((i <= 0) && stacked && (length > 2))
              borderWidth = (arrayOfInt1[length][1] + gap) * cells;
            else
              borderWidth = advance;
            paramBitmapCanvas.drawFrame(leftToRight ? x : paramInt - x - borderWidth, y, borderWidth, rowHeight);
            // A stacked label advances y instead of x, so its values draw on the next line; header
            // rows have no label line.
            if ((i <= 0) && stacked && (length > 2))
            {
              if (arrayOfString[n][0].length() > 0)
                y += rowHeight;
            }
            else
            {
              x += advance;
            }
          }
        }
      }
      y += rowHeight;
    }
  }
  
  public int getTableHeight()
  {
    // The extra pixel leaves room for the bottom border line.
    return getRowHeight() * this.rows.length + 1;
  }
  
  public int getTableWidth()
  {
    int[][] arrayOfInt = getWidths();
    int b = getContentWidth();
    int[] arrayOfInt2 = arrayOfInt[2];
    if (arrayOfInt2 != null)
      b = Math.max(b, arrayOfInt2[0] + arrayOfInt2[1] + 1);
    return b;
  }
  
  @Override
  protected void onDraw(Canvas paramCanvas)
  {
    BitmapCanvas localBitmapCanvas = new BitmapCanvas(paramCanvas, this.paint);
    drawTable(localBitmapCanvas, getWidth());
  }
  
  @Override
  protected void onMeasure(int paramInt1, int paramInt2)
  {
    int j = resolveSize(Integer.MAX_VALUE, paramInt1);
    int i = getRowHeight();
    paramInt1 = getTableHeight();
    // Must use the same test as drawTable, so each stacked label line adds one row of height.
    if (getContentWidth() > MeasureSpec.getSize(j))
    {
      for (String[] arrayOfString1 : this.rows)
      {
        if ((arrayOfString1 != null) && (arrayOfString1.length > 2) && (arrayOfString1[0].length() > 0))
          paramInt1 += i;
      }
    }
    setMeasuredDimension(j, resolveSize(paramInt1, paramInt2));
  }
  
  public void setTypeface(Typeface paramTypeface)
  {
    this.paint.setTypeface(paramTypeface);
    invalidate();
  }
}
