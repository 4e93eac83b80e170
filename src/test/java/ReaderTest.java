/*
 * Exercises the page reader, ReaderCanvas, from the main menu: which page each entry opens, the
 * scrolling, turning, style, theme and go-to-page keys, the place kept in the Position record
 * store, and the line table built from the page bytes. It reads the reader's private fields
 * through Device and samples painted pixels. One MIDlet started at 240x320 serves all tests.
 * backToTheMenu restores the main menu and deletes Position before each test, while the style and
 * theme tests cycle back to the values they started from.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reading, resume and go to page, from the main menu; setting.pbs has N = 3 chapters. */
public class ReaderTest {
    /**
     * The key code that returns from the reader to the main menu, after a page is opened from the
     * menu or through go to page.
     */
    private static final int SOFT_KEY = -6;

    @BeforeClass
    public static void start() throws Exception {
        Device.startToMenu(240, 320);
    }

    /** Each test starts at the main menu, entry 1 opening chapter 1, with no position saved. */
    @Before
    public void backToTheMenu() throws Exception {
        PMM.display.setCurrent(PMM.game);
        Device.waitFor(GameConfig.class);
        GameConfig.extendedMode = false;
        // Deleting a store that does not exist throws, and that is ignored, so each test starts
        // with no Position store either way.
        try {
            RecordStore.deleteRecordStore("Position");
        } catch (Exception none) {
        }
    }

    private static int level() throws Exception {
        return Device.getInt(ReaderCanvas.class, "levelNumber");
    }

    private static int firstLine() throws Exception {
        return Device.getInt(ReaderCanvas.class, "firstLine");
    }

    private static int lineTotal() throws Exception {
        return Device.getInt(ReaderCanvas.class, "lineTotal");
    }

    private static int topOffset() throws Exception {
        return Device.getInt(ReaderCanvas.class, "topOffset");
    }

    private static int[] lines() throws Exception {
        // lineOffsets maps each line number to the offset in levelData where that line starts.
        // Chapter lines are numbered from 1, and negative entries stand for rows of a picture.
        return (int[]) Device.get(ReaderCanvas.class, GameConfig.reader, "lineOffsets");
    }

    private static byte[] page() throws Exception {
        return (byte[]) Device.get(ReaderCanvas.class, GameConfig.reader, "levelData");
    }

    @Test
    public void entry1OpensChapter1WhoseKeysScrollTurnTheChapterAndGoBack() throws Exception {
        Device.menu(1);
        Device.waitFor(ReaderCanvas.class);
        assertEquals(1, level());
        assertEquals(1, firstLine());
        assertEquals(14, ReaderCanvas.visibleLines); // (320 - 2 * 42) / 16
        assertTrue(lineTotal() > 2 * ReaderCanvas.visibleLines);
        // x = 18 is the scrollbar column and y = 43 its top; the dark thumb covers that pixel
        // while the page is at its top.
        assertEquals("scrollbar thumb at the top", Theme.darkColor & 0xffffff, Device.pixel(18, 43));
        Device.action(Canvas.DOWN);
        assertEquals(2, firstLine());
        Device.action(Canvas.UP);
        assertEquals(1, firstLine());
        Device.press(Canvas.KEY_NUM9);
        // Key 9 scrolls a screen, so firstLine goes from 1 to 1 + 14 = 15; key 3 scrolls back.
        assertEquals(15, firstLine());
        // Once the thumb has moved, the top of the track shows the back colour minus 0x111111.
        assertEquals("the thumb moved down", (Theme.backColor - 0x111111) & 0xffffff, Device.pixel(18, 43));
        Device.press(Canvas.KEY_NUM3);
        assertEquals(1, firstLine());
        Device.action(Canvas.RIGHT);
        assertEquals(2, level());
        Device.action(Canvas.LEFT);
        assertEquals(1, level());
        Device.action(Canvas.DOWN);
        Device.action(Canvas.FIRE);
        Device.waitFor(GameConfig.class);
        assertArrayEquals(new String[] { "1", Integer.toString(lines()[2]) }, Device.records("Position"));
    }

    @Test
    public void entries5To7OpenThePagesAroundTheChaptersAndTheSoftKeyGoesBack() throws Exception {
        // Pairs of a main menu entry and the page it opens. Page 4 is the one after the N = 3
        // chapters, and page 0 the one before them.
        int[][] entryToPage = { { 5, 4 }, { 6, 0 }, { 7, 5 } };
        for (int i = 0; i < entryToPage.length; i++) {
            Device.menu(entryToPage[i][0]);
            Device.waitFor(ReaderCanvas.class);
            assertEquals(entryToPage[i][1], level());
            Device.press(SOFT_KEY);
            Device.waitFor(GameConfig.class);
        }
        assertEquals("no position kept off the numbered chapters", 0, Device.records("Position").length);
    }

    @Test
    public void key1LaysThePageOutInTheNextStyleAtTheSamePlaceAndKey7ChangesTheTheme() throws Exception {
        Device.menu(1);
        Device.press(Canvas.KEY_NUM9);
        // Starting from style 2, key 1 steps through 3, 4, 1 and back to 2, leaving the style as
        // the other tests expect.
        int[] styles = { 3, 4, 1, 2 };
        for (int i = 0; i < styles.length; i++) {
            int offset = topOffset();
            Device.press(Canvas.KEY_NUM1);
            assertEquals(styles[i], ReaderCanvas.styleIndex);
            // A style's line height is 12 + 2 * style, and the 236 px text height is divided by
            // it: style 3 gives 18 px and 236 / 18 = 13 lines.
            int height = 12 + 2 * styles[i];
            assertEquals(height, ReaderCanvas.renderer.lineHeight);
            assertEquals(236 / height, ReaderCanvas.visibleLines);
            int first = firstLine();
            // After the relayout, the top line must be the one whose byte range holds the offset
            // that was at the top before, so the reader stays at the same place.
            assertTrue("line " + first + " holds offset " + offset,
                    lines()[first] <= offset && offset < lines()[first + 1]);
        }
        int[] colours = { 0xCCDDEE, 0xEEDDCC, 0xDDEECC, 0xBBBBBB, 0xCCCCCC };
        for (int i = 0; i < colours.length; i++) {
            Device.press(Canvas.KEY_NUM7);
            // Five presses of key 7 walk through themes 2, 3, 4 and 0, then back to 1.
            assertEquals((i + 2) % 5, GameConfig.themeIndex);
            assertEquals(colours[i], Device.pixel(4, 4));
        }
    }

    @Test
    public void key0SavesThePlaceAndOpensThePageAfterTheChapters() throws Exception {
        Device.menu(1);
        Device.action(Canvas.RIGHT);
        Device.press(Canvas.KEY_NUM9);
        int offset = topOffset();
        // Key 0 saves chapter 2 and the top offset, then opens page 4, the page after the
        // chapters.
        Device.press(Canvas.KEY_NUM0);
        assertEquals(4, level());
        assertArrayEquals(new String[] { "2", Integer.toString(offset) }, Device.records("Position"));
    }

    @Test
    public void resumeOpensTheSavedPlaceOrChapter1FromTheTop() throws Exception {
        Device.menu(2);
        Device.waitFor(ReaderCanvas.class);
        assertEquals(1, level());
        assertEquals(1, firstLine());
        Device.action(Canvas.RIGHT);
        Device.action(Canvas.RIGHT);
        Device.press(Canvas.KEY_NUM9);
        int line = firstLine();
        // FIRE saves chapter 3 and its top line, and the next resume opens that same line.
        Device.action(Canvas.FIRE);
        Device.menu(2);
        Device.waitFor(ReaderCanvas.class);
        assertEquals(3, level());
        assertEquals(line, firstLine());
        Device.action(Canvas.UP);
        Device.action(Canvas.FIRE);
        // After UP the top is line - 1, and saving again rewrites the two records rather than
        // adding more.
        assertArrayEquals("two records are overwritten",
                new String[] { "3", Integer.toString(lines()[line - 1]) }, Device.records("Position"));
    }

    @Test
    public void thePositionStoreCountsOnlyWithExactlyTwoRecords() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Position", true);
        // A store with a single record is not taken as a saved place, so resume falls back to
        // chapter 1.
        store.addRecord("2".getBytes(), 0, 1);
        store.closeRecordStore();
        Device.menu(2);
        Device.waitFor(ReaderCanvas.class);
        assertEquals("one record is ignored", 1, level());
        Device.press(Canvas.KEY_NUM9);
        Device.action(Canvas.FIRE);
        // Saving on top of the single record leaves three records, and with three records the next
        // resume again ignores the store.
        assertEquals("a third record is added", 3, Device.records("Position").length);
        Device.menu(2);
        Device.waitFor(ReaderCanvas.class);
        assertEquals(1, level());
        assertEquals(1, firstLine());
    }

    /** Opens go to page with the reader's # and types one digit. */
    private static void goToPageFromTheReader(int digitKey) throws Exception {
        Device.press(Canvas.KEY_POUND);
        Device.waitFor(NumberEntryCanvas.class);
        Device.press(digitKey);
    }

    @Test
    public void goToPageClampsTheNumberAndOkOpensThePage() throws Exception {
        Device.menu(3);
        Device.waitFor(NumberEntryCanvas.class);
        Device.press(Canvas.KEY_NUM9); // above N: clamped to 3, and the next digit starts anew
        Device.press(Canvas.KEY_NUM2);
        Device.press(Canvas.KEY_POUND);
        Device.waitFor(ReaderCanvas.class);
        assertEquals(2, level());

        goToPageFromTheReader(Canvas.KEY_NUM1);
        // LEFT moves the choice from OK to cancel, and FIRE then closes the entry with the reader
        // still on page 2.
        Device.action(Canvas.LEFT);
        Device.action(Canvas.FIRE); // cancel
        Device.waitFor(ReaderCanvas.class);
        assertEquals(2, level());

        goToPageFromTheReader(Canvas.KEY_NUM1);
        Device.press(Canvas.KEY_STAR); // any other key cancels
        Device.waitFor(ReaderCanvas.class);
        assertEquals(2, level());

        goToPageFromTheReader(Canvas.KEY_NUM9);
        // LEFT then RIGHT returns the choice to OK, so FIRE opens page 3, the clamped value of 9.
        Device.action(Canvas.LEFT);
        Device.action(Canvas.RIGHT);
        Device.action(Canvas.FIRE); // OK
        Device.waitFor(ReaderCanvas.class);
        assertEquals(3, level());
        Device.press(SOFT_KEY);
        Device.waitFor(GameConfig.class);
    }

    @Test
    public void theLineTableBreaksAtWordSpacesAndReservesRowsForThePicture() throws Exception {
        Device.menu(1);
        // advance holds each code's width in pixels, indexed by the code as an unsigned byte.
        short[] advance = ReaderCanvas.renderer.advance;
        // A picture reserves its height in 16 px rows plus one, so a 40 px image takes 40 / 16 + 1
        // = 3 rows.
        int pictureRows = Image.createImage("/i1.bin").getHeight() / 16 + 1;
        for (int chapter = 1; chapter <= 3; chapter++) {
            int[] lines = lines();
            byte[] data = page();
            int total = lineTotal();
            int pictures = 0;
            for (int l = 1; l < total; l++) {
                int start = lines[l];
                if (start < 0)
                    continue;
                // A line starting with code 253 holds a picture. Each of its following rows gets
                // -(next byte * 1000 + row * 16), and text resumes two bytes after the code; with
                // a next byte of 1, row 2 is -1032.
                if ((data[start] & 0xff) == 253) {
                    for (int row = 1; row < pictureRows; row++)
                        assertEquals(-(data[start + 1] * 1000 + row * 16), lines[l + row]);
                    assertEquals(start + 2, lines[l + pictureRows]);
                    pictures++;
                    continue;
                }
                int end = l == total - 1 ? data.length - 1 : lines[l + 1];
                int width = 0;
                for (int i = start; i < end; i++)
                    width += advance[data[i] & 0xff];
                int last = data[end - 1] & 0xff;
                // The line's width, less a trailing code 151 that ends it, must fit the 198 px
                // text width.
                assertTrue("line " + l + " fits", width - (last == 151 ? advance[151] : 0) <= 198);
                if (last == 255)
                    continue;
                // Any other line must end at a word space, and the next word, up to and including
                // its own space or code 255, must not fit. Each line therefore takes as many words
                // as fit.
                assertEquals("line " + l + " ends at a word space", 151, last);
                int next = end;
                do
                    width += advance[data[next] & 0xff];
                while ((data[next++] & 0xff) != 151 && (data[next - 1] & 0xff) != 255);
                assertTrue("line " + l + " has no room for the next word", width > 198);
            }
            assertEquals(chapter == 2 ? 1 : 0, pictures);
            Device.action(Canvas.RIGHT);
        }
    }

    @Test
    public void wrappedLinesAreJustifiedToTheFullWidthAndParagraphEndsAreNot() throws Exception {
        Device.menu(1);
        int justified = 0, ends = 0;
        for (int screenIndex = 0; screenIndex < 2; screenIndex++) {
            if (screenIndex == 1)
                for (int i = 0; i < 4; i++)
                    Device.press(Canvas.KEY_NUM9); // the chapter's last screen
            // fill every code on the page, as a search hit fills its own
            Device.set(ReaderCanvas.class, "highlighting", Boolean.TRUE);
            Device.set(ReaderCanvas.class, "pageNumber", Integer.valueOf(1));
            Device.set(ReaderCanvas.class, "matchPosition", Integer.valueOf(0));
            Device.set(ReaderCanvas.class, "matchCount", Integer.valueOf(100000));
            Device.press(Canvas.KEY_NUM5); // a key the reader only redraws on
            Device.set(ReaderCanvas.class, "matchCount", Integer.valueOf(0));
            int[] screen = Device.screen();
            int light = Theme.lightColor & 0xffffff;
            int[] lines = lines();
            byte[] data = page();
            short[] advance = ReaderCanvas.renderer.advance;
            for (int row = 0; row < ReaderCanvas.visibleLines; row++) {
                // Rows start at y = 42 and are 16 px tall, so y is the middle of the row.
                int l = firstLine() + row, y = 42 + row * 16 + 8;
                // Scanning left from x = 222, the right edge of the text area, finds where the
                // filled run starts.
                int left = 222;
                while (screen[y * 240 + left - 1] == light)
                    left--;
                assertEquals(light, screen[y * 240 + 221]);
                assertTrue("line " + l + " inside the text area", left >= 24);
                int width = 0, spaces = 0;
                for (int i = lines[l]; i < lines[l + 1]; i++) {
                    width += advance[data[i] & 0xff];
                    spaces += (data[i] & 0xff) == 151 ? 1 : 0;
                }
                boolean paragraphEnd = (data[lines[l + 1] - 1] & 0xff) == 255;
                assertTrue("the chapter's last line ends its paragraph", paragraphEnd || l < lineTotal() - 1);
                if (paragraphEnd) {
                    // A paragraph's last line is not stretched and ends at x = 222, so it starts
                    // at 222 - width: a 150 px line starts at 72.
                    assertEquals("paragraph end " + l, 222 - width, left);
                    ends++;
                } else if (spaces > 2) {
                    // A wrapped line with more than two word spaces is stretched to start at x =
                    // 24, filling all 198 px.
                    assertEquals("wrapped line " + l, 24, left);
                    justified++;
                }
            }
        }
        assertTrue(justified > 5 && ends > 0);
    }

    @Test
    public void scrollingAndTurningStayWithinThePages() throws Exception {
        Device.menu(1);
        Device.action(Canvas.UP);
        Device.press(Canvas.KEY_NUM3);
        assertEquals(1, firstLine());
        for (int i = 0; i < 4; i++)
            Device.press(Canvas.KEY_NUM9);
        // Four screens down overshoot, and firstLine stops at lineTotal - visibleLines, the last
        // full screen.
        int last = lineTotal() - ReaderCanvas.visibleLines;
        assertEquals(last, firstLine());
        Device.action(Canvas.DOWN);
        assertEquals(last, firstLine());

        Device.action(Canvas.LEFT);
        Device.action(Canvas.LEFT);
        // LEFT stops at page 0, so the second LEFT leaves the reader there.
        assertEquals(0, level());
        // page 0 is shorter than the screen: it shows whole, from line 0
        assertEquals(lineTotal(), ReaderCanvas.visibleLines);
        assertEquals(0, firstLine());
        Device.action(Canvas.DOWN);
        assertEquals(0, firstLine());

        for (int i = 0; i < 4; i++)
            Device.action(Canvas.RIGHT);
        // From page 0, four presses of RIGHT stop at chapter 3, which is N.
        assertEquals(3, level());
        Device.press(Canvas.KEY_NUM0);
        Device.action(Canvas.LEFT);
        Device.action(Canvas.RIGHT);
        assertEquals("no turning off the page after the chapters", 4, level());
    }
}
