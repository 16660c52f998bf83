import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/*
 * Starts the game once in MicroEmulator with no display, as the README's start command does, and
 * presses its keys as a player would. The game keeps running between tests.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    // A key of each lane 1 to 3
    static final int[] LANE_KEYS = {0, LEFT, FIRE, RIGHT};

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

    // Waits for a menu, then a few frames more, as a player looks before pressing on.
    static boolean waitMenu(int menu) throws Exception
    {
        for (int i = 0; i < 60 && !(GameCanvas.gameState == 6 && GameScreen.currentMenu == menu); i++)
        {
            frames(1);
        }
        frames(8);
        return GameCanvas.gameState == 6 && GameScreen.currentMenu == menu;
    }

    // Boots the game to the main menu, answering the sound prompt "yes" or "no" as a player would.
    static void bootToMainMenu(boolean sound) throws Exception
    {
        start();
        waitState(12, 15000);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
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

    // A private static method of GameScreen called by reflection with the given arguments.
    static Object call(String method, Object... args) throws Exception
    {
        for (java.lang.reflect.Method m : GameScreen.class.getDeclaredMethods())
        {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    // Confirms with fire through the menus until a level loads, presses 5 at its loading screen
    // and waits for the song to start (phase 2); false if it does not.
    static boolean startLevel() throws Exception
    {
        pressUntil(FIRE, () -> GameCanvas.gameState == 7, 30);
        long end = System.currentTimeMillis() + 10000;
        while (GameScreen.stateStep < 25 && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
        }
        pressUntil(FIRE, () -> GameCanvas.gameState == 8, 5);
        while (GameScreen.playPhase != 2 && System.currentTimeMillis() < end + 8000)
        {
            Thread.sleep(10);
        }
        return GameCanvas.gameState == 8 && GameScreen.playPhase == 2;
    }

    // Waits for a note (plain or gold) not yet hit at viewColumn + offset, a long note's head if hold,
    // presses its lane's key, releases it unless hold, and returns the lane (1 to 3).
    static int hitNote(int offset, boolean hold) throws Exception
    {
        for (int f = 0; f < 400; f++)
        {
            // Acts between frames: a frame takes a few of its 50 ms.
            frames(1);
            Thread.sleep(8);
            int x = GameScreen.viewColumn + offset;
            for (int lane = 1; lane < 4 && x > 2; lane++)
            {
                byte[] cells = GameScreen.levelData[lane];
                boolean hit = false;
                for (int slot = 0; slot < 5; slot++)
                {
                    hit |= GameScreen.hitColumns[lane][slot] == x;
                }
                if ((cells[x] == 1 || (cells[x] & 15) == 6) && (cells[x + 1] == 2) == hold && !hit)
                {
                    canvas.keyPressed(LANE_KEYS[lane]);
                    frames(1);
                    if (!hold)
                    {
                        canvas.keyReleased(LANE_KEYS[lane]);
                        frames(1);
                    }
                    return lane;
                }
            }
        }
        throw new AssertionError("no note");
    }
}
