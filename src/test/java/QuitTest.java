/*
 * Presses up and fire, then checks that the game thread stops within ten seconds and that a
 * different MIDlet is current afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends GameHarness
{
    @Test
    public void quitFadesToWhiteAndEndsTheMidlet() throws Exception
    {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        press(UP, FIRE);
        // join gives up after ten seconds, so the isAlive check below turns a hang into a failure.
        gameThread.join(10000);
        assertFalse(gameThread.isAlive());
        assertEquals(3, GameScreen.variables[0]);
        assertEquals((short) 4095, field("fadeColor"));
        assertFalse(midlet == MIDletBridge.getCurrentMIDlet());
    }
}
