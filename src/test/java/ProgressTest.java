import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The rules the menus and progress rest on: menu navigation and hidden items, unlocking and the
 * story chapters, the save record's layout and its reload, achievements and rank. Each test starts
 * from the main menu with no progress; progress is set directly where playing every level would
 * only take time.
 */
public class ProgressTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.bootToMainMenu(false);
    }

    @Before
    public void mainMenuNoProgress() throws Exception
    {
        assertTrue(Phone.pressUntil(Phone.RIGHT_SOFT, () -> GameScreen.currentMenu == 0, 4));
        Phone.frames(8);
        Arrays.fill(GameScreen.stageBestRanks, 0);
        GameScreen.allLevelsOpen = false;
        GameScreen.storyChapter = 0;
    }

    // A hidden main-menu item (as "more games" is without the promotion) is skipped both ways
    // and takes no row; list menus stop at their ends, other menus wrap; the back key is ignored
    // on a root menu, and the free-play character choice goes back to the variant menu.
    @Test
    public void menuNavigation() throws Exception
    {
        int[] main = ((int[][]) Phone.field("menuTable"))[0];
        main[4 + 3 * 2] = -1;
        try
        {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            assertEquals("hidden item skipped", 4, GameScreen.selectedItem);
            Phone.press(Phone.UP);
            assertEquals(2, GameScreen.selectedItem);
            Phone.pressUntil(Phone.DOWN, () -> GameScreen.selectedItem == 5, 3);
            assertEquals("five shown rows, no scroll", 0, GameScreen.topItem);
        }
        finally
        {
            main[4 + 3 * 2] = 26;
        }
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        assertEquals("the sixth shown row scrolls", 1, GameScreen.topItem);
        Phone.pressUntil(Phone.UP, () -> GameScreen.selectedItem == 0, 8);
        Phone.press(Phone.UP);
        assertEquals("stops at the top", 0, GameScreen.selectedItem);
        assertEquals(0, GameScreen.topItem);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frames(4);
        assertEquals("root menu", 0, GameScreen.currentMenu);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("variant", Phone.waitMenu(8));
        Phone.press(Phone.FIRE);
        assertTrue("character", Phone.waitMenu(1));
        Phone.press(Phone.LEFT);
        assertEquals("wraps", 1, GameScreen.selectedItem);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("back to the variant", Phone.waitMenu(8));
    }

    // The highest selectable level is the one after the highest level won (at least 1, then 2,
    // at most 19, all with cheat 79797); story pack p is reached with level 2p, and reaching
    // the pack after the last chapter seen shows the next chapter once (chapter 10 for the last
    // pack).
    @Test
    public void unlockingAndChapters() throws Exception
    {
        int[][] cases = {{-1, 1}, {0, 2}, {1, 2}, {2, 3}, {5, 6}, {19, 19}};
        for (int[] c : cases)
        {
            Arrays.fill(GameScreen.stageBestRanks, 0);
            if (c[0] >= 0)
            {
                GameScreen.stageBestRanks[c[0]] = 40;
            }
            Phone.call("computeMaxSelectable");
            assertEquals("highest won " + c[0], c[1], GameScreen.maxSelectable);
        }
        Arrays.fill(GameScreen.stageBestRanks, 0);
        Phone.enterCode("79797");
        Phone.call("computeMaxSelectable");
        assertEquals(19, GameScreen.maxSelectable);
        GameScreen.allLevelsOpen = false;
        Arrays.fill(GameScreen.stageBestRanks, 0);

        Arrays.fill(GameScreen.stageBestRanks, 0, 4, 100);
        GameScreen.storyChapter = 2;
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMenu(1));
        Phone.press(Phone.FIRE);
        assertTrue("chapter 3", Phone.waitMenu(13));
        assertEquals(3, GameScreen.storyChapter);
        assertEquals(349, GameScreen.storyPage);
        assertTrue(Phone.pressUntil(Phone.FIRE, () -> GameScreen.currentMenu == 2, 10));
        assertTrue(Phone.waitMenu(2));
        assertEquals("first level of pack 3", 4, GameScreen.currentLevel);
        Phone.press(Phone.DOWN);
        assertEquals("level 5 still locked", 4, GameScreen.currentLevel);
        Phone.press(Phone.UP);
        assertEquals("back into pack 2", 3, GameScreen.currentLevel);
        assertEquals(1, GameScreen.currentPack);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitMenu(1));
        Phone.press(Phone.FIRE);
        assertTrue("chapter seen: no chapter again", Phone.waitMenu(2));

        Arrays.fill(GameScreen.stageBestRanks, 0, 18, 100);
        GameScreen.storyChapter = 9;
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitMenu(1));
        Phone.press(Phone.FIRE);
        assertTrue("chapter 10, the last one packs give", Phone.waitMenu(13));
        assertEquals(10, GameScreen.storyChapter);
        assertEquals(386, GameScreen.storyPage);
    }

    // The record: version 101, options, little-endian ints for the totals and the story points,
    // one byte per story score and per free-play rank, the chapter, then the free-play scores;
    // reading it back restores them, and another version is erased.
    @Test
    public void saveRecordAndReload() throws Exception
    {
        for (int i = 0; i < 20; i++)
        {
            GameScreen.stageBestRanks[i] = i < 7 ? 10 + i : 0;
            GameScreen.stageBestScores[i] = 0x10000 * i + 300;
        }
        for (int j = 0; j < 14; j++)
        {
            GameScreen.bestRanks[j] = 5 * j;
            GameScreen.bestScores[j] = 0x01000000 + j;
        }
        GameScreen.overallScore = 0x12345678;
        GameScreen.achievementBits = 0x241;
        GameScreen.newAchievementBits = 0x40;
        GameScreen.storyChapter = 4;
        GameScreen.reachedPack = 3;
        Phone.call("saveData");
        byte[] record = GameCanvas.loadRecord("DJ_LEGENDS");
        assertEquals(217, record.length);
        assertEquals(101, record[0]);
        assertEquals("first unplayed level of the last pack", 7, record[3]);
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12, 0x41, 0x02, 0, 0, 0x40, 0, 0, 0}, Arrays.copyOfRange(record, 5, 17));
        assertEquals(16, record[17 + 6]);
        assertArrayEquals(new byte[] {44, 1, 5, 0}, Arrays.copyOfRange(record, 37 + 4 * 5, 37 + 4 * 6));
        assertEquals(65, record[117 + 13]);
        assertEquals(4, record[131]);
        assertArrayEquals(new byte[] {13, 0, 0, 1}, Arrays.copyOfRange(record, 132 + 4 * 13, 132 + 4 * 14));

        int[] seen = GameScreen.stageBestRanks.clone();
        int[] times = GameScreen.stageBestScores.clone();
        int[] ranks = GameScreen.bestRanks.clone();
        int[] scores = GameScreen.bestScores.clone();
        Arrays.fill(GameScreen.stageBestRanks, 0);
        Arrays.fill(GameScreen.stageBestScores, 0);
        Arrays.fill(GameScreen.bestRanks, 0);
        Arrays.fill(GameScreen.bestScores, 0);
        GameScreen.overallScore = 0;
        GameScreen.achievementBits = 0;
        GameScreen.newAchievementBits = 0;
        GameScreen.storyChapter = 0;
        GameScreen.hasSavedProgress = false;
        Phone.call("loadSaveData");
        assertArrayEquals(seen, GameScreen.stageBestRanks);
        assertArrayEquals(times, GameScreen.stageBestScores);
        assertArrayEquals(ranks, GameScreen.bestRanks);
        assertArrayEquals(scores, GameScreen.bestScores);
        assertEquals(0x12345678, GameScreen.overallScore);
        assertEquals(0x241, GameScreen.achievementBits);
        assertEquals(0x40, GameScreen.newAchievementBits);
        assertEquals(4, GameScreen.storyChapter);
        assertEquals(7, GameScreen.currentLevel);
        assertEquals(3, GameScreen.currentPack);
        // The main menu's story item then reads "Continue 35%" (texts 4 and 5, label in drawList).
        assertTrue(GameScreen.hasSavedProgress);
        assertEquals("7 of 20 levels", 35, GameScreen.completionPercent);
        assertEquals("Continue", GameCanvas.getText(4));
        assertEquals("Story mode", GameCanvas.getText(5));

        record[0] = 100;
        GameCanvas.saveRecord("DJ_LEGENDS", record);
        Phone.call("loadSaveData");
        assertFalse("other version erased", GameScreen.hasSavedProgress);
        assertEquals(0, GameScreen.stageBestRanks[0]);
        assertEquals(0, GameScreen.achievementBits);
        assertEquals(101, GameCanvas.loadRecord("DJ_LEGENDS")[0]);
    }

    // Scores above 8,000 / 12,000 / 15,000 on normal and 15,000 / 18,000 / 22,000 on hard, story
    // stage 5 and the last stage done, all 20 levels played and all at 80% or more each give
    // their badge once, marked new.
    @Test
    public void achievements() throws Exception
    {
        GameScreen.achievementBits = 0;
        GameScreen.newAchievementBits = 0;
        GameScreen.currentLevel = 0;
        int[][] cases = {{0, 8000, 0}, {0, 8001, 1}, {0, 15001, 7}, {1, 15000, 7}, {1, 22001, 63}, {2, 99999, 63}};
        for (int[] c : cases)
        {
            GameScreen.configIndex = c[0];
            GameScreen.levelScore = c[1];
            boolean fresh = (Boolean) Phone.call("checkAchievements");
            assertEquals(c[0] + "/" + c[1], c[2], GameScreen.achievementBits);
            assertEquals(c[0] == 0 && c[1] != 8000 || c[0] == 1 && c[1] != 15000, fresh);
        }
        assertEquals("new ones marked", 63, GameScreen.newAchievementBits);
        GameScreen.levelScore = 0;
        GameScreen.currentLevel = 8;
        Phone.call("checkAchievements");
        assertEquals(63, GameScreen.achievementBits);
        GameScreen.currentLevel = 9;
        Phone.call("checkAchievements");
        assertEquals("stage 5", 63 | 64, GameScreen.achievementBits);
        GameScreen.currentLevel = 19;
        Arrays.fill(GameScreen.stageBestRanks, 79);
        Phone.call("checkAchievements");
        assertEquals("last stage, every level", 511, GameScreen.achievementBits);
        Arrays.fill(GameScreen.stageBestRanks, 80);
        assertTrue((Boolean) Phone.call("checkAchievements"));
        assertEquals("all at 80%", 1023, GameScreen.achievementBits);
        assertFalse((Boolean) Phone.call("checkAchievements"));
    }

    // The results rank from the share of notes hit (90, 80, 50, 30%), and the stars shown for a
    // level's best (90, 80, 50, 30%, any).
    @Test
    public void rank() throws Exception
    {
        int[][] ranks = {{45, 50, 4}, {44, 50, 3}, {8, 10, 3}, {79, 100, 2}, {1, 2, 2}, {49, 100, 1}, {3, 10, 1}, {29, 100, 0}};
        GameScreen.failTime = -1L;
        for (int[] c : ranks)
        {
            GameScreen.notesHit = c[0];
            GameScreen.noteCount = c[1];
            Phone.call("setMenu", 3);
            assertEquals(c[0] + " of " + c[1], c[2], GameScreen.resultRank);
        }
        Phone.call("setMenu", 0);
        int[][] stars = {{100, 5}, {90, 5}, {89, 4}, {80, 4}, {50, 3}, {30, 2}, {29, 1}, {1, 1}, {0, 0}};
        for (int[] c : stars)
        {
            assertEquals(c[0] + "%", c[1], Phone.call("ratingFromPercent", c[0]));
        }
    }
}
