/*
 * Checks the main menu on a 240x260 screen, where six of the eight entries fit, by sampling
 * painted pixels after each key. Both tests share one started MIDlet, and the theme test ends on
 * theme 1, where it began.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main menu on a screen with room for six of its eight rows. */
public class MenuTest {
    private static final int STRIP = 0x4060A0, ARROW = 0x303030;

    @BeforeClass
    public static void start() throws Exception {
        Device.startToMenu(240, 260);
    }

    /** Checks which screen row holds the highlight strip and which arrows show. */
    private static void assertRows(int stripRow, boolean up, boolean down) throws Exception {
        // Rows are 28 px tall below the theme's band, and only the sample in the middle of the
        // selected row, at x = 120, may show the strip colour.
        for (int row = 1; row <= 6; row++)
            assertEquals("row " + row, row == stripRow,
                    Device.pixel(120, Theme.bandHeight + (row - 1) * 28 + 14) == STRIP);
        // The arrows are sampled 4 px above and below y = 239, which is 21 px from the bottom
        // edge.
        assertEquals("up arrow", up, Device.pixel(119, 260 - 21 - 4) == ARROW);
        assertEquals("down arrow", down, Device.pixel(119, 260 - 21 + 4) == ARROW);
    }

    @Test
    public void upAndDownWrapAndScrollTheRows() throws Exception {
        assertRows(1, false, true);
        Device.action(Canvas.UP);
        assertRows(6, true, false); // entry 8, rows 3..8
        Device.action(Canvas.DOWN);
        assertRows(1, false, true);
        for (int i = 0; i < 3; i++)
            Device.action(Canvas.DOWN);
        assertRows(3, true, true); // entry 4, rows 2..7
        Device.action(Canvas.UP);
        Device.action(Canvas.UP);
        Device.action(Canvas.UP);
        assertRows(1, false, true);
    }

    @Test
    public void key7CyclesTheThemeAndRebuildsIt() throws Exception {
        int[] colours = { 0xCCDDEE, 0xEEDDCC, 0xDDEECC, 0xBBBBBB, 0xCCCCCC };
        for (int i = 0; i < colours.length; i++) {
            Device.press(Canvas.KEY_NUM7);
            assertEquals((i + 2) % 5, GameConfig.themeIndex);
            assertEquals(colours[i], Theme.backColor & 0xffffff);
            assertEquals(colours[i], Device.pixel(4, 4));
            // Theme 0's band is one 16 px line, and every other theme's band is 42 px.
            assertEquals(GameConfig.themeIndex == 0 ? 16 : 42, Theme.bandHeight);
        }
        assertEquals(1, GameConfig.themeIndex);
    }
}
