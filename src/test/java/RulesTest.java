import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * The rules of play, on free play's first song (Normal: chart 0, points divided by 10), sound
 * refused. The tests share one game and run in name order. Rules with no key of their own are
 * called while the level's frames are stopped (the game's fps debug mode, fpsMode).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest
{
    private static long frozenAt;

    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.bootToMainMenu(false);
    }

    private static void freeze() throws Exception
    {
        GameScreen.fpsMode = 1;
        Phone.frames(2);
        frozenAt = GameCanvas.clockMillis;
    }

    // The song time goes on from where it stopped.
    private static void thaw()
    {
        GameScreen.songStart += GameCanvas.clockMillis - frozenAt;
        GameScreen.fpsMode = 0;
    }

    private static int percent(int p)
    {
        return GameCanvas.toFixed(p) / 100;
    }

    private static void meter(int from, boolean hit, int to) throws Exception
    {
        if (from >= 0)
        {
            GameScreen.satisfactionMeter = percent(from);
        }
        Phone.call("updateSatisfactionMeter", hit);
        assertEquals(to, GameScreen.satisfactionMeter);
    }

    private static void toResults() throws Exception
    {
        Phone.pressUntil(Phone.FIRE, () -> GameCanvas.gameState != 8, 20);
        assertTrue(Phone.waitState(6, 5000));
        Phone.frames(5);
        assertEquals("results", 3, GameScreen.currentMenu);
    }

    // Sound refused: no track in the menus, the preview or the level.
    @Test
    public void a_silentWithoutSound() throws Exception
    {
        Phone.press(Phone.DOWN);
        assertTrue(Phone.pressUntil(Phone.FIRE, () -> GameScreen.currentMenu == 7, 12));
        Phone.frames(40);
        assertNull(Phone.field("player"));
        assertTrue(Phone.startLevel());
        Phone.frames(5);
        assertNull(Phone.field("player"));
    }

    // The charts of "/11" decode to their source records, whole; collectRange starts at a
    // record and clips at the stage end; the map marks heads 1, hold trails 2 and a gold run
    // 22, 6, ..., 38; notes far ahead.
    @Test
    public void b_chartDecoding() throws Exception
    {
        freeze();
        GameCanvas.openPack("/11");
        for (int c = 0; c < 15; c++)
        {
            String source = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(String.format("src/pack/charts/chart%02d.txt", c))));
            String[] words = source.replaceAll("#.*", "").trim().split("\\s+");
            int[] values = (int[]) Phone.call("readCompressedInts", c, true);
            assertEquals(words.length, values.length);
            for (int i = 0; i < words.length; i++)
            {
                assertEquals("chart " + c, Integer.parseInt(words[i]), values[i]);
            }
            assertArrayEquals("whole", values, (int[]) Phone.call("collectRange", c, 0L, (long) values[values.length - 3]));
        }
        // Chart 0 up to 6.2 s: six records, the last a hold at 6 s cut to 200 ms.
        int[] part = (int[]) Phone.call("collectRange", 0, 0L, 6200L);
        assertArrayEquals(new int[] {6000, 1, 200}, Arrays.copyOfRange(part, 15, 18));
        assertEquals(18, part.length);
        // From 4 s: the copy starts at the record at 4 s, the third, not at its third value.
        part = (int[]) Phone.call("collectRange", 0, 4000L, 6200L);
        assertArrayEquals(new int[] {4000, 1, 0, 5000, 1, 0, 5500, 0, 0, 6000, 1, 200}, part);
        GameCanvas.closePack();
        byte[][] map = GameScreen.levelData;
        assertEquals(1, map[2][30]);
        assertArrayEquals(new byte[] {1, 2, 2, 2, 2, 0}, Arrays.copyOfRange(map[2], 60, 66));
        assertArrayEquals(new byte[] {22, 6, 6, 38}, new byte[] {map[1][110], map[2][115], map[1][120], map[2][125]});
        // A note 20 columns ahead is drawn at path step -1, just before the path's first point.
        Phone.call("setLanePoint", 3, -1);
        assertEquals(89, GameScreen.pointY);
        thaw();
    }

    // Pressed 2-3 columns early: early; on the column or 1 before: on time; 1-2 after: late; a
    // note let pass is a miss and ends the combo. On time 50, early and late 30, times the
    // multipliers, divided by 10; each second hit in a row adds 100 times the meter level.
    @Test
    public void c_hitWindowsAndPoints() throws Exception
    {
        int early = GameScreen.earlyHits, onTime = GameScreen.onTimeHits, late = GameScreen.lateHits;
        Phone.hitNote(3, false);
        assertEquals("early", early + 1, GameScreen.earlyHits);
        Phone.hitNote(1, false);
        assertEquals("on time", onTime + 1, GameScreen.onTimeHits);
        Phone.hitNote(-1, false);
        assertEquals("late", late + 1, GameScreen.lateHits);
        int misses = GameScreen.missCount;
        for (int f = 0; f < 40 && GameScreen.missCount == misses; f++)
        {
            Phone.frames(1);
        }
        assertTrue("miss", GameScreen.missCount > misses);
        assertEquals(0, GameScreen.currentCombo);
        freeze();
        GameScreen.satisfactionMeter = percent(50);
        GameScreen.levelScore = 0;
        Phone.call("addOnTimeHit", 1);
        assertEquals(5, GameScreen.levelScore);
        Phone.call("addEarlyHit", 1);
        assertEquals("early, second in a row", 5 + 3 + 200, GameScreen.levelScore);
        GameScreen.comboMultiplier = 2;
        GameScreen.feverFactor = 2;
        Phone.call("addLateHit", 1);
        assertEquals("late, x2 x2", 208 + 12, GameScreen.levelScore);
        GameScreen.feverFactor = 1;
        thaw();
    }

    // Holding a long note adds 20 (divided by 10) each frame along its trail; letting go inside
    // the trail stops it.
    @Test
    public void d_holds() throws Exception
    {
        int lane = Phone.hitNote(1, true);
        int held = 0;
        for (int f = 0; f < 6 && held < 2; f++)
        {
            int score = GameScreen.levelScore;
            Phone.frames(1);
            if (GameScreen.hitTiming[lane] == -1)
            {
                assertEquals(5, GameScreen.trailState[lane]);
                assertEquals(score + 2, GameScreen.levelScore);
                held++;
            }
        }
        assertEquals("held", 2, held);
        Phone.start().keyReleased(Phone.LANE_KEYS[lane]);
        Phone.frames(2);
        assertEquals("let go", 6, GameScreen.trailState[lane]);
    }

    // Combo: texts at 10, 25, 50 and 100, the best kept; a miss ends it unless locked (13131).
    // Multiplier: combo / 8 + 1, at most 5.
    @Test
    public void e_comboAndMultiplier() throws Exception
    {
        freeze();
        GameScreen.currentCombo = 0;
        GameScreen.bestCombo = 0;
        int[][] milestones = {{10, 22, 23}, {25, 24, 25}, {50, 26, 26}, {100, 27, 28}};
        for (int[] m : milestones)
        {
            while (GameScreen.currentCombo < m[0])
            {
                Phone.call("countHit", 1);
            }
            assertTrue("text at " + m[0], GameScreen.comboTextId == m[1] || GameScreen.comboTextId == m[2]);
            assertEquals(1800, GameScreen.messageTimeLeft);
        }
        assertEquals("best", 100, GameScreen.bestCombo);
        GameScreen.ignoreMisses = true;
        Phone.call("updateCombo", false, -1);
        assertEquals("locked", 100, GameScreen.currentCombo);
        GameScreen.ignoreMisses = false;
        Phone.call("updateCombo", false, -1);
        assertEquals(0, GameScreen.currentCombo);
        GameScreen.ignoreMisses = true;
        GameScreen.currentCombo = 16;
        thaw();
        Phone.frames(2);
        assertEquals(3, GameScreen.comboMultiplier);
        GameScreen.currentCombo = 60;
        Phone.frames(2);
        assertEquals(5, GameScreen.comboMultiplier);
        GameScreen.ignoreMisses = false;
    }

    // The crowd meter (1024 = full; Normal): a hit adds 1 + 4 x (1 - meter) points, a miss takes
    // 2 + 4 x meter, 10 % more per miss before it in a row; in the fever gains x1.5, losses
    // halved. Meter levels (the combo bonus) from 40 % and 75 %.
    @Test
    public void f_satisfaction() throws Exception
    {
        freeze();
        GameScreen.missStreak = 0;
        meter(50, true, 542);
        meter(50, false, 472);
        meter(-1, false, 429);
        GameScreen.feverActive = true;
        meter(50, true, 558);
        GameScreen.missStreak = 0;
        meter(50, false, 492);
        GameScreen.feverActive = false;
        int[][] levels = {{36, 1}, {37, 2}, {72, 2}, {73, 3}};
        for (int[] l : levels)
        {
            GameScreen.satisfactionMeter = percent(l[0]);
            Phone.call("updateSatisfactionMeter", true);
            assertEquals("level from " + l[0] + " %", l[1], GameScreen.meterLevel);
        }
        thaw();
    }

    // Each second gold hit of a run, and the run's last, charges (hits in the run) x 10 % (config
    // 13), up to full; none in the fever. Key 0 on a full meter starts the fever (points x2) for
    // 10 s, draining the meter.
    @Test
    public void g_bonusChargeAndFever() throws Exception
    {
        for (int i = 0; i < 25 && GameScreen.bonusMeter == 0; i++)
        {
            Phone.hitNote(1, false);
        }
        assertEquals("two gold hits", 204, GameScreen.bonusMeter);
        freeze();
        GameScreen.bonusMeter = 0;
        int[][] charges = {{2, 204}, {4, 612}, {5, GameCanvas.fullScale}};
        for (int[] c : charges)
        {
            GameScreen.bonusStreak = c[0];
            Phone.call("chargeBonus");
            assertEquals(c[1], GameScreen.bonusMeter);
        }
        thaw();
        Phone.press(javax.microedition.lcdui.Canvas.KEY_NUM0);
        assertTrue("fever", GameScreen.feverActive);
        assertEquals(2, GameScreen.feverFactor);
        assertTrue(GameScreen.feverTimeLeft > 9000);
        freeze();
        int meter = GameScreen.bonusMeter;
        Phone.call("chargeBonus");
        assertEquals("no charge", meter, GameScreen.bonusMeter);
        GameScreen.feverTimeLeft = 100;
        thaw();
        Phone.frames(4);
        assertFalse("over", GameScreen.feverActive);
        assertEquals(1, GameScreen.feverFactor);
        assertEquals(0, GameScreen.bonusMeter);
        Phone.press(javax.microedition.lcdui.Canvas.KEY_NUM0);
        assertFalse("not full", GameScreen.feverActive);
    }

    // Each code: five digits, then '*'; another number does nothing. Typed with the frames
    // stopped, so the digits are not lane presses, but for 33333, which acts in play.
    @Test
    public void h_cheatCodes() throws Exception
    {
        freeze();
        Phone.enterCode("12345");
        assertEquals(12345, GameScreen.cheatCode);
        Phone.enterCode("13131");
        assertTrue("combo lock", GameScreen.ignoreMisses);
        GameScreen.satisfactionMeter = percent(60);
        thaw();
        Phone.enterCode("33333");
        Phone.frames(2);
        assertEquals("to the next level", percent(76), GameScreen.satisfactionMeter);
        freeze();
        Phone.enterCode("31313");
        assertFalse(GameScreen.ignoreMisses);
        Phone.enterCode("37373");
        Phone.enterCode("39393");
        Phone.enterCode("99999");
        Phone.enterCode("19191");
        // Debug stats, two flags nothing reads, the fever.
        assertTrue(GameScreen.showDebugStats && GameScreen.levelCleared && GameScreen.soundEnabled && GameScreen.feverActive);
        Phone.enterCode("37373");
        assertFalse(GameScreen.showDebugStats);
        Phone.enterCode("79797");
        assertTrue("all open", GameScreen.allLevelsOpen && GameScreen.stageBestRanks[18] == 1 && GameScreen.stageBestRanks[19] == 0);
        Phone.enterCode("99779");
        assertEquals("failed", 21, GameScreen.endMessageId);
        assertEquals(4, GameScreen.playPhase);
        thaw();
        // The results ask to try again: yes plays the song anew.
        toResults();
        assertTrue(Phone.startLevel());
        freeze();
        Phone.enterCode("77997");
        GameScreen.fpsMode = 0;
        Phone.frames(2);
        assertEquals("won", GameScreen.noteCount, GameScreen.notesHit);
        assertEquals(30, GameScreen.endMessageId);
        assertTrue(GameScreen.levelScore >= 10000);
    }

    // Rank from the share of notes hit: 90 % 4, 80 % 3, 50 % 2, 30 % 1, less 0; a failed song
    // keeps no score.
    @Test
    public void i_rank() throws Exception
    {
        toResults();
        assertEquals(4, GameScreen.resultRank);
        GameCanvas.gameState = 9;
        Phone.frames(2);
        GameScreen.noteCount = 100;
        int[][] ranks = {{90, 4}, {89, 3}, {80, 3}, {79, 2}, {50, 2}, {49, 1}, {30, 1}, {29, 0}};
        for (int[] r : ranks)
        {
            GameScreen.notesHit = r[0];
            Phone.call("setMenu", 3);
            assertEquals(r[0] + " %", r[1], GameScreen.resultRank);
        }
        GameScreen.failTime = 1000L;
        Phone.call("setMenu", 3);
        assertEquals(0, GameScreen.levelScore);
        GameCanvas.gameState = 6;
    }
}
