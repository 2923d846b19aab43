import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The in-game menu's save with its notice, load, help, quit and back.
 */
public class MenuTest extends GameHarness
{
    @Test
    public void inGameMenuSavesLoadsHelpsAndQuits() throws Exception
    {
        newGame();
        command(0);
        skipTextUntil("runGameLoop");
        press(SOFT_LEFT);
        waitFor("showSaveMenu");
        press(FIRE);
        // The notice 游戏已保存成功 in brown at the top.
        assertTrue(pixels(0x663300, 22, 4, 100, 13) > 0);
        RecordStore store = RecordStore.openRecordStore("game", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1 + screen.inventory.size() + 512, record.length);
        assertEquals(1, record[0]);
        press(DOWN, DOWN, FIRE);
        waitFor("showHelp");
        press(SOFT_RIGHT);
        waitFor("showSaveMenu");
        // 载入游戏 brings back what was saved.
        GameScreen.variables[200] = 1;
        press(UP, FIRE);
        waitFor("runGameLoop");
        assertEquals(100, GameScreen.variables[200]);
        assertTrue(holds(6));
        press(SOFT_LEFT);
        waitFor("showSaveMenu");
        press(SOFT_RIGHT);
        waitFor("runGameLoop");
        quitToTitle();
    }
}
