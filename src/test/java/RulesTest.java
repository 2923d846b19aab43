/*
 * Builds scripts and packs by hand from ints and feeds them to ScriptEngine, ResourceFile and the
 * screen's inventory, save and text methods, then checks results, variables and the inventory. A
 * call that waits for a key runs on a runAside thread; waitAside polls until that thread shows the
 * expected method, and only then does the test press, so the key reaches that call. GameScreen's
 * static variables and the screen's inventory are shared, which is why each test that reads the
 * inventory empties it first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the game's own screen. The game thread waits in the help
 * screen, which takes no select key, so the keys pressed here reach only the call under test.
 */
public class RulesTest extends GameHarness
{
    @BeforeClass
    public static void parkInHelp() throws Exception
    {
        press(DOWN, DOWN, FIRE);
        waitFor("showHelp");
    }

    static byte[] bytes(int... values)
    {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            // The cast keeps the low eight bits, so 0xEE and -18 give the same byte and scripts
            // can be written as plain ints.
            data[i] = (byte) values[i];
        }
        return data;
    }

    static int run(byte[] script, int handler)
    {
        // Each call gets a new engine loaded with the whole script and started at the given
        // handler.
        return new ScriptEngine(2, 64).start(script, 0, script.length, handler);
    }

    static void waitAside(Thread call, String method) throws InterruptedException
    {
        // After five seconds the loop stops and the assert fails, naming the method actually
        // showing.
        long end = System.currentTimeMillis() + 5000;
        while (!showing(call).equals(method) && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        assertEquals(method, showing(call));
    }

    @Test
    public void ifJumpsOnlyWhenItsComparisonHolds()
    {
        // IF 10 op value, else END 1; the jump target is END 2.
        int[][] cases = {{'>', 4, 2}, {'>', -1, 2}, {'>', 5, 1}, {'<', 6, 2}, {'<', 5, 1}, {'=', 5, 2}, {'=', 4, 1}, {'!', 4, 2}, {'!', 5, 1}, {'#', 5, 1}};
        GameScreen.variables[10] = 5;
        for (int i = 0; i < cases.length; i++)
        {
            int value = cases[i][1];
            // Count 1, handler 0 at offset 3; the IF there reads variable 10, the operator, a
            // 16-bit value and target 12; END 1 sits at 10 and END 2 at 12. For -1, value >> 8 and
            // value both cast to 0xFF, giving 16-bit -1, and 5 > -1 jumps.
            byte[] script = bytes(1, 0, 3, 0x03, 10, cases[i][0], value >> 8, value, 0, 12, 0x00, 1, 0x00, 2);
            assertEquals("case " + i, cases[i][2], run(script, 0));
        }
        // Operator '#' never jumps, and compareVariable answers -2 for it.
        assertEquals(-2, screen.compareVariable(10, (byte) '#', (short) 5));
    }

    @Test
    public void setAddAndGotoChangeVariablesAndFlow()
    {
        // SET 10 5, ADD 10 -7, GOTO over SET 10 99, END 0.
        byte[] script = bytes(1, 0, 3, 0x04, 10, 0, 5, 0x05, 10, -1, -7, 0x02, 0, 18, 0x04, 10, 0, 99, 0x00, 0);
        // SET at 3, ADD at 7 with bytes -1 and -7 forming 16-bit -7, GOTO at 11 to 18 past the SET
        // at 14; so 5 + -7 leaves -2, not 99.
        assertEquals(0, run(script, 0));
        assertEquals(-2, GameScreen.variables[10]);
    }

    @Test
    public void yieldResumesAfterItselfAndAZeroedStoreAnswersZero()
    {
        // Handler 0: END 9. Handler 1: SET 10 1, YIELD 5, SET 10 2, END 3.
        byte[] script = bytes(2, 0, 5, 0, 7, 0x00, 9, 0x04, 10, 0, 1, 0x01, 5, 0x04, 10, 0, 2, 0x00, 3);
        ScriptEngine engine = new ScriptEngine(2, 64);
        // With nothing loaded, both a run and a resume answer 0.
        assertEquals(0, engine.run(1));
        assertEquals(0, engine.resume());
        engine.load(script, 0, script.length);
        assertEquals(9, engine.run(0));
        // Handler 1 stops at YIELD 5 and answers 5, after only the first SET.
        assertEquals(5, engine.run(1));
        assertEquals(1, GameScreen.variables[10]);
        // Resume continues after the YIELD, runs the second SET and answers END's 3.
        assertEquals(3, engine.resume());
        assertEquals(2, GameScreen.variables[10]);
        assertEquals(0, engine.resume());
        engine.run(1);
        // clear drops both the script and the yield left by run(1), so the calls below answer 0.
        engine.clear();
        assertEquals(0, engine.resume());
        assertEquals(0, engine.run(1));
    }

    @Test
    public void listEndsTheScriptWithANonZeroPlayerResult() throws Exception
    {
        // The player script's handler 2 answers 9; LIST 0 "" 3 is followed by SET 10 1.
        GameScreen.playerStore = new ScriptEngine(2, 16);
        // Three handlers, all at offset 7 holding END 9, so handler 2 answers 9.
        GameScreen.playerStore.load(bytes(3, 0, 7, 0, 7, 0, 7, 0x00, 9), 0, 9);
        final byte[] script = bytes(1, 0, 3, 0x29, 0, 0, 0, 3, 0x04, 10, 0, 1, 0x00, 0);
        final int[] result = new int[1];
        GameScreen.variables[10] = 0;
        screen.inventory.removeAllElements();
        // One entry, so the fire press picks item 4, which the test expects in variable 0.
        screen.inventory.addElement(new Integer(4));
        Thread call = runAside(new Runnable()
        {
            public void run()
            {
                result[0] = RulesTest.run(script, 0);
            }
        });
        // The choice box blocks for a key, so the press waits until the aside thread is inside it.
        waitAside(call, "runChoiceBox");
        press(FIRE);
        call.join(5000);
        assertEquals(9, result[0]);
        assertEquals(4, GameScreen.variables[0]);
        // Variable 10 still 0 shows the SET after LIST never ran.
        assertEquals(0, GameScreen.variables[10]);
    }

    @Test
    public void lzssCopiesBackReferencesAndStartsEachEntryZeroed()
    {
        // Entry 0: "abc", then 6 bytes from r's start (overlapping what is being written), "X",
        // then 3 bytes from position 0. Entry 1: 3 bytes from r's start, zero in a fresh window.
        byte[] pack = new byte[40];
        // At offset 19: count 2, offsets 28 and 37, sizes 9 and 3; entry 0 fills pack bytes 28 to
        // 36 and entry 1 the last three, 37 to 39.
        System.arraycopy(bytes(2, 0, 28, 0, 37, 0, 9, 0, 3, 0x17, 'a', 'b', 'c', 0xEE, 0xF3, 'X', 0, 0, 0x00, 0xEE, 0xF0), 0, pack, 19, 21);
        ResourceFile file = new ResourceFile(1);
        file.header = pack;
        file.offsetBytes = bytes(0, 28, 0, 37);
        file.sizeBytes = bytes(0, 9, 0, 3);
        // Nine packed bytes give thirteen: abc, the six-byte copy repeating it twice, X, and three
        // zeros from position 0.
        assertArrayEquals("abcabcabcX\0\0\0".getBytes(), file.loadData(0, 0));
        // Entry 1's copy reads zeros, so entry 0's abc is gone from the window.
        assertArrayEquals(new byte[3], file.loadData(1, 0));
    }

    @Test
    public void saveRecordComesBackThroughLoadFromStore() throws Exception
    {
        screen.inventory.removeAllElements();
        screen.inventory.addElement(new Integer(4));
        screen.inventory.addElement(new Integer(200));
        GameScreen.currentSlot = 1;
        GameScreen.variables[7] = -5;
        GameScreen.variables[201] = 300;
        screen.saveToStore();
        GameScreen.variables[202] = 9;
        screen.saveToStore();
        RecordStore store = RecordStore.openRecordStore("game", false);
        // One record after two saves shows the second replaced the first.
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // 515 equals 3 + 2 * 256, matching two bytes per variable from offset 3.
        assertEquals(515, record.length);
        // Item 200 is stored as one byte, which Java reads as signed -56.
        assertEquals(-56, record[2]);
        // 300 is 0x012C, so variable 201 is stored big-endian as 1 then 44.
        assertEquals(1, record[3 + 2 * 201]);
        assertEquals(44, record[4 + 2 * 201]);

        screen.inventory.removeAllElements();
        GameScreen.variables[7] = 0;
        GameScreen.variables[202] = 0;
        GameScreen.currentSlot = 0;
        assertTrue(screen.loadFromStore());
        assertEquals(1, GameScreen.currentSlot);
        assertEquals(2, screen.inventory.size());
        // 200 comes back as 200, not -56, so loading undoes the byte's sign.
        assertEquals(new Integer(200), screen.inventory.elementAt(1));
        assertEquals(-5, GameScreen.variables[7]);
        assertEquals(300, GameScreen.variables[201]);
        // 9 was written only by the second save.
        assertEquals(9, GameScreen.variables[202]);
    }

    @Test
    public void updateInventoryCountsTakesAndAnnounces() throws Exception
    {
        screen.inventory.removeAllElements();
        setField("autoShowMessages", new Integer(0));
        // The first new item is silent when the flag is down, and the flag comes back up.
        screen.updateInventory(7, 1);
        assertEquals(1, GameScreen.variables[27]);
        assertEquals(1, field("autoShowMessages"));
        Thread call = runAside(new Runnable()
        {
            public void run()
            {
                screen.updateInventory(7, 1);
            }
        });
        // The second add announces through showPagedText, which waits for fire, so it runs aside.
        waitAside(call, "showPagedText");
        press(FIRE);
        call.join(5000);
        assertEquals(2, GameScreen.variables[27]);
        // The count reached 2, yet the item is listed once.
        assertEquals(1, screen.inventory.size());
        screen.updateInventory(7, 0);
        assertEquals(1, GameScreen.variables[27]);
        // At count 1, taking drops it to 0 and removes the item.
        screen.updateInventory(7, 0);
        assertEquals(0, GameScreen.variables[27]);
        assertFalse(holds(7));
        // At 0, taking again keeps the count at 0.
        screen.updateInventory(7, 0);
        assertEquals(0, GameScreen.variables[27]);
        assertFalse(holds(7));
    }

    @Test
    public void pagedTextTurnsEveryPageUpToItsLimit() throws Exception
    {
        // 145 characters make 15 lines, so the eighth page shows the fifteenth line alone.
        final StringBuffer text = new StringBuffer();
        // At ten characters a line, 145 need 15 lines; at two lines a page that is 8 pages.
        while (text.length() < 145)
        {
            text.append("案");
        }
        Thread call = runAside(new Runnable()
        {
            public void run()
            {
                screen.showPagedText(0, text.toString());
            }
        });
        for (int page = 0; page < 8; page++)
        {
            // Each wait confirms the text still shows before the press that turns the page.
            waitAside(call, "showPagedText");
            press(FIRE);
        }
        call.join(5000);
        // The call returns after the eighth press, so no ninth page waits.
        assertFalse(call.isAlive());
    }

    @Test
    public void rebuildItemListsSortsByType()
    {
        screen.itemStats[40][0] = 4;
        screen.itemStats[41][0] = 7;
        screen.inventory.removeAllElements();
        int[] ids = {1, 3, 6, 4, 40, 41};
        for (int i = 0; i < ids.length; i++)
        {
            screen.inventory.addElement(new Integer(ids[i]));
        }
        screen.choiceMenus[1].cursor = 2;
        screen.rebuildItemLists();
        assertEquals(list(1), screen.medicines);
        // Id 40, given type 4, lands in both equipment and clues; 41, given type 7, lands in none.
        assertEquals(list(3, 40), screen.equipment);
        assertEquals(list(6, 40), screen.clues);
        assertEquals(list(4), screen.items);
        // The rebuild set the cursor of menu 1 back from 2 to 0.
        assertEquals(0, screen.choiceMenus[1].cursor);
    }

    static Vector list(int... ids)
    {
        // Vector.equals compares elements in order, so the expected lists must match the order as
        // well.
        Vector vector = new Vector();
        for (int i = 0; i < ids.length; i++)
        {
            vector.addElement(new Integer(ids[i]));
        }
        return vector;
    }
}
