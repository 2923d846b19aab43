/*
 * Starts a new game and issues command 0 twice, checking the items each search adds, then that a
 * third adds nothing, and that an event later shows by itself. Each test returns to the title
 * through quitToTitle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Searching, and the event the first search sets off. Each test starts and ends at the title.
 */
public class SearchTest extends GameHarness
{
    @Test
    public void searchesFindItemsThenNothingIsLeft() throws Exception
    {
        newGame();
        command(0);
        skipTextUntil("runGameLoop");
        assertTrue(holds(6) && holds(1) && holds(2));
        // Variable 6 is 1 after the first search; the second test sees it back at 0 once the event
        // shows.
        assertEquals(1, GameScreen.variables[6]);
        press(FIRE);
        skipTextUntil("runGameLoop");
        assertTrue(holds(3) && holds(5));
        int held = screen.inventory.size();
        press(FIRE);
        waitFor("waitForInput");
        // With nothing left, only the status line appears, and the soft key returns to the loop.
        assertTrue(inStack("showStatusLine"));
        press(SOFT_RIGHT);
        waitFor("runGameLoop");
        assertEquals(held, screen.inventory.size());
        quitToTitle();
    }

    @Test
    public void eventShowsByItselfSecondsAfterTheFirstSearch() throws Exception
    {
        newGame();
        command(0);
        skipTextUntil("runGameLoop");
        Thread.sleep(1000);
        // A second after the search the loop still shows, so the event is delayed.
        assertShowing("runGameLoop");
        long end = System.currentTimeMillis() + 10000;
        while (!showing(gameThread).equals("showPagedText") && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        // pollPlayerScript on the stack shows the loop's script poll raised the text, with no key
        // pressed.
        assertTrue(inStack("pollPlayerScript"));
        assertEquals(0, GameScreen.variables[6]);
        skipTextUntil("runGameLoop");
        quitToTitle();
    }
}
