import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Exit keeps the theme and the style for the next start, which the host makes in the same JVM. */
public class ExitTest {

    /**
     * Presses a key that ends PMM, whose event thread then stops, so there is nothing to sync. It
     * waits for the host's launcher list, which the host shows once PMM is gone, so that a new
     * start is not covered by it.
     */
    private static void pressToExit(int keyCode) throws InterruptedException {
        DisplayAccess display = Device.display();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        long end = System.currentTimeMillis() + 10000;
        // The host's launcher list is waited for up to 10 s; PMM.app must be null either way.
        while (!(Device.current() instanceof List) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertNull("PMM destroyed", PMM.app);
    }

    @Test
    public void exitSavesThemeAndStyleShowsTheEndCardAndTheNextStartTakesThem() throws Exception {
        Device.startToMenu(240, 320);
        GameConfig.extendedMode = false;
        // With extendedMode off, entry 1 opens chapter 1 in the reader.
        Device.menu(1);
        Device.press(Canvas.KEY_NUM1); // style 3
        Device.press(Canvas.KEY_NUM7); // theme 2
        // FIRE leaves the reader for the main menu.
        Device.action(Canvas.FIRE);
        // Entry 8 exits; with credits on, the end card shows first.
        Device.menu(8);
        SplashCanvas end = Device.waitFor(SplashCanvas.class);
        assertEquals("e.bin", 120, ((Image) Device.get(SplashCanvas.class, end, "image")).getHeight());
        // The Settings store holds the theme, then the style.
        assertArrayEquals(new String[] { "2", "3" }, Device.records("Settings"));
        pressToExit(Canvas.KEY_NUM0);

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Device.waitFor(SplashCanvas.class);
        Device.toMenu();
        assertEquals(2, GameConfig.themeIndex);
        assertEquals(3, ReaderCanvas.styleIndex);
        assertEquals(0xCCDDEE, Theme.backColor & 0xffffff);

        // without credits the app exits at once; the two records are overwritten
        Device.set(GameConfig.class, "showCredits", Boolean.FALSE);
        Device.press(Canvas.KEY_NUM7);
        // UP wraps the menu from the first entry to the last.
        Device.action(Canvas.UP); // from entry 1 to entry 8
        // The FIRE code is taken before the press, while the menu is still the current canvas.
        pressToExit(((Canvas) Device.current()).getKeyCode(Canvas.FIRE));
        // Theme 2 became 3 by key 7; the style stays 3.
        assertArrayEquals(new String[] { "3", "3" }, Device.records("Settings"));
    }
}
