import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Start-up on a screen narrower than 164 px, where setting.pbs's theme 1 gives way to theme 0. */
public class NarrowStartupTest {

    @Test
    public void theMenuShowsTheme0AndKey7KeepsIt() throws Exception {
        Device.startToMenu(160, 320);
        // The second pass checks that key 7 left theme 0 in place.
        for (int i = 0; i < 2; i++) {
            assertEquals(0, GameConfig.themeIndex);
            assertEquals("theme 0's fill colour", 0xBBBBBB, Device.pixel(4, 4));
            assertEquals("theme 0's band is a line tall", 16, Theme.bandHeight);
            Device.press(Canvas.KEY_NUM7);
        }
    }
}
