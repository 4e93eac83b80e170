/*
 * Runs the start-up sequence and then acts as the eight-entry main menu. run shows the intro
 * splash and takes the screen size from it. It then reads setting.pbs and the two-record Settings
 * store, loads the fonts, sprite sheet and theme, builds the contents list, and only then makes
 * the menu current. paint draws a scrolling window of sprite-sheet rows around selectedIndex.
 * handleKey moves the selection, opens the reader, the contents list or other screens, or saves
 * settings and quits. The static fields set here (screen size, font, theme, reader, contents,
 * themeIndex) are read by the other screens, which therefore rely on run having set them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameConfig extends Canvas implements Runnable {

    /**
     * 1-based screen row being filled by the paint loop; row n starts at bandHeight + (n - 1) *
     * rowHeight.
     */
    private int rowCounter = 1;
    /**
     * Pixel height of one menu row, both on screen and in the sprite sheet, where entry n's
     * artwork starts at y = (n - 1) * 28.
     */
    private int rowHeight = 28;
    /**
     * Highlighted entry, kept in 1..itemCount; UP and DOWN wrap around and FIRE dispatches on it.
     */
    private int selectedIndex = 1;
    /**
     * First entry drawn by paint, recomputed from selectedIndex on every paint.
     */
    private int firstVisible = 1;
    /**
     * Entry drawn last by paint; while it is below itemCount a down arrow is shown.
     */
    private int lastDrawn;
    /**
     * Number of menu entries, matching the FIRE cases 1 to 8.
     */
    private int itemCount = 8;
    /**
     * Rows that fit between the top and bottom bands, set by computeVisibleRows.
     */
    private int visibleRows;
    private int drawIndex;
    /**
     * Shared renderer; ReaderCanvas2 takes its line height from it and draws its labels with it.
     */
    static TileRenderer font;
    static Theme theme;
    static ReaderCanvas reader;
    static ReaderCanvas2 contents;
    public static String pagePrefix;
    private static RecordStore settingsStore;
    private static boolean introEnabled;
    /**
     * When set, entry 1 opens the contents list instead of level 1 and keeps its own sprite row,
     * and Theme.applyTheme lays out and redraws the contents list only in this mode.
     */
    public static boolean extendedMode;
    /**
     * Read from setting.pbs; when set, the exit entry shows the end screen before quitting.
     */
    private static boolean showCredits;
    public static int screenWidth, screenHeight;
    public static int lastLevel, themeIndex;
    /**
     * Menu artwork: a 128 px wide strip of rowHeight-high rows, one per entry, plus an alternate
     * entry-1 row at index 8 and the highlight at index 9.
     */
    private static Image spriteSheet;

    public GameConfig() {
        setFullScreenMode(true);
        lastDrawn = 1;
    }

    /** Compute visible rows based on screen height and theme bands. */
    public final void computeVisibleRows() {
        // Example: a 320 px screen with 42 px bands gives (320 - 84) / 28 = 8 rows; integer
        // division drops any partial row.
        visibleRows = (screenHeight - 2 * Theme.bandHeight) / rowHeight;
    }

    /** Draw the full menu screen. */
    public final void paint(Graphics g) {
        // frame
        g.drawImage(Theme.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // recompute first visible row so selection stays visible

        firstVisible = selectedIndex - (visibleRows - 1) / 2;
        // Centres the selection, then pulls the window up so it does not end with empty rows below
        // the last entry. Example: with 8 entries, 5 rows and entry 8 selected, 8 - 2 = 6 drops to
        // 4, so entries 4 to 8 are drawn.
        while (itemCount - firstVisible + 1 < visibleRows)
            firstVisible--;

        // Centring near the top, or a list shorter than the screen, can push the start below 1;
        // for example entry 1 with 5 rows gives -1.
        if (firstVisible < 1)
            firstVisible = 1;

    
        
        rowCounter = 1;
        drawIndex = firstVisible;
        // Draws until either the screen rows or the entries run out.
        while (((rowCounter <= visibleRows ? 1 : 0) & (drawIndex <= itemCount ? 1 : 0)) != 0) {

            // The highlight is drawn first, so the entry's own artwork lands on top of it at the
            // same spot.
            if (drawIndex == selectedIndex)
                g.drawRegion(spriteSheet, 0, 9 * rowHeight, 128, rowHeight,
                        Sprite.TRANS_NONE, screenWidth / 2 - 64,
                        Theme.bandHeight + (rowCounter - 1) * rowHeight,
                        Graphics.TOP | Graphics.LEFT);

            // Outside extendedMode entry 1 takes its artwork from row 8 of the sheet; every other
            // entry uses row drawIndex - 1, centred in a 128 px column.
            g.drawRegion(
                    spriteSheet,
                    0,
                    ((extendedMode ? 0 : 1) & (drawIndex == 1 ? 1 : 0)) != 0 ? 8
                            * rowHeight
                            : (drawIndex - 1) * rowHeight,
                    128, rowHeight, Sprite.TRANS_NONE, screenWidth / 2 - 64,
                    Theme.bandHeight + (rowCounter - 1) * rowHeight,
                    Graphics.TOP | Graphics.LEFT);
            rowCounter++;
            // Records the entry just drawn for the down-arrow test, then advances.
            lastDrawn = drawIndex++;
        }
        g.drawImage(Theme.bottomBand, 0, screenHeight
                - Theme.bottomBand.getHeight(), Graphics.TOP | Graphics.LEFT);
        // The arrows show that entries lie below or above the window; both are centred in the
        // bottom band.
        if (lastDrawn < itemCount)
            g.drawImage(Theme.downArrowImage, (screenWidth - 9) / 2,
                    screenHeight - Theme.bandHeight / 2, Graphics.TOP | Graphics.LEFT);
        if (firstVisible > 1)
            g.drawImage(Theme.upArrowImage, (screenWidth - 9) / 2, screenHeight
                    - Theme.bandHeight / 2 - 8, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Exceptions from handleKey, such as an IOException from the record store or the contents
     * index, are dropped here so they do not escape the key event.
     */
    public final void keyPressed(int keyCode) {
        try {
            handleKey(keyCode);

        } catch (Exception e) {

        }
    }

    /**
     * Held keys get the same handling, so UP and DOWN keep scrolling.
     */
    public final void keyRepeated(int keyCode) {
        try {
            handleKey(keyCode);

        } catch (Exception e) {

        }
    }

    private void handleKey(int keyCode) throws IOException {
        if (getGameAction(keyCode) == DOWN) {
            if (selectedIndex < itemCount)
                selectedIndex++;
            else
                selectedIndex = 1;
            repaint();
        }
        if (getGameAction(keyCode) == UP) {
            if (selectedIndex > 1)
                selectedIndex--;
            else
                selectedIndex = itemCount;
            repaint();
        }
        if (getGameAction(keyCode) == FIRE) {
            switch (selectedIndex) {
            case 1:
                // Outside extendedMode entry 1 opens level 1 in the reader directly.
                if (!extendedMode) {
                    reader.showLevel(1, this);
                } else {
                    // Lets the contents list's back key return to this menu.
                    contents.backScreen = this;
                    // If loadIndex throws, redraw still runs, the exception propagates and the
                    // contents list is not shown.
                    try {
                        contents.currentItem = 1;
                        // The selection is reset before loading index 1, so redraw centres on the
                        // first entry.
                        contents.loadIndex(1);
                    } finally {

                        contents.redraw();
                    }
                    PMM.display.setCurrent(contents);
                }
                break;
            case 2:
                reader.resume(this);
                break;
            case 8:

                // Exit entry: saves themeIndex as record 1 and the style as record 2, the layout
                // that run reads back at start-up.
                settingsStore = RecordStoreHelper.openStore("Settings");
                // A store with any other record count gets two new records appended instead of
                // being overwritten.
                if (RecordStoreHelper.getRecordCount(settingsStore) == 2) {
                    RecordStoreHelper.setRecord(settingsStore,
                            Integer.toString(themeIndex), 1);
                    RecordStoreHelper.setRecord(settingsStore,
                            Integer.toString(ReaderCanvas.styleIndex), 2);
                } else {
                    RecordStoreHelper.addRecord(settingsStore, Integer
                            .toString(themeIndex));
                    RecordStoreHelper.addRecord(settingsStore, Integer
                            .toString(ReaderCanvas.styleIndex));
                }
                RecordStoreHelper.closeStore(settingsStore);
                // With the credits flag the end screen is shown, and it destroys the app on the
                // next key; otherwise the app is destroyed at once.
                if (showCredits) {
                    splash = new SplashCanvas();
                    splash.showEnd();
                } else
                    PMM.app.destroyApp(true);
             

                break;

            // Level numbers are relative to lastLevel from the settings file; entry 6 opens
            // level 0.
            case 5:
                reader.showLevel(lastLevel + 1, this);
                break;
            case 7:
                reader.showLevel(lastLevel + 2, this);
                break;
            case 6:
                reader.showLevel(0, this);
                break;
            case 3:

                PMM.display.setCurrent(new NumberEntryCanvas(this));

                break;
            case 4:
                PMM.display.setCurrent(new MenuCanvas(this));
                break;

            }
        }
        // Checked apart from game actions; cycles themeIndex from 0 to maxTheme and rebuilds the
        // theme.
        if (keyCode == KEY_NUM7) {
            if (themeIndex == ReaderCanvas.maxTheme)
                themeIndex = 0;
            else
                themeIndex++;
            // applyTheme rebuilds the theme images and recomputes layout before this repaint picks
            // up the new band height.
            theme.applyTheme(themeIndex);
            repaint();
        }
    }

    private SplashCanvas splash;

    /**
     * showIntro and showTitle wait in sleep loops until a key dismisses them, so this method
     * blocks through the splash screens.
     */
    public final void run() {
        try {
            splash = new SplashCanvas();
            splash.showIntro();
            // The screen size comes from the full-screen splash and must be known before Theme and
            // ReaderCanvas2 allocate their screen-sized buffers.
            screenWidth = splash.getWidth();
            screenHeight = splash.getHeight();

            font = new TileRenderer();
            reader = new ReaderCanvas();
            // Defaults, replaced by the values read from setting.pbs just below.
            themeIndex = 1;
            ReaderCanvas.styleIndex = 2;
            lastLevel = 1;
            introEnabled = false;
            // setting.pbs is read line by line in a fixed order: pagePrefix, lastLevel, an
            // unused number, intro flag, theme, style, then, after the font load, fillColor,
            // extendedMode, credits flag and maxTheme.
            InputStream inputStream = getClass()
                    .getResourceAsStream("/setting.pbs");
            pagePrefix = LineReader.readLine(inputStream);
            lastLevel = Integer.parseInt(LineReader.readLine(inputStream));
            Integer.parseInt(LineReader.readLine(inputStream));
            introEnabled = Integer.parseInt(LineReader.readLine(inputStream)) == 1;
            themeIndex = Integer.parseInt(LineReader.readLine(inputStream));
            ReaderCanvas.styleIndex = Integer.parseInt(LineReader.readLine(inputStream));

            if (introEnabled)
                splash.showTitle();

            // A Settings store with exactly two records overrides the theme and style from
            // setting.pbs; these are the records the exit entry writes.
            settingsStore = RecordStoreHelper.openStore("Settings");
            if (RecordStoreHelper.getRecordCount(settingsStore) == 2) {
                themeIndex = Integer.parseInt(RecordStoreHelper.getRecord(
                        settingsStore, 1));
                ReaderCanvas.styleIndex = Integer.parseInt(RecordStoreHelper
                        .getRecord(settingsStore, 2));
            }
            RecordStoreHelper.closeStore(settingsStore);

            // The reader's renderer is loaded with the chosen style, while the menu's shared font
            // always loads style 2.
            ReaderCanvas.renderer.reloadFont();
            font.loadFont(2);

            spriteSheet = Image.createImage("/m.bin");
            // fillColor is read before the Theme is built because theme 0 fills its tile with it;
            // theme 0 also needs the shared font's lineHeight, which is loaded just above.
            Theme.fillColor = Integer.parseInt(LineReader.readLine(inputStream));
            theme = new Theme(themeIndex);
            // Built once the screen size is known, since its constructor allocates a screen-sized
            // buffer.
            contents = new ReaderCanvas2();
            extendedMode = (Integer.parseInt(LineReader.readLine(inputStream)) == 1);
            showCredits = Integer.parseInt(LineReader.readLine(inputStream)) == 1;
            ReaderCanvas.maxTheme = Integer.parseInt(LineReader.readLine(inputStream));

            // Below 164 px wide, the theme index and highest theme become 0 and the theme is
            // rebuilt as theme 0, so NUM7 keeps the theme at 0.
            if (screenWidth < 164) {
                themeIndex = 0;
                ReaderCanvas.maxTheme = 0;
                theme.applyTheme(themeIndex);
            }

            // Reached only if every step above succeeded; an exception anywhere goes to the empty
            // catch, and the menu is then never made current.
            inputStream.close();
            splash = null;
            // The row count depends on the final bandHeight, so it is computed after the possible
            // theme-0 rebuild.
            computeVisibleRows();
            repaint();
            PMM.display.setCurrent(this);
        } catch (Exception e) {
        }
    }

}
