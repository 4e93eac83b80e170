import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer.
 *
 * Loads font metrics (advance/width) and tiles from resources, wraps
 * glyph streams into lines, draws boxed words and right-aligned lines.
 */
public final class TileRenderer {

    /**
     * One strip of glyphs, each lineHeight tall, located by glyphX.
     */
    private Image fontImage;
    // font image offsets in the image
    private int[] glyphX = new int[256];
    // glyph advances used for layout
    public short[] advance = new short[256];
    // real glyph width
    private short[] glyphWidth = new short[256];

    public int lineHeight;

    /** Create an empty renderer; call loadFont to load tiles + metrics. */
    TileRenderer() {
      
    }

    /** Load font tiles and width table for the given style profile. */
    public final void loadFont(int style) throws IOException {
        fontImage = null;
        fontImage = Image.createImage("/font" + style + ".fnt");
        // Metrics file: a line-height byte, then three bytes for each glyph 1 to 247: x as high *
        // 100 + low, then width. Example: 3 and 45 give x 345. A read error ends the loop and
        // keeps the earlier values.
        InputStream inputStream = getClass().getResourceAsStream("/font" + style + ".bin");
        lineHeight = inputStream.read();
        try {
            for (short glyph = 1; glyph <= 247; glyph++) {
                glyphX[glyph] = inputStream.read() * 100 + inputStream.read();
                advance[glyph] = (short) inputStream.read();

                // The width is copied before the advance is zeroed, so glyphs 125 to 136 still
                // draw at full width.
                glyphWidth[glyph] = advance[glyph];
                // glyphs 125..136 are drawn but take no advance
                if (glyph > 124 && glyph < 137) {
                    advance[glyph] = 0; 
                }
            }
        } catch (Exception x) {
        }
        inputStream.close();

        // slots 0, 254 and 255 get width and advance 1
        advance[0] = glyphWidth[0] = 1;
        advance[254] = glyphWidth[254] = 1;
        advance[255] = glyphWidth[255] = 1;

    }

    /** Reload the font for the current style and update line metrics. */
    public final void reloadFont() throws IOException {
        loadFont(ReaderCanvas.styleIndex);
        // Uses the full screen height, with no bands subtracted.
        ReaderCanvas.visibleLines = (GameConfig.screenHeight)
                / lineHeight;

    }

    /** Draw one glyph at the given top-left position. */
    public final void drawGlyph(Graphics g, int code, int x, int y) {

        // Draws glyphWidth wide, which can differ from the advance.
        g.drawRegion(fontImage, glyphX[code], 0, glyphWidth[code], lineHeight,
                0, x, y, 0);
    }

    /** Draw a centered word box with optional frame for selection. */
    public final void drawBox(Graphics g, int[] codes, int left,
            int top, int width, int height, boolean selected) {
        int l = 0;

        final int maxI = codes.length - 1;
        for (int i = 0; i <= maxI; i++)
            l += advance[codes[i]];
        // Centres the text in a 52-px box and draws it right to left. Example: a text width of 30
        // starts at left + 41. Drawing stops once x passes 52 px left of the box.
        int x =left+52-(52-l)/2;
        int y = top+(height - lineHeight) / 2;
        for (int i = 0; i <= maxI; i++) {
            x -= advance[codes[i]];
            if(left-x>52)
            	break;
            drawGlyph(g, codes[i], x,y );
        }
        g.setStrokeStyle(Graphics.SOLID);
        g.drawRect(left-2,top-2, 56, height+4);
        if (selected) {
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(left,top, 52, height);
        }

    }

    /** Draw a word/line aligned to right until it would overflow. */
    public final boolean drawClipped(Graphics g, int[] codes, int count,
            int rightX, int top, final int maxWidth) {
        int i;
        int x = rightX;
        // count is the last index drawn. The glyph that would overflow maxWidth is not drawn, and
        // the method returns true when that happens.
        for (i = 0; i <= count; i++) {
            x -= advance[codes[i]];
            if (rightX - x > maxWidth) {
                break;
            }
            drawGlyph(g, codes[i], x, top);
        }
        if (rightX - x > maxWidth)
            return true;
        else
            return false;
    }

    /** Wrap and draw glyphs right to left; returns the height used in pixels. */
    public final int drawWrapped(Graphics g, int[] textGlyphs,
            final int textLength, int rightX, int top, 
            int lineWidth,int margin) {
        int wordLength = 0;
        int word[] = new int[textLength + 1];
        int position = 0;
        int glyph = 0;
        int wordIndex;
        int x = rightX-margin;
        int y =top;
        do {
            wordLength = 0;
            
            int wordWidth=0;
            // Words end after glyph 151, which stays in the word. word[0] is never set, so each
            // word is drawn after a glyph 0 with advance 1. textLength must be at least 1.
            do {
            	glyph=textGlyphs[position++];
            	wordLength++;
            	word[wordLength]=glyph;
            	wordWidth+=advance[glyph];
            }while(glyph!=151 && position<textLength) ;
                // if word exceeding window move it to next line
            if(lineWidth-(rightX-x)<wordWidth){
                    x = rightX;
                    y += lineHeight;
                }
            // draw the word right to left
            
                for (wordIndex = 0; wordLength >= wordIndex; wordIndex++) {
                    x -= advance[word[wordIndex]];
                    drawGlyph(g, word[wordIndex], x, y);
                }

        } while (position<textLength);
        // Height of all lines used. Example: one wrap gives 2 * lineHeight.
        return (y + lineHeight - top );
    }

}
