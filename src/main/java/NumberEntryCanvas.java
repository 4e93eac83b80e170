/*
 * Full-screen entry of a page number. Digit keys build the number, and LEFT and RIGHT move the
 * highlight between the cancelCodes and okCodes boxes. FIRE acts on the highlighted box, #
 * confirms directly and any other key cancels. Confirming passes the number to
 * GameConfig.reader.showLevel with PMM.game as the screen to return to; cancelling restores the
 * screen given to the constructor. paint computes listTop from the wrapped title, so the entry box
 * and buttons sit below however much room the title takes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class NumberEntryCanvas extends Canvas {
    private int number = 0;

    private int listTop;

    private int lineHeight;

    private int buttonWidth;

    /**
     * Highlighted button: 5 for the okCodes box and 2 for the cancelCodes box; keyPressed uses the
     * same two values as its action codes.
     */
    private int selected = 5;

    /**
     * Set only after clamping, so the next digit starts a fresh number instead of being appended
     * to the clamped value.
     */
    private boolean numberEntered = false;
    private Displayable returnScreen;

    private static final int[] titleCodes = {
			59, 108, 8, 49, 119, 151, 63, 92, 40, 120, 151, 107, 16, 49, 45, 151, 111, 76, 50, 151, 49, 7, 151, 15, 7, 49, 45, 151, 111, 108, 8, 19, 124, 46, 172
    };

    private static final int[] okCodes = {
			27, 85, 10, 123, 85, 124, 85, 46
    };

    private static final int[] cancelCodes = {
			23, 8, 51, 147, 60, 26
    };

    public NumberEntryCanvas(Displayable returnScreen) {
        this.returnScreen = returnScreen;
        setFullScreenMode(true);

        lineHeight = Font.getDefaultFont().getHeight();
        // The buttons share the width between the side margins. paint centres each 52-pixel box at
        // one quarter and three quarters of that width by subtracting 26.
        buttonWidth = getWidth() - 2 * Theme.sideMargin;
    }

    public final void paint(Graphics g) {
        Font font;
        try {
		g.drawImage(Theme.frameImage, 0, 0, 0);

            // listTop is 10 plus bandHeight plus whatever drawWrapped returns; the entry box and
            // both buttons are placed relative to it.
            listTop = 10 + Theme.bandHeight +
			GameConfig.font.drawWrapped(g, titleCodes, titleCodes.length,
                    getWidth() - Theme.sideMargin, Theme.bandHeight, buttonWidth, 0);
		font = g.getFont();
            // The leading space is part of both the measured and the drawn string, so the centring
            // matches what is drawn.
            int swidth = font.stringWidth(" " + number);
            g.setColor(Theme.lightColor);
		g.setStrokeStyle(Graphics.SOLID);
            // A fixed 80-pixel frame centred horizontally, one font line tall, drawn independently
            // of the number's width.
            g.drawRect((getWidth() - 80) / 2,
                       listTop, 80, lineHeight);
            g.setColor(0);
		g.drawString(" " + number,
                     (getWidth() - swidth) / 2,
                     listTop, 0);

            g.setColor(Theme.lightColor);

            GameConfig.font.drawBox(g, okCodes,
				Theme.sideMargin + 3 * buttonWidth / 4 - 26,
                    listTop + lineHeight + 20, 52, GameConfig.font.lineHeight, selected == 5);
            GameConfig.font.drawBox(g, cancelCodes,
				Theme.sideMargin + buttonWidth / 4 - 26,
                    listTop + lineHeight + 20, 52, GameConfig.font.lineHeight, selected == 2);
        } catch (Exception exception) {
		}
	}

    protected final void keyPressed(int event) {
        int action = -1;

        // Relies on KEY_NUM0..KEY_NUM9 being consecutive codes, so event - KEY_NUM0 is the digit;
        // for example number 4 followed by key 2 gives 42.
        if (event >= Canvas.KEY_NUM0 && event <= Canvas.KEY_NUM9) {
            if (numberEntered) {
                number = 0;
				numberEntered = false;
            }
            number = 10 * number + (event - Canvas.KEY_NUM0);
        } else if (getGameAction(event) == RIGHT) {
			selected = 5;
        } else if (getGameAction(event) == LEFT) {
			selected = 2;
        } else if (getGameAction(event) == FIRE) {
			action = selected;
        } else if (event == KEY_POUND) {
			action = 5;
        } else {
			// Every key not handled above acts as cancel.
			action = 2;
		}

        if (action != -1) {
            if (action == 5) {
                // Confirming does not clamp here; the value was already limited to lastLevel when
                // the last digit was typed.
                GameConfig.reader.showLevel(number, PMM.game);
			} else {
                PMM.display.setCurrent(returnScreen);
			}
        } else {
            // Values above lastLevel are clamped to lastLevel. Zero is allowed and passed to
            // showLevel unchanged.
            if (number > GameConfig.lastLevel) {
                // Example: with lastLevel 50, typing 7 and then 3 gives 73, which becomes 50; the
                // next digit then starts over from 0.
                number = GameConfig.lastLevel;
				numberEntered = true;
			}

			repaint();
		}
	}
}
