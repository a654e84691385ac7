import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its first startApp shows the loader screen, whose thread calls prepareGame and then
 * launchGame once loading is done.
 */
public final class Game extends MIDlet {

    private GameScreen screen;
    private boolean started;

    protected void startApp() {
        if (!started) {
            started = true;
            new GameScreen(this, 0).startThread();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void prepareGame() {
        screen = new GameScreen(this);
    }

    public void launchGame() {
        Display.getDisplay(this).setCurrent(screen);
        screen.start();
    }
}
