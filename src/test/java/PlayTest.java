import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * Music, play, cheat codes and pause, played with keys, sound on. The tests share one game and run in name
 * order, each going on from where the one before left it; the pause test ends with the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.bootToMainMenu(true);
    }

    private static void waitPhase(int phase) throws Exception
    {
        for (int i = 0; i < 60 && GameScreen.playPhase != phase; i++)
        {
            Phone.frames(1);
        }
        assertEquals("phase", phase, GameScreen.playPhase);
    }

    // Opens the pause menu and confirms its row; rows 1, 4, 5 and 6 ask their question first.
    private static void pauseRow(int row) throws Exception
    {
        if (GameScreen.playPhase != 3)
        {
            Phone.press(Phone.LEFT_SOFT);
        }
        assertTrue(Phone.pressUntil(Phone.DOWN, () -> GameScreen.selectedRow == row, 6));
        Phone.press(Phone.FIRE);
        Phone.frames(16);
    }

    // Answers the open question: yes (left, fire) or no (fire).
    private static void answer(boolean yes) throws Exception
    {
        assertEquals("asks", 2, GameScreen.questionState);
        if (yes)
        {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
    }

    // The menu track, stopped while hidden and resumed after; a free-play preview; the
    // level's track, released on pause, played on resume; the menu track after the level.
    @Test
    public void a_music() throws Exception
    {
        assertEquals("menu track", 0, Phone.field("currentMusic"));
        Phone.start().hideNotify();
        Phone.frames(2);
        Player player = (Player) Phone.field("player");
        assertEquals("stopped", Player.PREFETCHED, player.getState());
        Phone.start().showNotify();
        Phone.frames(50);
        assertEquals("resumed", Player.STARTED, player.getState());
        // Free play, Normal, first character, second song (track 1): its preview after 3 s.
        Phone.press(Phone.DOWN);
        assertTrue(Phone.pressUntil(Phone.FIRE, () -> GameScreen.currentMenu == 7, 12));
        Phone.frames(25);
        Phone.press(Phone.DOWN);
        Phone.frames(70);
        assertEquals(1, GameScreen.freePlaySong);
        assertEquals("preview", 1, Phone.field("currentMusic"));
        assertTrue(Phone.startLevel());
        Phone.frames(2);
        assertEquals("level track", 1, Phone.field("currentMusic"));
        Phone.press(Phone.LEFT_SOFT);
        assertNull(Phone.field("player"));
        assertEquals("to resume", 1, Phone.field("pausedMusic"));
        pauseRow(0);
        waitPhase(2);
        assertEquals(1, Phone.field("currentMusic"));
        pauseRow(5);
        answer(true);
        assertTrue(Phone.waitState(6, 5000));
        Phone.frames(5);
        assertEquals(0, GameScreen.currentMenu);
        assertEquals("menu track", 0, Phone.field("currentMusic"));
    }

    // A story level with the second character: loading screen and tip, countdown, notes
    // hit on time, the end of the song and the results with their rank.
    @Test
    public void b_playLevel() throws Exception
    {
        assertTrue(Phone.pressUntil(Phone.FIRE, () -> GameScreen.currentMenu == 1, 12));
        Phone.frames(10);
        Phone.press(Phone.RIGHT);
        assertTrue("loading", Phone.pressUntil(Phone.FIRE, () -> GameCanvas.gameState == 7, 30));
        assertNotNull("tip", GameScreen.tipText);
        assertEquals("character", 1, GameScreen.storyCharacter);
        assertTrue("press 5", Phone.pressUntil(Phone.FIRE, () -> GameCanvas.gameState == 8, 60));
        assertTrue("countdown", GameScreen.playPhase == 1 && GameScreen.songPosition < 0);
        // actorEffects[1] is 6: the character's stage effects.
        assertEquals(1, GameScreen.effectSpriteA.animation);
        waitPhase(2);
        for (int i = 0; i < 5; i++)
        {
            Phone.hitNote(1, false);
        }
        assertEquals("on time", 5, GameScreen.onTimeHits);
        assertEquals("no miss", 0, GameScreen.missCount);
        assertEquals("combo", 5, GameScreen.currentCombo);
        assertTrue("score", GameScreen.levelScore > 0);
        Phone.enterCode("77997");
        waitPhase(4);
        assertEquals("song complete", 30, GameScreen.endMessageId);
        int score = GameScreen.levelScore;
        assertTrue("results", Phone.pressUntil(Phone.FIRE, () -> GameScreen.currentMenu == 3, 10));
        assertEquals("rank", 4, GameScreen.resultRank);
        assertEquals("kept", 100, GameScreen.stageBestRanks[GameScreen.currentLevel]);
        assertEquals(score, GameScreen.stageBestScores[GameScreen.currentLevel]);
    }

    // Five digits and the submit key; 19191 starts the fever.
    @Test
    public void c_cheatCode() throws Exception
    {
        assertTrue(Phone.startLevel());
        Phone.enterCode("19191");
        assertTrue("fever", GameScreen.feverActive);
        assertEquals(2, GameScreen.feverFactor);
    }

    // Pause by hiding and by the left soft key; resume, help, sound, retry, song list,
    // main menu and exit, each with its question.
    @Test
    public void d_pause() throws Exception
    {
        Phone.start().hideNotify();
        Phone.frames(2);
        Phone.start().showNotify();
        Phone.frames(5);
        assertEquals("paused", 3, GameScreen.playPhase);
        pauseRow(0);
        waitPhase(2);
        pauseRow(2);
        assertEquals("help", 1, GameScreen.actionMode);
        Phone.press(Phone.RIGHT);
        assertEquals("page", 1, GameScreen.helpPage);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameScreen.actionMode);
        pauseRow(3);
        assertFalse("sound off", GameScreen.soundOn);
        pauseRow(3);
        assertTrue(GameScreen.soundOn);
        pauseRow(1);
        answer(false);
        assertEquals("no", 0, GameScreen.actionMode);
        pauseRow(1);
        answer(true);
        assertEquals("retry", 1, GameScreen.playPhase);
        waitPhase(2);
        pauseRow(4);
        answer(true);
        assertTrue(Phone.waitState(6, 5000));
        assertEquals("song list", 2, GameScreen.currentMenu);
        assertTrue(Phone.startLevel());
        // Main menu, "yes": see a_music.
        pauseRow(5);
        answer(false);
        assertEquals("stays", 8, GameCanvas.gameState);
        pauseRow(6);
        answer(false);
        pauseRow(6);
        Phone.press(Phone.LEFT);
        GameCanvas.saveRecord("DJ_LEGENDS", new byte[] {0});
        // Pressed without waiting for frames: the frame loop stops once the game has quit.
        Phone.start().keyPressed(Phone.FIRE);
        assertTrue("quit", Phone.waitState(-1, 2000));
        assertEquals("saved", 101, GameCanvas.loadRecord("DJ_LEGENDS")[0]);
    }
}
