/*
 * Shows a navigable tree of contents entries loaded from binary index resources named idx<n>.
 * loadIndex reads one level into lines and records its parent. redraw composes the list into an
 * off-screen buffer, with the selected entry expanded to up to three wrapped rows, and paint only
 * copies that buffer. handleKey moves the selection, opens leaf pages in the shared reader,
 * descends through openChild or a top-level page image, and goes back to the parent index or to
 * backScreen. loadIndex must run before redraw, since redraw reads lines and the layout that
 * loadIndex computes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Secondary menu used for hierarchical navigation.
 *
 * This screen shows a list of entries; selecting an entry either opens
 * a leaf page or loads a child menu. Navigation is driven by the same
 * font and theme system as the main canvas.
 */
public final class ReaderCanvas2 extends Canvas {

    /**
     * Screen shown when back is pressed at the top-level index; GameConfig sets it before showing
     * this list.
     */
    Displayable backScreen;

    /**
     * Off-screen image that redraw composes and paint copies; it is static and sized to the screen
     * at construction.
     */
    private static Image pageBuffer;

    private static Graphics bufferGraphics;

    /**
     * Icon for entries with a nonzero childIndex; pageIcon marks leaf entries.
     */
    private static Image folderIcon;

    private static Image pageIcon;

    /**
     * Pixel height of one label row, taken from GameConfig.font by computeLayout.
     */
    private int lineHeight;

    /**
     * Selected entry, 1-based and kept in 1..itemCount.
     */
    int currentItem = 1;

    private int firstItem = 1;

    /**
     * Last entry drawn by redraw; while it is below itemCount the down arrow is shown.
     */
    private int lastVisible = 1;

    /**
     * Entry count, read from the first byte of the current index resource.
     */
    private int itemCount;

    /**
     * Number of the parent index resource; 0 marks the top level, where back leaves the list and
     * FIRE on a folder first shows a page image.
     */
    private int backIndex = 0;
    private int visibleLines;
    /**
     * Entries of the loaded index; slot 0 is unused, so entry n is lines[n].
     */
    private TextLine lines[];
    /**
     * 1-based screen row being filled; the selected entry advances it by spanRows.
     */
    private int visibleRow = 1;
    /**
     * Content width between the side margins; collapsed labels get 24 px less, leaving room for
     * the icon.
     */
    private int textWidth;
    private int drawLine;
    
    /**
     * Position in the parent list, saved by openChild and restored on back.
     */
    private int savedIndex;
    private SplashCanvas imageViewer;

    /** Create and initialize the canvas. */
    public ReaderCanvas2() {
        savedIndex = 1;
        setFullScreenMode(true);
        lastVisible = 1;
        backIndex = 0;
        // GameConfig.screenWidth and screenHeight must be set before construction, since the
        // buffer takes that size.
        pageBuffer = Image.createImage(GameConfig.screenWidth,
                GameConfig.screenHeight);
        bufferGraphics = pageBuffer.getGraphics();
        try {
            folderIcon = Image.createImage("/if.bin");
            pageIcon = Image.createImage("/ii.bin");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Blit the composed buffer when the screen needs repainting. */
    public final void paint(Graphics g) {
    
        // All drawing happens in redraw; a repaint without a redraw shows the last composed frame
        // again.
        g.drawImage(pageBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Redraw the menu layout into the off-screen buffer. */
    public final void redraw() {
    
        // Needs a loaded index and a computed layout, since lines and textWidth are set through
        // loadIndex.
        bufferGraphics.drawImage(Theme.frameImage, 0, 0, 0);

        // The selected entry is expanded into a scratch image up to three label rows tall, filled
        // with the theme's light colour.
        Image descriptionImage = Image.createImage(
                textWidth, 3 * lineHeight);
        Graphics g = descriptionImage.getGraphics();

        g.setColor(Theme.lightColor);
        g.fillRect(0, 0, textWidth, descriptionImage.getHeight());

        // drawWrapped lays the whole label out right to left, leaving 24 px at the right for the
        // icon, and returns the height used; dividing by lineHeight gives the row count. Example:
        // 40 px at a 20 px lineHeight gives 2 rows. The result is at least one row, and text past
        // three rows is cut off.
        int spanRows = GameConfig.font.drawWrapped(g,
                lines[currentItem].glyphs, lines[currentItem].glyphs.length,
                descriptionImage.getWidth(),0,
                descriptionImage.getWidth(), 24)
                / lineHeight;
        if (spanRows > 3)
            spanRows = 3;
        g.drawImage(
                lines[currentItem].childIndex == 0 ? pageIcon : folderIcon,
                descriptionImage.getWidth() - 24, 0, 0);

        // Centres the expanded entry, counting it as spanRows rows, then pulls the window up so no
        // rows stay empty at the end. Example: 10 entries, 8 rows, entry 10 spanning 3: 10 - 2 = 8
        // drops to 5, so entries 5 to 9 take one row each and entry 10 the last three.
        firstItem = currentItem - (visibleLines - spanRows) / 2;
        while (itemCount - firstItem + spanRows < visibleLines)
            firstItem--;

        // Clamp for lists shorter than the screen or selections near the top.
        if (firstItem < 1)
            firstItem = 1;
          
        drawLine = firstItem;
        visibleRow = 1;
        while (((visibleRow <= visibleLines ? 1 : 0)
                & (drawLine <= itemCount ? 1 : 0)) != 0) {

            if (drawLine == currentItem) {
                // Only spanRows rows of the scratch image are copied, right-aligned at the side
                // margin and 1 px below the row top.
                bufferGraphics
                        .drawRegion(
                                descriptionImage,
                                0,
                                0,
                                textWidth,
                                spanRows * lineHeight,
                                Sprite.TRANS_NONE, 

                                GameConfig.screenWidth - Theme.sideMargin,
                                
                                Theme.bandHeight + (visibleRow - 1)
                                        * lineHeight + 1, Graphics.TOP | Graphics.RIGHT);

                // Together with the increment below, the selected entry takes spanRows screen
                // rows.
                visibleRow += spanRows - 1;
            } else {
                // Other entries get an icon at the right edge and a single clipped label row to
                // its left.
                bufferGraphics.drawImage(
                        lines[drawLine].childIndex == 0 ? pageIcon
                                : folderIcon, GameConfig.screenWidth
                                - Theme.sideMargin - 24, Theme.bandHeight
                                + 1 + (visibleRow - 1) * lineHeight, 0);

                // The count passed is the last index because drawClipped loops up to and including
                // it; labels wider than textWidth - 24 are cut off on the left.
                GameConfig.font.drawClipped(bufferGraphics,
                        lines[drawLine].glyphs,
                        lines[drawLine].glyphs.length - 1,
                        GameConfig.screenWidth
                                - Theme.sideMargin - 24, Theme.bandHeight
                                + 1 + (visibleRow - 1) * lineHeight,
                        textWidth - 24);

            }
            visibleRow++;
            lastVisible = drawLine++;
        }
        bufferGraphics.drawImage(Theme.bottomBand,

        0, GameConfig.screenHeight - Theme.bottomBand.getHeight(), Graphics.TOP | Graphics.LEFT);
        // The arrows mark entries beyond either end of the window.
        if (lastVisible < itemCount)
            bufferGraphics.drawImage(Theme.downArrowImage,
                    (GameConfig.screenWidth - 9) / 2, GameConfig.screenHeight
                            - Theme.bandHeight / 2, Graphics.TOP | Graphics.LEFT);
        if (firstItem > 1)
            bufferGraphics.drawImage(Theme.upArrowImage,
                    (GameConfig.screenWidth - 9) / 2, GameConfig.screenHeight
                            - Theme.bandHeight / 2 - 8, Graphics.TOP | Graphics.LEFT);
        // serviceRepaints waits for the pending paint, so the new frame is on screen before redraw
        // returns.
        repaint();
        serviceRepaints();

        return;
    }

    /**
     * Exceptions from handleKey, such as an IOException from loadIndex, are dropped here.
     */
    public final void keyPressed(int keyCode) {
        try {
            handleKey(keyCode);

        } catch (Exception e) {

        }
    }

    public final void keyRepeated(int keyCode) {
        try {
            handleKey(keyCode);

        } catch (Exception e) {

        }
    }

    /**
     * UP and DOWN wrap and redraw; any other key goes on to the FIRE, theme and back checks.
     */
    private void handleKey(int keyCode) throws IOException {
        if (getGameAction(keyCode) == DOWN) {
            if (currentItem < itemCount)
                currentItem++;
            else
                currentItem = 1;
            redraw();
            return;
        }
        if (getGameAction(keyCode) == UP) {
            if (currentItem > 1)
                currentItem--;
            else
                currentItem = itemCount;
            redraw();
            return;
        }
       
        if (getGameAction(keyCode) == FIRE) {
            // Leaf entries open their target page in the reader, with this list as the screen to
            // come back to.
            if(lines[currentItem].childIndex==0){
                
                GameConfig.reader.showLevel(lines[currentItem].targetPage,this);
                return;
                }   
            // At the top level a folder entry first shows the page image c<n>.bin for its
            // position; the next key there calls openChild.
            if(backIndex==0){
                
                imageViewer=new SplashCanvas();
                imageViewer.showPage(currentItem);

                return;
            }
                
        
            openChild();
            return;
        }
        // Cycles the shared theme as the main menu does; control then reaches the redraw at the
        // end.
        if (keyCode == KEY_NUM7) {
            if (GameConfig.themeIndex == ReaderCanvas.maxTheme)
                GameConfig.themeIndex = 0;
            else
                GameConfig.themeIndex++;
            GameConfig.theme.applyTheme(GameConfig.themeIndex);
            

        }
         else if (keyCode < -5) {
            if(backIndex==0){
                
                PMM.display.setCurrent(backScreen);
                return;
            }
                
            // Loads the parent and restores the saved position, falling back to entry 1 when the
            // parent has fewer entries.
            loadIndex(backIndex);
            currentItem=savedIndex;
            if (currentItem > itemCount)
                currentItem = 1;
        } else
            return;
        redraw();
   
    }

   

    /** Recompute line height and visible rows from settings/fonts. */
    public final void computeLayout() {
        // Also called from Theme.applyTheme, since bandHeight and sideMargin change with the
        // theme. Example: a 320 px screen, 42 px bands and 20 px lines give (320 - 84) / 20 = 11
        // rows.
        lineHeight = GameConfig.font.lineHeight;

        textWidth = GameConfig.screenWidth - 2 * Theme.sideMargin;
        visibleLines = (GameConfig.screenHeight -2* Theme.bandHeight ) / lineHeight;
    }

    /** Load a navigation index resource and build the line list. */
    public final void loadIndex(int resourceIndex) throws IOException {
              // Layout is refreshed on every load, so lineHeight is current when redraw runs.
              computeLayout();
        firstItem = 1;
        lines = null;
        int j=0;

        int[] tagArray = new int[255];
        // Index layout: one byte for the entry count and an unsigned short for the parent index,
        // then for each entry one skipped byte, label bytes ended by 182, an unsigned short target
        // page and an unsigned short child index.
        InputStream inputStream = getClass().getResourceAsStream("idx" + resourceIndex);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        // A single byte, so an index holds at most 255 entries.
        itemCount = dataInputStream.read(); // number of entries

        backIndex = dataInputStream.readUnsignedShort(); // get previous index
        lines = new TextLine[itemCount + 1]; // entries are numbered from 1
            do {
                int txtc = 0;

                dataInputStream.read();
               
                int code = 0; // take characters until the 182 terminator, keeping at most 255
 
                do {
                    code = dataInputStream.read();

                    // Bytes past 255 are read but dropped, so the stream still advances to the
                    // terminator.
                    if (txtc < 255)
                        tagArray[txtc++] = code;
                    
                } while (code != 182);

                j++;
                lines[j] = new TextLine(txtc);
               
                // When the label fits, the last stored byte is the 182 terminator; copying txtc -
                // 1 bytes leaves it out, and the final glyph slot keeps its initial 0.
                System.arraycopy(tagArray, 0, lines[j].glyphs, 0, txtc-1);
       
                // Page passed to reader.showLevel when the entry is a leaf.
                lines[j].targetPage = dataInputStream.readUnsignedShort();
          
              
                // Index resource number to open as the child list; 0 marks a leaf.
                lines[j].childIndex  = dataInputStream.readUnsignedShort();
               

        } while ( j < itemCount);
            inputStream.close();
       
        
    }
    /** Open the selected child entry and show it. */
    public final void openChild () throws IOException {
        // Saves the position so back can return to it; each call replaces the one saved value.
        savedIndex=currentItem;
        loadIndex(lines[currentItem].childIndex);
        currentItem=1;
        redraw();
        // Makes the list current, which matters when this is called from the page-image screen.
        PMM.display.setCurrent(this);
    }

    }
