import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the glyph codes over the background. Any key returns to returnScreen.
 */
public final class ResultCanvas extends Canvas {
    private Displayable returnScreen;

    private int[] codes;

    public ResultCanvas(Displayable returnScreen, int[] codes) {
        setFullScreenMode(true);
        this.returnScreen = returnScreen;
        this.codes = codes;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        g.drawImage(Theme.frameImage, 0, 0, 0);
        // The count passed is length-1, so the final entry of codes is not drawn by this call.
        GameConfig.font.drawWrapped(g, codes, codes.length - 1,
                getWidth() - Theme.sideMargin, Theme.bandHeight,
                                        getWidth() - Theme.sideMargin -
                                        Theme.sideMargin, 0);
    }

    protected final void keyPressed(int event) {
        PMM.display.setCurrent(returnScreen);
    }

    protected final void keyRepeated(int event) {
    }

    protected final void keyReleased(int event) {
    }

}
