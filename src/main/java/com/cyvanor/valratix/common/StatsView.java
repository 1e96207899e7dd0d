/*
 * Draws a table of string rows whose length picks the layout: a one-cell row is a centered title,
 * otherwise the first cell is a label followed by equal-width value cells, and an empty label
 * marks a header row. getWidths groups column widths by row length, getContentWidth and
 * getTableWidth derive the width needed, and drawTable lays the rows out for a given width,
 * mirroring them in right-to-left layouts. When the needed width exceeds the available width, rows
 * with several values move their label to its own line, and onMeasure reserves those lines. rows
 * must be set before measuring or drawing.
 */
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

public class StatsView
  extends View
{
  private final int textSize;
  private final Paint paint;
  /**
   * Set from outside; a null entry still takes one row of height but draws nothing.
   */
  public String[][] rows;
  
  public StatsView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.textSize = GameTableFragment.nameTextSize;
    this.paint = new Paint();
  }
  
  private void drawText(BitmapCanvas canvas, String text, int x, int y, int align)
  {
    canvas.paint.setTextSize(this.textSize);
    canvas.drawText(text, x, y, align);
  }
  
  private String ellipsize(String text, int width)
  {
    int limit = width - 2;
    if (measureTextWidth(text) > limit)
    {
      int length = 0;
      // Grows the prefix one character at a time until the prefix plus a dot reaches the limit, so
      // length ends one character past what fits.
      for (int w = 0; w < limit; w = measureTextWidth(text.substring(0, length) + "."))
        length++;
      // drop the overflowing character and any trailing spaces
      while (--length > 0 && text.charAt(length - 1) == ' ') {}
      text = text.substring(0, length) + ".";
    }
    return text;
  }
  
  private int getRowHeight()
  {
    return getFontHeight();
  }
  
  private int getContentWidth()
  {
    int[][] widths = getWidths();
    int[] singleWidths = widths[1];
    int width;
    if (singleWidths != null)
    {
      width = singleWidths[0];
    }
    else
    {
      width = 0;
    }
    // For rows of 3 to 5 cells the width is label, one pixel, then each value column at the widest
    // value width; e.g. label 100, value 40 and 4 cells give 100 + 1 + 3 * 40 = 221.
    for (int length = 3; length <= 5; length++)
    {
      int[] rowWidths = widths[length];
      if (rowWidths != null)
        width = Math.max(width, rowWidths[0] + 1 + (length - 1) * rowWidths[1]);
    }
    return width;
  }
  
  private int getFontHeight()
  {
    this.paint.setTextSize(this.textSize);
    // top is negative above the baseline, so this is the full line height from top to bottom.
    return -this.paint.getFontMetricsInt().top + this.paint.getFontMetricsInt().bottom;
  }
  
  // per row length: [0] = label column width, [1] = widest value column width
  private int[][] getWidths()
  {
    int[][] widths = new int[6][];
    for (String[] row : this.rows)
    {
      if (row != null)
      {
        int length = row.length;
        if (widths[length] == null)
          widths[length] = new int[Math.min(2, length)];
        // Each width includes 4 pixels of padding. In header rows of three or more cells only the
        // first value counts, so long header titles don't widen the value columns; they are
        // ellipsized when drawn.
        for (int i = 0; i < length; i++)
          if ((length <= 2) || (row[0].length() > 0) || (i == 1))
            widths[length][Math.min(1, i)] = Math.max(widths[length][Math.min(1, i)], 4 + measureTextWidth(row[i]));
      }
    }
    return widths;
  }
  
  private int measureTextWidth(String text)
  {
    this.paint.setTextSize(this.textSize);
    return (int)this.paint.measureText(text);
  }
  
  protected void drawTable(BitmapCanvas canvas, int width)
  {
    String[][] rows = this.rows;
    int[][] widths = getWidths();
    int contentWidth = getContentWidth();
    int column = 3;
    boolean stacked;
    // when too wide, rows with several values put their label on its own line
    if (contentWidth > width)
    {
      for (int k = 3; k <= 5; k++)
      {
        int[] singleWidths = widths[1];
        if (singleWidths != null)
        {
          int[] rowWidths = widths[k];
          if (rowWidths != null)
            singleWidths[0] = Math.max(singleWidths[0], rowWidths[0]);
        }
      }
      stacked = true;
    }
    else
    {
      stacked = false;
    }
    // The cell gap starts at a fortieth of the width, e.g. 20 at 800, and the loop below lowers it
    // so that each row length fits.
    int gap = width / 40;
    int tableWidth = 0;
    for (int k = 0; k < widths.length; k++)
    {
      int[] rowWidths = widths[k];
      if (rowWidths != null)
      {
        if (rowWidths.length == 1)
        {
          tableWidth = Math.max(tableWidth, rowWidths[0] + gap);
        }
        else if ((k > 2) && stacked)
        {
          int cells = k - 1;
          // With labels on their own line only the value cells share the width; e.g. width 800 and
          // 3 values of 250 leave 800 / 3 - 250 = 16 pixels per gap.
          gap = Math.min(gap, width / cells - rowWidths[1]);
          tableWidth = Math.max(tableWidth, cells * (widths[k][1] + gap));
        }
        else
        {
          int free = width - rowWidths[0];
          int cells = k - 1;
          // Splits what the label and values leave over the row's k gaps, one after the label and
          // one after each value, never below one pixel.
          gap = Math.max(1, Math.min(gap, (free - rowWidths[1] * cells) / k));
          tableWidth = Math.max(tableWidth, rowWidths[0] + gap + cells * (rowWidths[1] + gap));
        }
      }
    }
    if (stacked)
    {
      for (; column <= 5; column++)
      {
        int[] rowWidths = widths[column];
        if (rowWidths != null)
          rowWidths[1] = Math.max(rowWidths[1], rowWidths[0] / (column - 1) + 1 - gap);
      }
    }
    int rowHeight = getRowHeight();
    canvas.setColor(0);
    boolean leftToRight;
    // In right-to-left layouts each x measured from the left is mirrored as width - x - cellWidth.
    if (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_LTR)
    {
      leftToRight = true;
    }
    else
    {
      leftToRight = false;
    }
    int y = 0;
    for (int n = 0; n < rows.length; n++)
    {
      String[] row = rows[n];
      if (row != null)
      {
        if (row.length == 1)
        {
          canvas.setColor(0);
          drawText(canvas, rows[n][0], width / 2, y, 17);
        }
        else
        {
          int length = row.length;
          int labelWidth;
          if ((length > 2) && stacked)
          {
            labelWidth = 0;
          }
          else
          {
            int[] rowWidths = widths[length];
            // The label column takes its width plus one gap, but shrinks to whatever the value
            // cells leave of the width.
            labelWidth = Math.min(rowWidths[0] + gap, width - (length - 1) * (rowWidths[1] + gap));
          }
          int cells = length - 1;
          // Centers the row; e.g. width 800, stacked, 3 values of 60 with gap 20 start at (800 - 0
          // - 80 * 3) / 2 = 280.
          int x = (width - labelWidth - (widths[length][1] + gap) * cells) / 2;
          for (int i = 0; i < length; i++)
          {
            // an empty label marks a header row
            if (rows[n][0].length() == 0)
              canvas.setColor(0);
            else if (i == 0)
              canvas.setColor(n % 2 == 0 ? 8344635 : 12734226);
            else
              canvas.setColor(15327407);
            int cellWidth;
            // A stacked label cell spans all value cells of its row.
            if ((i <= 0) && stacked && (length > 2))
              cellWidth = (widths[length][1] + gap) * cells;
            else
              cellWidth = widths[length][Math.min(1, i)] + gap;
            canvas.fillRect(leftToRight ? x : width - x - cellWidth, y, cellWidth, rowHeight);
            if (rows[n][0].length() == 0)
            {
              canvas.setColor(16777215);
              // Header cells are shortened to fit one value cell and centered in it.
              drawText(canvas, rows[n][0].length() == 0 ? ellipsize(rows[n][i], widths[length][1] + gap - 2) : rows[n][i],
                  leftToRight ? x + (widths[length][1] + gap) / 2
                  : width - x - (widths[length][1] + gap) / 2, y, 17);
            }
            else if (i == 0)
            {
              canvas.setColor(16777215);
              if ((length > 2) && stacked)
                drawText(canvas, rows[n][0], width / 2, y, 17);
              else if (leftToRight)
                drawText(canvas, ellipsize(rows[n][i], labelWidth - gap), x + (gap + 1) / 2, y, 20);
              else
                drawText(canvas, ellipsize(rows[n][i], labelWidth - gap), width - x - (gap + 1) / 2, y, 24);
              canvas.setColor(0);
            }
            else
            {
              canvas.setColor(0);
              if (leftToRight)
                drawText(canvas, rows[n][i], x + (widths[length][1] + gap) / 2, y, 17);
              else
                drawText(canvas, rows[n][i], width - x - (widths[length][1] + gap) / 2, y, 17);
            }
            int advance;
            if (i == 0)
              advance = labelWidth;
            else
              advance = widths[length][1] + gap;
            int borderWidth;
            if ((i <= 0) && stacked && (length > 2))
              borderWidth = (widths[length][1] + gap) * cells;
            else
              borderWidth = advance;
            canvas.drawFrame(leftToRight ? x : width - x - borderWidth, y, borderWidth, rowHeight);
            // After a stacked label, y moves down a line while x stays, so the values start under
            // the label; header rows have no label line and stay on one line.
            if ((i <= 0) && stacked && (length > 2))
            {
              if (rows[n][0].length() > 0)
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
    // One line per row plus one pixel; the extra label lines of the stacked layout are added by
    // onMeasure.
    return getRowHeight() * this.rows.length + 1;
  }
  
  public int getTableWidth()
  {
    int[][] widths = getWidths();
    int width = getContentWidth();
    // Two-cell rows are not part of getContentWidth, so their label plus value width is checked
    // here.
    int[] pairWidths = widths[2];
    if (pairWidths != null)
      width = Math.max(width, pairWidths[0] + pairWidths[1] + 1);
    return width;
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    drawTable(new BitmapCanvas(canvas, this.paint), getWidth());
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Takes all the width the parent offers; under an unspecified spec that is Integer.MAX_VALUE.
    int width = resolveSize(Integer.MAX_VALUE, widthMeasureSpec);
    int rowHeight = getRowHeight();
    int height = getTableHeight();
    // Uses the same test as drawTable, so one extra line is reserved for each labelled row of
    // three or more cells that drawTable will stack.
    if (getContentWidth() > MeasureSpec.getSize(width))
    {
      for (String[] row : this.rows)
      {
        if ((row != null) && (row.length > 2) && (row[0].length() > 0))
          height += rowHeight;
      }
    }
    setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
  }
  
  public void setTypeface(Typeface typeface)
  {
    // Measurement always uses this paint, while drawing uses the BitmapCanvas paint, which in
    // onDraw is this same paint.
    this.paint.setTypeface(typeface);
    invalidate();
  }
}
