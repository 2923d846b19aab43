/*
 * Drives the act command through the headless game. The first test opens the act box and checks
 * its four entries and descriptions, backs out, then asks twice to see item 7 arrive and variable
 * 27 become 1. The second test shows an item from the box and checks that both the choice list and
 * the script's text run inside chooseFromList, then backs out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The act box and showing an item from it. Each test starts and ends at the title.
 */
public class ActTest extends GameHarness
{
    @Test
    public void actBoxOffersChoicesAskingGivesTheClueOnce() throws Exception
    {
        newGame();
        command(1);
        waitFor("runMessageBox");
        assertEquals(4, screen.messageBoxes[0].items.size());
        assertEquals(4, screen.messageBoxes[0].descriptions.size());
        press(SOFT_RIGHT);
        waitFor("runGameLoop");
        // Backing out of the act box leaves 255 in variable 0.
        assertEquals(255, GameScreen.variables[0]);
        press(FIRE);
        waitFor("runMessageBox");
        press(FIRE);
        skipTextUntil("runGameLoop");
        assertTrue(holds(7));
        press(FIRE);
        waitFor("runMessageBox");
        press(FIRE);
        skipTextUntil("runGameLoop");
        assertEquals(1, GameScreen.variables[27]);
        quitToTitle();
    }

    @Test
    public void showingAnItemLetsThePlayerScriptAnswer() throws Exception
    {
        newGame();
        command(1);
        waitFor("runMessageBox");
        press(DOWN, DOWN, DOWN, FIRE);
        waitFor("runChoiceBox");
        // The item list is opened by the script's list opcode, not by the game loop.
        assertTrue(inStack("chooseFromList"));
        press(FIRE);
        waitFor("showPagedText");
        assertTrue(inStack("chooseFromList"));
        assertEquals(4, GameScreen.variables[0]);
        skipTextUntil("runGameLoop");
        press(FIRE);
        waitFor("runMessageBox");
        press(DOWN, DOWN, DOWN, FIRE);
        waitFor("runChoiceBox");
        press(SOFT_RIGHT);
        waitFor("runGameLoop");
        assertEquals(255, GameScreen.variables[0]);
        quitToTitle();
    }
}
