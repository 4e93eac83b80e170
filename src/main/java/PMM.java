/*
 * Runs as the MIDlet entry point: it keeps static references to itself and its Display, then
 * starts a single GameConfig thread on the first startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMM extends MIDlet
{
  private boolean started = false;
  static GameConfig game = null;
  static PMM app = null;
  static Display display;

  public PMM()
  {
    game = null;
    display = Display.getDisplay(this);
    app = this;
  }
  
  public void startApp()
  {
    if (game == null) 
      game = new GameConfig();
    // Prevents a second thread from starting when startApp runs again after a pause.
    if (!started) {
      new Thread(game).start();
      started = true;
    }
  }
  
  public void pauseApp()
  {
  }
  
  public void destroyApp(boolean unconditional)
  {
    game = null;
    app = null;
    notifyDestroyed();
  }
}
