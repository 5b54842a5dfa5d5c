/*
 * A selectable grid of icons and/or text labels, with an optional wrapped header, frame, hints and
 * a scrolling viewport. Constructors size the grid through init, which derives rowCount from
 * itemCount and columns. handleKey moves the selection and the window (topRow), and reports fire
 * and edge presses through dispatchEvent to GameMidlet.game. paint renders the visible rows, and
 * tick advances an automatic pixel scroll. The static focused field is shared by all grids: only
 * the focused grid gets the icon highlight box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageGrid
{
  /** text to display (aligned with icons) */
  public String[] labels;
  /**
   * Optional per-index text drawn outlined just above the selected cell; indices past its length
   * draw no hint.
   */
  public String[] hints;
  /** icons to display */
  public Image[] icons;
  /** location of table */
  public int offsetX, offsetY;
  /** size of table. Array will scroll if more put more icons than can fit */
  public int visibleRows, columns;
  /** size of each cell */
  public int cellWidth, cellHeight;
  /** viewing window */
  int selected = -1;
  /**
   * topRow is the first row drawn; rowCount is the total number of rows, including a partly filled
   * last row.
   */
  int topRow, rowCount;
  /** if input is handled */
  public boolean enabled = true;
  /** if frame should be drawn around table */
  public boolean showFrame = true;
  /** header text lines displayed above the cells */
  public String[] lines = null;
  /** clip to the table and advance rows automatically in tick() */
  public boolean scrolling;
  /** scrolling animation amount */
  int scrollOffset, pixelOffset;
  /** total number of items to show */
  public int itemCount;
  /** heartbeat **/
  int animTick;
  /** currently highlighted grid */
  static ImageGrid focused;
  /** align the text label */
  public byte labelAlign;
  /** the text color */
  int textColor;
  /**
   * paint returns immediately while this is false; it is set through setVisible or focus.
   */
  boolean visible;
  /** at the edges dispatch navigation events instead of wrapping the selection */
  boolean wrapAround;
  /** gap subtracted from the cell size when filling the cell background */
  int inset;
  /**
   * Optional per-row custom cell rectangles; when cellX is non-null, paint uses them instead of
   * the regular grid layout.
   */
  int[] cellX, cellY, cellWidths, cellHeights;
  /** pulsating highlighting */
  boolean pulse;
  /** if the grid should center on x axis when setVisible is set */
  boolean centerOnShow = true;
  /** color number to use for each index */
  public byte[] colors;

  /**
   * init is called before cellWidth is assigned because init resets cellWidth to 35; the header is
   * split afterwards so that getWidth uses the final width. With centerOnShow true, focus
   * re-centres the grid horizontally, so ox is replaced.
   */
  public ImageGrid(String header /* may be null */, String[] labels, int ox, int oy, int rows, int cols, int cellWidth)
  {
    textColor = 0x727272;
    inset = 2;
    this.labels = labels;
    init(labels == null ? 0 : this.labels.length, ox, oy, rows, cols);
    this.cellWidth = cellWidth;
    if (header != null)
      lines = GameCanvas.splitText(header, getWidth());
    reset();
    focus();
  }

  /**
   * Unlike the other constructor, this one neither resets nor focuses, so the grid stays hidden
   * and selected stays -1 until focus or setVisible is called.
   */
  public ImageGrid(Image[] icons, int ox, int oy, int rows, int cols)
  {
    textColor = 0x727272;
    inset = 2;
    this.icons = icons;
    init(this.icons.length, ox, oy, rows, cols);
  }

  public void centerX()
  {
    // Subtraction binds tighter than the shift, so this halves the free space, for example (240 -
    // 113) >> 1 = 63.
    offsetX = GameCanvas.screenWidth - getWidth() >> 1;
  }

  public void centerY()
  {
    offsetY = GameCanvas.screenHeight - getHeight() >> 1;
  }

  public void setCellBounds(int[] x, int[] y, int[] width, int[] height)
  {
    cellX = x;
    cellY = y;
    cellWidths = width;
    cellHeights = height;
  }

  public int getWidth()
  {
    // The extra 8 pixels leave room for the frame border, so 3 columns of 35 give 113.
    return cellWidth * columns + 8;
  }

  public int getHeight()
  {
    // Header lines count 26 pixels each in screen state 101 and 16 otherwise, plus 16 pixels for
    // the frame.
    return cellHeight * visibleRows + (lines == null ? 0 : (GameCanvas.screenState == 101 ? 26 * lines.length : lines.length << 4)) + 16;
  }

  private void init(int itemCount, int ox, int oy, int rows, int cols)
  {
    offsetX = ox;
    offsetY = oy;
    visibleRows = rows;
    columns = cols;
    cellWidth = 35;
    cellHeight = GameCanvas.screenState == 101 ? 26 : 16;
    this.itemCount = itemCount;
    // This rounds up, so 7 items in 3 columns give 2, then 3 rows; columns must be non-zero or the
    // division throws.
    rowCount = this.itemCount / columns;
    if (rowCount * columns < this.itemCount)
      rowCount++;
  }

  public void reset()
  {
    topRow = 0;
    selected = 0;
  }

  final protected void dispatchEvent(int event, int index)
  {
    // Event 0 is a fire on an item, -1 a left edge press and -2 a right edge press; the game
    // receives this grid as the source.
    GameMidlet.game.onGridEvent(this, event, index);
  }

  /** set this grid as currently focused */
  public void focus()
  {
    focused = this;
    setVisible(true);
  }

  public void setVisible(boolean v)
  {
    if (centerOnShow)
      centerX();
    visible = v;
  }

  public boolean isFocused()
  {
    return focused == this;
  }

  public int getColor(int index)
  {
    switch (index)
    {
    case 1:/*GREEN*/
      return (0x347F22);
    case 2:/*BLUE*/
      return (0xFF);
    case 3:/*YELLOW*/
      return (0xFFFF00);
    case 4:/*RED*/
      return (0xBE0707);
    case 0:
    default:/*WHITE*/
      return (0xFFFFFF);
    }
  }

  public void paint(Graphics g)
  {
    if (!visible)
      return;
    // animTick drives the pulse colour and wraps to 0 after passing 10000.
    animTick += 70;
    if (animTick > 10000)
      animTick = 0;
    int headerHeight = 0;
    if (lines != null)
    {
      headerHeight = (lines.length << 4) + 2;
    }
    if (showFrame)
    {
      int adjustH = 8;

      if ((visibleRows == 0 || columns == 0) || labels == null)
        adjustH = 6;
      // In screen states 104 and 101 the frame is four copies of the menu background stacked 26
      // pixels apart and centred on screen, so offsetX and offsetY are ignored.
      if (GameCanvas.screenState == 104 || GameCanvas.screenState == 101)
      {
        int adjX = GameCanvas.menuBgImage.getWidth();
        int vertical = (GameCanvas.screenHeight - 104 >> 1);
        for (int i = 0; i < 4; i++)
          g.drawImage(GameCanvas.menuBgImage, (GameCanvas.screenWidth - adjX) >> 1, vertical + i * 26 + 41, 20);
      } else
        GameMidlet.game.drawFrame(g, offsetX - 1, offsetY - 1, cellWidth * columns + 14, cellHeight * visibleRows + adjustH + headerHeight + 3, false);
    }
    if (lines != null)
    {
      for (int i = 0; i < lines.length; i++)
      {
        // Each header line is drawn twice, first in black one pixel lower, to give the text a
        // shadow.
        g.setColor(0);
        g.drawString(lines[i], 8 + offsetX, offsetY + (i << 4) + 5, 20);
        g.setColor(textColor);
        g.drawString(lines[i], 8 + offsetX, offsetY + (i << 4) + 4, 20);
      }
    }
    if (scrolling)
      g.setClip(offsetX + 3, offsetY + 3, getWidth() - 3 - 3, getHeight() - 3 - 3);
    int xOffset = 0;
    for (int row = topRow; row < topRow + visibleRows; row++)
    {
      for (int col = 0; col < columns; col++)
      {
        int x = offsetX + cellWidth * col + xOffset;
        int y = offsetY + cellHeight * (row - topRow) + xOffset;
        // This is the row-major item index, for example row 2, column 1 of a 3-column grid gives
        // 7.
        int indx = (row) * columns + col;
        
        // With fillcolor still -1 or white, the 3x3 colour marker near the icon's corner is
        // skipped.
        int fillcolor = -1;
        if (icons != null && indx < icons.length)
        {
          if (colors != null)
            fillcolor = getColor(colors[indx]);
          if (cellX == null)
          {
            g.setColor(0x350000);
            g.fillRect(x + xOffset + 7, y + headerHeight - scrollOffset + 8, cellWidth - inset, cellHeight - inset);
            if (icons[indx] != null)
            {
              GameMidlet.game.drawImage(g, icons[indx], x + xOffset + (cellWidth - icons[indx].getWidth() - 1) / 2 + 7, y + headerHeight - scrollOffset + (cellHeight - icons[indx].getHeight() - 1) / 2 + 8);
              g.setColor(fillcolor);
              if (fillcolor > 0 && fillcolor != 0xFFFFFF)
                g.fillRect(x + xOffset + 8 + (cellWidth - icons[indx].getWidth() - 1) / 2, y + headerHeight - scrollOffset + 2 + 8 + (cellHeight - icons[indx].getHeight() - 1) / 2, 3, 3);
            }
            if (selected == indx && focused == this)
            {
              // animTick grows by 70 per paint, so the red and green channels cycle through
              // dark-to-bright yellow.
              if (pulse)
                g.setColor(animTick % 255, animTick % 255, 0);
              else
                g.setColor(0xFFFF00);
              g.drawRoundRect(x + xOffset + 6, y + headerHeight - scrollOffset + 7, cellWidth - 1, cellHeight - 1, 3, 3);
            }
          } else
          /* using custom cell positions and sizes */
          {
            // The custom bound arrays are looked up by row, not by item index.
            if (icons[indx] != null)
            {
              GameMidlet.game.drawImage(g, icons[indx], cellX[row] + (cellWidths[row] - icons[indx].getWidth() - 1) / 2 + 1,  cellY[row] + (cellHeights[row] - icons[indx].getHeight()) / 2 + 1);
              g.setColor(fillcolor);
              if (fillcolor > 0 && fillcolor != 0xFFFFFF)
                g.fillRect(cellX[row] + (cellWidths[row] - icons[indx].getWidth() - 1) / 2 + 4, cellY[row] + (cellHeights[row] - icons[indx].getHeight()) / 2 + 6, 3, 3);
            }
            if (selected == indx && focused == this)
            {
              if (pulse)
              {
                g.setColor(animTick % 255, animTick % 255, 0);
                g.drawRoundRect(cellX[row] - 1, cellY[row], cellWidths[row] + 2, cellHeights[row] + 2, 3, 3);
              } else
                g.setColor(0xFFFF00);
              g.drawRoundRect(cellX[row], cellY[row] + 1, cellWidths[row], cellHeights[row], 3, 3);
            }
          }
        }

        if (labels != null)
        {
          int xadj = 0; // label alignment
          g.setColor(0xffffff);
          // Centring uses the whole grid width, not the single cell width.
          if (labelAlign == 1 && indx < labels.length) // centered
            xadj = (cellWidth * columns - GameCanvas.smallFont.stringWidth(labels[indx])) / 2 - 5;
          if (indx < labels.length)
          {
            if (GameCanvas.screenState == 104)
              g.drawString(labels[indx], x + xOffset + 8 + xadj, y + headerHeight - scrollOffset + 2, 20);
            else
              g.drawString(labels[indx], x + xOffset + 8 + xadj, y + headerHeight - scrollOffset + 6, 20);
          }
          // The selected label is drawn again, outlined in yellow one pixel higher, whether or not
          // this grid is focused; screen state 14 skips it except in state 104.
          if (selected == indx)
          {
            if (labelAlign == 1 && indx < labels.length) // centered
              xadj = (cellWidth * columns - GameCanvas.smallFont.stringWidth(labels[indx])) / 2 - 5;
            if (indx < labels.length)
            {
              if (GameCanvas.screenState == 104)
                GameCanvas.drawOutlinedString(g, labels[indx], x + xOffset + 8 + xadj, y + headerHeight - scrollOffset + 1, 0, 0xFFFF00);
              else
              if (GameCanvas.screenState != 14)
                GameCanvas.drawOutlinedString(g, labels[indx], x + xOffset + 8 + xadj, y + headerHeight - scrollOffset + 5, 0, 0xFFFF00);
            }
          }
        }
        if(selected == (row * columns + col)){
        	if(hints != null && selected < hints.length){
        		GameCanvas.drawOutlinedString(g, hints[(row * columns + col)], x, y + headerHeight - 16 - GameCanvas.topMargin, 0, 0xffffff);
        	}
        }
      }
    }
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  public int getSelectedIndex()
  {
    // A selection outside 0 to itemCount - 1, as on an empty grid or the initial -1, yields -1.
    if (itemCount > 0 && selected < itemCount)
      return selected;
    return -1;
  }

  public void handleKey(int keyCode)
  {
    if (!enabled)
      return;
    // Fire is dispatched before the switch, so a key code that is also a direction still moves the
    // selection afterwards.
    if (GameCanvas.isFireKey(keyCode) && (getSelectedIndex() >= 0 && getSelectedIndex() < itemCount))
      dispatchEvent(0, getSelectedIndex());
    switch (keyCode)
    {
    case 52: // left
    case -3:
      if (columns <= 1)
        break;
      // With wrapAround, a left press on item 0 is reported as event -1 and the selection stays
      // put.
      if (selected == 0 && wrapAround)
        dispatchEvent(-1, 0);
      if (selected >= 1)
      {
        selected--;
        // A move that crossed into the previous row is undone and reported, for example from 3 to
        // 2 in 3 columns.
        if (wrapAround && selected % columns == columns - 1)
        {
          selected++;
          dispatchEvent(-1, 0);
        }
      } else if (!wrapAround)
      {
        selected = itemCount - 1;
        // Without wrapAround, the selection wraps to the last item and the window scrolls so that
        // the last page shows.
        topRow = Math.max(0, rowCount - visibleRows);
      }
      break;

    case 54: // right
    case -4:
      if (columns <= 1)
        break;
      // The bound counts full rows, so with 7 items in 3 columns the selection can reach 8, where
      // getSelectedIndex gives -1.
      if (selected < rowCount * columns - 1)
      {
        selected++;
        // A move that landed in column 0 of the next row is undone and reported as event -2.
        if (wrapAround && selected % columns == 0)
        {
          selected--;
          dispatchEvent(-2, 0);
        }
      } else if (!wrapAround)
      {
        selected = 0;
        topRow = 0;
      }
      break;

    case 56: // down
    case -2:
      if (rowCount <= 1)
        break;
      // The window scrolls before the move once the selection is at or past mid-window, for
      // example with 4 visible rows the selection in row 2 moves topRow from 0 to 1, if rows
      // remain below.
      if (rowCount - topRow > visibleRows && selected / columns - topRow >= visibleRows / 2)
        topRow++;
      if (selected < (rowCount - 1) * columns)
      {
        selected = selected + columns;
      } else if (!wrapAround)
      {
        selected = 0;
        topRow = 0;
      }
      break;
    case 50: // up
    case -1:
      if (rowCount <= 1)
        break;
      // This mirrors the down case: the window scrolls up while the selection is at or above
      // mid-window and topRow is above 0.
      if (topRow > 0 && selected / columns - topRow <= visibleRows / 2)
        topRow--;
      if (selected >= columns)
      {
        selected = selected - columns;
      } else if (!wrapAround)
      {
        selected = itemCount - 1;
        // A window taller than the grid keeps topRow at 0 instead of going negative.
        if (visibleRows > rowCount)
          topRow = 0;
        else
          topRow = rowCount - visibleRows;
      }
      break;
    }
  }

  public void tick()
  {
    // While scrolling, rows slide up 6 pixels per tick; with a cellHeight of 16 the third tick
    // reaches 18, advancing topRow. This stops once the last page is shown.
    if (scrolling && topRow < rowCount - visibleRows)
    {
      scrollOffset += 6;
      if (scrollOffset >= cellHeight)
      {
        scrollOffset = 0;
        topRow++;
        pixelOffset = 0;
      }
    }
  }
}
