import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Horizontal band + decoration for a given palette version.
 *
 * Produces a frame image spanning the screen, composed
 * of a left corner, a tileable mid section, and a right corner. Also
 * provides the bottom band and the up/down scroll indicator images.
 */
public final class Theme {

    /** Vertical size of the top band drawn by the theme. */
    public static int bandHeight = 42;

    /** Left/right margin of the content area. */
    public static int sideMargin = 18;

    public static int gap = 6;

    private Image canvasBuffer;
    public static Image frameImage;
    public static Image bottomBand;
    public static Image upArrowImage;
    public static Image downArrowImage;
    public static int backColor, darkColor, lightColor;
    public static int fillColor;

    /**
     * Arrow images load after buildTheme; any failure is dropped and leaves the later images null.
     */
    Theme(int version) {
        try {
            buildTheme(version);
            upArrowImage = Image.createImage("/au.bin");
            downArrowImage = Image.createImage("/ad.bin");
        } catch (Exception e) {

        }
    }

    /** Rebuild the theme images for the given version and redraw. */
    public final void applyTheme(int version) {
        // bandHeight may change with the version, so the menu rows and the contents layout are
        // recomputed before the contents list redraws.
        try {
            buildTheme(version);
            PMM.game.computeVisibleRows();
            if (GameConfig.extendedMode) {
                GameConfig.contents.computeLayout();
                GameConfig.contents.redraw();
            }
        } catch (Exception e) {

        }
    }

    /** Compose the band, frame and bottom band images from version artwork. */
    private void buildTheme(int version) throws IOException {
        // Old images are released before new screen-sized images are allocated.
        bottomBand = null;
                            frameImage=null;
        Image themeTile = null;

        // Tile layout: columns 0-42 hold the left corner, 42-60 the repeatable middle and 60-102
        // the right corner; rows hold the top band, a 36-px middle row and the bottom band.
        // Version 0 builds a plain 102 x 120 tile in fillColor, with the band height equal to the
        // font line height.
        if (version > 0) {
            themeTile = Image.createImage("/t" + version + ".bin");
            sideMargin = 18;
            bandHeight = 42;
        } else {
            themeTile = Image.createImage(102, 120);
            Graphics tileGraphics = themeTile.getGraphics();
            tileGraphics.setColor(fillColor);
            tileGraphics.fillRect(0, 0, 102, 120);
            sideMargin = 4;
            bandHeight = GameConfig.font.lineHeight;
        }
         
        // The background colour is sampled from the pixel just inside the content corner. Example:
        // 0xCCCCCC gives dark 0x888888 and light 0xAAAAAA.
        int[] tileMargins = new int[1];
        themeTile.getRGB(tileMargins, 0, 1, sideMargin + 1, bandHeight + 1, 1,
                1);
        backColor = tileMargins[0];
        darkColor = backColor - 0x444444;
        lightColor = backColor - 0x222222;
        canvasBuffer = Image.createImage(GameConfig.screenWidth,
                GameConfig.screenHeight);
        Graphics g = canvasBuffer.getGraphics();
        g.setColor(backColor);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.drawRegion(themeTile, 0, 0, 42, bandHeight, Sprite.TRANS_NONE,
                    0, 0, TOP_LEFT);
            int stripOffset = 0;
            // Middle pieces are laid until one starts past the screen edge; the right corner then
            // covers the overshoot. Example: width 240 draws pieces from 42 to 240 and the corner
            // at 198.
            do {
                g
                        .drawRegion(themeTile, 42, 0, 18, bandHeight,
                                Sprite.TRANS_NONE, 42
                                        + stripOffset * 18, 0, TOP_LEFT);
                stripOffset++;
            } while (42 + stripOffset * 18 <= GameConfig.screenWidth);
            g.drawRegion(themeTile, 60, 0, 42, bandHeight,
                    Sprite.TRANS_NONE, GameConfig.screenWidth - 42, 0, TOP_LEFT);
            g.drawRegion(themeTile, 0, bandHeight, 18, 36,
                    Sprite.TRANS_NONE, 0, bandHeight, TOP_LEFT);
            g.drawRegion(themeTile, 84, bandHeight, 18, 36,
                    Sprite.TRANS_NONE, GameConfig.screenWidth - 18, bandHeight, TOP_LEFT);     
            
            // Temporarily holds one middle row, used as a stamp to tile downward; it is replaced
            // by the full-screen image below.
            frameImage = Image.createImage(GameConfig.screenWidth, 36);
            frameImage.getGraphics().drawRegion(canvasBuffer, 0, bandHeight,
                    GameConfig.screenWidth, 36, 0, 0, 0, TOP_LEFT);
        stripOffset = 0;
        // tile the middle strip down the whole screen
        while (GameConfig.screenHeight > stripOffset * 36) {
            g.drawImage(frameImage, 0, bandHeight + stripOffset * 36, Graphics.TOP
                    | Graphics.LEFT);
            stripOffset++;
        }

        // The bottom band is drawn after the tiling, so it covers rows tiled past its top.
        g.drawRegion(themeTile, 0, bandHeight + 36, 42, bandHeight, Sprite.TRANS_NONE,
                0, GameConfig.screenHeight - bandHeight, TOP_LEFT);
        stripOffset = 0;
        do {
            g.drawRegion(themeTile, 42,
                    bandHeight + 36, 18, bandHeight, Sprite.TRANS_NONE, 42 + stripOffset
                            * 18, GameConfig.screenHeight - bandHeight, TOP_LEFT);
            stripOffset++;
        } while (42 + stripOffset * 18 <= GameConfig.screenWidth);
        g.drawRegion(themeTile, 60, bandHeight + 36, 42, bandHeight,
                Sprite.TRANS_NONE, GameConfig.screenWidth - 42, GameConfig.screenHeight
                        - bandHeight, TOP_LEFT);

        // Cut from the composed screen so paint can redraw it over the list.
        bottomBand = Image.createImage(GameConfig.screenWidth, bandHeight);
        bottomBand.getGraphics().drawRegion(canvasBuffer, 0,
                GameConfig.screenHeight - bandHeight, GameConfig.screenWidth,
                bandHeight, 0, 0, 0, TOP_LEFT);
        // The final frame is the whole composed screen.
        frameImage = Image.createImage(GameConfig.screenWidth,
                GameConfig.screenHeight);
        frameImage.getGraphics().drawRegion(canvasBuffer, 0, 0,
                GameConfig.screenWidth, GameConfig.screenHeight, 0, 0, 0,
                TOP_LEFT);
        canvasBuffer = null;
    }

    /** Anchor value 0, which Graphics treats as top-left. */
    private static final int TOP_LEFT = 0;

}
