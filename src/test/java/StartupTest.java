import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Start-up: intro until a key, title card until a key, then the main menu with the settings read. */
public class StartupTest {

    private static Image splashImage(SplashCanvas splash) throws Exception {
        return (Image) Device.get(SplashCanvas.class, splash, "image");
    }

    @Test
    public void startShowsIntroThenTitleThenMenuWithTheSettingsRead() throws Exception {
        Device.start(240, 320);
        SplashCanvas splash = Device.waitFor(SplashCanvas.class);
        // The image is set after the canvas appears. This wait has no time limit.
        while (splashImage(splash) == null)
            Thread.sleep(20);
        assertEquals("intro is l.bin", 320, splashImage(splash).getHeight());
        assertEquals(0x030202, Device.pixel(120, 160));

        // A paint clears a key pressed before it, so the key is pressed again until it is taken.
        long end = System.currentTimeMillis() + 5000;
        // Polls until the title card's 100-pixel-high image is up or five seconds pass. The image
        // can be null between intro and title, so it is checked before its height is read.
        for (int tick = 0; (splashImage(splash) == null || splashImage(splash).getHeight() != 100)
                && System.currentTimeMillis() < end; tick++) {
            // Every 50 ticks of 20 ms, about once a second, so at most about five presses fit in
            // the five-second limit.
            if (tick % 50 == 0)
                Device.press(Canvas.KEY_NUM0);
            Thread.sleep(20);
        }
        assertEquals("title card c.bin", 100, splashImage(splash).getHeight());
        assertTrue(Device.current() instanceof SplashCanvas);

        Device.toMenu();
        assertEquals(240, GameConfig.screenWidth);
        assertEquals(320, GameConfig.screenHeight);
        assertEquals("peb", GameConfig.pagePrefix);
        assertEquals(3, GameConfig.lastLevel);
        assertEquals(1, GameConfig.themeIndex);
        assertEquals(2, ReaderCanvas.styleIndex);
        assertEquals(4, ReaderCanvas.maxTheme);
        assertTrue(GameConfig.extendedMode);
        assertEquals(12303291, Theme.fillColor);
        // The mask drops the top byte, so only the RGB part is compared.
        assertEquals("theme 1's tile colour", 0xCCCCCC, Theme.backColor & 0xffffff);
        assertEquals(16, ReaderCanvas.renderer.lineHeight);
        // the menu strip of the selected entry 1 under the top band
        assertEquals(0x4060A0, Device.pixel(120, Theme.bandHeight + 14));
    }
}
