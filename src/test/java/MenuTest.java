import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * One test for each part of the menus and of progress, played with keys from the
 * main menu. The tests share one game and run in name order: the story and free play wins come
 * before the achievements and the saved record they show, the erase of the record after them,
 * and the exit, which ends the game, last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.bootToMainMenu(false);
    }

    private static void toMainMenu() throws Exception
    {
        assertTrue("main menu", Phone.pressUntil(Phone.RIGHT_SOFT, () -> GameScreen.currentMenu == 0, 4));
    }

    // Moves the main-menu cursor to an item and opens it.
    private static void open(int item, int menu) throws Exception
    {
        toMainMenu();
        assertTrue(Phone.pressUntil(Phone.DOWN, () -> GameScreen.selectedItem == item, 8));
        Phone.press(Phone.FIRE);
        assertTrue("menu " + menu, Phone.waitMenu(menu));
    }

    // Loads the chosen level, starts it, wins it with cheat 77997 and skips the end waits; gives
    // the animation of the character's stage effects seen in the level.
    private static int winLevel() throws Exception
    {
        assertTrue("level started", Phone.startLevel());
        int effects = GameScreen.effectSpriteA.animation;
        Phone.enterCode("77997");
        assertTrue("song won", Phone.pressUntil(Phone.FIRE, () -> GameCanvas.gameState != 8, 60));
        assertTrue("results", Phone.waitMenu(3));
        assertEquals("not failed", -1L, GameScreen.failTime);
        return effects;
    }

    private static int pages() throws Exception
    {
        int pages = 0;
        while (GameScreen.currentMenu == 13 && pages < 20)
        {
            Phone.press(Phone.FIRE);
            pages++;
        }
        return pages;
    }

    // The cursor moves over the eight items and stops at both ends; an item opens its
    // screen and the back key returns.
    @Test
    public void a_mainMenuMovesAndOpens() throws Exception
    {
        toMainMenu();
        for (int item = 1; item < 8; item++)
        {
            Phone.press(Phone.DOWN);
            assertEquals(item, GameScreen.selectedItem);
        }
        Phone.press(Phone.DOWN);
        assertEquals("stops at exit", 7, GameScreen.selectedItem);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(4, GameScreen.selectedItem);
        Phone.press(Phone.FIRE);
        assertTrue("options open", Phone.waitMenu(10));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("back", Phone.waitMenu(0));
    }

    // Character, chapter 1, level select with preview, a level won, the next level and
    // chapter 2 as pack 2 is reached.
    @Test
    public void b_storyMode() throws Exception
    {
        open(0, 1);
        Phone.press(Phone.RIGHT);
        assertEquals("second character", 1, GameScreen.selectedItem);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue("chapter 1", Phone.waitMenu(13));
        assertEquals(1, GameScreen.storyChapter);
        assertEquals("first page", 337, GameScreen.storyPage);
        assertEquals("six pages", 6, pages());
        assertTrue("level select", Phone.waitMenu(2));
        assertEquals(0, GameScreen.currentLevel);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameScreen.currentLevel);
        Phone.frames(70);
        assertEquals("preview of level 1's track", 1, Phone.field("previewTrack"));
        Phone.press(Phone.DOWN);
        assertEquals("level 2 still locked", 1, GameScreen.currentLevel);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        winLevel();
        assertEquals(100, GameScreen.stageBestRanks[0]);
        Phone.press(Phone.FIRE);
        assertTrue("new badge notice", Phone.waitMenu(6));
        Phone.press(Phone.FIRE);
        assertTrue("chapter 2", Phone.waitMenu(13));
        assertEquals(343, GameScreen.storyPage);
        pages();
        assertTrue(Phone.waitMenu(2));
        assertEquals("next level, in pack 2", 2, GameScreen.currentLevel);
        assertEquals(1, GameScreen.currentPack);
    }

    // Variant, character, song list with preview, stage, a song won, its results and back
    // to the song list.
    @Test
    public void c_freePlay() throws Exception
    {
        open(1, 8);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("character", Phone.waitMenu(1));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue("song list", Phone.waitMenu(7));
        assertEquals("hard", 1, GameScreen.freePlayDifficulty);
        assertEquals("the chosen character", 1, GameScreen.freePlayCharacter);
        Phone.frames(40);
        assertEquals("preview of song 0", 0, Phone.field("previewTrack"));
        Phone.press(Phone.DOWN);
        assertEquals(1, GameScreen.selectedItem);
        Phone.press(Phone.FIRE);
        assertTrue("stage choice", Phone.waitMenu(9));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        winLevel();
        assertTrue("best score kept", GameScreen.bestScores[1 * 2 + 1] >= 10000);
        assertEquals(100, GameScreen.bestRanks[1 * 2 + 1]);
        Phone.press(Phone.FIRE);
        assertTrue("back to the song list", Phone.waitMenu(7));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMenu(9));
        Phone.press(Phone.FIRE);
        // actorEffects[1] is 6: the second character's stage effects.
        assertEquals("the character kept for the next song", 1, winLevel());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitMenu(7));
    }

    // With every level open (cheat 79797) the last level won gives chapter 11, the ending
    // and the page after it, which opens the promotion.
    @Test
    public void d_storyEnding() throws Exception
    {
        toMainMenu();
        Phone.enterCode("79797");
        assertTrue(GameScreen.allLevelsOpen);
        open(0, 1);
        Phone.press(Phone.FIRE);
        assertTrue("level select", Phone.waitMenu(2));
        assertEquals("all open", 19, GameScreen.currentLevel);
        Phone.press(Phone.FIRE);
        winLevel();
        assertTrue("game finished", GameScreen.gameFinished);
        assertTrue(GameScreen.stageBestScores[19] >= 10000);
        Phone.press(Phone.FIRE);
        assertTrue("new badge notice", Phone.waitMenu(6));
        Phone.press(Phone.FIRE);
        assertTrue("chapter 11", Phone.waitMenu(13));
        assertEquals(11, GameScreen.storyChapter);
        pages();
        assertTrue("ending", Phone.waitMenu(14));
        Phone.frames(70);
        Phone.press(Phone.FIRE);
        assertTrue("page after the ending", Phone.waitMenu(15));
        Phone.press(Phone.FIRE);
        assertEquals("promotion", 13, GameCanvas.gameState);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(6, 5000));
        assertTrue(Phone.waitMenu(0));
    }

    // Ten badges; the one the story win earned (bit 0, the third badge) is drawn unlocked
    // (silver) and marked new until the screen is left; the fourth (bit 3) is locked (grey).
    @Test
    public void e_achievements() throws Exception
    {
        open(2, 5);
        assertEquals(1, GameScreen.achievementBits & 9);
        assertTrue("marked new", (GameScreen.newAchievementBits & 1) != 0);
        assertEquals("badge 2 unlocked", 0xD0D8E0, face(2));
        assertEquals("badge 3 locked", 0x606060, face(3));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(6, GameScreen.selectedItem);
        Phone.press(Phone.DOWN);
        assertEquals("two rows", 6, GameScreen.selectedItem);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitMenu(0));
        assertEquals("seen, no longer new", 0, GameScreen.newAchievementBits);
    }

    // The face colour of a badge in the top row, read from the screen once a frame has it.
    private static int face(int badge) throws Exception
    {
        int c = 0;
        for (int i = 0; i < 20; i++)
        {
            c = Phone.pixel(5 + badge * 23 + 3, 25 + 3);
            if (c == 0xD0D8E0 || c == 0x606060)
            {
                break;
            }
            Phone.frames(1);
        }
        return c;
    }

    // The record holds the progress; read back as after a restart it restores it, and the
    // main menu offers "Continue NN%".
    @Test
    public void f_saveAndContinue() throws Exception
    {
        toMainMenu();
        int[] seen = GameScreen.stageBestRanks.clone();
        int[] times = GameScreen.stageBestScores.clone();
        int[] scores = GameScreen.bestScores.clone();
        int bits = GameScreen.achievementBits;
        byte[] record = GameCanvas.loadRecord("DJ_LEGENDS");
        assertNotNull(record);
        assertEquals(101, record[0]);
        java.util.Arrays.fill(GameScreen.stageBestRanks, 0);
        java.util.Arrays.fill(GameScreen.stageBestScores, 0);
        java.util.Arrays.fill(GameScreen.bestScores, 0);
        GameScreen.achievementBits = 0;
        GameScreen.storyChapter = 0;
        GameScreen.hasSavedProgress = false;
        GameScreen.completionPercent = 0;
        Phone.call("loadSaveData");
        assertArrayEquals(seen, GameScreen.stageBestRanks);
        assertArrayEquals(times, GameScreen.stageBestScores);
        assertArrayEquals(scores, GameScreen.bestScores);
        assertEquals(bits, GameScreen.achievementBits);
        assertEquals(11, GameScreen.storyChapter);
        assertTrue(GameScreen.hasSavedProgress);
        assertEquals("every level played", 100, GameScreen.completionPercent);
        assertEquals("Continue", GameCanvas.getText(4));
    }

    // Sound on and off; the record erased after its question, then the item greyed out.
    @Test
    public void g_options() throws Exception
    {
        open(4, 10);
        boolean sound = GameScreen.soundOn;
        Phone.press(Phone.FIRE);
        assertEquals(!sound, GameScreen.soundOn);
        Phone.press(Phone.FIRE);
        assertEquals(sound, GameScreen.soundOn);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("question", 2, GameScreen.questionState);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("erased message", 1, GameScreen.questionState);
        byte[] record = GameCanvas.loadRecord("DJ_LEGENDS");
        for (int i = 0; i < 20; i++)
        {
            assertEquals(0, GameScreen.stageBestRanks[i]);
            assertEquals(0, record[17 + i]);
        }
        assertFalse(GameScreen.hasSavedProgress);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        assertEquals("erase item skipped", 0, GameScreen.selectedItem);
    }

    private static int[] screen() throws Exception
    {
        int[] rgb = new int[128 * 160];
        for (int i = 0; i < rgb.length; i++)
        {
            rgb[i] = Phone.pixel(i % 128, i / 128);
        }
        return rgb;
    }

    // The instructions open on their first page; seven pages, paged with left and right,
    // wrapping.
    @Test
    public void h_instructions() throws Exception
    {
        open(6, 11);
        int[] opened = screen();
        assertEquals(6, GameScreen.lastPage);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameScreen.helpPage);
        Phone.press(Phone.LEFT);
        Phone.frames(4);
        assertArrayEquals("the first page, drawn on opening", opened, screen());
        Phone.press(Phone.LEFT);
        assertEquals("wraps to the last page", 6, GameScreen.helpPage);
    }

    // The help and about pages, then the eight song-credit pages after them.
    @Test
    public void i_helpAndCredits() throws Exception
    {
        open(5, 12);
        int pages = GameScreen.pageCount;
        assertTrue(pages > 5);
        assertEquals(44, GameScreen.pageBreaks[0]);
        assertEquals(198, GameScreen.pageBreaks[pages]);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameScreen.selectedItem);
        assertTrue(Phone.pressUntil(Phone.RIGHT, () -> GameScreen.selectedItem == pages, 40));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        assertEquals("song credits", pages + 1, GameScreen.selectedItem);
        assertTrue(Phone.pressUntil(Phone.RIGHT, () -> GameScreen.selectedItem == pages + 7, 10));
        Phone.press(Phone.RIGHT);
        assertEquals("last credit page", pages + 7, GameScreen.selectedItem);
    }

    // The "more games" item opens the promotion stand-in, which returns to the menu.
    @Test
    public void j_moreGames() throws Exception
    {
        toMainMenu();
        assertTrue(Phone.pressUntil(Phone.DOWN, () -> GameScreen.selectedItem == 3, 4));
        Phone.press(Phone.FIRE);
        assertEquals(13, GameCanvas.gameState);
        assertEquals("More Games", Platform.openedArgument);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(6, 5000));
        assertTrue(Phone.waitMenu(0));
    }

    // Exit asks first; "no" stays, "yes" saves and ends the game.
    @Test
    public void z_exit() throws Exception
    {
        open(7, 0);
        assertEquals("question", 2, GameScreen.questionState);
        Phone.press(Phone.FIRE);
        assertEquals("no", 4, GameScreen.questionState);
        assertEquals(6, GameCanvas.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameScreen.questionState);
        Phone.press(Phone.LEFT);
        GameCanvas.saveRecord("DJ_LEGENDS", new byte[] {0});
        // Pressed without waiting for frames: the frame loop stops once the game has quit.
        Phone.start().keyPressed(Phone.FIRE);
        assertTrue("quit", Phone.waitState(-1, 2000));
        assertEquals("saved", 101, GameCanvas.loadRecord("DJ_LEGENDS")[0]);
    }
}
