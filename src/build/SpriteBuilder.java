/*
 * Turns plain-text sprite and font descriptions into the binary entries the pack generator stores.
 * build picks the kind of entry, and readLines splits a source into word arrays that each end with
 * their line number, which number, colour and error use to report bad input. A sprite is parsed
 * into palettes, frames of blocks and animations; its distinct blocks are packed onto one sheet,
 * and the output is the module, frame and animation tables plus one PNG of that sheet per palette.
 * A font is parsed into a Font, and the strip image and the glyph table are each built from it,
 * both walking its glyphs in the same character order so the table's x offsets match the strip.
 * Problems are thrown as IllegalArgumentException, which PackBuilder.buildEntry wraps with the
 * manifest name and line.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;


/*
 * Makes the sprite and font entries of the resource packs from the plain-text sources under
 * src/pack/sprites/. The pack generator calls build for the manifest lines it does not know:
 *   sprite FILE      a sprite description, as the data BitmapFont.load reads
 *   fontimage FILE   a font's glyph strip, a PNG of white glyphs on a clear ground
 *   fontdata FILE    the same font's glyph table, as the short[] entry setFontData takes
 * FILE is relative to the folder the generator passes.
 *
 * A sprite description holds lines of words; '#' starts a comment.
 *   palette RRGGBB ...   the next palette: its colours, one for each colour slot
 *   frame N              the next frame (N counts from 0), made of the rect lines after it
 *   rect X Y W H [S]     a W x H block at X, Y from the frame's origin, in colour slot S (0)
 *   anim N               the next animation, made of the step lines after it
 *   step F MS            frame F for MS milliseconds, up to 32767 (0 holds it)
 * Each block becomes a module of a flat-colour image, one image per palette; equal blocks share
 * a module.
 *
 * A font source holds the lines height H, line L, space W, gap G, colour RRGGBB (one palette
 * each), "lowercase upper" (a-z drawn with the A-Z glyphs), and glyphs: "glyph C" followed by H
 * rows of 'X' (ink) and '.' (clear), all as wide as the glyph.
 */
public final class SpriteBuilder
{
    /**
     * Widest a row of modules grows before the next module starts a new row; a single module wider
     * than this still goes alone at x 0, so the sheet can end up wider.
     */
    private static final int SHEET_WIDTH = 256;

    /**
     * args[0] is read before the type is checked, so every entry type needs a file name, and a
     * line without one fails here before any type is matched.
     */
    static byte[] build(String type, String[] args, File dir) throws Exception
    {
        File file = new File(dir, args[0]);

        if (type.equals("sprite"))
        {
            return buildSprite(file);
        }
        if (type.equals("fontimage"))
        {
            return fontImage(readFont(file));
        }
        if (type.equals("fontdata"))
        {
            return fontData(readFont(file));
        }
        throw new IllegalArgumentException("unknown entry type " + type);
    }

    /**
     * Each kept line comes back as its words plus one more element, the 1-based line number as
     * text, so callers see line.length one larger than the word count and error reads the number
     * from the end.
     */
    private static List<String[]> readLines(File file, boolean font) throws IOException
    {
        List<String[]> lines = new ArrayList<String[]>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try
        {
            int number = 0;
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                number++;
                String text = line.trim();
                // A glyph line is taken whole before comments are cut, so "glyph #" names the '#'
                // glyph instead of being read as a comment; only a single character after "glyph "
                // qualifies.
                if (font && text.startsWith("glyph ") && text.length() == 7)
                {
                    lines.add(new String[] { "glyph", text.substring(6), String.valueOf(number) });
                    continue;
                }

                // Unlike PackBuilder.stripComment, any '#' starts a comment here, even inside a
                // word.
                int comment = text.indexOf('#');
                if (comment >= 0)
                {
                    text = text.substring(0, comment).trim();
                }
                if (text.length() == 0)
                {
                    continue;
                }

                String[] words = text.split("\\s+");
                String[] withNumber = new String[words.length + 1];
                System.arraycopy(words, 0, withNumber, 0, words.length);
                withNumber[words.length] = String.valueOf(number);
                lines.add(withNumber);
            }
        }
        finally
        {
            in.close();
        }
        return lines;
    }

    private static IllegalArgumentException error(File file, String[] line, String message)
    {
        return new IllegalArgumentException(file + ":" + line[line.length - 1] + ": " + message);
    }

    /**
     * In ["frame", "12"] index 1 is the line number, not a value, so the bound stops at length - 1
     * and reports a missing value instead of parsing the line number.
     */
    private static int number(File file, String[] line, int index)
    {
        if (index >= line.length - 1)
        {
            throw error(file, line, "missing value");
        }
        try
        {
            return Integer.parseInt(line[index]);
        }
        catch (NumberFormatException e)
        {
            throw error(file, line, "not a number: " + line[index]);
        }
    }

    /**
     * Exactly six hex digits, read as 0xRRGGBB with no alpha; buildSprite adds full alpha when
     * painting.
     */
    private static int colour(File file, String[] line, int index)
    {
        if (!line[index].matches("[0-9A-Fa-f]{6}"))
        {
            throw error(file, line, "not a colour: " + line[index]);
        }
        return Integer.parseInt(line[index], 16);
    }

    private static byte[] buildSprite(File file) throws IOException
    {
        List<int[]> palettes = new ArrayList<int[]>();
        List<List<int[]>> frames = new ArrayList<List<int[]>>();
        List<List<int[]>> anims = new ArrayList<List<int[]>>();
        List<int[]> current = null;
        boolean inFrame = false;

        for (String[] line : readLines(file, false))
        {
            String word = line[0];
            // Words after the keyword, leaving out the keyword and the trailing line number, so
            // "rect 0 0 4 4 2" gives 5.
            int values = line.length - 2;

            if (word.equals("palette"))
            {
                int[] colours = new int[values];
                for (int i = 0; i < values; i++)
                {
                    colours[i] = colour(file, line, 1 + i);
                }
                // An empty palette would leave no valid slot, and every rect's slot is checked
                // against every palette below.
                if (values == 0)
                {
                    throw error(file, line, "a palette needs a colour");
                }
                palettes.add(colours);
            }
            else if (word.equals("frame") || word.equals("anim"))
            {
                // A frame or anim line switches which body lines are accepted: rect only after a
                // frame, step only after an anim, and neither before the first of them, while
                // current is still null.
                inFrame = word.equals("frame");
                List<List<int[]>> list = inFrame ? frames : anims;
                // Numbers must run 0, 1, 2 in file order, frames and animations counted apart,
                // because the written tables are indexed by position and the number itself is
                // never stored.
                if (number(file, line, 1) != list.size())
                {
                    throw error(file, line, word + " " + line[1] + " is out of order, expected " + list.size());
                }
                current = new ArrayList<int[]>();
                list.add(current);
            }
            else if (word.equals("rect") && inFrame && current != null)
            {
                if (values != 4 && values != 5)
                {
                    throw error(file, line, "rect X Y W H [slot]");
                }
                // Stored as x, y, width, height, slot; a missing slot means 0.
                int[] rect = { number(file, line, 1), number(file, line, 2), number(file, line, 3), number(file, line, 4),
                        values == 5 ? number(file, line, 5) : 0 };
                if (rect[2] <= 0 || rect[3] <= 0)
                {
                    throw error(file, line, "a rect needs a size");
                }
                current.add(rect);
            }
            else if (word.equals("step") && !inFrame && current != null)
            {
                if (values != 2)
                {
                    throw error(file, line, "step FRAME MS");
                }
                current.add(new int[] { number(file, line, 1), number(file, line, 2) });
            }
            else
            {
                throw error(file, line, "unexpected " + word);
            }
        }

        if (palettes.isEmpty())
        {
            throw new IllegalArgumentException(file + ": no palette");
        }

        // Equal blocks share one module; modules are laid out in rows of the sheet.
        Map<String, Integer> moduleOf = new LinkedHashMap<String, Integer>();
        List<int[]> modules = new ArrayList<int[]>();
        for (List<int[]> frame : frames)
        {
            for (int[] rect : frame)
            {
                for (int[] colours : palettes)
                {
                    // A slot must exist in every palette, since each palette's image paints every
                    // module in that palette's colour for its slot.
                    if (rect[4] < 0 || rect[4] >= colours.length)
                    {
                        throw new IllegalArgumentException(file + ": colour slot " + rect[4] + " missing from a palette");
                    }
                }
                // Position is left out of the key, so two 4 x 4 blocks in slot 1 in any frames
                // share one module and differ only by the offset written in the frame table.
                String key = rect[2] + "x" + rect[3] + "/" + rect[4];
                if (!moduleOf.containsKey(key))
                {
                    moduleOf.put(key, modules.size());
                    modules.add(new int[] { 0, 0, rect[2], rect[3], rect[4] });
                }
            }
        }

        // Starting at 1 gives a sprite with no blocks a 1 x 1 image, since BufferedImage rejects a
        // zero size.
        int sheetWidth = 1;
        int sheetHeight = 1;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int[] module : modules)
        {
            // Shelf packing in first-seen order: a module goes right of the last one unless it
            // would pass SHEET_WIDTH, then the row closes at its tallest module. Widths 200 then
            // 100 with heights 8 and 6 put the second at 0,8, a 200 x 14 sheet. The x > 0 test
            // keeps an over-wide module from opening an empty row.
            if (x > 0 && x + module[2] > SHEET_WIDTH)
            {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            module[0] = x;
            module[1] = y;
            x += module[2];
            rowHeight = Math.max(rowHeight, module[3]);
            sheetWidth = Math.max(sheetWidth, x);
            sheetHeight = Math.max(sheetHeight, y + rowHeight);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        out.writeShort(modules.size());
        for (int[] module : modules)
        {
            // The slot is not written: it only decides which colour each palette image paints the
            // module in.
            for (int i = 0; i < 4; i++)
            {
                out.writeShort(module[i]);
            }
        }

        out.writeShort(frames.size());
        for (List<int[]> frame : frames)
        {
            out.writeShort(frame.size());
            for (int[] rect : frame)
            {
                // Each block is its shared module's index plus its own offset from the frame
                // origin; writeShort keeps only the low 16 bits, so a negative offset goes out in
                // two's complement.
                out.writeShort(moduleOf.get(rect[2] + "x" + rect[3] + "/" + rect[4]));
                out.writeShort(rect[0]);
                out.writeShort(rect[1]);
            }
        }

        out.writeShort(anims.size());
        for (List<int[]> anim : anims)
        {
            // Animation checks run while writing rather than while reading, because a step may
            // name a frame that appears later in the file.
            if (anim.isEmpty())
            {
                throw new IllegalArgumentException(file + ": an animation needs a step");
            }
            out.writeShort(anim.size());
            for (int[] step : anim)
            {
                if (step[0] < 0 || step[0] >= frames.size())
                {
                    throw new IllegalArgumentException(file + ": animation step names missing frame " + step[0]);
                }
                if (step[1] < 0 || step[1] > Short.MAX_VALUE)
                {
                    throw new IllegalArgumentException(file + ": a step lasts 0 to 32767 ms");
                }
                out.writeShort(step[0]);
                out.writeShort(step[1]);
            }
        }

        out.writeShort(palettes.size());
        for (int[] colours : palettes)
        {
            // Every palette gets a sheet with the same layout, so the one module table fits each
            // image; pixels outside modules stay 0, fully transparent.
            BufferedImage image = new BufferedImage(sheetWidth, sheetHeight, BufferedImage.TYPE_INT_ARGB);
            for (int[] module : modules)
            {
                // Slots hold 0xRRGGBB; the top byte is forced to ff so each module is opaque.
                int argb = 0xff000000 | colours[module[4]];
                for (int py = module[1]; py < module[1] + module[3]; py++)
                {
                    for (int px = module[0]; px < module[0] + module[2]; px++)
                    {
                        image.setRGB(px, py, argb);
                    }
                }
            }
            byte[] png = PackBuilder.png(image);
            out.writeInt(png.length);
            out.write(png);
        }

        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Settings parsed from one font source; space and gap stay 0 when the source leaves them out,
     * and glyphs maps each character to its rows of 'X' and '.', kept in character-code order by
     * the TreeMap.
     */
    private static final class Font
    {
        int height;
        int line;
        int space;
        int gap;
        boolean lowercaseUpper;
        List<Integer> colours = new ArrayList<Integer>();
        TreeMap<Character, String[]> glyphs = new TreeMap<Character, String[]>();
    }

    private static Font readFont(File file) throws IOException
    {
        Font font = new Font();
        List<String[]> lines = readLines(file, true);

        for (int i = 0; i < lines.size(); i++)
        {
            String[] line = lines.get(i);
            String word = line[0];

            if (word.equals("height"))
            {
                font.height = number(file, line, 1);
            }
            else if (word.equals("line"))
            {
                font.line = number(file, line, 1);
            }
            else if (word.equals("space"))
            {
                font.space = number(file, line, 1);
            }
            else if (word.equals("gap"))
            {
                font.gap = number(file, line, 1);
            }
            else if (word.equals("colour"))
            {
                font.colours.add(colour(file, line, 1));
            }
            else if (word.equals("lowercase") && line.length == 3 && line[1].equals("upper"))
            {
                font.lowercaseUpper = true;
            }
            else if (word.equals("glyph"))
            {
                // Rows are read by count, so height must already be set when a glyph starts.
                if (font.height <= 0)
                {
                    throw error(file, line, "height must come before the glyphs");
                }
                char c = line[1].charAt(0);
                if (font.glyphs.containsKey(c))
                {
                    throw error(file, line, "glyph " + c + " twice");
                }
                String[] rows = new String[font.height];
                for (int r = 0; r < font.height; r++)
                {
                    if (i + 1 >= lines.size())
                    {
                        throw error(file, line, "glyph " + c + " is cut short");
                    }
                    // The glyph's rows are the following lines whatever their first word; each
                    // must be a single word of 'X' and '.' (plus the line number) as wide as the
                    // first row.
                    String[] row = lines.get(++i);
                    if (row.length != 2 || !row[0].matches("[X.]+")
                            || r > 0 && row[0].length() != rows[0].length())
                    {
                        throw error(file, row, "glyph " + c + " needs " + font.height + " rows of X and . of one width");
                    }
                    rows[r] = row[0];
                }
                font.glyphs.put(c, rows);
            }
            else
            {
                throw error(file, line, "unexpected " + word);
            }
        }

        // height needs no check here because the first glyph already required it; space and gap
        // may stay 0.
        if (font.glyphs.isEmpty() || font.colours.isEmpty() || font.line <= 0)
        {
            throw new IllegalArgumentException(file + ": a font needs line, a colour and glyphs");
        }
        return font;
    }

    private static byte[] fontImage(Font font) throws IOException
    {
        int width = 0;
        // The strip is all glyphs side by side with no gap, in the TreeMap's character order,
        // which fontData walks the same way to get matching x offsets.
        for (String[] rows : font.glyphs.values())
        {
            width += rows[0].length();
        }

        BufferedImage image = new BufferedImage(Math.max(width, 1), font.height, BufferedImage.TYPE_INT_ARGB);
        int x = 0;
        for (String[] rows : font.glyphs.values())
        {
            for (int r = 0; r < rows.length; r++)
            {
                for (int c = 0; c < rows[r].length(); c++)
                {
                    if (rows[r].charAt(c) == 'X')
                    {
                        // Ink is opaque white and the rest stays transparent; the font's colours
                        // are not used here, only written by fontData.
                        image.setRGB(x + c, r, 0xffffffff);
                    }
                }
            }
            x += rows[0].length();
        }
        return PackBuilder.png(image);
    }

    private static byte[] fontData(Font font) throws IOException
    {
        List<Integer> values = new ArrayList<Integer>();
        values.add(font.height);
        values.add(font.line);
        values.add(font.space);
        values.add(font.gap);
        values.add(font.colours.size());
        for (int colour : font.colours)
        {
            // A colour does not fit one short, so it goes as two: the red byte, then green and
            // blue as one unsigned 16-bit value, which dataEntry accepts up to 0xffff. ff8040
            // gives 255 and 32832.
            values.add(colour >> 16);
            values.add(colour & 0xffff);
        }

        List<int[]> glyphs = new ArrayList<int[]>();
        Map<Character, int[]> placed = new TreeMap<Character, int[]>();
        int x = 0;
        for (Map.Entry<Character, String[]> glyph : font.glyphs.entrySet())
        {
            // Each entry is char code, x in the strip, width; with 'A' 5 wide and 'B' 4 wide, A
            // sits at 0 and B at 5.
            int[] entry = { glyph.getKey(), x, glyph.getValue()[0].length() };
            glyphs.add(entry);
            placed.put(glyph.getKey(), entry);
            x += entry[2];
        }
        // Lowercase letters with no glyph of their own are appended after the drawn glyphs,
        // reusing the uppercase entry's x and width, so the table can list more glyphs than the
        // strip holds; a letter whose uppercase is also missing is left out.
        if (font.lowercaseUpper)
        {
            for (char c = 'a'; c <= 'z'; c++)
            {
                int[] upper = placed.get(Character.toUpperCase(c));
                if (!placed.containsKey(c) && upper != null)
                {
                    glyphs.add(new int[] { c, upper[1], upper[2] });
                }
            }
        }

        values.add(glyphs.size());
        for (int[] glyph : glyphs)
        {
            values.add(glyph[0]);
            values.add(glyph[1]);
            values.add(glyph[2]);
        }

        // Written as a short[] entry, so dataEntry throws for any value outside -32768 to 65535,
        // such as an oversized height.
        return PackBuilder.dataEntry(1, values);
    }
}
