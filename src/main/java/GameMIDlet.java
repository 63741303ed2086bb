/*
 * startApp builds the display and view only on its first call, shows the view and starts its loop,
 * so a later startApp after pauseApp leaves the running game as it is.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the game canvas and starts its loop; exitGame ends the MIDlet.
 */
public class GameMIDlet extends MIDlet {
    public Display display;
    GameView view;

    protected void startApp() {
        if (this.view == null) {
            this.display = Display.getDisplay(this);
            this.view = new GameView(this);
            this.display.setCurrent(this.view);
            this.view.startLoop();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.view.stopThread();
    }

    public void exitGame() {
        // notifyDestroyed does not call destroyApp, so the loop is stopped here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
