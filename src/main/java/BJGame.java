import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BJGame extends MIDlet
{
    /**
     * The one canvas. Its constructor sets this before the game thread starts, because that thread
     * reads the packs through it at once.
     */
    public static GameScreen screen;

    /**
     * The first call creates the canvas and shows it. GameScreen.showNotify calls this again each
     * time the canvas comes back, and then the paused game goes on.
     */
    public void startApp()
    {
        if (screen == null)
        {
            new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
        }
        else
        {
            screen.resume();
        }
    }

    public void pauseApp()
    {
        if (screen != null)
        {
            screen.pause();
        }
    }

    public void destroyApp(boolean unconditional)
    {
    }

    /**
     * The title loop, run by the game thread once the startup script has finished. Choice 1
     * continues a save (or starts anew without one), 0 starts a new game and 3 quits.
     */
    public void play()
    {
        screen.runTitleMenu(0);
        while (GameScreen.variables[0] != 3)
        {
            if (GameScreen.variables[0] == 1)
            {
                screen.startGame();
            }
            else
            {
                screen.startNewGame(0);
            }
            screen.runGameLoop();
            screen.runTitleMenu(0);
        }
        notifyDestroyed();
    }

    /**
     * Reads two bytes as one unsigned big-endian 16-bit value.
     */
    public static int bytesToInt(byte high, byte low)
    {
        return ((high & 0xff) << 8) | (low & 0xff);
    }
}
