import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * 旧的回忆 without a save starts a new game; with one, the saved game comes back.
 */
public class ContinueTest extends GameHarness
{
    @Test
    public void continueStartsAnewWithoutSaveAndRestoresASave() throws Exception
    {
        press(DOWN, FIRE);
        waitFor("showPagedText");
        assertTrue(inStack("startNewGame"));
        skipTextUntil("runGameLoop");
        command(0);
        skipTextUntil("runGameLoop");
        press(FIRE);
        skipTextUntil("runGameLoop");
        press(RIGHT, RIGHT, FIRE);
        waitFor("runChoiceBox");
        press(RIGHT, FIRE);
        skipTextUntil("runChoiceBox");
        press(SOFT_RIGHT);
        waitFor("runGameLoop");
        press(SOFT_LEFT);
        waitFor("showSaveMenu");
        press(FIRE);
        Vector items = (Vector) screen.inventory.clone();
        int[] values = (int[]) GameScreen.variables.clone();
        press(UP, FIRE);
        waitFor("runTitleMenu");
        // What the save must bring back is wiped here, as a new start of the phone would.
        Arrays.fill(GameScreen.variables, 0);
        GameScreen.currentSlot = 0;
        press(DOWN, FIRE);
        waitFor("runGameLoop");
        assertEquals(1, GameScreen.currentSlot);
        assertEquals(items, screen.inventory);
        for (int i = 200; i < 204; i++)
        {
            assertEquals(values[i], GameScreen.variables[i]);
        }
        for (int i = 20; i < 30; i++)
        {
            assertEquals(values[i], GameScreen.variables[i]);
        }
        assertEquals(3, GameScreen.variables[202]);
        quitToTitle();
    }
}
