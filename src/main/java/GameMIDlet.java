import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * The start: shows GameScreen and runs its frame loop. The loop itself ends the MIDlet
 * (notifyDestroyed) once the game reaches state -1.
 */
public final class GameMIDlet extends MIDlet
{
    private GameScreen screen;

    protected void startApp()
    {
        // startApp comes again after a pause; the game is made once.
        if (screen == null)
        {
            screen = new GameScreen(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
