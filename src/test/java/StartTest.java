/*
 * Drives the game from launch to the main menu, pressing a key at each prompt and asserting that
 * the expected screen is reached before the next press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    // Splash, sound prompt, menu loading, title screen, main menu.
    @Test
    public void startReachesMainMenu() throws Exception
    {
        Phone.start();
        assertTrue("sound prompt", Phone.waitState(12, 15000));
        // The right soft key answers no to the sound prompt, which is why sound is expected to be
        // off once the title screen shows.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("title screen", Phone.waitState(10, 15000));
        assertTrue("music off after no", !GameScreen.soundOn);
        Phone.press(Phone.FIRE);
        assertTrue("menus", Phone.waitState(6, 5000));
        assertEquals("main menu", 0, GameScreen.currentMenu);
    }
}
