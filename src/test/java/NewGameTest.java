import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The opening of a new game, the game screen and its status page. Each test starts and ends at the
 * title.
 */
public class NewGameTest extends GameHarness
{
    @Test
    public void newGameSetsValuesGivesItemSilentlyAndShowsTheOpening() throws Exception
    {
        press(FIRE);
        waitFor("showPagedText");
        // The first page is the opening's own (its SLOT ran before it), not a got-item notice.
        assertEquals(1, GameScreen.currentSlot);
        assertEquals(100, GameScreen.variables[200]);
        assertEquals(100, GameScreen.variables[201]);
        assertTrue(holds(4));
        assertEquals(1, GameScreen.variables[24]);
        assertEquals(1, field("autoShowMessages"));
        press(FIRE, FIRE);
        waitFor("showPagedText");
        assertNotNull(field("popupImage"));
        skipTextUntil("runGameLoop");
        quitToTitle();
    }

    @Test
    public void gameScreenShowsThePlaceAndChoosesIconsWithLeftAndRight() throws Exception
    {
        newGame();
        assertEquals("书房", GameScreen.labels[9]);
        assertNotNull(field("sceneImage"));
        assertTrue(pixels(0xff0000, 0, 16, 40, 14) > 0);
        // Left from icon 0 wraps to icon 3, the status page.
        press(LEFT, FIRE);
        waitFor("drawStatsPage");
        press(SOFT_RIGHT);
        waitFor("runGameLoop");
        // Right from icon 3 wraps to 0, then 1: act.
        press(RIGHT, RIGHT, FIRE);
        waitFor("runMessageBox");
        press(SOFT_RIGHT);
        waitFor("runGameLoop");
        quitToTitle();
    }

    @Test
    public void statusPageShowsEveryValueUntilBack() throws Exception
    {
        newGame();
        command(3);
        waitFor("drawStatsPage");
        // Health, spirit, attack, defence, weapon and armour are drawn in red beside their labels.
        int[][] values = {{38, 30}, {94, 30}, {38, 44}, {94, 44}, {38, 58}, {38, 72}};
        for (int i = 0; i < values.length; i++)
        {
            assertTrue("value " + i, pixels(0xff0000, values[i][0], values[i][1], 24, 13) > 0);
        }
        press(FIRE);
        assertShowing("drawStatsPage");
        press(SOFT_RIGHT);
        waitFor("runGameLoop");
        quitToTitle();
    }
}
