import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * Sprite data and bitmap text. A sheet is an image cut into modules (rectangles); a frame places
 * modules around its origin; an animation is a list of (frame, milliseconds) steps; a palette is
 * one colour variant of the image. A font is a sheet whose modules are the glyphs.
 *
 * Sprite data, as load reads it (every number big-endian):
 *   u16 modules,    then per module u16 x, y, width, height in the image
 *   u16 frames,     then per frame u16 n and n placements: u16 module, s16 x, s16 y
 *   u16 animations, then per animation u16 n and n steps: u16 frame, u16 milliseconds
 *   u16 palettes,   then per palette u32 length and that many bytes of PNG
 * An entry that is itself a PNG is a font strip. setFontData then gives its glyphs:
 *   [0] glyph height, [1] line height, [2] space width, [3] gap between glyphs,
 *   [4] colour count c, then c colours as two shorts each (high and low 16 bits),
 *   then the glyph count g, then g triples: character, x in the strip, width.
 * Each colour is a palette: the strip's opaque pixels take that colour.
 *
 * Text may hold line breaks ('\n', or a backslash and 'n' or 'N') and palette changes (a
 * backslash and a digit), which take no room.
 */
public final class BitmapFont
{
    // The middle of the screen, set by the caller once the main font is loaded; the font itself
    // does not read it.
    static int centerX = 0;

    // Mode 0 builds every palette image in load; mode 1 builds each one when it is first needed.
    private static int mode = 0;

    // The least and most milliseconds one AnimSprite.update may advance an animation by
    static int minDelta = 0;
    static int maxDelta = Integer.MAX_VALUE;

    private static int textWidth = 0;

    int glyphCount = 0;
    // Line height of a font
    int height = 0;
    // Style 1 gives every glyph the room of the widest one (for counters)
    int style = 0;

    private short[] moduleX;
    private short[] moduleY;
    private short[] moduleWidth;
    private short[] moduleHeight;

    private short[] frameStart;
    private short[] placeModule;
    private short[] placeX;
    private short[] placeY;
    private short[] frameLeft;
    private short[] frameTop;
    private short[] frameRight;
    private short[] frameBottom;

    short[] animStart;
    private short[] stepFrame;
    short[] stepTime;

    private byte[][] sources;
    private Image[] images;
    private int[] colours;
    private int palette = 0;
    private int frameAnchor = 0;

    private int[] glyphShift;
    private int[] glyphClipWidth;
    private int[] glyphClipHeight;

    private short[] glyphOf;
    private int glyphHeight = 0;
    private int spaceWidth = 0;
    private int gap = 0;
    private int tracking = 0;
    private int widestGlyph = 0;

    private byte[] data;
    private int pos;

    BitmapFont()
    {
    }

    static void setMode(int value)
    {
        mode = value;
    }

    static void setRange(int least, int most)
    {
        minDelta = least;
        maxDelta = most;
    }

    static int getTextWidth()
    {
        return textWidth;
    }

    void load(byte[] bytes, int offset)
    {
        data = bytes;
        pos = offset;

        if ((bytes[offset] & 0xff) == 0x89 && bytes[offset + 1] == 'P')
        {
            // A font strip: one image, the glyphs come with setFontData.
            byte[] png = bytes;
            if (offset != 0)
            {
                png = new byte[bytes.length - offset];
                System.arraycopy(bytes, offset, png, 0, png.length);
            }
            moduleX = moduleY = moduleWidth = moduleHeight = new short[0];
            frameStart = new short[1];
            animStart = new short[1];
            sources = new byte[][] { png };
        }
        else
        {
            int count = u16();
            moduleX = new short[count];
            moduleY = new short[count];
            moduleWidth = new short[count];
            moduleHeight = new short[count];
            for (int m = 0; m < count; m++)
            {
                moduleX[m] = (short) u16();
                moduleY[m] = (short) u16();
                moduleWidth[m] = (short) u16();
                moduleHeight[m] = (short) u16();
            }

            count = u16();
            frameStart = new short[count + 1];
            int start = pos;
            int total = 0;
            for (int f = 0; f < count; f++)
            {
                int n = u16();
                pos += n * 6;
                total += n;
            }
            pos = start;
            placeModule = new short[total];
            placeX = new short[total];
            placeY = new short[total];
            total = 0;
            for (int f = 0; f < count; f++)
            {
                int n = u16();
                frameStart[f] = (short) total;
                for (int i = 0; i < n; i++, total++)
                {
                    placeModule[total] = (short) u16();
                    placeX[total] = (short) u16();
                    placeY[total] = (short) u16();
                }
            }
            frameStart[count] = (short) total;

            count = u16();
            animStart = new short[count + 1];
            start = pos;
            total = 0;
            for (int a = 0; a < count; a++)
            {
                int n = u16();
                pos += n * 4;
                total += n;
            }
            pos = start;
            stepFrame = new short[total];
            stepTime = new short[total];
            total = 0;
            for (int a = 0; a < count; a++)
            {
                int n = u16();
                animStart[a] = (short) total;
                for (int i = 0; i < n; i++, total++)
                {
                    stepFrame[total] = (short) u16();
                    stepTime[total] = (short) u16();
                }
            }
            animStart[count] = (short) total;

            count = u16();
            sources = new byte[count][];
            for (int p = 0; p < count; p++)
            {
                int length = u16() << 16 | u16();
                sources[p] = new byte[length];
                System.arraycopy(data, pos, sources[p], 0, length);
                pos += length;
            }
        }

        data = null;
        glyphCount = moduleX.length;
        images = new Image[sources.length];
        palette = 0;
        measureFrames();

        if (mode == 0)
        {
            for (int p = 0; p < images.length; p++)
            {
                prepare(p);
            }
        }
    }

    private int u16()
    {
        int value = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
        pos += 2;
        return value;
    }

    private void measureFrames()
    {
        int count = frameStart.length - 1;
        frameLeft = new short[count];
        frameTop = new short[count];
        frameRight = new short[count];
        frameBottom = new short[count];

        for (int f = 0; f < count; f++)
        {
            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (int i = frameStart[f]; i < frameStart[f + 1]; i++)
            {
                int m = placeModule[i];
                left = Math.min(left, placeX[i]);
                top = Math.min(top, placeY[i]);
                right = Math.max(right, placeX[i] + moduleWidth[m]);
                bottom = Math.max(bottom, placeY[i] + moduleHeight[m]);
            }

            // An empty frame has no size and sits at its origin.
            if (left > right)
            {
                left = right = top = bottom = 0;
            }
            frameLeft[f] = (short) left;
            frameTop[f] = (short) top;
            frameRight[f] = (short) right;
            frameBottom[f] = (short) bottom;
        }
    }

    void setFontData(short[] values)
    {
        glyphHeight = values[0];
        height = values[1];
        spaceWidth = values[2];
        gap = values[3];

        int count = values[4];
        colours = new int[count];
        int at = 5;
        for (int c = 0; c < count; c++, at += 2)
        {
            colours[c] = (values[at] & 0xffff) << 16 | values[at + 1] & 0xffff;
        }

        byte[] png = sources[0];
        sources = new byte[count][];
        for (int c = 0; c < count; c++)
        {
            sources[c] = png;
        }
        images = new Image[count];

        count = values[at++];
        moduleX = new short[count];
        moduleY = new short[count];
        moduleWidth = new short[count];
        moduleHeight = new short[count];
        glyphOf = new short[256];
        for (int c = 0; c < glyphOf.length; c++)
        {
            glyphOf[c] = -1;
        }

        widestGlyph = 0;
        for (int g = 0; g < count; g++, at += 3)
        {
            if (values[at] < glyphOf.length)
            {
                glyphOf[values[at]] = (short) g;
            }
            moduleX[g] = values[at + 1];
            moduleWidth[g] = values[at + 2];
            moduleHeight[g] = (short) glyphHeight;
            widestGlyph = Math.max(widestGlyph, moduleWidth[g]);
        }
        glyphCount = count;
    }

    // Glyph (module) g is drawn offset px to the right and cut to width x height; -1 keeps its size.
    void setGlyphOffset(int g, int offset, int clipWidth, int clipHeight)
    {
        if (glyphShift == null)
        {
            if (offset == 0 && clipWidth < 0 && clipHeight < 0)
            {
                return;
            }
            glyphShift = new int[glyphCount];
            glyphClipWidth = new int[glyphCount];
            glyphClipHeight = new int[glyphCount];
            for (int i = 0; i < glyphCount; i++)
            {
                glyphClipWidth[i] = -1;
                glyphClipHeight[i] = -1;
            }
        }

        glyphShift[g] = offset;
        glyphClipWidth[g] = clipWidth;
        glyphClipHeight[g] = clipHeight;
    }

    // Builds every palette image and drops the encoded data.
    void finish()
    {
        for (int p = 0; p < images.length; p++)
        {
            prepare(p);
        }
        sources = null;
    }

    void prepare(int p)
    {
        if (images[p] != null)
        {
            return;
        }

        byte[] png = sources[p];
        Image image = Image.createImage(png, 0, png.length);

        if (colours != null)
        {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = new int[w * h];
            image.getRGB(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++)
            {
                if ((pixels[i] & 0xff000000) != 0)
                {
                    pixels[i] = pixels[i] & 0xff000000 | colours[p];
                }
            }
            image = Image.createRGBImage(pixels, w, h, true);
        }

        images[p] = image;
    }

    void release()
    {
        images = null;
        sources = null;
    }

    // A palette the sheet does not have draws as palette 0.
    void setPalette(int p)
    {
        palette = p >= 0 && p < images.length ? p : 0;
    }

    // MIDP anchor bits for the frames' bounding box; 0 keeps the frames' own origins.
    void setAnchor(int value)
    {
        frameAnchor = value;
    }

    void setTracking(int value)
    {
        tracking = value;
    }

    void measureWidth(String s)
    {
        textWidth = 0;
        for (int start = 0; start < s.length(); start = nextLine(s, start))
        {
            textWidth = Math.max(textWidth, width(s, start, lineEnd(s, start)));
        }
    }

    int frameWidth(int frame)
    {
        return frameRight[frame] - frameLeft[frame];
    }

    int frameHeight(int frame)
    {
        return frameBottom[frame] - frameTop[frame];
    }

    int getStepCount(int anim)
    {
        return animStart[anim + 1] - animStart[anim];
    }

    int getStepFrame(int anim, int step)
    {
        return stepFrame[animStart[anim] + step];
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags)
    {
        prepare(palette);
        Image image = images[palette];
        boolean mirror = (flags & 1) != 0;

        if (frameAnchor != 0)
        {
            int left = mirror ? -frameRight[frame] : frameLeft[frame];
            int right = mirror ? -frameLeft[frame] : frameRight[frame];
            x -= alignedStart(frameAnchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT), left, right);
            y -= alignedStart(frameAnchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM), frameTop[frame],
                    frameBottom[frame]);
        }

        for (int i = frameStart[frame]; i < frameStart[frame + 1]; i++)
        {
            int m = placeModule[i];
            int w = moduleWidth[m];
            int h = moduleHeight[m];
            int dx = placeX[i];
            if (glyphShift != null)
            {
                dx += glyphShift[m];
                w = glyphClipWidth[m] < 0 ? w : Math.min(w, glyphClipWidth[m]);
                h = glyphClipHeight[m] < 0 ? h : Math.min(h, glyphClipHeight[m]);
            }

            if (mirror)
            {
                g.drawRegion(image, moduleX[m], moduleY[m], w, h, Sprite.TRANS_MIRROR, x - dx - w, y + placeY[i],
                        Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawRegion(image, moduleX[m], moduleY[m], w, h, Sprite.TRANS_NONE, x + dx, y + placeY[i],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Where the box from low to high must start so that the anchor bit lands on 0
    private static int alignedStart(int bits, int low, int high)
    {
        if (bits == Graphics.HCENTER || bits == Graphics.VCENTER)
        {
            return low + (high - low) / 2;
        }
        if (bits == Graphics.RIGHT || bits == Graphics.BOTTOM)
        {
            return high;
        }
        return low;
    }

    short[] wrapText(String s, int maxWidth)
    {
        short[] lines = new short[9];
        int count = 0;
        int start = 0;

        while (start < s.length())
        {
            int end = lineEnd(s, start);
            int next = nextLine(s, start);

            // A line too wide breaks after its last space that fits, or inside a long word.
            if (width(s, start, end) > maxWidth)
            {
                int cut = start + 1;
                for (int i = start + 1; i <= end; i++)
                {
                    if (width(s, start, i) > maxWidth)
                    {
                        break;
                    }
                    cut = i;
                }
                for (int i = cut; i > start; i--)
                {
                    if (i < end && s.charAt(i) == ' ')
                    {
                        cut = i;
                        break;
                    }
                }
                end = cut;
                next = cut;
                while (next < s.length() && s.charAt(next) == ' ')
                {
                    next++;
                }
            }

            while (end > start && s.charAt(end - 1) == ' ')
            {
                end--;
            }

            if (1 + 2 * count + 2 > lines.length)
            {
                short[] more = new short[lines.length * 2];
                System.arraycopy(lines, 0, more, 0, lines.length);
                lines = more;
            }
            lines[1 + 2 * count] = (short) start;
            lines[2 + 2 * count] = (short) end;
            count++;
            start = next;
        }

        lines[0] = (short) count;
        return lines;
    }

    void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int firstLine, int maxLines, int anchor)
    {
        if (firstLine < 0)
        {
            firstLine = 0;
        }
        int last = Math.min(lines[0], firstLine + maxLines);
        if (last <= firstLine)
        {
            return;
        }

        int kept = palette;
        y = blockTop(y, last - firstLine, anchor);
        for (int line = firstLine; line < last; line++, y += height)
        {
            drawLine(g, s, lines[1 + 2 * line], lines[2 + 2 * line], x, y, anchor);
        }
        palette = kept;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        int count = 0;
        for (int start = 0; start < s.length(); start = nextLine(s, start))
        {
            count++;
        }

        int kept = palette;
        y = blockTop(y, count, anchor);
        for (int start = 0; start < s.length(); start = nextLine(s, start), y += height)
        {
            drawLine(g, s, start, lineEnd(s, start), x, y, anchor);
        }
        palette = kept;
    }

    private int blockTop(int y, int lines, int anchor)
    {
        int size = (lines - 1) * height + glyphHeight;
        if ((anchor & Graphics.VCENTER) != 0)
        {
            return y - size / 2;
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
        {
            return y - size;
        }
        return y;
    }

    private void drawLine(Graphics g, String s, int start, int end, int x, int y, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= width(s, start, end) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= width(s, start, end);
        }

        prepare(palette);
        Image image = images[palette];
        for (int i = start; i < end; i++)
        {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < end && Character.isDigit(s.charAt(i + 1)))
            {
                setPalette(s.charAt(++i) - '0');
                prepare(palette);
                image = images[palette];
                continue;
            }

            int glyph = glyph(c);
            if (glyph >= 0)
            {
                int w = moduleWidth[glyph];
                int dx = style == 1 ? (widestGlyph - w) / 2 : 0;
                g.drawRegion(image, moduleX[glyph], moduleY[glyph], w, glyphHeight, Sprite.TRANS_NONE, x + dx, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            x += advance(c, glyph);
        }
    }

    // Width in pixels of s from start to end, without the gap after the last glyph
    private int width(String s, int start, int end)
    {
        int total = 0;
        for (int i = start; i < end; i++)
        {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < end && Character.isDigit(s.charAt(i + 1)))
            {
                i++;
                continue;
            }
            total += advance(c, glyph(c));
        }
        return total > 0 ? total - gap - tracking : 0;
    }

    private int advance(char c, int glyph)
    {
        if (style == 1)
        {
            return widestGlyph + gap + tracking;
        }
        if (glyph < 0)
        {
            return spaceWidth + gap + tracking;
        }
        return moduleWidth[glyph] + gap + tracking;
    }

    private int glyph(char c)
    {
        if (c == ' ' || c == '\t')
        {
            return -1;
        }
        if (c < glyphOf.length && glyphOf[c] >= 0)
        {
            return glyphOf[c];
        }
        if (c >= 'a' && c <= 'z' && glyphOf[c - 32] >= 0)
        {
            return glyphOf[c - 32];
        }
        return glyphOf['?'];
    }

    // Where the line that starts at start ends: at a break or at the end of s
    private static int lineEnd(String s, int start)
    {
        for (int i = start; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\n' || c == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == 'n' || s.charAt(i + 1) == 'N'))
            {
                return i;
            }
        }
        return s.length();
    }

    // Where the line after the one that starts at start begins
    private static int nextLine(String s, int start)
    {
        int end = lineEnd(s, start);
        if (end == s.length())
        {
            return end;
        }
        return s.charAt(end) == '\n' ? end + 1 : end + 2;
    }
}
