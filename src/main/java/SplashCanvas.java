import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one full-screen image.
 *
 * Used for the intro, the title card, page images and the end screen.
 */
public final class SplashCanvas extends Canvas {

    /** Loaded splash image (null if load failed). */
    private Image image;


    
    // set when a key is pressed while the image is shown
    private boolean dismissed = false;

    /**
     * Set by showEnd; the next key exits the app.
     */
    private boolean finished = false;
    /**
     * Set by showPage; the next key opens the contents list's selected child.
     */
    private boolean reopenContents = false;  
    /** PNG signature and header that prefix the data read from l.bin. */
    private static final byte[] pngHeader = { (byte) 0x89, 0x50, 0x4e, 0x47,
            0x0d, 0x0a, 0x1a, 0x0a, 0x00, 0x00, 0x00, 0x0d, 0x49, 0x48, 0x44,
            0x52, 0x00, 0x00, 0x00, (byte) 0xf0, 0x00, 0x00, 0x01, 0x40, 0x08,
            0x03, 0x00, 0x00, 0x00, (byte) 0xb5, 0x36, 0x01, 0x61, 0x00, 0x00,
            0x03, 0x00, 0x50, 0x4c, 0x54, 0x45, 0x03, 0x02, 0x02, 0x00,
            (byte) 0x96, 0x00, (byte) 0x8d, (byte) 0x85, 0x3d };

    public SplashCanvas() {
        setFullScreenMode(true);
    }

    /** Redraw splash image centered. */
    protected final void paint(Graphics g) {
        // Each paint clears dismissed, so only a key pressed after painting ends the wait.
        dismissed = false;
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g
                .drawImage(image, getWidth() / 2, getHeight() / 2,Graphics.VCENTER | Graphics.HCENTER);
    }

    /** Show the intro image and wait until a key is pressed. */
    public final void showIntro() throws InterruptedException {
        image = null;
        // There is no leading slash, so l.bin resolves relative to this class's package. The
        // buffer is fixed at 23681 bytes: the header followed by the bytes read, until the stream
        // ends or the buffer is full, since one read may return fewer.
        InputStream inputStream = this.getClass().getResourceAsStream("l.bin");
        if (inputStream == null)
            PMM.app.destroyApp(true);
        byte[] buffer = new byte[23681];
        System.arraycopy(pngHeader, 0, buffer, 0, pngHeader.length);
        try {
            int offset = pngHeader.length, count;
            while (offset < buffer.length && (count = inputStream.read(buffer, offset,
                    buffer.length - offset)) > 0)
                offset += count;
            image = Image.createImage(buffer, 0, buffer.length);

        } catch (Exception e) {
            PMM.app.destroyApp(true);
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }

        repaint();
        PMM.display.setCurrent(this);
        // Polls every 100 ms and blocks the calling thread, so startup in run() waits for a key.
        while (true) {
            Thread.sleep(100);
            if (dismissed)
                break;
        }
        image = null;
    }


    /** Show a brief title card until dismissed. */
    public final void showTitle() throws InterruptedException {
        image = null;
        try {
            image = Image.createImage("/c.bin");
        } catch (Exception x) {
        }

        repaint();
        PMM.display.setCurrent(this);
        while (true) {
            Thread.sleep(100);
            if (dismissed)
                break;
        }
    }
    /** Show a page image; the next key press opens the contents list's selected child. */

    public final void showPage(int index){
        // Returns without waiting; keyPressed handles the next key.
        reopenContents = true;
        
        image = null;
        try {
            image = Image.createImage("/c" + index + ".bin");
        } catch (Exception x) {

        }

        repaint();
        PMM.display.setCurrent(this);
    }
    public final void showEnd() {
         
        
        image = null;
        try {
            image = Image.createImage("/e.bin");
        } catch (Exception x) {

        }

        repaint();
        PMM.display.setCurrent(this);
        finished=true;
    }

    /** Dismiss intro on any key after it becomes visible. */
    protected final void keyPressed(int keyCode) {
        if (finished) {
            PMM.app.destroyApp(true);
            return;
        }
        
        if (reopenContents) {

            try {
                // Cleared before opening, so a failed open is not retried; a later key only sets
                // dismissed.
                reopenContents = false;
                GameConfig.contents.openChild();
                

            } catch (Exception e) {
                
            }
        
    
        } else {

            dismissed = true;
        }
    }

}
