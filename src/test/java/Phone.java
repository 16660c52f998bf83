import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/*
 * Starts the game once in MicroEmulator with no display, as the README's start command does, and
 * presses its keys as a player would. The game keeps running between tests.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception
    {
        if (canvas == null)
        {
            System.setProperty("java.awt.headless", "true");
            final String[] args = {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "target/game.jad", "GameMIDlet"};
            Thread t = new Thread()
            {
                public void run()
                {
                    Headless.main(args);
                }
            };
            t.setDaemon(true);
            t.start();
            long end = System.currentTimeMillis() + 20000;
            while (canvas == null && System.currentTimeMillis() < end)
            {
                Thread.sleep(50);
                if (GameCanvas.midlet != null && Display.getDisplay(GameCanvas.midlet).getCurrent() instanceof GameCanvas)
                {
                    canvas = (GameCanvas) Display.getDisplay(GameCanvas.midlet).getCurrent();
                }
            }
        }
        return canvas;
    }

    // A press long enough for the frame loop to see it, then the release.
    static void press(int keyCode) throws Exception
    {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    static void frames(int n) throws Exception
    {
        int end = GameCanvas.frameCounter + n;
        long limit = System.currentTimeMillis() + 5000L * n;
        while (GameCanvas.frameCounter < end && System.currentTimeMillis() < limit)
        {
            Thread.sleep(5);
        }
    }

    // Waits for the game to reach a state; false if it does not within the time.
    static boolean waitState(int state, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.gameState != state && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
        }
        return GameCanvas.gameState == state;
    }
}
