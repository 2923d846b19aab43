import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A fight won with an item used on the way, one escaped, and one lost to game over.
 */
public class FightTest extends GameHarness
{
    @Test
    public void fightsAreWonEscapedAndLost() throws Exception
    {
        newGame();
        command(0);
        skipTextUntil("runGameLoop");
        // The weak foe: each attack takes 20 of its 40, and it strikes back for 5.
        press(RIGHT, FIRE);
        waitFor("runMessageBox");
        press(DOWN, FIRE);
        waitFor("chooseFightAction");
        press(FIRE);
        waitFor("chooseFightAction");
        assertEquals(20, GameScreen.remaining);
        assertEquals(95, GameScreen.variables[200]);
        // An item: the pill heals to the cap of 100, then the foe strikes again.
        press(RIGHT, FIRE);
        waitFor("runChoiceBox");
        press(FIRE);
        skipTextUntil("chooseFightAction");
        assertFalse(holds(1));
        assertEquals(95, GameScreen.variables[200]);
        press(FIRE);
        skipTextUntil("runGameLoop");
        assertEquals(8, GameScreen.variables[2]);
        assertTrue(holds(9));

        // Escape from the weak foe; a failed try shows a text and the foe strikes.
        GameScreen.variables[2] = 0;
        press(FIRE);
        waitFor("runMessageBox");
        press(DOWN, FIRE);
        for (int i = 0; i < 30 && GameScreen.variables[2] == 0; i++)
        {
            waitFor("chooseFightAction");
            press(RIGHT, RIGHT, FIRE);
            waitFor("showPagedText");
            press(FIRE);
        }
        skipTextUntil("runGameLoop");
        assertEquals(6, GameScreen.variables[2]);

        // The strong foe beats an unequipped player: game over, back to the title.
        press(FIRE);
        waitFor("runMessageBox");
        press(DOWN, DOWN, FIRE);
        waitFor("chooseFightAction");
        for (int i = 0; i < 50 && inStack("enterScene"); i++)
        {
            if (showing(gameThread).equals("chooseFightAction"))
            {
                press(FIRE);
            }
            Thread.sleep(100);
        }
        skipTextUntil("runTitleMenu");
        assertEquals(7, GameScreen.variables[2]);
        assertEquals(0, GameScreen.variables[200]);
    }
}
