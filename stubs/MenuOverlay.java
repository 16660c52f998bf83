import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Stand-in for the promotion overlay (game state 13): not the real service, only what the game
// calls. It shows a plain page naming the argument the game opened it with, and any of the
// select or back codes (25, 26) closes it.
public final class MenuOverlay
{
    static int width;
    static int height;

    static void init(MIDlet midlet, Object canvas, int w, int h)
    {
        width = w;
        height = h;
    }

    // The item's label state: 0 plain, 1 and 2 other labels. The stand-in has only the plain one.
    static int getSelection()
    {
        return 0;
    }

    static boolean handleKey(int key)
    {
        return key == 25 || key == 26;
    }

    static void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString(String.valueOf(Platform.openedArgument), width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
    }
}
