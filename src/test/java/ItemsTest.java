import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The items menu's four tabs, and the deduction that closes the case. Each test starts and ends at
 * the title.
 */
public class ItemsTest extends GameHarness
{
    @Test
    public void itemTabsHealEquipPairAndUse() throws Exception
    {
        newGame();
        command(0);
        skipTextUntil("runGameLoop");
        press(FIRE);
        skipTextUntil("runGameLoop");
        // A second weapon, as the won fight gives it, so that equipping can hand one back.
        screen.inventory.addElement(new Integer(9));
        GameScreen.variables[29] = 1;
        GameScreen.variables[200] = 50;
        GameScreen.variables[201] = 50;
        press(RIGHT, RIGHT, FIRE);
        waitFor("runChoiceBox");
        // 治疗: the pill gives health, the coffee spirit.
        press(FIRE);
        skipTextUntil("runChoiceBox");
        press(FIRE);
        skipTextUntil("runChoiceBox");
        assertEquals(80, GameScreen.variables[200]);
        assertEquals(70, GameScreen.variables[201]);
        assertFalse(holds(1) || holds(2));
        // Left from 治疗 wraps to 特殊: the magnifier goes to the player script.
        press(LEFT, FIRE);
        waitFor("showPagedText");
        assertTrue(inStack("runItemMenu"));
        skipTextUntil("runChoiceBox");
        // Right wraps to 治疗, then 装备: the cane, then the knife, which hands the cane back.
        press(RIGHT, RIGHT, FIRE);
        skipTextUntil("runChoiceBox");
        assertEquals(3, GameScreen.variables[202]);
        assertFalse(holds(3));
        assertEquals(1, field("autoShowMessages"));
        press(DOWN, FIRE);
        skipTextUntil("runChoiceBox");
        assertEquals(9, GameScreen.variables[202]);
        assertTrue(holds(3));
        press(FIRE);
        skipTextUntil("runChoiceBox");
        assertEquals(5, GameScreen.variables[203]);
        // 推断: the same clue twice is no pair, and the menu stays.
        press(RIGHT, FIRE);
        skipTextUntil("runChoiceBox");
        press(FIRE);
        skipTextUntil("runChoiceBox");
        assertTrue(holds(6));
        assertFalse(holds(8));
        press(SOFT_RIGHT);
        waitFor("runGameLoop");
        quitToTitle();
    }

    @Test
    public void rightPairOfCluesSolvesTheCase() throws Exception
    {
        newGame();
        command(0);
        skipTextUntil("runGameLoop");
        press(RIGHT, FIRE);
        waitFor("runMessageBox");
        press(FIRE);
        skipTextUntil("runGameLoop");
        press(RIGHT, FIRE);
        waitFor("runChoiceBox");
        press(RIGHT, RIGHT, FIRE);
        skipTextUntil("runChoiceBox");
        press(DOWN, FIRE);
        skipTextUntil("runTitleMenu");
        assertEquals(0, GameScreen.variables[26]);
        assertEquals(0, GameScreen.variables[27]);
        assertEquals(1, GameScreen.variables[28]);
    }
}
