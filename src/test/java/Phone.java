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

    // Boots the game to the main menu, answering "no" to the sound prompt as a player would.
    static void bootToMainMenu() throws Exception
    {
        start();
        waitState(12, 15000);
        press(RIGHT_SOFT);
        waitState(10, 15000);
        press(FIRE);
        waitState(6, 5000);
        frames(2);
    }

    // Types a cheat code: its five digits, then the submit key '*'.
    static void enterCode(String digits) throws Exception
    {
        for (int i = 0; i < digits.length(); i++)
        {
            press(javax.microedition.lcdui.Canvas.KEY_NUM0 + digits.charAt(i) - '0');
        }
        press(javax.microedition.lcdui.Canvas.KEY_STAR);
    }

    // Presses a key until a condition on the game holds, at most n times.
    static boolean pressUntil(int keyCode, java.util.concurrent.Callable<Boolean> done, int n) throws Exception
    {
        for (int i = 0; i < n && !done.call(); i++)
        {
            press(keyCode);
        }
        return done.call();
    }

    // The colour (0xRRGGBB) of one pixel of the 128x160 screen the game draws into.
    static int pixel(int x, int y) throws Exception
    {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("screen");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) f.get(null)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // A private static member of GameScreen, read, written or called by reflection.
    static Object field(String name) throws Exception
    {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setField(String name, Object value) throws Exception
    {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object invoke(String method) throws Exception
    {
        java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }
}
