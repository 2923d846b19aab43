import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness
{
    @Test
    public void startupScriptRunsThenTheTitleMenuShows() throws Exception
    {
        // The harness has waited for the title; the definitions of pack 0 ran before it.
        assertShowing("runTitleMenu");
        assertEquals("放大镜", screen.itemNames[4][0]);
        assertEquals(100, GameScreen.sceneStats[1][4]);
        assertTrue(inStack("play"));
        assertNotNull(field("background"));
    }
}
