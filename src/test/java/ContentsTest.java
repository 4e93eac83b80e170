/*
 * Drives the contents screen, a ReaderCanvas2, inside the running emulator through Device. It
 * opens the screen from the main menu, reads the private currentItem and lines fields by
 * reflection, and samples painted pixels to check label wrapping, row icons and the selection
 * background. One MIDlet started at 240x320 serves every test, so the screen and the index that
 * one test loads remain for the next. The last test checks the entries that loadIndex builds
 * against the raw bytes of the idx1 resource.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Contents lists, which menu entry 1 opens with setting.pbs's contents flag on. */
public class ContentsTest {
    /**
     * SOFT_KEY is the key code this screen takes for going back, from an opened page and from a
     * child list. The icon colours are what a row shows at x = 210 when it opens a page or a child
     * list.
     */
    private static final int SOFT_KEY = -7, PAGE_ICON = 0x4080A0, LIST_ICON = 0xA08040;

    @BeforeClass
    public static void start() throws Exception {
        Device.startToMenu(240, 320);
    }

    private static int selected() throws Exception {
        return ((Integer) Device.get(ReaderCanvas2.class, GameConfig.contents, "currentItem")).intValue();
    }

    private static TextLine[] lines() throws Exception {
        // lines has one slot more than there are entries because entries start at index 1, so the
        // entry count is lines().length - 1.
        return (TextLine[]) Device.get(ReaderCanvas2.class, GameConfig.contents, "lines");
    }

    /** Rows of the selected label's light background, from the given row of the list on. */
    private static int selectedRows(int row) throws Exception {
        // The list starts at y = 43 with 16 px rows, and each sample is taken mid-row at x = 100
        // of the 240 px width; counting stops at the first row without the light colour. For row 1
        // the first sample is y = 43 + 0 + 8 = 51, at index 51 * 240 + 100.
        int[] screen = Device.screen();
        int rows = 0;
        while (screen[(43 + (row - 1 + rows) * 16 + 8) * 240 + 100] == (Theme.lightColor & 0xffffff))
            rows++;
        return rows;
    }

    @Test
    public void contentsOpenPagesAndChildListsAndGoBack() throws Exception {
        Device.menu(1);
        Device.waitFor(ReaderCanvas2.class);
        assertEquals(3, lines().length - 1);
        int rows = selectedRows(1);
        assertTrue("the long first label wraps", rows > 1 && rows <= 3);
        assertEquals(PAGE_ICON, Device.pixel(210, 43 + 4));
        // Only the selected label wraps and the others are clipped to one row. Entry 2's icon
        // therefore sits just under the first label's last row and entry 3's a row lower: y = 79
        // and 95 when the first label takes two rows.
        assertEquals("entry 2, clipped to a row below it", LIST_ICON, Device.pixel(210, 43 + rows * 16 + 4));
        assertEquals(PAGE_ICON, Device.pixel(210, 43 + (rows + 1) * 16 + 4));
        Device.action(Canvas.UP);
        assertEquals(3, selected());
        // Once entry 3 is selected, entry 1 is clipped as well, so entries 1 and 2 take a row each
        // and entry 3 starts on row 3.
        assertEquals("the short label below two clipped rows", 1, selectedRows(3));
        Device.action(Canvas.DOWN);
        assertEquals(1, selected());

        Device.action(Canvas.FIRE); // a leaf: its page
        Device.waitFor(ReaderCanvas.class);
        assertEquals(1, Device.getInt(ReaderCanvas.class, "levelNumber"));
        Device.press(SOFT_KEY);
        Device.waitFor(ReaderCanvas2.class);

        Device.action(Canvas.DOWN);
        Device.action(Canvas.FIRE); // a child list: its picture first
        Device.waitFor(SplashCanvas.class);
        assertEquals(0x507090, Device.pixel(120, 160));
        // Key 0 leaves the child list's picture and shows the child list, with its first entry
        // selected.
        Device.press(Canvas.KEY_NUM0);
        Device.waitFor(ReaderCanvas2.class);
        assertEquals(2, lines().length - 1);
        assertEquals(1, selected());
        Device.action(Canvas.FIRE);
        Device.waitFor(ReaderCanvas.class);
        assertEquals(2, Device.getInt(ReaderCanvas.class, "levelNumber"));
        Device.press(SOFT_KEY);
        Device.waitFor(ReaderCanvas2.class);

        Device.press(SOFT_KEY); // back to the parent, its selection restored
        assertEquals(3, lines().length - 1);
        assertEquals(2, selected());
        Device.press(Canvas.KEY_NUM7);
        assertEquals(2, GameConfig.themeIndex);
        assertEquals(0xCCDDEE, Device.pixel(4, 4));
        Device.press(SOFT_KEY);
        Device.waitFor(GameConfig.class);
        assertSame(PMM.game, GameConfig.contents.backScreen);
    }

    @Test
    public void aLabelOfMoreThan31CodesWithNoWordSpaceIsDrawn() throws Exception {
        GameConfig.contents.loadIndex(3); // test data: one leaf, 40 codes with no word space
        GameConfig.contents.currentItem = 1;
        GameConfig.contents.redraw();
        // pageBuffer is read as a static field, with a null owner, straight after redraw and
        // without painting the canvas.
        int[] icon = new int[1];
        ((Image) Device.get(ReaderCanvas2.class, null, "pageBuffer")).getRGB(icon, 0, 1, 210,
                Theme.bandHeight + 5, 1, 1);
        assertEquals(PAGE_ICON, icon[0] & 0xffffff);
    }

    @Test
    public void anIndexFileGivesEachEntryItsLabelTargetAndChild() throws Exception {
        GameConfig.contents.loadIndex(1);
        TextLine[] lines = lines();
        InputStream file = getClass().getResourceAsStream("/idx1");
        // idx1 starts with a byte holding the entry count and a big-endian two-byte parent index,
        // 0 here. Each entry then has one unchecked byte, its label codes one per byte up to the
        // terminator, and a two-byte target page and child index.
        assertEquals(lines.length - 1, file.read());
        assertEquals("parent", 0, (file.read() << 8) | file.read());
        for (int j = 1; j < lines.length; j++) {
            file.read();
            int[] glyphs = lines[j].glyphs;
            for (int i = 0; i < glyphs.length - 1; i++)
                assertEquals(file.read(), glyphs[i]);
            assertEquals("the terminator", 182, file.read());
            assertEquals("the slot left for it", 0, glyphs[glyphs.length - 1]);
            assertEquals((file.read() << 8) | file.read(), lines[j].targetPage);
            assertEquals((file.read() << 8) | file.read(), lines[j].childIndex);
        }
        assertEquals(-1, file.read());
        GameConfig.contents.loadIndex(2);
        assertEquals("idx2's parent", 1, Device.get(ReaderCanvas2.class, GameConfig.contents, "backIndex"));
    }
}
