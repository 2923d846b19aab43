import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts BJGame in MicroEmulator's headless mode, once for each test class (Surefire gives every
 * class a JVM of its own), waits for the title menu and presses keys as the phone does. What a
 * screen is showing is read from the game thread's stack: the innermost game method that runs a
 * frame loop.
 */
public abstract class GameHarness
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameScreen screen;
    static Thread gameThread;

    @BeforeClass
    public static void startGame() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BJGame"});
        long end = System.currentTimeMillis() + 20000;
        while (gameThread == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
            for (Thread thread : Thread.getAllStackTraces().keySet())
            {
                if (BJGame.screen != null && showing(thread).equals("runTitleMenu"))
                {
                    gameThread = thread;
                }
            }
        }
        screen = BJGame.screen;
        waitFor("runTitleMenu");
    }

    /**
     * The innermost method of the game's classes on the thread's stack, passing over the waits that
     * every frame loop goes through.
     */
    static String showing(Thread thread)
    {
        for (StackTraceElement frame : thread.getStackTrace())
        {
            String method = frame.getMethodName();
            if (frame.getClassName().equals("ScriptEngine"))
            {
                // Between two instructions of a script nothing is on screen yet.
                return "script";
            }
            if (frame.getClassName().startsWith("GameScreen") && !method.equals("renderAndWait") && !method.equals("waitWhileRunning"))
            {
                return method;
            }
        }
        return "";
    }

    static boolean inStack(String method)
    {
        for (StackTraceElement frame : gameThread.getStackTrace())
        {
            if (frame.getMethodName().equals(method))
            {
                return true;
            }
        }
        return false;
    }

    static void waitFor(String method) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!showing(gameThread).equals(method))
        {
            if (System.currentTimeMillis() > end)
            {
                fail("expected " + method + " but the game shows " + showing(gameThread));
            }
            Thread.sleep(20);
        }
        // A few frames pass, so the loop has reset its input before the next key.
        Thread.sleep(120);
    }

    static void press(int... keys) throws InterruptedException
    {
        for (int key : keys)
        {
            screen.keyPressed(key);
            screen.keyReleased(key);
            Thread.sleep(200);
        }
    }

    /**
     * Turns every page of text until the game shows the given screen.
     */
    static void skipTextUntil(String method) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 20000;
        while (!showing(gameThread).equals(method) && System.currentTimeMillis() < end)
        {
            if (showing(gameThread).equals("showPagedText"))
            {
                press(FIRE);
            }
            Thread.sleep(30);
        }
        waitFor(method);
    }

    /**
     * From the title: a new game, through its opening, to the game screen.
     */
    static void newGame() throws InterruptedException
    {
        press(FIRE);
        skipTextUntil("runGameLoop");
    }

    /**
     * Picks command icon n (0 search, 1 act, 2 items, 3 status) from icon 0.
     */
    static void command(int n) throws InterruptedException
    {
        for (int i = 0; i < n; i++)
        {
            press(RIGHT);
        }
        press(FIRE);
    }

    /**
     * From the game screen, through the in-game menu's 退出游戏, back to the title.
     */
    static void quitToTitle() throws InterruptedException
    {
        press(SOFT_LEFT);
        waitFor("showSaveMenu");
        press(UP, FIRE);
        waitFor("runTitleMenu");
    }

    /**
     * Counts the back buffer's pixels of about one colour (text is smoothed) in a rectangle, waiting up to a second for
     * at least one, since the game thread redraws the buffer every frame.
     */
    static int pixels(int colour, int x, int y, int width, int height) throws Exception
    {
        int[] rgb = new int[width * height];
        int count = 0;
        for (int tries = 0; count == 0 && tries < 50; tries++)
        {
            Thread.sleep(20);
            ((Image) field("backBuffer")).getRGB(rgb, 0, width, x, y, width, height);
            for (int i = 0; i < rgb.length; i++)
            {
                int near = 0;
                for (int shift = 0; shift < 24; shift += 8)
                {
                    near += Math.abs(((rgb[i] >> shift) & 0xff) - ((colour >> shift) & 0xff)) < 0x40 ? 1 : 0;
                }
                if (near == 3)
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Runs a call that may show a screen on a thread of its own, so the test can press its keys.
     */
    static Thread runAside(Runnable call)
    {
        Thread thread = new Thread(call);
        thread.start();
        return thread;
    }

    static boolean holds(int item)
    {
        return screen.inventory.contains(new Integer(item));
    }

    static Object field(String name) throws Exception
    {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    static void setField(String name, Object value) throws Exception
    {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(screen, value);
    }

    static void assertShowing(String method)
    {
        assertEquals(method, showing(gameThread));
    }
}
