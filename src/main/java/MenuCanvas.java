/*
 * A full-screen text-entry screen where the number keys enter glyph codes by multi-tap into a
 * shared buffer. keyPressed picks a code from the current key's row in keyMap and passes it to
 * appendCode. appendCode may adjust the new code and the one before it, then redraws the history
 * strip, and redraw composes everything offscreen for paint. The left and right game actions
 * choose between two buttons: Right starts GameConfig.reader.searchFor on the buffer, and Left
 * returns to the display the screen was created from.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas
{
  /**
   * Row n holds the glyph codes cycled by digit key n. Row 10 belongs to the pound key, which
   * keyPressed maps to 58, so 58 - KEY_NUM0 gives 10.
   */
  private static int[][] keyMap =
  {
    {151, 156, 181},
    {160, 1, 159, 3, 152, 184, 189, 172, 2, 161, 154, 155, 180},
    {21, 137, 25, 29},
    {7, 5, 9, 11, 4},
    {53, 57, 61, 65},
    {45, 47, 49, 51, 149},
    {33, 141, 37, 41},
    {109, 15, 113, 121, 13, 117, 119, 17},
    {89, 93, 97, 145, 101, 105},
    {69, 73, 77, 81},
    {162, 163, 164, 165, 166, 167, 168, 169, 170, 171}
  };

  /**
   * Replaces keyMap in the constructor when the platform property matches a particular vendor
   * string.
   */
  private static final int[][] altKeyMap =
  {
    {162, 163, 164, 165, 166, 167, 168, 169, 170, 171},
    {160, 1, 159, 3, 152, 184, 189, 172, 2, 161, 154, 155, 180},
    {33, 141, 37, 41},
    {7, 5, 21, 137, 25, 29},
    {69, 73, 77, 81},
    {53, 57, 61, 65},
    {45, 47, 49, 51, 149},
    {15, 121, 4, 9, 11, 13, 17},
    {105, 109, 113, 119, 117},
    {89, 93, 97, 145, 101},
    {151, 156, 181}
  };

  /**
   * Holds the highest tap index for each row, so it is the row length minus one. For key 2 the
   * limit is 3, so taps select indices 0, 1, 2, 3 and then wrap back to 0.
   */
  private static int[] tapLimits =
  {
    2,12,3,4,3,4,3,7,5,3,9
  };

  private static final int[] altTapLimits =
  {
    9,12,3,5,3,3,4,6,4,4,2
  };

  private static final int[] hintCodes =
  {
    35, 56, 28,
    36, 16,
    121, 151,
    15, 7, 149,
    113, 172
  };

  private static final int[] displayCodes =
  {
    23, 50, 7, 121, 151,
    7, 45, 7, 107, 120, 151,
    35, 56, 28,
    36, 16,
    151, 99, 104, 124, 46, 151,
    156, 151,
    49, 7, 151, 91, 60, 8, 49, 151,
    45, 115, 
    124, 46, 160
  };

  public static final int[] notFoundCodes =
  {
    15, 7, 149, 119, 151,
    107, 16,
    49, 45,
    151, 111,
    76, 50,
    151, 123, 8, 91,
    26, 151,
    111, 60,
    46, 
    160
  };

  private static final int[] okCodes =
  {
    35, 56, 28,
    36, 16
  };
  
  private static int contentWidth = 128;
  private Displayable previousDisplay;
  private int mode = RIGHT;
  private int i;
  private Image offscreenImage;
  private Image inputImage;
  private Image historyImage;
  private Graphics offscreenGraphics;
  private Graphics inputGraphics;
  private Graphics historyGraphics;  
  private int who = 0;
  private int tappedN = 0;
  /**
   * Set on key release; a press of the same key within 1000 ms of it continues cycling that key
   * instead of starting a new entry.
   */
  private long lastKeyTime;
  /**
   * The buffer and its index are static, so text entered on one instance is still there when
   * another is constructed. bufI is the index of the last entry, and -1 means empty.
   */
  private static int[] buffer = new int[30];
  private static int bufI = -1;
  /**
   * Becomes true when the history no longer fits or bufI passes 28, since 29 is the last slot of
   * the 30-entry buffer.
   */
  private boolean full = false;

  public MenuCanvas(Displayable displ)
  {
    previousDisplay = displ;
    setFullScreenMode(true);
    contentWidth = getWidth() - 2 * Theme.sideMargin;
    this.inputImage = Image.createImage(contentWidth, GameConfig.font.lineHeight);
    this.inputGraphics = this.inputImage.getGraphics();
    inputGraphics.setColor(Theme.backColor);
    inputGraphics.fillRect(0, 0, contentWidth, inputImage.getHeight());

    this.historyImage = Image.createImage(contentWidth, GameConfig.font.lineHeight);
    this.historyGraphics = this.historyImage.getGraphics();
    historyGraphics.setColor(Theme.backColor);
    historyGraphics.fillRect(0, 0, contentWidth, historyImage.getHeight());
    
    this.offscreenImage = Image.createImage(getWidth(), getHeight());
    this.offscreenGraphics = this.offscreenImage.getGraphics();
    // A null property throws on indexOf, and the empty catch then keeps the default tables.
    try {
      if (System.getProperty("microedition.platform").indexOf("SonyEricsson") >= 0) {
        keyMap = altKeyMap;
        tapLimits = altTapLimits;
      }
    }
    catch (Exception e) {}
    // A code of 256 stores nothing and only clears and redraws the history strip for the current
    // buffer.
    appendCode(256);

    redraw();
  }
  
  public final void paint(Graphics g)
  {
    g.drawImage(this.offscreenImage, 0, 0, 0);
  }
  
  /**
   * Layers the frame, input strip, hint, history box, the two buttons and the display text into
   * offscreenImage. serviceRepaints makes the new frame show before the method returns. Each
   * button is 52 wide and is centred on the quarter or three-quarter point of the content width.
   */
  private void redraw()
  {
    offscreenGraphics.drawImage(Theme.frameImage, 0, 0, 0);
    offscreenGraphics.drawImage(inputImage, Theme.sideMargin, Theme.bandHeight, 0);
    GameConfig.font.drawClipped(offscreenGraphics, hintCodes, hintCodes.length - 1, Theme.sideMargin + contentWidth, Theme.bandHeight + inputImage.getHeight(), contentWidth);

    offscreenGraphics.drawImage(historyImage, Theme.sideMargin, Theme.bandHeight + 2 * inputImage.getHeight(), 0);
    offscreenGraphics.setColor(Theme.lightColor);
    offscreenGraphics.setStrokeStyle(0);
    offscreenGraphics.drawRect(Theme.sideMargin, Theme.bandHeight + 2 * inputImage.getHeight(), contentWidth, GameConfig.font.lineHeight);
    offscreenGraphics.setColor(Theme.lightColor);
    GameConfig.font.drawBox(offscreenGraphics, okCodes, Theme.sideMargin + 3 * contentWidth / 4 - 26, Theme.bandHeight + 3 * inputImage.getHeight() + 10, 52, GameConfig.font.lineHeight, this.mode == RIGHT);
    GameConfig.font.drawBox(offscreenGraphics, cancelCodes, Theme.sideMargin + contentWidth / 4 - 26, Theme.bandHeight + 3 * inputImage.getHeight() + 10, 52, GameConfig.font.lineHeight, this.mode == LEFT);
    GameConfig.font.drawWrapped(offscreenGraphics, displayCodes, displayCodes.length, Theme.sideMargin + contentWidth, Theme.bandHeight + 5 * inputImage.getHeight() - 10, contentWidth, 0);
    repaint();
    serviceRepaints();
  }
  
  private static final int[] cancelCodes = { 23, 8, 51, 147, 60, 26};
  
  /**
   * Sorts glyph codes into classes 1, 2 and 4, which appendCode uses to adjust neighbouring codes.
   */
  private static int classifyKey(int k)
  {
    if ((k <= 4) | (k >= 151)) {
      return 1;
    }
    switch (k)
    {
    case 45: 
    case 46: 
    case 47: 
    case 48: 
    case 49: 
    case 50: 
    case 51: 
    case 52: 
    case 5: 
    case 6: 
    case 7: 
    case 8: 
    case 9: 
    case 10: 
    case 11: 
    case 12: 
    case 13: 
    case 14: 
    case 15: 
    case 16: 
    case 117: 
    case 118: 
    case 119: 
    case 120: 
    case 149: 
    case 150: 
      return 2;
    }
    return 4;
  }
  
  /**
   * Codes below 255 are written at bufI. When the previous code is class 4 and the new one is
   * class 2 or 4, the pair is changed by a contextual rule. For example, 53 followed by 45 becomes
   * 55 and 46 because (53+1)%4 = 2. With 59 followed by 45, (59+1)%4 = 0, so only the odd 45
   * becomes 46.
   */
  private void appendCode(int k)
  {
    if (k < 255)
    {
      buffer[bufI] = k;
      if (bufI > 0)
      {
        int last = buffer[(bufI - 1)];
        int now = buffer[bufI];
        
        int lastClass = classifyKey(last);
        int nowClass = classifyKey(now);
        
        if ((nowClass > 1) && (lastClass == 4)) {
          if (((last + 1) % 4 > 1)) {
            last += 2;
            now++;
          } else {
            if ((now % 2 == 1)) {
              now++;
            }
          }
        }
        buffer[(bufI - 1)] = last;
        buffer[bufI] = now;
      }
    }
    else if ((k == 255) && (bufI >= 0))
    {
      i = buffer[bufI];
      if ((classifyKey(i) == 4) && (((i + 1) % 4 < 2)))
      {
        buffer[bufI] -= 2;
      }
    }
    historyGraphics.setColor(Theme.backColor);
    historyGraphics.fillRect(0, 0, contentWidth, historyImage.getHeight());
    full = (GameConfig.font.drawClipped(historyGraphics, buffer, bufI, contentWidth, 0, contentWidth) | bufI > 28);
  }
  
  protected final void keyPressed(int keyCode)
  {
    if (keyCode == KEY_POUND) {
      keyCode = 58;
    }
    int go = -1;
    if ((keyCode > 47) && (keyCode < 59))
    {
      // A new buffer slot is opened only when the key differs from the last one or the timeout has
      // passed, and only if the buffer is not full.
      if (lastKeyTime < System.currentTimeMillis() - 1000L | (who != keyCode)) {
        who = 0;
        tappedN = 0;
        if (!full) {
          bufI += 1;
        }
      }
      if (who == keyCode)
      {
        tappedN += 1;
        if (tappedN > tapLimits[(keyCode - KEY_NUM0)]) {
          tappedN = 0;
        }
      }
      else
      {
        tappedN = 0;
        who = keyCode;
      }
      if (!full)
      {
        int num = keyCode - KEY_NUM0;
        inputGraphics.setColor(Theme.backColor);
        inputGraphics.fillRect(0, 0, contentWidth, inputImage.getHeight());
        // Keys 0 and 1 lay out their candidates left to right from 0, while the other keys lay
        // them out right to left from contentWidth. The current candidate is highlighted.
        int x = num > 1 ? contentWidth : 0;
        for (i = 0; i <= tapLimits[num]; i++)
        {
          int letw = GameConfig.font.advance[keyMap[num][i]];
          if (num > 1) {
            x = x - (letw + 4);
          }
          if (i == tappedN)
          {
            inputGraphics.setColor(Theme.backColor - 2236962);
            inputGraphics.fillRect(x, 0, letw, inputImage.getHeight());
            inputGraphics.setColor(Theme.backColor);
          }
          GameConfig.font.drawGlyph(inputGraphics, keyMap[num][i], x, 0);
          if (num < 2) {
            x = x + (letw + 2);
          }
        }
        // Overwrites the slot at bufI, so each further tap on the same key replaces the previous
        // choice.
        appendCode(keyMap[num][tappedN]);
        redraw();
      }
    }
    else if (!(keyCode == -8) && ((getGameAction(keyCode) != RIGHT) || (mode != RIGHT)))
    {
      if (getGameAction(keyCode) == RIGHT)
      {
        mode = RIGHT;
      }
      else if (getGameAction(keyCode) == LEFT)
      {
        mode = LEFT;
      }
      else if (getGameAction(keyCode) == FIRE)
      {
        go = mode;
      }
      else
      {
        if (keyCode == KEY_STAR) {
          go = RIGHT;
        } else {
          go = LEFT;
        }
      }
    }
    else
    {
      tappedN = 0;
      who = keyCode;
      if (bufI >= 0)
      {
        bufI -= 1;
        appendCode(255);
      } 
    }
    if (go != -1)
    {
      if (go == RIGHT)
      {
        // A search needs at least two entries, since bufI must be 1 or more. The image is centred
        // on the assumption that it is 48 pixels square.
        if (bufI > 0) {
          try
          {
            offscreenGraphics.drawImage(Image.createImage("/s.bin"), (getWidth() - 48) / 2, (getHeight() - 48) / 2, Graphics.TOP | Graphics.LEFT);
            repaint();
            serviceRepaints();
          }
          catch (Exception e) {}
          GameConfig.reader.searchFor(buffer, bufI + 1, previousDisplay);
        }
      }
      else {
        PMM.display.setCurrent(previousDisplay);
      }
    }
    else {
      redraw();
    }
  }
   
  protected final void keyReleased(int keyCode)
  {
    lastKeyTime = System.currentTimeMillis();
  }

  /**
   * Holding key -8 or -4 re-runs keyPressed, so its action repeats.
   */
  protected final void keyRepeated(int keyCode)
  {
    if (keyCode == -8 | keyCode == -4) {
      keyPressed(keyCode);
    }
  }
}
