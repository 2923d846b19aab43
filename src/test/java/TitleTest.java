import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The title menu, the help it opens, and pausing. Each test starts and ends at
 * the title with its first entry selected.
 */
public class TitleTest extends GameHarness
{
    @Test
    public void titleMenuWrapsBothWaysAndPicks() throws Exception
    {
        // Up from 新的游戏 wraps to 离开游戏, down wraps back; two more downs reach 游戏帮助.
        press(UP, DOWN, DOWN, DOWN, FIRE);
        waitFor("showHelp");
        press(SOFT_RIGHT);
        waitFor("runTitleMenu");
        press(UP, UP, FIRE);
        waitFor("showPagedText");
        assertTrue(inStack("startNewGame"));
        skipTextUntil("runGameLoop");
        quitToTitle();
    }

    @Test
    public void helpScrollsOneLineATapAndGoesBack() throws Exception
    {
        press(DOWN, DOWN, FIRE);
        waitFor("showHelp");
        // The up arrow is grey at the top and the down arrow red while there is more below.
        assertTrue(pixels(0xc0c0c0, 51, 123, 8, 1) > 0);
        assertTrue(pixels(0xff0000, 68, 118, 8, 1) > 0);
        press(DOWN);
        assertTrue(pixels(0xff0000, 51, 123, 8, 1) > 0);
        for (int i = 6; i < GameText.helpLines.length; i++)
        {
            press(DOWN);
        }
        assertTrue(pixels(0xc0c0c0, 68, 118, 8, 1) > 0);
        for (int i = 6; i < GameText.helpLines.length; i++)
        {
            press(UP);
        }
        assertTrue(pixels(0xc0c0c0, 51, 123, 8, 1) > 0);
        press(FIRE);
        assertShowing("showHelp");
        press(SOFT_RIGHT);
        waitFor("runTitleMenu");
        press(UP, UP);
    }

    @Test
    public void pauseParksTheGameAndClearsInput() throws Exception
    {
        press(DOWN);
        screen.hideNotify();
        assertFalse(GameScreen.downPressed);
        // The thread parks at its next frame.
        Thread.sleep(200);
        press(FIRE);
        Thread.sleep(500);
        // Parked: the press is still waiting and the menu did not take it.
        assertTrue(GameScreen.firePressed);
        assertShowing("runTitleMenu");
        screen.showNotify();
        assertFalse(GameScreen.firePressed);
        press(DOWN, FIRE);
        // 游戏帮助 shows, so the selection moved twice: once before the pause, once after.
        waitFor("showHelp");
        press(SOFT_RIGHT);
        waitFor("runTitleMenu");
        press(UP, UP);
        assertEquals(0, GameScreen.variables[0]);
    }
}
