import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the code sequence pageLines over the background. Any key returns to returnScreen.
 */
public final class ResultCanvas extends Canvas {
    private Displayable returnScreen;

    private int[] pageLines;

    public ResultCanvas(Displayable returnScreen, int[] pageLines) {
        setFullScreenMode(true);
        this.returnScreen = returnScreen;
        this.pageLines = pageLines;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        g.drawImage(Theme.frameImage, 0, 0, 0);
        // The count passed is length-1, so the final entry of pageLines is not drawn by this call.
        GameConfig.font.drawWrapped(g, pageLines, pageLines.length - 1,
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
