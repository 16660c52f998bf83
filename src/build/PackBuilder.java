import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

/*
 * Build-time generator of every resource the game reads. Run as
 *   PackBuilder <srcDir> <outDir>
 *
 * Each manifest in srcDir makes one resource in outDir:
 *   <name>.pack  the pack "/<name>" (the format GameCanvas reads): entry i is made from the i-th
 *                line of the manifest that is neither blank nor a # comment
 *   <name>.file  the plain resource "/<name>", made from the manifest's one line
 *
 * A line is a type and its arguments; file names are relative to srcDir:
 *   texts <file> [count]    a text section: u16 count, then the strings as writeUTF writes them.
 *                           The file holds "id<TAB>text" lines; ids left out, and ids up to count - 1,
 *                           are empty strings. Texts are taken as written: "\1", "\N" and '|' stay
 *                           as they are for the game to read.
 *   ints <file or values>   a data entry (readData): type 0, u16 count, then big-endian ints
 *   shorts <file or values> the same with type 1 and shorts
 *   png <w> <h> <rrggbb>    a PNG image of one flat colour
 *   midi <file>             a Standard MIDI File made from a note list (see Midi below)
 *   chart <file>            a note chart (see Chart below)
 *   index                   u16 n, the number of packs "/1" to "/n" found in srcDir (for "/0")
 *   anything else           SpriteBuilder.build(type, args, srcDir)
 */
public class PackBuilder
{
    private static File sourceDir;

    public static void main(String[] args) throws Exception
    {
        if (args.length != 2)
        {
            System.err.println("usage: PackBuilder <srcDir> <outDir>");
            System.exit(2);
        }

        sourceDir = new File(args[0]);
        File outDir = new File(args[1]);
        if (!outDir.isDirectory() && !outDir.mkdirs())
        {
            throw new IOException("cannot create " + outDir);
        }

        File[] manifests = sourceDir.listFiles();
        if (manifests == null)
        {
            throw new IOException("no directory " + sourceDir);
        }
        Arrays.sort(manifests);

        int written = 0;
        for (File manifest : manifests)
        {
            String name = manifest.getName();
            byte[] data;
            if (name.endsWith(".pack"))
            {
                name = name.substring(0, name.length() - ".pack".length());
                data = buildPack(manifest);
            }
            else if (name.endsWith(".file"))
            {
                name = name.substring(0, name.length() - ".file".length());
                data = buildFile(manifest);
            }
            else
            {
                continue;
            }

            FileOutputStream out = new FileOutputStream(new File(outDir, name));
            try
            {
                out.write(data);
            }
            finally
            {
                out.close();
            }
            written++;
        }
        if (written == 0)
        {
            throw new IOException("no manifests in " + sourceDir);
        }
    }

    private static byte[] buildPack(File manifest) throws Exception
    {
        List<byte[]> entries = new ArrayList<byte[]>();
        for (String[] line : readManifest(manifest))
        {
            entries.add(buildEntry(manifest, line));
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (entries.size() > 0xffff)
        {
            throw new IOException(manifest + ": too many entries");
        }
        out.writeShort(entries.size());
        int offset = 0;
        out.writeInt(offset);
        for (byte[] entry : entries)
        {
            offset += entry.length;
            out.writeInt(offset);
        }
        for (byte[] entry : entries)
        {
            out.write(entry);
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] buildFile(File manifest) throws Exception
    {
        List<String[]> lines = readManifest(manifest);
        if (lines.size() != 1)
        {
            throw new IOException(manifest + ": a .file manifest holds exactly one line");
        }
        return buildEntry(manifest, lines.get(0));
    }

    private static byte[] buildEntry(File manifest, String[] line) throws Exception
    {
        String type = line[0];
        String[] args = Arrays.copyOfRange(line, 1, line.length);
        try
        {
            if (type.equals("texts"))
            {
                return texts(args);
            }
            if (type.equals("ints"))
            {
                return data(0, args);
            }
            if (type.equals("shorts"))
            {
                return data(1, args);
            }
            if (type.equals("png"))
            {
                return png(args);
            }
            if (type.equals("midi"))
            {
                return Midi.build(readLines(file(args, 0)));
            }
            if (type.equals("chart"))
            {
                return Chart.build(readLines(file(args, 0)));
            }
            if (type.equals("index"))
            {
                return index();
            }
            return SpriteBuilder.build(type, args, sourceDir);
        }
        catch (Exception e)
        {
            throw new IOException(manifest.getName() + ": " + join(line) + ": " + e.getMessage(), e);
        }
    }

    // The manifest's lines that are neither blank nor comments, each split into words
    private static List<String[]> readManifest(File manifest) throws IOException
    {
        List<String[]> lines = new ArrayList<String[]>();
        for (String line : readLines(manifest))
        {
            String text = stripComment(line).trim();
            if (text.length() > 0)
            {
                lines.add(text.split("\\s+"));
            }
        }
        return lines;
    }

    // A comment starts with '#' at the start of the line or after a blank (so F#4 is a pitch)
    static String stripComment(String line)
    {
        for (int i = 0; i < line.length(); i++)
        {
            if (line.charAt(i) == '#' && (i == 0 || Character.isWhitespace(line.charAt(i - 1))))
            {
                return line.substring(0, i);
            }
        }
        return line;
    }

    static List<String> readLines(File file) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try
        {
            List<String> lines = new ArrayList<String>();
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                lines.add(line);
            }
            return lines;
        }
        finally
        {
            in.close();
        }
    }

    private static File file(String[] args, int i) throws IOException
    {
        if (args.length <= i)
        {
            throw new IOException("file name missing");
        }
        File file = new File(sourceDir, args[i]);
        if (!file.isFile())
        {
            throw new IOException("no file " + file);
        }
        return file;
    }

    private static byte[] texts(String[] args) throws IOException
    {
        File source = file(args, 0);
        int count = args.length > 1 ? Integer.parseInt(args[1]) : 0;

        List<String> texts = new ArrayList<String>();
        List<Boolean> given = new ArrayList<Boolean>();
        int lineNumber = 0;
        for (String line : readLines(source))
        {
            lineNumber++;
            // Only whole-line comments: a text may hold '#'.
            if (line.trim().length() == 0 || line.startsWith("#"))
            {
                continue;
            }

            int digits = 0;
            while (digits < line.length() && Character.isDigit(line.charAt(digits)))
            {
                digits++;
            }
            if (digits == 0 || digits < line.length() && line.charAt(digits) != '\t')
            {
                throw new IOException(source.getName() + ":" + lineNumber + ": expected id<TAB>text");
            }

            int id = Integer.parseInt(line.substring(0, digits));
            String text = digits < line.length() ? line.substring(digits + 1) : "";
            while (texts.size() <= id)
            {
                texts.add("");
                given.add(Boolean.FALSE);
            }
            if (given.get(id).booleanValue())
            {
                throw new IOException(source.getName() + ":" + lineNumber + ": id " + id + " given twice");
            }
            texts.set(id, text);
            given.set(id, Boolean.TRUE);
        }
        if (count > 0 && texts.size() > count)
        {
            throw new IOException(source.getName() + ": ids go past the count " + count);
        }
        while (texts.size() < count)
        {
            texts.add("");
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(texts.size());
        for (String text : texts)
        {
            out.writeUTF(text);
        }
        out.flush();
        return bytes.toByteArray();
    }

    // A readData entry: u8 type (0 int[], 1 short[]), u16 count, the values
    private static byte[] data(int type, String[] args) throws IOException
    {
        List<String> words = new ArrayList<String>();
        File source = args.length == 1 ? new File(sourceDir, args[0]) : null;
        if (source != null && source.isFile())
        {
            for (String line : readLines(source))
            {
                String text = stripComment(line).trim();
                if (text.length() > 0)
                {
                    words.addAll(Arrays.asList(text.split("[\\s,]+")));
                }
            }
        }
        else
        {
            words.addAll(Arrays.asList(args));
        }

        List<Integer> values = new ArrayList<Integer>();
        for (String word : words)
        {
            values.add(Integer.decode(word));
        }
        return dataEntry(type, values);
    }

    static byte[] dataEntry(int type, List<Integer> values) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeShort(values.size());
        for (int value : values)
        {
            if (type == 0)
            {
                out.writeInt(value);
            }
            else
            {
                if (value < Short.MIN_VALUE || value > 0xffff)
                {
                    throw new IOException(value + " does not fit in a short");
                }
                out.writeShort(value);
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] png(String[] args) throws IOException
    {
        if (args.length != 3)
        {
            throw new IOException("expected png <width> <height> <rrggbb>");
        }
        int width = Integer.parseInt(args[0]);
        int height = Integer.parseInt(args[1]);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(args[2], 16)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return png(image);
    }

    static byte[] png(BufferedImage image) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // What GameCanvas.loadIndex reads from "/0": u16 n, where the packs "/1" to "/n" exist
    private static byte[] index() throws IOException
    {
        int count = 0;
        while (new File(sourceDir, (count + 1) + ".pack").isFile())
        {
            count++;
        }
        return new byte[] {(byte) (count >> 8), (byte) count};
    }

    private static String join(String[] words)
    {
        StringBuilder text = new StringBuilder();
        for (String word : words)
        {
            text.append(text.length() > 0 ? " " : "").append(word);
        }
        return text.toString();
    }

    /*
     * A note list made into a Standard MIDI File (format 0, one track, 480 ticks a beat). The list:
     *   tempo <bpm>                        the tempo of the whole track (default 120)
     *   repeat <n>                         every voice plays its notes n times (default 1)
     *   voice <channel> <program> [velocity]
     *                                      starts a voice: a MIDI channel (0-15), a General MIDI
     *                                      instrument (0-127) and its loudness (default 100)
     *   <pitches> <beats>                  a note of the current voice: pitch names such as C4, F#3
     *                                      or Bb5 (C4 is 60), or MIDI numbers, joined with '+' for a
     *                                      chord; "-" is a rest. Beats may be fractions: 0.5, 1.5.
     * Voices play side by side from the start; '#' at the start of a line or after a blank begins a
     * comment.
     */
    static final class Midi
    {
        private static final int TICKS = 480;

        private static final class Event
        {
            final long tick;
            final int order;
            final byte[] bytes;

            Event(long tick, int order, byte[] bytes)
            {
                this.tick = tick;
                this.order = order;
                this.bytes = bytes;
            }
        }

        static byte[] build(List<String> lines) throws IOException
        {
            int tempo = 120;
            int repeat = 1;
            List<int[]> voices = new ArrayList<int[]>();
            List<List<int[]>> notes = new ArrayList<List<int[]>>();

            for (String line : lines)
            {
                String text = stripComment(line).trim();
                if (text.length() == 0)
                {
                    continue;
                }
                String[] words = text.split("\\s+");
                if (words[0].equals("tempo"))
                {
                    tempo = Integer.parseInt(words[1]);
                }
                else if (words[0].equals("repeat"))
                {
                    repeat = Integer.parseInt(words[1]);
                }
                else if (words[0].equals("voice"))
                {
                    int velocity = words.length > 3 ? Integer.parseInt(words[3]) : 100;
                    voices.add(new int[] {Integer.parseInt(words[1]), Integer.parseInt(words[2]), velocity});
                    notes.add(new ArrayList<int[]>());
                }
                else
                {
                    if (voices.isEmpty())
                    {
                        throw new IOException("a note before the first voice: " + text);
                    }
                    if (words.length != 2)
                    {
                        throw new IOException("expected <pitches> <beats>: " + text);
                    }
                    int ticks = (int) Math.round(Double.parseDouble(words[1]) * TICKS);
                    int[] note;
                    if (words[0].equals("-"))
                    {
                        note = new int[] {ticks};
                    }
                    else
                    {
                        String[] chord = words[0].split("\\+");
                        note = new int[chord.length + 1];
                        note[0] = ticks;
                        for (int i = 0; i < chord.length; i++)
                        {
                            note[i + 1] = pitch(chord[i]);
                        }
                    }
                    notes.get(notes.size() - 1).add(note);
                }
            }
            if (voices.isEmpty())
            {
                throw new IOException("no voice");
            }
            // Voices repeat side by side, so they must last the same number of beats.
            for (int v = 1; v < voices.size(); v++)
            {
                if (length(notes.get(v)) != length(notes.get(0)))
                {
                    throw new IOException("voice " + (v + 1) + " lasts " + length(notes.get(v)) + " ticks, voice 1 "
                        + length(notes.get(0)));
                }
            }

            List<Event> events = new ArrayList<Event>();
            int microsPerBeat = 60000000 / tempo;
            events.add(new Event(0, 0, new byte[] {(byte) 0xff, 0x51, 3,
                (byte) (microsPerBeat >> 16), (byte) (microsPerBeat >> 8), (byte) microsPerBeat}));
            for (int v = 0; v < voices.size(); v++)
            {
                int channel = voices.get(v)[0];
                int velocity = voices.get(v)[2];
                events.add(new Event(0, 1, new byte[] {(byte) (0xc0 | channel), (byte) voices.get(v)[1]}));
                long tick = 0;
                for (int r = 0; r < repeat; r++)
                {
                    for (int[] note : notes.get(v))
                    {
                        for (int i = 1; i < note.length; i++)
                        {
                            // Offs sort before ons at the same tick, so a repeated pitch sounds again.
                            events.add(new Event(tick, 3, new byte[] {(byte) (0x90 | channel), (byte) note[i], (byte) velocity}));
                            events.add(new Event(tick + note[0], 2, new byte[] {(byte) (0x80 | channel), (byte) note[i], 64}));
                        }
                        tick += note[0];
                    }
                }
            }
            Collections.sort(events, new Comparator<Event>()
            {
                public int compare(Event a, Event b)
                {
                    if (a.tick != b.tick)
                    {
                        return a.tick < b.tick ? -1 : 1;
                    }
                    return a.order - b.order;
                }
            });

            ByteArrayOutputStream track = new ByteArrayOutputStream();
            long last = 0;
            for (Event event : events)
            {
                writeVarLength(track, event.tick - last);
                track.write(event.bytes);
                last = event.tick;
            }
            track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(TICKS);
            out.writeBytes("MTrk");
            out.writeInt(track.size());
            out.write(track.toByteArray());
            out.flush();
            return bytes.toByteArray();
        }

        private static long length(List<int[]> notes)
        {
            long ticks = 0;
            for (int[] note : notes)
            {
                ticks += note[0];
            }
            return ticks;
        }

        private static int pitch(String name) throws IOException
        {
            if (Character.isDigit(name.charAt(0)))
            {
                return check(Integer.parseInt(name), name);
            }
            int semitone = "C D EF G A B".indexOf(Character.toUpperCase(name.charAt(0)));
            if (semitone < 0)
            {
                throw new IOException("bad pitch " + name);
            }
            int at = 1;
            if (at < name.length() && name.charAt(at) == '#')
            {
                semitone++;
                at++;
            }
            else if (at < name.length() && name.charAt(at) == 'b')
            {
                semitone--;
                at++;
            }
            int octave = Integer.parseInt(name.substring(at));
            return check((octave + 1) * 12 + semitone, name);
        }

        private static int check(int pitch, String name) throws IOException
        {
            if (pitch < 0 || pitch > 127)
            {
                throw new IOException("pitch out of range: " + name);
            }
            return pitch;
        }

        private static void writeVarLength(ByteArrayOutputStream out, long value)
        {
            int shift = 28;
            while (shift > 0 && (value >> shift) == 0)
            {
                shift -= 7;
            }
            for (; shift > 0; shift -= 7)
            {
                out.write((int) (0x80 | (value >> shift) & 0x7f));
            }
            out.write((int) (value & 0x7f));
        }
    }

    /*
     * A note chart, as GameScreen.readCompressedInts reads it with delta set: u16 little-endian count
     * of values, then the values as unsigned base-128 numbers, high-order groups first, the top bit
     * set on every byte but the last. The values are records of three: time (ms from the start of
     * the song), lane, length (ms); each time after the first is stored as the difference from the
     * time before it.
     *
     * The source holds one record a line: <time> <lane> <length>, sorted by time. Lanes 0 to 2 are
     * the three lanes (a length above 0 makes a hold), lane 6 marks the notes that start before its
     * time + length as a bonus run, lane 5 is skipped by the game (the last record, one of lane 5,
     * can set the end of the chart).
     */
    static final class Chart
    {
        static byte[] build(List<String> lines) throws IOException
        {
            List<int[]> records = new ArrayList<int[]>();
            for (String line : lines)
            {
                String text = stripComment(line).trim();
                if (text.length() == 0)
                {
                    continue;
                }
                String[] words = text.split("\\s+");
                if (words.length != 3)
                {
                    throw new IOException("expected <time> <lane> <length>: " + text);
                }
                int[] record = {Integer.parseInt(words[0]), Integer.parseInt(words[1]), Integer.parseInt(words[2])};
                if (record[1] < 0 || record[1] > 2 && record[1] != 5 && record[1] != 6)
                {
                    throw new IOException("lane must be 0, 1, 2, 5 or 6: " + text);
                }
                if (record[0] < 0 || record[2] < 0)
                {
                    throw new IOException("negative value: " + text);
                }
                if (!records.isEmpty() && record[0] < records.get(records.size() - 1)[0])
                {
                    throw new IOException("records out of time order at: " + text);
                }
                records.add(record);
            }
            if (records.isEmpty())
            {
                throw new IOException("no records");
            }
            if (records.size() * 3 > 0xffff)
            {
                throw new IOException("too many records");
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int count = records.size() * 3;
            out.write(count & 0xff);
            out.write(count >> 8);
            int previous = 0;
            for (int[] record : records)
            {
                writeNumber(out, record[0] - previous);
                writeNumber(out, record[1]);
                writeNumber(out, record[2]);
                previous = record[0];
            }
            return out.toByteArray();
        }

        private static void writeNumber(ByteArrayOutputStream out, int value)
        {
            int shift = 28;
            while (shift > 0 && (value >>> shift) == 0)
            {
                shift -= 7;
            }
            for (; shift > 0; shift -= 7)
            {
                out.write(0x80 | (value >>> shift) & 0x7f);
            }
            out.write(value & 0x7f);
        }
    }
}
