import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search. Keys 4 5 6 3 spell 53 45 33 7, which the entry screen shapes into 55 46 35 8: twice on
 * chapter 1 (once with the mark 126 inside) and once on chapter 2 (with the mark 86 inside).
 */
public class SearchTest {

    @BeforeClass
    public static void start() throws Exception {
        Device.startToMenu(240, 320);
        GameConfig.extendedMode = false;
    }

    /** Each test starts at the main menu. */
    @Before
    public void backToTheMenu() throws Exception {
        PMM.display.setCurrent(PMM.game);
        Device.waitFor(GameConfig.class);
    }

    /** Opens the entry screen from menu entry 4 and empties it. */
    private static MenuCanvas entryScreen() throws Exception {
        Device.menu(4);
        MenuCanvas entry = Device.waitFor(MenuCanvas.class);
        while (typed().length > 0)
            Device.press(-8);
        return entry;
    }

    private static int[] typed() throws Exception {
        int[] buffer = (int[]) Device.get(MenuCanvas.class, null, "buffer");
        // bufI indexes the last code, so an empty entry gives a length of 0.
        int[] codes = new int[Device.getInt(MenuCanvas.class, "bufI") + 1];
        System.arraycopy(buffer, 0, codes, 0, codes.length);
        return codes;
    }

    /** Checks that the reader shows the hit that starts at the first of the codes. */
    private static void assertHit(int level, int[] codes) throws Exception {
        assertEquals(level, Device.getInt(ReaderCanvas.class, "levelNumber"));
        byte[] data = (byte[]) Device.get(ReaderCanvas.class, GameConfig.reader, "levelData");
        int[] lines = (int[]) Device.get(ReaderCanvas.class, GameConfig.reader, "lineOffsets");
        int at = 0, width = 0;
        // The codes' first occurrence on the page is taken as the hit; at ends one past its start.
        for (boolean found = false; !found; at++) {
            found = true;
            for (int i = 0; i < codes.length; i++)
                found &= (data[at + i] & 0xff) == codes[i];
        }
        for (int i = 0; i < codes.length; i++)
            width += ReaderCanvas.renderer.advance[codes[i]];
        int line = 1;
        // Finds the line holding the hit's first code, at - 1.
        while (lines[line + 1] <= at - 1)
            line++;
        int first = Device.getInt(ReaderCanvas.class, "firstLine");
        int lastFirst = Device.getInt(ReaderCanvas.class, "lineTotal") - ReaderCanvas.visibleLines;
        // The hit's line is on top unless it lies on the last screen.
        assertEquals("the page opens at the hit's line", Math.min(line, lastFirst), first);
        int[] screen = Device.screen();
        int y = 42 + (line - first) * 16 + 8, filled = 0;
        for (int x = 0; x < 240; x++)
            filled += screen[y * 240 + x] == (Theme.lightColor & 0xffffff) ? 1 : 0;
        // Only the hit is lit along its line's middle row, so the lit pixels equal its width.
        assertEquals("the hit is filled", width, filled);
    }

    @Test
    public void searchFindsEachHitAcrossMarksAndPagesThenShowsTheResult() throws Exception {
        Device.menu(1);
        Device.waitFor(ReaderCanvas.class);
        // With no search made yet, * opens the entry screen.
        Device.press(Canvas.KEY_STAR); // no search yet: the entry screen
        Device.waitFor(MenuCanvas.class);
        while (typed().length > 0) // the codes typed stay for the next entry screen
            Device.press(-8);
        Device.press(Canvas.KEY_NUM4);
        Device.press(Canvas.KEY_NUM5);
        Device.press(Canvas.KEY_NUM6);
        Device.press(Canvas.KEY_NUM3);
        Device.press(Canvas.KEY_STAR);
        Device.waitFor(ReaderCanvas.class);
        assertHit(1, new int[] { 55, 46, 35, 8 });
        Device.press(Canvas.KEY_STAR);
        assertHit(1, new int[] { 55, 126, 46, 35, 8 });
        Device.press(Canvas.KEY_STAR);
        assertHit(2, new int[] { 55, 46, 86, 35, 8 });
        Device.press(Canvas.KEY_STAR);
        Device.waitFor(ResultCanvas.class);
        // Key 0 on the result reopens the entry screen, whose previous screen is the menu.
        Device.press(Canvas.KEY_NUM0);
        MenuCanvas entry = Device.waitFor(MenuCanvas.class);
        assertSame(PMM.game, Device.get(MenuCanvas.class, entry, "previousDisplay"));
        // DOWN cancels the entry screen, which leads back to the menu.
        Device.action(Canvas.DOWN);
        Device.menu(5); // page N+1, where the scan ran out
        Device.waitFor(ReaderCanvas.class);
        int[] screen = Device.screen();
        for (int i = 0; i < screen.length; i++)
            assertTrue("no highlight left over", screen[i] != (Theme.lightColor & 0xffffff));
    }

    @Test
    public void aPartialHitThatFailsOnTheFirstCodeIsTriedAgainFromThatCode() throws Exception {
        entryScreen();
        for (int i = 0; i < 3; i++)
            Device.press(Canvas.KEY_NUM1); // 159
        Device.press(Canvas.KEY_NUM0); // 151
        Device.press(Canvas.KEY_STAR);
        Device.waitFor(ReaderCanvas.class);
        // chapter 1's 159 159 151, whose 151 ends a line and is not drawn, not chapter 3's 159 151
        assertEquals(1, Device.getInt(ReaderCanvas.class, "levelNumber"));
    }

    @Test
    public void tapsCycleAndShapeTheLettersAndDeleteUndoesTheShift() throws Exception {
        entryScreen();
        Device.press(Canvas.KEY_NUM4);
        Device.press(Canvas.KEY_NUM4); // the same key within a second: the next letter
        assertArrayEquals(new int[] { 57 }, typed());
        Device.press(Canvas.KEY_NUM5);
        // Key 5 shifts the 57 typed before it to 59.
        assertArrayEquals(new int[] { 59, 46 }, typed());
        Device.press(Canvas.KEY_NUM5); // the shifted 59 is not shifted again
        assertArrayEquals(new int[] { 59, 48 }, typed());
        // More than a second between taps.
        Thread.sleep(1100); // a pause opens the next slot
        Device.press(Canvas.KEY_NUM5);
        assertArrayEquals(new int[] { 59, 48, 45 }, typed());
        Device.press(Canvas.KEY_NUM6);
        Device.press(Canvas.KEY_NUM3);
        assertArrayEquals(new int[] { 59, 48, 45, 35, 8 }, typed());
        // Deleting the 8 turns 35 back into 33.
        Device.press(-8);
        assertArrayEquals(new int[] { 59, 48, 45, 33 }, typed());
        Device.action(Canvas.RIGHT); // RIGHT while OK is chosen deletes too
        assertArrayEquals(new int[] { 59, 48, 45 }, typed());
        Device.press(Canvas.KEY_POUND);
        // # adds the code 162.
        assertArrayEquals(new int[] { 59, 48, 45, 162 }, typed());
    }

    @Test
    public void theEntryScreenCancelsAndWantsTwoCodes() throws Exception {
        MenuCanvas entry = entryScreen();
        Device.press(Canvas.KEY_NUM4);
        Device.press(Canvas.KEY_STAR); // one code is not searched
        assertSame(entry, Device.current());
        // LEFT picks cancel, which FIRE then takes.
        Device.action(Canvas.LEFT);
        Device.action(Canvas.FIRE);
        Device.waitFor(GameConfig.class);

        entryScreen();
        Device.press(Canvas.KEY_NUM4);
        Device.action(Canvas.DOWN); // any other key cancels
        Device.waitFor(GameConfig.class);
        // Cancelling keeps the codes typed.
        assertTrue(typed().length > 0);
    }
}
