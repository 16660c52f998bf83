import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/*
 * The base of GameScreen: a full-screen canvas whose own thread runs one frame after another. A
 * frame sets the clock and the key states, calls updateFrame, which draws through the static
 * graphics into an off-screen 128x160 image, and shows that image. Every member is static.
 *
 * Resource packs. A pack is a resource file "/1", "/2", ...; every number is big-endian:
 *   u16 n               the number of entries
 *   u32 offset[n + 1]   counted from the end of this table; entry i is the bytes from offset[i]
 *                       up to offset[i + 1]
 *   the entry bytes
 * A data entry (readData): u8 type (0 int[], 1 short[]), u16 count, then count values.
 * A text section (pack "/1", entries 0, 1 and 2 are sections 0, 1 and 2): u16 count, then count
 * strings as DataInputStream.readUTF reads them. "/0" (loadIndex) is not a pack: u16 n, the
 * number of packs, which must then exist as "/1" to "/n".
 *
 * Keys. keyStates[k] holds game key k: 0 up, -1 pressed this frame, 1 held, 2 released this
 * frame. 1 up, 2 down, 3 left, 4 right, 5 fire (arrows and fire, or 2, 8, 4, 6 and 5 on the
 * keypad), 6..15 the digits 0..9, 16 '*' and '#', 18 the left and 19 the right soft key.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
    static MIDlet midlet;

    static int gameState = 0;
    static int frameDelta = 0;
    static int frameCounter = 0;
    static long clockMillis = 0L;
    static int frameRandom = 0;
    // Frames per second times 100
    static int fps = 0;

    static int[] keyStates = new int[20];
    // The pointer went down or up during the last frame; keys do not count here
    static boolean pointerWentDown = false;
    static boolean pointerWentUp = false;

    static Graphics graphics;

    // hidden: the canvas is hidden now. interrupted: it is hidden now, or was hidden at some
    // time since the last frame.
    static boolean interrupted = false;
    static boolean hidden = false;

    private static final int FIXED_SHIFT = 10;

    // Not 0: the soft-key bar is left out while its sprite is not loaded yet.
    static int screenMode = 1;

    static final int fullScale = 1 << FIXED_SHIFT;
    static final int maxFixed = 100 << FIXED_SHIFT;
    static final int smoothing = fullScale >> 1;

    private static final int SCREEN_WIDTH = 128;
    private static final int SCREEN_HEIGHT = 160;
    private static final int FRAME_MILLIS = 50;

    private static final int KEY_UP = 0;
    private static final int KEY_PRESSED = -1;
    private static final int KEY_HELD = 1;
    private static final int KEY_RELEASED = 2;

    private static final Object keyLock = new Object();
    private static final boolean[] keyDown = new boolean[20];
    private static final boolean[] keyHit = new boolean[20];
    private static boolean pointerHit = false;
    private static boolean pointerLifted = false;
    private static boolean hideSeen = false;

    private static final Random random = new Random();
    private static Image screen;
    private static byte[] pack;
    private static String[] texts;

    // The second argument is the MIDlet's Display, which the MIDlet itself uses to show this canvas.
    GameCanvas(Object owner, Object display)
    {
        midlet = (MIDlet) owner;
        setFullScreenMode(true);
        screen = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics = screen.getGraphics();
    }

    abstract void updateFrame() throws Exception;

    public void run()
    {
        int state;
        clockMillis = System.currentTimeMillis();

        do
        {
            long now = System.currentTimeMillis();
            frameDelta = (int) (now - clockMillis);
            clockMillis = now;
            frameCounter++;
            if (frameDelta > 0)
            {
                fps = 100000 / frameDelta;
            }
            frameRandom = random.nextInt() >>> 1;
            updateKeys();

            // The frame that finds state -1 still runs, so that the game stops its music.
            state = gameState;
            // Each frame starts as a paint Graphics does: black, whole screen.
            graphics.setColor(0);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            try
            {
                updateFrame();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            repaint();
            serviceRepaints();

            long rest = FRAME_MILLIS - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(rest > 1 ? rest : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
        while (state != -1);

        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g)
    {
        int x = (getWidth() - SCREEN_WIDTH) >> 1;
        int y = (getHeight() - SCREEN_HEIGHT) >> 1;

        if (x > 0 || y > 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        g.drawImage(screen, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void updateKeys()
    {
        synchronized (keyLock)
        {
            for (int k = 0; k < keyStates.length; k++)
            {
                if (keyHit[k])
                {
                    keyStates[k] = KEY_PRESSED;
                }
                else if (keyDown[k])
                {
                    keyStates[k] = KEY_HELD;
                }
                else if (keyStates[k] == KEY_PRESSED || keyStates[k] == KEY_HELD)
                {
                    keyStates[k] = KEY_RELEASED;
                }
                else
                {
                    keyStates[k] = KEY_UP;
                }
                keyHit[k] = false;
            }

            pointerWentDown = pointerHit;
            pointerWentUp = pointerLifted;
            pointerHit = false;
            pointerLifted = false;

            interrupted = hideSeen || hidden;
            hideSeen = false;
        }
    }

    protected void keyPressed(int keyCode)
    {
        setKeys(keyCode, true);
    }

    protected void keyReleased(int keyCode)
    {
        setKeys(keyCode, false);
    }

    private void setKeys(int keyCode, boolean down)
    {
        synchronized (keyLock)
        {
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            {
                setKey(6 + keyCode - KEY_NUM0, down);
            }
            if (keyCode == KEY_STAR || keyCode == KEY_POUND)
            {
                setKey(16, down);
            }
            if (keyCode == -6)
            {
                setKey(18, down);
            }
            if (keyCode == -7)
            {
                setKey(19, down);
            }
            setKey(directionKey(keyCode), down);
        }
    }

    private static void setKey(int key, boolean down)
    {
        if (key > 0)
        {
            keyDown[key] = down;
            if (down)
            {
                keyHit[key] = true;
            }
        }
    }

    private int directionKey(int keyCode)
    {
        // The keypad's middle keys are the arrows and fire, whatever the phone says of them.
        switch (keyCode)
        {
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 3;
            case KEY_NUM6:
                return 4;
            case KEY_NUM5:
                return 5;
            default:
                break;
        }

        int action = 0;
        try
        {
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
        }

        switch (action)
        {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
            default:
                return 0;
        }
    }

    protected void pointerPressed(int x, int y)
    {
        synchronized (keyLock)
        {
            pointerHit = true;
        }
    }

    protected void pointerReleased(int x, int y)
    {
        synchronized (keyLock)
        {
            pointerLifted = true;
        }
    }

    protected void hideNotify()
    {
        synchronized (keyLock)
        {
            // Releases may be lost while hidden, so no key stays down.
            for (int k = 0; k < keyDown.length; k++)
            {
                keyDown[k] = false;
                keyHit[k] = false;
            }
            hidden = true;
            hideSeen = true;
        }
        // The music pauses while hidden; GameScreen keeps the track and resumes it after an
        // interruption (menus, title) or on resume from the pause menu (in game).
        try
        {
            GameScreen.pauseMusic();
        }
        catch (Exception e)
        {
        }
    }

    protected void showNotify()
    {
        synchronized (keyLock)
        {
            hidden = false;
        }
    }

    static boolean isKeyPressed(int key)
    {
        return keyStates[key] == KEY_PRESSED;
    }

    static boolean isKeyReleased(int key)
    {
        return keyStates[key] == KEY_RELEASED;
    }

    static boolean isKeyDown(int key)
    {
        return keyStates[key] == KEY_PRESSED || keyStates[key] == KEY_HELD;
    }

    // Drops this frame's key states; a key still held shows as held, not pressed, next frame.
    static void resetKeys()
    {
        for (int k = 0; k < keyStates.length; k++)
        {
            keyStates[k] = KEY_UP;
        }
    }

    // Called on every change of state; it drops the key states as resetKeys does.
    static void resetCanvas()
    {
        resetKeys();
    }

    static int screenWidth()
    {
        return SCREEN_WIDTH;
    }

    static int screenHeight()
    {
        return SCREEN_HEIGHT;
    }

    static void setColor(int rgb)
    {
        graphics.setColor(rgb);
    }

    static void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }

    static void drawRect(int x, int y, int width, int height)
    {
        graphics.drawRect(x, y, width, height);
    }

    static void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawImage(Image image, int x, int y, int anchor)
    {
        graphics.drawImage(image, x, y, anchor);
    }

    static void setClip(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    private static byte[] readResource(String name) throws IOException
    {
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        if (in == null)
        {
            throw new IOException("missing resource " + name);
        }

        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n = in.read(chunk); n >= 0; n = in.read(chunk))
            {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    private static byte[] entryOf(byte[] data, int id)
    {
        int count = readU16(data, 0);
        if (id < 0 || id >= count)
        {
            throw new IllegalArgumentException("no entry " + id);
        }

        int base = 2 + 4 * (count + 1);
        int start = base + readInt(data, 2 + 4 * id);
        int end = base + readInt(data, 2 + 4 * (id + 1));
        byte[] entry = new byte[end - start];
        System.arraycopy(data, start, entry, 0, entry.length);
        return entry;
    }

    private static int readU16(byte[] data, int at)
    {
        return (data[at] & 0xff) << 8 | data[at + 1] & 0xff;
    }

    private static int readInt(byte[] data, int at)
    {
        return readU16(data, at) << 16 | readU16(data, at + 2);
    }

    static void loadIndex(String name) throws IOException
    {
        // Nothing reads the index back: it only makes a missing pack fail at start.
        int count = readU16(readResource(name), 0);
        for (int p = 1; p <= count; p++)
        {
            InputStream in = GameCanvas.class.getResourceAsStream("/" + p);
            if (in == null)
            {
                throw new IOException("missing pack /" + p);
            }
            in.close();
        }
    }

    static void openPack(String name) throws IOException
    {
        pack = readResource(name);
    }

    static void closePack()
    {
        pack = null;
    }

    static byte[] readEntry(int id)
    {
        return entryOf(pack, id);
    }

    static Object readData(int id)
    {
        byte[] entry = entryOf(pack, id);
        int count = readU16(entry, 1);

        if (entry[0] == 0)
        {
            int[] values = new int[count];
            for (int i = 0; i < count; i++)
            {
                values[i] = readInt(entry, 3 + 4 * i);
            }
            return values;
        }

        short[] values = new short[count];
        for (int i = 0; i < count; i++)
        {
            values[i] = (short) readU16(entry, 3 + 2 * i);
        }
        return values;
    }

    static void loadResources(String name, int section) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(entryOf(readResource(name), section)));
        String[] loaded = new String[in.readUnsignedShort()];
        for (int i = 0; i < loaded.length; i++)
        {
            loaded[i] = in.readUTF();
        }
        texts = loaded;
    }

    static void releaseResources()
    {
        texts = null;
    }

    static String getText(int id)
    {
        return texts[id];
    }

    static byte[] loadRecord(String name)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() == 0)
            {
                return null;
            }
            return store.getRecord(1);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            closeStore(store);
        }
    }

    static void saveRecord(String name, byte[] data)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store)
    {
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }

    // lo to hi - 1
    static int randomInt(int lo, int hi)
    {
        return lo + (random.nextInt() >>> 1) % (hi - lo);
    }

    static int maxOf(int a, int b)
    {
        return a > b ? a : b;
    }

    static int toFixed(int value)
    {
        return value << FIXED_SHIFT;
    }

    // Rounds toward zero: the note path reads fromFixed(-1 * step) as segment 0, not -1.
    static int fromFixed(int value)
    {
        return value / fullScale;
    }

    static int fixedMul(int a, int b)
    {
        return (int) ((long) a * b >> FIXED_SHIFT);
    }

    static int fixedDiv(int a, int b)
    {
        return (int) (((long) a << FIXED_SHIFT) / b);
    }
}
