import java.util.TimerTask;

/**
 * Drives the loading band: every run moves it one frame on and repaints the screen. The screen
 * schedules it every 100 ms while loading and cancels the Timer when done.
 */
public final class RepaintTask extends TimerTask {

    private final GameScreen screen;

    public RepaintTask(GameScreen screen) {
        this.screen = screen;
    }

    public void run() {
        screen.animFrame++;
        screen.repaint();
    }
}
