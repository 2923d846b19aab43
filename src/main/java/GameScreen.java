/*
 * Drives a script-driven adventure game with turn-based fights on a 128x128 Nokia full-screen
 * canvas. The constructor builds four resource files, four script engines and the message and
 * choice widgets, then starts a worker thread. That thread loads the startup scripts and hands
 * control to BJGame.play. Each screen (title menu, paged text, command bar, item menus, fights) is
 * a blocking loop that draws into an off-screen image and calls renderAndWait every frame. paint,
 * keyPressed and keyReleased run eventQueue handlers 0, 1 and 2; the loops poll and clear the
 * static key flags and keyState. Game state lives in the 256-entry variables array, which save and
 * load copy to and from record 1 of the "game" record store together with the inventory ids.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable
{
    /**
     * Game phase: -1 before any game starts, 1 after startNewGame or startGame, and 2 once
     * enterGameLoop has run the player script. runGameLoop only starts in phase 1. It calls
     * enterGameLoop again whenever it finds phase 1, as happens after a load from the save menu.
     */
    private static int state = -1;
    private BJGame game;

    public void resume()
    {
        running = true;
    }

    public void pause()
    {
        running = false;
    }
    private volatile Thread thread;
    /**
     * Cleared by pause and set by resume. While it is false, waitWhileRunning holds the worker
     * thread in 100 ms sleeps, so every frame loop that calls renderAndWait stalls until resume.
     */
    private boolean running;
    private static Random random;
    /**
     * Milliseconds that renderAndWait sleeps after each repaint in the menu and fight loops; 40
     * gives about 25 frames a second.
     */
    private static int frameDelay;
    private static int ALIGN_LEFT;
    private static int ALIGN_RIGHT;
    private static int ALIGN_CENTER;
    private static int textAlign;
    public static int screenWidth;
    public static int screenHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static int gridColumns;
    public static int gridRows;
    public static int currentColor;
    public static int WHITE;
    /**
     * Key flags set by handleSoftKeys and mapKeyToAction and cleared by resetInput. Each loop
     * clears a flag when it acts on it, so one press drives one step. showHelp instead reads up
     * and down for as long as keyState stays 1.
     */
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean rightPressed;
    public static boolean leftPressed;
    public static boolean firePressed;
    public static boolean softLeftPressed;
    public static boolean softRightPressed;
    /**
     * Starts as "map:" and is emptied by drawDemoBanner.
     */
    public StringBuffer mapBuffer;
    private static byte[] header;
    public static String[] labels;
    /**
     * Shared script state. The code here uses 0 and 1 for ids picked in choice boxes (255 when
     * cancelled), 0..3 for message box picks, 6 to enable polling, 9 for the slot, 20 + id for
     * item counts, 100 for the XOR key, 101 on the title screen, and 200..203 for health, spirit,
     * weapon id and armor id.
     */
    public static int[] variables;
    /**
     * Written as the first byte of the save record. restoreState loads this slot's data from
     * resources[3], and enterScene uses it as the image index when it reloads the scene after a
     * fight.
     */
    public static byte currentSlot;
    /**
     * 12-bit colour of the fade overlay, passed to fillLineBuffer: 0 gives black and 4095 gives
     * white.
     */
    private short fadeColor;
    /**
     * Nonzero only while fadeIn or fadeOut runs; at any other time drawPixelStrip returns without
     * drawing.
     */
    private byte fading;
    private DirectGraphics directGraphics;
    private Image backBuffer;
    private Graphics backGraphics;
    public Graphics paintGraphics;
    /**
     * Stored by keyPressed before the event script runs, so handleSoftKeys can read it.
     * keyReleased leaves it unchanged.
     */
    public int lastKeyCode;
    /**
     * -1 while waitForInput waits, 1 after handleSoftKeys records a press, and 0 after resetInput
     * or once holdInput or resumeFromHold drops a held key.
     */
    private int keyState;
    /**
     * 1 for a new press, 2 once holdInput has seen it, and 3 when resumeFromHold finds it still at
     * 1.
     */
    private int pressPhase;
    /**
     * Low 8 bits of variables[100], set by updateXorKey and applied by decryptRecord.
     */
    private static byte xorKey;
    /**
     * Index 0 supplies the header and the main script's location. Index 1 holds startup data,
     * event data and UI images. Index 2 is read by loadImage, and index 3 holds the data that
     * restoreState and loadPlayerScript load.
     */
    public static ResourceFile[] resources;
    /**
     * mainStore runs the script started by startMainScript and reloaded by restoreState. tempStore
     * runs the startup script in initResources. eventQueue receives the paint and key events, and
     * playerStore holds the script loaded by loadPlayerScript.
     */
    public static ScriptEngine mainStore;
    public static ScriptEngine tempStore;
    public static ScriptEngine eventQueue;
    public static ScriptEngine playerStore;
    private static Image background;
    private static Image sceneImage;
    private static Image popupImage;
    private static Image frameImage;
    private static Image commandIcons;
    private static Image hudIcons;
    private static Image shopImage;
    private static Image helpImage;
    /**
     * Loaded by enterScene from sceneStats columns 2 and 3 and dropped when the fight ends. Each
     * sheet is drawn as 32x40 cells, and the attack animations alternate cells 0 and 1.
     */
    private static Image playerSprite;
    private static Image enemySprite;
    private static int HEALTH_INDEX;
    private static int SPIRIT_INDEX;
    private static int WEAPON_SLOT;
    private static int ARMOR_SLOT;
    /**
     * Per-scene combat table with rows indexed by currentScene (0..9). Column 0 is the enemy's
     * attack and column 1 its defense. Columns 2 and 3 are the image indices for playerSprite and
     * enemySprite. Column 4 is the starting value of remaining and the source of the escape
     * threshold.
     */
    public static int[][] sceneStats = new int[10][5];
    /**
     * Row of sceneStats for the fight in progress, set by enterScene. It stays -1 until the first
     * fight, so the fight methods index sceneStats correctly only after enterScene has run.
     */
    public static int currentScene;
    /**
     * The enemy's points in the current fight. They start at sceneStats column 4, drop with each
     * player hit and stop at 0, which ends the fight with result 8.
     */
    public static int remaining;
    /**
     * One row of ARGB 4444 pixels, screenWidth entries long, filled by fillLineBuffer and drawn by
     * drawPixelStrip.
     */
    private static short[] lineBuffer;
    public static int counter;
    public static String[] names;
    /**
     * Tab labels of runItemMenu. Entry 0 is also the heading that useMedicine draws.
     */
    private static final String[] menuLabels =
    {
        "治疗", "装备", "推断", "特殊"
    };
    static 
    {
        frameDelay = 40;
        ALIGN_LEFT = 0;
        ALIGN_RIGHT = 1;
        ALIGN_CENTER = 2;
        textAlign = ALIGN_LEFT;
        // The back buffer and lineBuffer take their size from these at construction, and the
        // drawing code places elements with literal coordinates that fit 128x128.
        screenWidth = 128;
        screenHeight = 128;
        cellWidth = 8;
        cellHeight = 8;
        gridColumns = 4;
        gridRows = 4;
        currentColor = 0;
        WHITE = 0xffffff;
        upPressed = false;
        downPressed = false;
        rightPressed = false;
        leftPressed = false;
        firePressed = false;
        softLeftPressed = false;
        softRightPressed = false;
        // Filled with the first 19 bytes of resources[0].header by initResources; decryptRecord
        // copies its start over a record.
        header = new byte[19];
        labels = new String[10];
        variables = new int[256];
        currentSlot = 0;
        resources = new ResourceFile[4];
        background = null;
        sceneImage = null;
        popupImage = null;
        frameImage = null;
        commandIcons = null;
        hudIcons = null;
        shopImage = null;
        helpImage = null;
        playerSprite = null;
        enemySprite = null;
        // variables[200] and [201] hold health and spirit, which the fight and item code keep
        // within 0..100. [202] and [203] hold the equipped weapon and armor item ids, where 0
        // means none.
        HEALTH_INDEX = 200;
        SPIRIT_INDEX = 201;
        WEAPON_SLOT = 202;
        ARMOR_SLOT = 203;
        currentScene = -1;
        remaining = 0;
        lineBuffer = null;
        counter = 0;
        names = new String[10];
    }
    /**
     * Title menu labels, indexed by the selection 0..3 that runTitleMenu stores.
     */
    public String[] actionNames = {
        "新的游戏", "旧的回忆", "游戏帮助", "离开游戏"
    };
    /**
     * One row for each item id 0..49. In itemNames, column 0 is the name and column 1 the
     * description. In itemStats, column 0 is the type sorted by rebuildItemLists, column 1 the
     * attack or health gain and column 2 the defense or spirit gain.
     */
    public String[][] itemNames = new String[50][2];
    public int[][] itemStats = new int[50][3];
    /**
     * When it is 1, updateInventory announces each item it adds. startNewGame and the equip tab
     * set it to 0 so that one add happens silently.
     */
    private static int autoShowMessages = 1;
    public Vector inventory;
    public Vector medicines;
    public Vector equipment;
    public Vector clues;
    public Vector items;
    public MessageBox[] messageBoxes;
    public ChoiceMenu[] choiceMenus;
    public int holdCount;
    public int pendingCount;
    public static int DICT_SIZE = 0x1000;
    public static int MAX_MATCH = 18;
    public static int MIN_MATCH = 2;
    /**
     * DICT_SIZE + MAX_MATCH - 1 gives 4096 + 18 - 1 = 4113 bytes.
     */
    public static byte[] window = new byte[DICT_SIZE + MAX_MATCH - 1];
    public String[] choices;
    public int lastChoice;
    public int tickCount;
    public int pendingInput;
    public int pendingCancel;
    public int lastAction;
    public String lastSaveName;
    public String currentMessage;

    public static byte randomByte(int n)
    {
        // Shifting left and then unsigned right by one clears the sign bit, so the remainder lies
        // in 0..n-1; for example, n 10 gives 0..9. n must be positive, and values of n up to 128
        // keep the byte result nonnegative.
        return (byte) ((random.nextInt() << 1 >>> 1) % n);
    }

    public GameScreen(BJGame game)
    {
        mapBuffer = new StringBuffer("map:");
        keyState = -1;
        inventory = new Vector();
        medicines = new Vector();
        equipment = new Vector();
        clues = new Vector();
        items = new Vector();
        messageBoxes = new MessageBox[4];
        choiceMenus = new ChoiceMenu[4];
        holdCount = 0;
        pendingCount = 0;
        choices = null;
        lastChoice = 0;
        tickCount = 0;
        pendingInput = 0;
        pendingCancel = 0;
        lastAction = -1;
        lastSaveName = null;
        currentMessage = null;
        thread = null;
        // BJGame.screen is set and every store, resource and widget is built before the thread
        // starts, because run goes straight into initResources, which uses them.
        this.game = game;
        BJGame.screen = this;
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        // All screen code draws into this image through backGraphics, and blitBackBuffer copies it
        // to the display during paint.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        lineBuffer = new short[screenWidth];
        fading = 0;
        mainStore = new ScriptEngine(2, 5120);
        tempStore = new ScriptEngine(2, 300);
        eventQueue = new ScriptEngine(2, 64);
        playerStore = new ScriptEngine(2, 5120);
        for (int i = 0; i < 4; i++)
        {
            resources[i] = new ResourceFile(i);
            messageBoxes[i] = new MessageBox();
            choiceMenus[i] = new ChoiceMenu();
        }

        System.out.println("xxxxxxxxx");
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public final void run()
    {
        // initResources loads the header, the main script, eventQueue and tempStore, and runs the
        // startup script to completion before game.play begins.
        initResources();
        runGame();
    }

    protected void paint(Graphics g)
    {
        // Only records g and runs event handler 0. blitBackBuffer and drawPixelStrip draw through
        // paintGraphics, so they use the Graphics of the latest paint.
        paintGraphics = g;
        eventQueue.run(0);
    }

    public void resetInput()
    {
        // keyState 0 also ends a waitForInput wait and stops showHelp from scrolling on a held
        // key.
        keyState = 0;
        leftPressed = false;
        rightPressed = false;
        downPressed = false;
        upPressed = false;
        firePressed = false;
        softRightPressed = false;
        softLeftPressed = false;
    }

    public void keyPressed(int keyCode)
    {
        lastKeyCode = keyCode;
        eventQueue.run(1);
    }

    public void keyReleased(int keyCode)
    {
        // Runs handler 2 without recording which key was released.
        eventQueue.run(2);
    }

    public void present()
    {
        blitBackBuffer();
    }

    /**
     * In phase 2 the hold ends with keyState 0. In phase 1 the press moves to phase 3, so the
     * next holdInput drops it.
     */
    public void resumeFromHold()
    {
        if (pressPhase == 2)
        {
            keyState = 0;
        }
        else if (pressPhase == 1)
        {
            pressPhase = 3;
        }
    }

    public void handleSoftKeys()
    {
        // keyState 1 marks a key as down. Every direction flag is cleared first, so only the
        // latest key stays set.
        keyState = 1;
        leftPressed = false;
        rightPressed = false;
        downPressed = false;
        upPressed = false;
        firePressed = false;
        softRightPressed = false;
        softLeftPressed = false;
        // Besides the two soft keys, -20 is treated as fire. Every other code goes through
        // getGameAction.
        if (lastKeyCode == KEY_SOFTKEY1)
        {
            softLeftPressed = true;
            pressPhase = 1;
        }
        else if (lastKeyCode == KEY_SOFTKEY2)
        {
            softRightPressed = true;
            pressPhase = 1;
        }
        else if (lastKeyCode == (-20))
        {
            firePressed = true;
            pressPhase = 1;
        }
        else
        {
            mapKeyToAction();
        }
    }

    public void mapKeyToAction()
    {
        // Canvas.RIGHT sets leftPressed and Canvas.LEFT sets rightPressed. The menus treat
        // leftPressed as next and rightPressed as previous, so the right key moves a selection
        // forward. An action with no case leaves every flag cleared by handleSoftKeys and
        // pressPhase unchanged.
        switch (getGameAction(lastKeyCode))
        {
            case Canvas.UP:
                upPressed = true;
                pressPhase = 1;
                break;

            case Canvas.DOWN:
                downPressed = true;
                pressPhase = 1;
                break;

            case Canvas.RIGHT:
                leftPressed = true;
                pressPhase = 1;
                break;

            case Canvas.LEFT:
                rightPressed = true;
                pressPhase = 1;
                break;

            case Canvas.FIRE:
                firePressed = true;
                pressPhase = 1;
                break;
        }
    }

    public void blitBackBuffer()
    {
        // Anchor 20 is TOP|LEFT, so the image's top-left corner goes at (0,0) and fills the
        // 128x128 screen.
        paintGraphics.drawImage(backBuffer, 0, 0, 20);
    }

    protected void showNotify()
    {
        // Clearing the flags on both show and hide means no key state carries over across a change
        // of visibility before the game object starts or pauses.
        resetInput();
        game.startApp();
    }

    protected void hideNotify()
    {
        resetInput();
        game.pauseApp();
    }

    public void renderAndWait(int delayMs)
    {
        // serviceRepaints blocks until paint has run, so the frame drawn into backBuffer reaches
        // the screen before the sleep. During a pause, waitWhileRunning adds its own wait first.
        repaint();
        serviceRepaints();
        waitWhileRunning(delayMs);
    }

    public void fillLineBuffer(int color, int alpha)
    {
        for (int x = 0; x < screenWidth; x++)
        {
            // Each entry is one 16-bit ARGB 4444 pixel. alpha goes into the top nibble, and the
            // low 12 bits keep the colour. For example, alpha 8 with colour 0xFFF gives 0x8FFF, a
            // half-transparent white. Only alpha values 0..15 fit in the nibble.
            lineBuffer[x] = (short) ((alpha << 12) + (color & 0xfff));
        }

    }

    /**
     * Draws a translucent overlay of height rows starting at (x, y), using the pixels
     * prepared by fillLineBuffer. It draws through the Graphics saved by the latest paint call.
     */
    public void drawPixelStrip(int x, int y, int width, int height)
    {
        if (fading == 0)
        {
            return;
        }
        directGraphics = DirectUtils.getDirectGraphics(paintGraphics);
        for (int line = 0; line < height; line++)
        {
            // Every row reads the same first width entries of lineBuffer (source offset 0, scan
            // length width), so the strip is one flat colour. width must not exceed screenWidth,
            // which is the length of lineBuffer. The true flag makes the alpha nibble take effect.
            directGraphics.drawPixels(lineBuffer, true, 0, width, x, line + y, width, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }

    }

    public void drawOutlinedText(String s, int x, int y, int textColor, int outlineColor)
    {
        // Four copies shifted one pixel left, right, up and down in outlineColor, then the text on
        // top, give a one-pixel outline. backGraphics is left set to textColor.
        backGraphics.setColor(outlineColor);
        backGraphics.drawString(s, x - 1, y, 20);
        backGraphics.drawString(s, x + 1, y, 20);
        backGraphics.drawString(s, x, y - 1, 20);
        backGraphics.drawString(s, x, y + 1, 20);
        backGraphics.setColor(textColor);
        backGraphics.drawString(s, x, y, 20);
    }

    public byte[] readResource(String name)
    {
        try
        {
            // Reads the named class-path resource one byte at a time into a growing buffer. On an
            // IOException the method returns null, so callers must expect a null array.
            InputStream inputStream = getClass().getResourceAsStream(name);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            for (int value = 0; (value = inputStream.read()) != -1;)
            {
                byteArrayOutputStream.write(value);
            }

            byte[] buffer = byteArrayOutputStream.toByteArray();
            inputStream.close();
            inputStream = null;
            byteArrayOutputStream.close();
            byteArrayOutputStream = null;
            return buffer;
        }
        catch (IOException e)
        {
        }
        return null;
    }

    public void showPagedText(int slotIndex, String message)
    {
        // With slotIndex above 0, the popup image of that index slides in first and slides out
        // after the last page. Text is broken every 10 characters and shown two lines per page in
        // the bottom bar.
        if (slotIndex > 0)
        {
            animateTransition(slotIndex, 0, 0, 1);
        }
        int length = message.toCharArray().length;
        // Every offset after the first starts at length, so a line's end index defaults to the end
        // of the text. For 25 characters the breaks become 0, 10, 20, 25, ... and count is 3. Page
        // 0 shows [0,10) and [10,20); page 2 shows [20,25). The last entry ends the fifteenth line.
        int[] offsets = {0, length, length, length, length, length, length, length, length, length, length, length, length, length, length, length};
        int charsPerLine = 10;
        // Empty messages and those of 150 characters or more return without showing a page. The
        // limit keeps the breaks within the 16 offsets. offsets[page + 2] is read only when
        // offsets[page + 1] is below length, so it stays in range.
        if (length == 0 || length >= charsPerLine * (offsets.length - 1))
        {
            return;
        }
        int count = 1;
        for (int index = 0; index < length; index++)
        {
            if (index >= charsPerLine * count)
            {
                offsets[count++] = index;
            }
        }

        for (int page = 0; page < count; page += 2)
        {
            resetInput();
            // The two lines go at y = 128 - 32 + 4 = 100 and 114, inside the 32-pixel black bar.
            int topY = 32;
            int arrowOffset = 0;
            boolean paging = false;
            while (paging == false)
            {
                backGraphics.setColor(0);
                backGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
                backGraphics.setColor(WHITE);
                backGraphics.drawSubstring(message, offsets[page], offsets[page + 1] - offsets[page], 4, screenHeight - topY + 4, 20);
                if (offsets[page + 1] < length)
                {
                    backGraphics.drawSubstring(message, offsets[page + 1], offsets[page + 2] - offsets[page + 1], 4, (screenHeight - topY + 4) + 14, 20);
                }
                // A down-pointing marker at (56,124) bobs between offsets 0 and 2 on alternate
                // frames.
                drawButton(56, screenHeight - 4 + arrowOffset, 1);
                arrowOffset += 2;
                if (arrowOffset >= 4)
                {
                    arrowOffset = 0;
                }
                renderAndWait(frameDelay);
                // Down is accepted as well as fire and soft-left. All three flags are cleared, so
                // the same press does not also turn the next page.
                if (firePressed || softLeftPressed || downPressed)
                {
                    downPressed = false;
                    softLeftPressed = false;
                    firePressed = false;
                    paging = true;
                }
            }

        }

        if (slotIndex > 0)
        {
            animateTransition(slotIndex, 0, 0, 2);
        }
    }

    public void showStatusLine(String text)
    {
        // Fills a 14-pixel green bar at the top, shows the text, then blocks until handleSoftKeys
        // or resetInput changes keyState.
        backGraphics.setColor(0, 255, 0);
        backGraphics.fillRect(0, 0, screenWidth, 14);
        backGraphics.setColor(255, 255, 255);
        backGraphics.drawString(text, 0, 0, 20);
        renderAndWait(frameDelay);
        waitForInput();
    }

    public void clearScreen(int brightness)
    {
        // 0 fills the whole back buffer black, and any other value fills it white.
        if (brightness == 0)
        {
            backGraphics.setColor(0);
        }
        else
        {
            backGraphics.setColor(WHITE);
        }
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void clearView()
    {
        // Covers the whole screen with the fade overlay, but only while a fade is running.
        drawPixelStrip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Loads, draws and releases the image right away so it does not stay on the heap. It also sets
     * fadeColor to white (4095) for the next fade.
     */
    public void drawSprite(int resourceIndex, int x, int y)
    {
        fadeColor = 4095;
        background = resources[1].loadImage(resourceIndex);
        // Index 4 is loaded but not drawn.
        if (resourceIndex != 4)
        {
            backGraphics.drawImage(background, x, y, 20);
        }
        background = null;
        System.gc();
    }

    public void drawArrow(int x, int y, int direction, int color)
    {
        // Draws a solid triangle 8 pixels across and 6 deep. Direction 0 points up and 1 down,
        // built from rows; 2 points left and 3 right, built from columns. Each table gives a row's
        // start offset and extra span. For example, in direction 0 row 0 covers x+3..x+4 and row 5
        // covers x..x+7.
        backGraphics.setColor(color);
        if (direction == 0)
        {
            int[] offsetsX = {3, 3, 2, 1, 1, 0};
            int[] lengths = {1, 1, 3, 5, 5, 7};
            for (int line = 5; line >= 0; line--)
            {
                backGraphics.drawLine(x + offsetsX[line], y + line, x + offsetsX[line] + lengths[line], y + line);
            }

        }
        else if (direction == 1)
        {
            int[] offsetsX = {0, 1, 1, 2, 3, 3};
            int[] lengths = {7, 5, 5, 3, 1, 1};
            for (int line = 5; line >= 0; line--)
            {
                backGraphics.drawLine(x + offsetsX[line], y + line, x + offsetsX[line] + lengths[line], y + line);
            }

        }
        else if (direction == 2)
        {
            int[] offsetsY = {3, 3, 2, 1, 1, 0};
            int[] lengths = {1, 1, 3, 5, 5, 7};
            for (int line = 0; line < 6; line++)
            {
                backGraphics.drawLine(x + line, y + offsetsY[line], x + line, y + offsetsY[line] + lengths[line]);
            }

        }
        else if (direction == 3)
        {
            int[] offsetsY = {0, 1, 1, 2, 3, 3};
            int[] lengths = {7, 5, 5, 3, 1, 1};
            for (int line = 0; line < 6; line++)
            {
                backGraphics.drawLine(x + line, y + offsetsY[line], x + line, y + offsetsY[line] + lengths[line]);
            }

        }
    }

    public void drawButton(int x, int y, int shape)
    {
        // A 9-pixel red triangle with three shading lines. Shape 0 points up, 1 down, 2 left and 3
        // right. Shape 3 marks the cursor in lists and menus, and shapes 0 and 1 are the scroll
        // and page markers.
        if (shape == 0)
        {
            backGraphics.setColor(0xff3300);
            int[] offsets = {4, 3, 2, 1, 0};
            int[] lengths = {0, 2, 4, 6, 8};
            for (int line = 0; line < 5; line++)
            {
                backGraphics.drawLine(x + offsets[line], y + line, x + offsets[line] + lengths[line], y + line);
            }

            backGraphics.setColor(0xff9999);
            backGraphics.drawLine(x, y + 4, x + 4, y);
            backGraphics.setColor(0xffccff);
            backGraphics.drawLine(x + 2, y + 3, x + 4, y + 1);
            backGraphics.setColor(0x990000);
            backGraphics.drawLine(x + 5, y + 1, x + 9, y + 4);
        }
        else if (shape == 1)
        {
            backGraphics.setColor(0xff3300);
            int[] offsets = {0, 1, 2, 3, 4};
            int[] lengths = {8, 6, 4, 2, 0};
            for (int line = 0; line < 5; line++)
            {
                backGraphics.drawLine(x + offsets[line], y + line, x + offsets[line] + lengths[line], y + line);
            }

            backGraphics.setColor(0xff9999);
            backGraphics.drawLine(x, y, x + 4, y + 4);
            backGraphics.setColor(0xffccff);
            backGraphics.drawLine(x + 2, y + 1, x + 4, y + 3);
            backGraphics.setColor(0x990000);
            backGraphics.drawLine(x + 8, y, x + 5, y + 3);
        }
        else if (shape == 2)
        {
            backGraphics.setColor(0xff3300);
            int[] offsets = {4, 3, 2, 1, 0};
            int[] lengths = {0, 2, 4, 6, 8};
            for (int line = 0; line < 5; line++)
            {
                backGraphics.drawLine(x + line, y + offsets[line], x + line, y + offsets[line] + lengths[line]);
            }

            backGraphics.setColor(0xff9999);
            backGraphics.drawLine(x, y + 4, x + 4, y);
            backGraphics.setColor(0xffccff);
            backGraphics.drawLine(x + 1, y + 4, x + 3, y + 2);
            backGraphics.setColor(0x990000);
            backGraphics.drawLine(x + 1, y + 5, x + 4, y + 8);
        }
        else if (shape == 3)
        {
            backGraphics.setColor(0xff3300);
            int[] offsets = {0, 1, 2, 3, 4};
            int[] lengths = {8, 6, 4, 2, 0};
            for (int line = 0; line < 5; line++)
            {
                backGraphics.drawLine(x + line, y + offsets[line], x + line, y + offsets[line] + lengths[line]);
            }

            backGraphics.setColor(0xff9999);
            backGraphics.drawLine(x, y, x + 4, y + 4);
            backGraphics.setColor(0xffccff);
            backGraphics.drawLine(x + 1, y + 2, x + 3, y + 4);
            backGraphics.setColor(0x990000);
            backGraphics.drawLine(x, y + 8, x + 3, y + 5);
        }
    }

    public void drawStartMenu(int leftArrowX, int leftArrowY, int rightArrowX, int rightArrowY, int animationPhase, int selectedIndex)
    {
        // background must already hold the title image, which runTitleMenu loads. The two arrows
        // move outward by animationPhase, which is 0 or 2.
        backGraphics.setColor(34, 34, 51);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        backGraphics.drawImage(background, 0, 0, 20);
        drawArrow(leftArrowX - animationPhase, leftArrowY, 2, 0xeaa11e);
        drawArrow(rightArrowX + animationPhase, rightArrowY, 3, 0xeaa11e);
        drawOutlinedText(actionNames[selectedIndex], 42, leftArrowY - 3, WHITE, 0xa01010);
    }

    public void runTitleMenu(int selectionVar)
    {
        // Loops until selection 0, 1 or 3 is confirmed and stores it in variables[selectionVar].
        // Selection 2 opens help and returns to the menu. Up and right step back, down and left
        // step forward, wrapping within 0..3.
        resetIfIdle();
        int phase = 0;
        int selected = 0;
        int leftArrowX = 28;
        int rightArrowX = 98;
        int arrowY = 116;
        background = resources[1].loadImage(3);
        fadeColor = 0;
        // Fades the old screen to black, draws the menu behind the opaque overlay, then fades the
        // overlay away to reveal it.
        fadeIn(0);
        drawStartMenu(leftArrowX, arrowY, rightArrowX, arrowY, phase, selected);
        fadeOut(0);
        boolean done = false;
        while (done == false)
        {
            drawStartMenu(leftArrowX, arrowY, rightArrowX, arrowY, phase, selected);
            renderAndWait(frameDelay);
            phase += 2;
            if (phase >= 4)
            {
                phase = 0;
            }
            if (rightPressed || upPressed)
            {
                upPressed = false;
                rightPressed = false;
                selected--;
                if (selected < 0)
                {
                    selected = 3;
                }
                continue;
            }
            if (leftPressed || downPressed)
            {
                downPressed = false;
                leftPressed = false;
                selected++;
                if (selected >= 4)
                {
                    selected = 0;
                }
                continue;
            }
            if (firePressed || softLeftPressed)
            {
                softLeftPressed = false;
                firePressed = false;
                if (selected == 2)
                {
                    showHelp();
                }
                else if (selected == 0 || selected == 1 || selected == 3)
                {
                    variables[selectionVar] = selected;
                    done = true;
                }
            }
        }
        fadeColor = 0;
        // Choosing 3 resets both script stores, clears resources 2 and 3, and fades to white
        // instead of black.
        if (selected == 3)
        {
            fadeColor = 4095;
            mainStore.reset();
            playerStore.reset();
            resources[2].clear();
            resources[3].clear();
        }
        fadeIn(0);
        // A negative variables[101] forces the stored result to 3, whatever was chosen.
        if (variables[101] <= -1)
        {
            variables[selectionVar] = 3;
        }
        background = null;
        System.gc();
    }

    public void showHelp()
    {
        // Shows six entries of GameText.helpLines at a time, 16 pixels apart from y 18. The scroll
        // stays within 0..length-6, and soft-right returns. Each arrow turns red when scrolling
        // that way is possible.
        backGraphics.setColor(0, 0, 0);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        int scroll = 0;
        boolean done = false;
        while (done == false)
        {
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            backGraphics.setColor(0xe00000);
            backGraphics.drawString("游戏帮助", 40, 2, 20);
            backGraphics.drawString("返回", 127, 127, 40);
            for (int i = 0; i < 6; i++)
            {
                backGraphics.setColor(0xc0c0c0);
                backGraphics.drawString(GameText.helpLines[i + scroll], 4, i * 16 + 18, 20);
            }

            int upArrowColor = 0xc0c0c0;
            if (scroll > 0)
            {
                upArrowColor = 0xff0000;
            }
            drawArrow(51, 118, 0, upArrowColor);
            int downArrowColor = 0xc0c0c0;
            if (scroll < GameText.helpLines.length - 6)
            {
                downArrowColor = 0xff0000;
            }
            drawArrow(68, 118, 1, downArrowColor);
            renderAndWait(frameDelay);
            if (softRightPressed)
            {
                softRightPressed = false;
                done = true;
            }
            // upPressed and downPressed are not cleared here. Scrolling repeats every frame while
            // keyState stays 1 and stops once holdInput or resetInput sets keyState to 0.
            if (upPressed && keyState == 1)
            {
                holdInput();
                if (scroll > 0)
                {
                    scroll--;
                }
            }
            else if (downPressed && keyState == 1)
            {
                holdInput();
                if (scroll < GameText.helpLines.length - 6)
                {
                    scroll++;
                }
            }
        }
    }

    public void clearInventory()
    {
        // Empties only the id list; the counts in variables[20 + id] are left as they are.
        inventory.removeAllElements();
    }

    public void startNewGame(int argument)
    {
        // Clears all 256 variables and sets health and spirit to 100. Item 4 is added without its
        // announcement, then the main script starts at handler 1 and is resumed once if it returns
        // 5.
        state = 1;
        for (int i = 0; i < 256; i++)
        {
            variables[i] = 0;
        }

        variables[HEALTH_INDEX] = 100;
        variables[SPIRIT_INDEX] = 100;
        autoShowMessages = 0;
        updateInventory(4, 1);
        int result = startMainScript(1);
        if (result == 5)
        {
            mainStore.resume();
        }
    }

    /**
     * pressPhase 1 (a fresh press) becomes 2 (held). In phase 3 the press is dropped by setting
     * keyState to 0, which stops showHelp from scrolling again.
     */
    public void holdInput()
    {
        if (pressPhase == 1)
        {
            pressPhase = 2;
        }
        else if (pressPhase == 3)
        {
            keyState = 0;
        }
    }

    /**
     * Raises the overlay alpha from 0 to 15 in steps of 4 over five frames: 0, 4, 8, 12, then 16
     * clamped to 15. This leaves the screen fully covered in the colour held by fadeColor. The
     * argument is not read.
     */
    public void fadeIn(int unusedLevel)
    {
        int i = 0;
        fading = 1;
        boolean done = false;
        while (done == false)
        {
            if (i >= 15)
            {
                i = 15;
                done = true;
            }
            fillLineBuffer(fadeColor, i);
            renderAndWait(1);
            i += 4;
        }
        fading = 0;
    }

    public void fadeOut(int unusedLevel)
    {
        // Lowers the overlay alpha through 15, 11, 7, 3, then -1 clamped to 0, revealing the
        // screen. The argument is not read.
        int i = 15;
        fading = 1;
        boolean done = false;
        while (done == false)
        {
            if (i <= 0)
            {
                i = 0;
                done = true;
            }
            fillLineBuffer(fadeColor, i);
            renderAndWait(1);
            i -= 4;
        }
        fading = 0;
    }

    public void drawDemoBanner()
    {
        // Empties mapBuffer and draws the banner at (0,16) in red with a white outline.
        // drawOutlinedText sets its own colours, replacing the one set here.
        backGraphics.setColor(0xff0000);
        mapBuffer.setLength(0);
        drawOutlinedText("演示版", 0, 16, 0xff0000, 0xffffff);
    }

    public void restoreState()
    {
        // Records the slot in variables[9] and replaces mainStore's contents with that slot's data
        // from resources[3].
        byte slot = currentSlot;
        variables[9] = currentSlot;
        byte packed[] = resources[3].loadData(slot, 0);
        mainStore.clear();
        mainStore.load(packed, 0, packed.length);
        packed = null;
        System.gc();
    }

    public int loadPlayerScript()
    {
        // Loads entry 0 of resources[3] into playerStore and runs handler 0. The result is
        // returned through enterGameLoop, where 1 means leave.
        int index = 0;
        byte packed[] = resources[3].loadData(index, 0);
        playerStore.clear();
        playerStore.load(packed, 0, packed.length);
        packed = null;
        System.gc();
        return playerStore.run(0);
    }

    public int showSaveMenu()
    {
        // Returns 0 when backed out, 1 for quit and 2 after a load. Saving stays in the menu, and
        // a failed save shows the second notice instead of the first.
        String[] options = {"保存游戏", "载入游戏", "游戏帮助", "退出游戏"};
        String selectText = "选择";
        String backText = "返回";
        String[] notices = {"游戏已保存成功", "游戏保存失败！"};
        int notice = -1;
        int highlightColor = 0xeaa11e;
        int noticeTicks = 0;
        int result = 0;
        int selected = 0;
        boolean done = false;
        while (done == false)
        {
            backGraphics.setColor(255, 255, 255);
            backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            backGraphics.setColor(120, 120, 120);
            backGraphics.drawLine(0, 0, 0, screenHeight - 1);
            backGraphics.drawLine(screenWidth - 1, 0, screenWidth - 1, screenHeight - 1);
            backGraphics.drawLine(0, 0, screenWidth - 1, 0);
            backGraphics.drawLine(0, screenHeight - 1, screenWidth - 1, screenHeight - 1);
            for (int i = 0; i < 4; i++)
            {
                if (i == selected)
                {
                    currentColor = 0xff0000;
                }
                else
                {
                    currentColor = 0;
                }
                backGraphics.setColor(currentColor);
                backGraphics.drawString(options[i], 42, 40 + i * 14, 20);
            }
            backGraphics.setColor(0xff0000);
            backGraphics.drawString(selectText, 4, screenHeight - 4, 36);
            backGraphics.drawString(backText, screenWidth - 4, screenHeight - 4, 40);
            drawButton(30, 42 + selected * 14, 3);
            // A notice stays up for 10 frames, about 400 ms at the default delay, and then clears.
            if (notice != -1)
            {
                backGraphics.setColor(102, 51, 0);
                backGraphics.drawString(notices[notice], 22, 4, 20);
                noticeTicks++;
                if (noticeTicks >= 10)
                {
                    noticeTicks = 0;
                    notice = -1;
                }
            }
            renderAndWait(frameDelay);
            if (softLeftPressed || firePressed)
            {
                firePressed = false;
                softLeftPressed = false;
                switch (selected)
                {
                    case 0:
                        try
                        {
                            saveToStore();
                            notice = 0;
                        }
                        catch (Exception e)
                        {
                            notice = 1;
                        }
                        noticeTicks = 0;
                        break;

                    case 1:
                        // A load sets state to 1 through startGame, so runGameLoop reloads the
                        // player script on its next pass.
                        clearInventory();
                        startGame();
                        done = true;
                        result = 2;
                        break;

                    case 2:
                        showHelp();
                        break;

                    case 3:
                        // Result 1 makes runGameLoop leave.
                        done = true;
                        result = 1;
                        break;
                }
                continue;
            }
            if (softRightPressed)
            {
                softRightPressed = false;
                done = true;
                continue;
            }
            if (upPressed)
            {
                upPressed = false;
                selected--;
                if (selected < 0)
                {
                    selected = 3;
                }
                continue;
            }
            if (downPressed)
            {
                downPressed = false;
                selected++;
                if (selected >= 4)
                {
                    selected = 0;
                }
            }
        }
        return result;
    }

    public int pollPlayerScript()
    {
        // Runs playerStore handler 1. runGameLoop calls it every fifth frame while variables[6] is
        // 1.
        return playerStore.run(1);
    }

    public Image loadImage(int resourceIndex)
    {
        // Images for scenes, popups and sprites all come from resources[2].
        return resources[2].loadImage(resourceIndex);
    }

    /**
     * A loadPlayerScript result of 1 means leaving, so the inventory and images are released.
     */
    public int enterGameLoop()
    {
        // Marks that the player script has run, so runGameLoop does not reload it on its next
        // pass.
        state = 2;
        int k = loadPlayerScript();
        if (k == 1)
        {
            inventory.removeAllElements();
            shopImage = null;
            helpImage = null;
            hudIcons = null;
            commandIcons = null;
            frameImage = null;
            sceneImage = null;
            popupImage = null;
            System.gc();
        }
        return k;
    }

    public void drawHud()
    {
        // The scene is drawn at y 16, then the 16-pixel top bar and the 32-pixel bottom bar are
        // blacked out over it, so the scene shows only between them. The spirit value and
        // labels[9] appear only once hudIcons is loaded.
        if (sceneImage != null)
        {
            backGraphics.drawImage(sceneImage, 0, 16, 20);
        }
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, screenWidth, 16);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
        if (hudIcons != null)
        {
            drawFrame(hudIcons, 90, 2, 12, 12, 0, 0);
            drawOutlinedText(Integer.toString(variables[SPIRIT_INDEX]), 104, 3, 0xff0000, WHITE);
            backGraphics.setColor(WHITE);
            backGraphics.drawString(labels[9], 4, 2, 20);
        }
    }

    public void runGameLoop()
    {
        // Main command screen with four icons (frames 0, 1, 2 and 4) at x 12, 40, 68 and 96. Fire
        // on icon 0 or 1 runs mainStore handler 2 or 1, icon 2 opens runItemMenu and icon 3 the
        // stats page; soft-left opens the save menu. The loop ends on a script result of 1 or 7 or
        // on a quit, and then drops the inventory and UI images.
        resetInput();
        // Returns at once unless a game was started or loaded.
        if (state != 1)
        {
            return;
        }
        frameImage = resources[1].loadImage(1);
        commandIcons = resources[1].loadImage(8);
        hudIcons = resources[1].loadImage(9);
        int i = 0;
        resetInput();
        int[] iconFrames =
        {
            0, 1, 2, 4
        };
        int pollTicks = 0;
        int selected = 0;
        boolean escaped = false;
        while (escaped == false)
        {
            // Phase 1 is seen on the first pass and again after a load from the save menu, so the
            // player script is reloaded each time.
            if (state == 1)
            {
                i = enterGameLoop();
                if (i == 1)
                {
                    return;
                }
            }
            // A result of 5 carries into the next pass, so mainStore.resume is called every frame
            // until it returns something else. Any other result is cleared here.
            if (i != 5)
            {
                i = 0;
            }
            drawHud();
            drawDemoBanner();
            for (int slot = 0; slot < 4; slot++)
            {
                int iconX = 12 + slot * 28;
                drawFrame(commandIcons, iconX, screenHeight - 24, 20, 20, iconFrames[slot], 0);
                if (slot == selected)
                {
                    drawFrame(commandIcons, iconX, screenHeight - 24, 20, 20, iconFrames[slot], 1);
                }
            }

            renderAndWait(frameDelay);
            // While variables[6] is 1, pollPlayerScript runs every fifth frame, about every 200 ms
            // at the default frame delay.
            if (variables[6] == 1)
            {
                pollTicks++;
                if (pollTicks >= 5)
                {
                    pollTicks = 0;
                    i = pollPlayerScript();
                    if (i != 0)
                    {
                        resetInput();
                    }
                }
            }
            if (softLeftPressed)
            {
                softLeftPressed = false;
                int result = showSaveMenu();
                if (result == 1)
                {
                    escaped = true;
                }
            }
            else if (rightPressed)
            {
                rightPressed = false;
                selected--;
                if (selected < 0)
                {
                    selected = 3;
                }
            }
            else if (leftPressed)
            {
                leftPressed = false;
                selected++;
                if (selected >= 4)
                {
                    selected = 0;
                }
            }
            else if (firePressed)
            {
                firePressed = false;
                switch (selected)
                {
                    case 0:
                        i = mainStore.run(2);
                        break;

                    case 1:
                        i = mainStore.run(1);
                        break;

                    case 2:
                        i = runItemMenu();
                        break;

                    case 3:
                        i = drawStatsPage();
                        break;
                }
            }
            // 5 asks for mainStore to be resumed, and the resumed result is checked for 7 or 1
            // just below.
            if (i == 5)
            {
                i = mainStore.resume();
            }
            if (i == 7)
            {
                escaped = true;
            }
            else if (i == 1)
            {
                escaped = true;
            }
        }
        inventory.removeAllElements();
        shopImage = null;
        helpImage = null;
        hudIcons = null;
        commandIcons = null;
        frameImage = null;
        sceneImage = null;
        popupImage = null;
        System.gc();
    }

    public boolean startGame()
    {
        // Returns true after a save is loaded. Without one, it starts a new game and returns
        // false.
        state = 1;
        boolean restored = loadFromStore();
        if (!restored)
        {
            startNewGame(1);
            return false;
        }
        return restored;
    }

    public void runGame()
    {
        game.play();
    }

    public void initResources()
    {
        // The header must be read before startMainScript, because startMainScript uses
        // resources[0].header and its tables.
        resources[0].readHeader();
        // Keeps a copy of the first 19 header bytes for decryptRecord.
        System.arraycopy(resources[0].header, 0, header, 0, 19);
        startMainScript(0);
        // eventQueue gets entry 7 and tempStore entry 0 of resources[1], and each store is cleared
        // before loading.
        byte packed[] = resources[1].loadData(7, 0);
        eventQueue.clear();
        eventQueue.load(packed, 0, packed.length);
        packed = null;
        packed = resources[1].loadData(0, 0);
        tempStore.clear();
        tempStore.load(packed, 0, packed.length);
        packed = null;
        // Keep running the startup script until it reports completion.
        int result = 0;
        while (result == 0)
        {
            result = tempStore.run(0);
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(50L);
            }
            catch (InterruptedException _ex) { }
        }
    }

    public void updateXorKey(int unused)
    {
        // Takes the low 8 bits of variables[100]; the argument is not read.
        xorKey = (byte) variables[100];
    }

    public int startMainScript(int handler)
    {
        // The script's offset and length each come from two bytes of the resources[0] tables at
        // positions 2 and 3, combined by BJGame.bytesToInt, and handler is passed on to
        // mainStore.start.
        int offset = BJGame.bytesToInt(resources[0].offsetBytes[2], resources[0].offsetBytes[3]);
        int length = BJGame.bytesToInt(resources[0].sizeBytes[2], resources[0].sizeBytes[3]);
        return mainStore.start(resources[0].header, offset, length, handler);
    }

    public void waitForInput()
    {
        // This spins in 2 ms sleeps until another thread changes keyState, for example through
        // handleSoftKeys or resetInput.
        keyState = -1;
        while (keyState == -1)
        {
            try
            {
                Thread.sleep(2L);
            }
            catch (Exception _ex) { }
        }
    }

    public void waitWhileRunning(long delay)
    {
        // Polls every 100 ms while paused, then sleeps delay ms; an interrupt only cuts that sleep
        // short.
        while (!running)
		{
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException _ex) { }
		}
        try
        {
            Thread.sleep(delay);
        }
        catch (InterruptedException _ex) { }
    }

    public void drawFrame(Image sheet, int destX, int destY, int width, int height, int column, int row)
    {
        // Draws cell (column,row) of a sheet of equal cells: the clip limits drawing to the
        // destination rectangle, and the sheet is shifted so the cell lands there. For example,
        // with 20x20 cells, column 2 at destX 68 draws the sheet at x 28. The clip is reset to the
        // full screen afterwards, replacing any clip set before.
        backGraphics.setClip(destX, destY, width, height);
        backGraphics.drawImage(sheet, destX - width * column, destY - height * row, 20);
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public boolean loadFromStore()
    {
        byte data[] = null;
        try
        {
            // Any failure, including a missing store or a missing record 1, returns false before
            // anything is changed.
            RecordStore store = RecordStore.openRecordStore("game", true);
            try
            {
                data = store.getRecord(1);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            return false;
        }
        int pos = 0;
        currentSlot = data[pos++];
        // The number of inventory bytes is the total minus 512 variable bytes minus the slot byte.
        // For example, a 516-byte record holds 3 item ids.
        int dataLen = data.length - 512 - 1;
        // Items are appended without clearing inventory first. showSaveMenu clears it through
        // clearInventory before it calls startGame.
        for (int i = 0; i < dataLen; i++)
        {
            byte b = data[pos + i];
            inventory.addElement(new Integer(b & 0xff));
        }

        // The variables start 512 bytes before the end. The short cast keeps each value within
        // -32768..32767, the range that two saved bytes can hold.
        dataLen = data.length - 512;
        for (int i = 0; i < 256; i++)
        {
            variables[i] = (short) BJGame.bytesToInt(data[dataLen + (2 * i)], data[(dataLen + (i * 2)) + 1]);
        }

        data = null;
        mainStore.resume();
        return true;
    }

    /**
     * Writes record 1 in the layout loadFromStore reads: currentSlot, one byte for each inventory
     * id in order, then the 256 variables as two bytes each, high byte first.
     */
    public void saveToStore() throws Exception
    {
        int count = inventory.size();
        // For example, 3 inventory entries give 1 + 3 + 512 = 516 bytes. Ids are cut to 8 bits and
        // variables to 16 bits, so larger values do not survive a save.
        byte data[] = new byte[1 + count + 512];
        data[0] = currentSlot;
        for (int i = 0; i < count; i++)
        {
            data[1 + i] = (byte) ((Integer) inventory.elementAt(i)).intValue();
        }

        for (int i = 0; i < 256; i++)
        {
            data[1 + count + (2 * i)] = (byte) (variables[i] >> 8);
            data[2 + count + (2 * i)] = (byte) variables[i];
        }

        RecordStore store = RecordStore.openRecordStore("game", true);
        try
        {
            store.setRecord(1, data, 0, data.length);
        }
        catch (InvalidRecordIDException e)
        {
            // No save yet: the first record added to a new store gets id 1.
            store.addRecord(data, 0, data.length);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    public void decryptRecord(byte record[], int headerOffset)
    {
        // Copies the first headerOffset bytes of the saved 19-byte header over the record, then
        // XORs every later byte with xorKey. headerOffset must not exceed 19 or record.length. XOR
        // with the same key undoes itself, so the same call both encodes and decodes.
        if (headerOffset > 0)
        {
            System.arraycopy(header, 0, record, 0, headerOffset);
        }
        for (int i = headerOffset; i < record.length; i++)
        {
            record[i] = (byte) (record[i] ^ xorKey);
        }
    }

    public short compareVariable(int varIndex, byte compareOp, short compareValue)
    {
        // Returns 0 when variables[varIndex] passes the test and -2 otherwise. Op 62 tests greater
        // than, 60 less than, 61 equal and 33 not equal, and any other op gives -2. For example, a
        // variable of 150 with op 60 and value 200 gives 0.
        int result = -2;
        if (compareOp == 62)
        {
            if (variables[varIndex] > compareValue)
            {
                result = 0;
            }
        }
        else if (compareOp == 60)
        {
            if (variables[varIndex] < compareValue)
            {
                result = 0;
            }
        }
        else if (compareOp == 61)
        {
            if (variables[varIndex] == compareValue)
            {
                result = 0;
            }
        }
        else if (compareOp == 33)
        {
            if (variables[varIndex] != compareValue)
            {
                result = 0;
            }
        }
        return (short) result;
    }

    public void drawAlignedText(String s, int color)
    {
        // The select label goes in the bottom corner of the select key: bottom-left (anchor 36,
        // BOTTOM|LEFT) for ALIGN_LEFT and bottom-right (40, BOTTOM|RIGHT) for ALIGN_RIGHT.
        // ALIGN_CENTER draws nothing.
        backGraphics.setColor(color);
        if (textAlign == ALIGN_LEFT)
        {
            backGraphics.drawString(s, 0, screenHeight - 1, 36);
        }
        else if (textAlign == ALIGN_RIGHT)
        {
            backGraphics.drawString(s, screenWidth - 1, screenHeight - 1, 40);
        }
    }

    public void drawOppositeAlignedText(String s, int color)
    {
        // Puts the back label in the corner opposite drawAlignedText.
        backGraphics.setColor(color);
        if (textAlign == ALIGN_LEFT)
        {
            backGraphics.drawString(s, screenWidth - 1, screenHeight - 1, 40);
        }
        else if (textAlign == ALIGN_RIGHT)
        {
            backGraphics.drawString(s, 0, screenHeight - 1, 36);
        }
    }

    public boolean consumeSelect()
    {
        // With ALIGN_LEFT, select is soft-left or fire; with ALIGN_RIGHT, it is soft-right or
        // fire. A matching press is cleared, so it is reported once. ALIGN_CENTER never matches.
        if (textAlign == ALIGN_LEFT)
        {
            if (softLeftPressed || firePressed)
            {
                firePressed = false;
                softLeftPressed = false;
                return true;
            }
        }
        else if (textAlign == ALIGN_RIGHT)
        {
            if (softRightPressed || firePressed)
            {
                firePressed = false;
                softRightPressed = false;
                return true;
            }
        }
        return false;
    }

    public boolean consumeBack()
    {
        // Back is the soft key that is not select, and fire never counts as back.
        if (textAlign == ALIGN_LEFT)
        {
            if (softRightPressed)
            {
                softRightPressed = false;
                return true;
            }
        }
        else if (textAlign == ALIGN_RIGHT)
        {
            if (softLeftPressed)
            {
                softLeftPressed = false;
                return true;
            }
        }
        return false;
    }

    public void drawBackdrop(int textColor)
    {
        // The colour argument is not read.
        drawBackground();
    }

    public void drawBackground()
    {
        // The frame image is drawn three times, 30 pixels apart at y 16, 46 and 76, and brown
        // lines run down both screen edges from y 16 to 96.
        if (sceneImage != null)
        {
            backGraphics.drawImage(sceneImage, 0, 16, 20);
        }
        if (frameImage != null)
        {
            backGraphics.drawImage(frameImage, 2, 16, 20);
            backGraphics.drawImage(frameImage, 2, 46, 20);
            backGraphics.drawImage(frameImage, 2, 76, 20);
        }
        backGraphics.setColor(0x774400);
        backGraphics.drawLine(0, 16, 0, screenHeight - 32);
        backGraphics.drawLine(screenWidth - 1, 16, screenWidth - 1, screenHeight - 32);
    }

    public void clearBottomBar(int textColor)
    {
        // Blacks out the bottom 32 rows; the argument is not read.
        backGraphics.setColor(0);
        backGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
    }

    public void drawMessageLine(int boxIndex, int lineIndex)
    {
        String text = (String) messageBoxes[boxIndex].descriptions.elementAt(lineIndex);
        int length = text.toCharArray().length;
        if (length == 0)
        {
            return;
        }
        int[] offsets =
        {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        int lineCount = 0;
        for (int i = 0; i < length; i++)
        {
            if (i >= 10 * (lineCount + 1))
            {
                offsets[lineCount++] = i;
            }
        }

        int y = screenHeight - 28;
        backGraphics.setColor(WHITE);
        if (lineCount == 0)
        {
            backGraphics.drawSubstring(text, 0, length, 4, y, 20);
        }
        else
        {
            backGraphics.drawSubstring(text, 0, offsets[0], 4, y, 20);
        }
        if (lineCount == 1)
        {
            y += 14;
            backGraphics.drawSubstring(text, offsets[0], length - offsets[0], 4, y, 20);
        }
        else if (lineCount == 2)
        {
            if (offsets[0] > 0 && offsets[0] < length)
            {
                y += 14;
                backGraphics.drawSubstring(text, offsets[0], offsets[1] - offsets[0], 4, y, 20);
            }
            if (offsets[1] > 0 && offsets[1] < length)
            {
                y += 14;
                backGraphics.drawSubstring(text, offsets[1], length - offsets[1], 4, y, 20);
            }
        }
    }

    public void drawItemText(int itemIndex)
    {
        // Wraps the item's description the same way drawMessageLine does.
        String text = itemNames[itemIndex][1];
        int length = text.toCharArray().length;
        if (length == 0)
        {
            return;
        }
        int[] offsets =
        {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        int lineCount = 0;
        for (int i = 0; i < length; i++)
        {
            if (i >= 10 * (lineCount + 1))
            {
                offsets[lineCount++] = i;
            }
        }

        int y = screenHeight - 28;
        backGraphics.setColor(WHITE);
        if (lineCount == 0)
        {
            backGraphics.drawSubstring(text, 0, length, 4, y, 20);
        }
        else
        {
            backGraphics.drawSubstring(text, 0, offsets[0], 4, y, 20);
        }
        if (lineCount == 1)
        {
            y += 14;
            backGraphics.drawSubstring(text, offsets[0], length - offsets[0], 4, y, 20);
        }
        else if (lineCount == 2)
        {
            if (offsets[0] > 0 && offsets[0] < length)
            {
                y += 14;
                backGraphics.drawSubstring(text, offsets[0], offsets[1] - offsets[0], 4, y, 20);
            }
            if (offsets[1] > 0 && offsets[1] < length)
            {
                y += 14;
                backGraphics.drawSubstring(text, offsets[1], length - offsets[1], 4, y, 20);
            }
        }
    }

    public void animateTransition(int resourceIndex, int unusedArg1, int unusedArg2, int mode)
    {
        // Mode 0 swaps in a new scene image and redraws the HUD. Mode 1 loads a popup and slides
        // it in from the right edge in 9-pixel steps over five frames, ending at x 92, y 60; mode
        // 2 slides it out the same way and drops it. Mode 3 and any other value do nothing, and
        // the middle arguments are not read.
        if (mode == 3)
        {
            return;
        }
        if (mode == 0)
        {
            if (sceneImage != null)
            {
                sceneImage = null;
                System.gc();
            }
            sceneImage = loadImage(resourceIndex);
            drawHud();
            return;
        }
        if (mode == 1)
        {
            if (popupImage != null)
            {
                popupImage = null;
                System.gc();
            }
            popupImage = loadImage(resourceIndex);
            int y = (screenHeight - 32) - 36;
            int widthOffset = 0;
            boolean done = false;
            while (done == false)
            {
                backGraphics.drawImage(sceneImage, 0, 16, 20);
                backGraphics.drawImage(popupImage, screenWidth - widthOffset, y, 20);
                // Repainting the bottom bar after the images keeps the bottom 32 rows black, even
                // where the images reach into them.
                clearBottomBar(64);
                renderAndWait(frameDelay);
                widthOffset += 9;
                if (widthOffset > 36)
                {
                    done = true;
                }
            }

            return;
        }
        if (mode == 2)
        {
            if (popupImage == null)
            {
                return;
            }
            int y = (screenHeight - 32) - 36;
            int widthOffset = 36;
            boolean done = false;
            while (done == false)
            {
                backGraphics.drawImage(sceneImage, 0, 16, 20);
                backGraphics.drawImage(popupImage, screenWidth - widthOffset, y, 20);
                clearBottomBar(64);
                renderAndWait(frameDelay);
                widthOffset -= 9;
                if (widthOffset < 0)
                {
                    done = true;
                }
            }

            popupImage = null;
            return;
        }
    }

    public void addMessage(int boxIndex, String text, String description)
    {
        // Adds the row text and its description together so their indices stay paired. An index
        // outside 0..3 only prints a message.
        if (boxIndex >= 0 && boxIndex < 4)
        {
            messageBoxes[boxIndex].items.addElement(text);
            messageBoxes[boxIndex].descriptions.addElement(description);
        }
        else
        {
            System.out.println("error");
        }
    }

    public void clearMessageBox(int boxIndex)
    {
        if (boxIndex >= 0 && boxIndex < 4)
        {
            messageBoxes[boxIndex].reset();
        }
        else
        {
            System.out.println("error");
        }
    }

    public int chooseMessageOption(int boxIndex, String title)
    {
        // Returns the box result, 1 for select and 0 for back, or 0 for an index outside 0..3. The
        // picked row index, or 255, is stored in variables[boxIndex].
        if (boxIndex >= 0 && boxIndex < 4)
        {
            return messageBoxes[boxIndex].runMessageBox(boxIndex, title);
        }
        System.out.println("error");
        return 0;
    }

    public void updateInventory(int element, int mode)
    {
        // Counts live in variables[20 + element], and inventory holds each id once. Mode 0 takes
        // one away and removes the id when its count reaches 0; for an id not held it does
        // nothing. Any other mode adds one: a new id is appended with count 1, and the add is
        // announced when autoShowMessages is 1. For example, id 7 with count 2 takes two mode-0
        // calls to leave the list.
        for (int i = 0; i < inventory.size(); i++)
        {
            int val = ((Integer) inventory.elementAt(i)).intValue();
            if (val == element)
            {
                if (mode == 0)
                {
                    variables[20 + element]--;
                    if (variables[20 + element] <= 0)
                    {
                        variables[20 + element] = 0;
                        inventory.removeElementAt(i);
                    }
                }
                else
                {
                    variables[20 + element]++;
                    if (autoShowMessages == 1)
                    {
                        StringBuffer buffer = new StringBuffer("得到物品:");
                        buffer.append(itemNames[element][0]);
                        showPagedText(0, buffer.toString());
                        buffer = null;
                    }
                }
                return;
            }
        }

        if (mode == 0)
        {
            return;
        }
        inventory.addElement(new Integer(element));
        variables[20 + element] = 1;
        if (autoShowMessages == 1)
        {
            StringBuffer buffer = new StringBuffer("得到物品:");
            buffer.append(itemNames[element][0]);
            showPagedText(0, buffer.toString());
            buffer = null;
        }
        // Only the path that appends a new id resets the flag to 1; raising an existing count
        // leaves it as it was.
        autoShowMessages = 1;
    }

    public void setItemInfo(int index, String name, String info)
    {
        // Column 0 is the name shown in the lists and column 1 the description that drawItemText
        // wraps; index must be below 50.
        itemNames[index][0] = name;
        itemNames[index][1] = info;
    }

    public void resetIfIdle()
    {
        // Clears input only before any game has started, while state is -1.
        if (state != -1)
        {
            return;
        }
        resetInput();
    }

    public void drawStatusPanel(int selectedIndex)
    {
        // Fight screen: the scene, black top and bottom bars, the enemy's remaining points at top
        // left, health at top right, and three command icons (frames 3, 2 and 1) at x 24, 56 and
        // 88. A selectedIndex of -1 highlights none. hudIcons and commandIcons must already be
        // loaded.
        backGraphics.drawImage(sceneImage, 0, 16, 20);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, screenWidth, 16);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
        backGraphics.setColor(0);
        drawFrame(hudIcons, 2, 2, 12, 12, 1, 0);
        backGraphics.setColor(WHITE);
        backGraphics.drawString(Integer.toString(remaining), 20, 3, 20);
        drawFrame(hudIcons, 90, 2, 12, 12, 1, 0);
        backGraphics.setColor(WHITE);
        backGraphics.drawString(Integer.toString(variables[HEALTH_INDEX]), 104, 3, 20);
        int[] iconFrames =
        {
            3, 2, 1
        };
        for (int i = 0; i < 3; i++)
        {
            int x = 24 + i * 32;
            drawFrame(commandIcons, x, screenHeight - 24, 20, 20, iconFrames[i], 0);
            if (i == selectedIndex)
            {
                drawFrame(commandIcons, x, screenHeight - 24, 20, 20, iconFrames[i], 1);
            }
        }
    }

    public int chooseFightAction()
    {
        // Returns the option 0, 1 or 2 confirmed with fire or soft-left, after right and left have
        // stepped through the options with wrap. Option 1 opens useMedicine and returns only if an
        // item was used; a cancel there goes back to the choice.
        resetInput();
        int menuOption = 0;
        boolean done = false;
        while (done == false)
        {
            drawStatusPanel(menuOption);
            drawFrame(playerSprite, 0, screenHeight - 72, 32, 40, 0, 0);
            drawFrame(enemySprite, screenWidth - 32, screenHeight - 72, 32, 40, 0, 0);
            renderAndWait(frameDelay);
            if (rightPressed)
            {
                rightPressed = false;
                menuOption--;
                if (menuOption < 0)
                {
                    menuOption = 2;
                }
            }
            else if (leftPressed)
            {
                leftPressed = false;
                menuOption++;
                if (menuOption >= 3)
                {
                    menuOption = 0;
                }
            }
            else if (firePressed || softLeftPressed)
            {
                softLeftPressed = false;
                firePressed = false;
                if (menuOption == 1)
                {
                    int result = useMedicine();
                    done = result != 0;
                    continue;
                }
                done = true;
            }
        }
        return menuOption;
    }

    /**
     * Runs one combat round. Option 0 attacks and option 2 tries to escape. If that ends the fight
     * (8 when the enemy reaches 0, 6 when the escape works), the result is returned. Otherwise,
     * and always for option 1 (an item used in chooseFightAction), the enemy strikes back through
     * runEnemyAttack.
     */
    public int runCombatRound(int selectionValue)
    {
        int result = 0;
        switch (selectionValue)
		{
			case 0:
				result = runPlayerAttack();
				break;

			case 2:
				result = handleEscape();
				break;
		}
		if (result == 8 || result == 6)
		{
			return result;
		}
		return runEnemyAttack();
    }

    public int runPlayerAttack()
    {
        // Four animation stages run before and after the hit. Damage is 30 plus the weapon's
        // column 1 minus the enemy's defense (sceneStats column 1), at least 1. For example, a
        // weapon bonus of 10 against defense 25 deals 15, and the same weapon against defense 50
        // deals 1. Returns 8 when remaining reaches 0, otherwise 0.
        int result = 0;
        int moveStep = 16;
        int enemyOffset = 0;
        boolean done = false;
        while (done == false)
        {
            drawStatusPanel(-1);
            drawFrame(playerSprite, 0, screenHeight - 72, 32, 40, 0, 0);
            drawFrame(enemySprite, screenWidth - 32 - enemyOffset, screenHeight - 72, 32, 40, 0, 0);
            renderAndWait(frameDelay);
            enemyOffset += moveStep;
            // While drawn, enemyOffset runs 0, 16, 32, 48 and 64; it stops at 80, past screenWidth
            // - 60 = 68.
            if (enemyOffset > screenWidth - 60)
            {
                done = true;
            }
        }

        int frame = 0;
        done = false;
        while (done == false)
        {
            drawStatusPanel(-1);
            drawFrame(playerSprite, 0 - frame % 2, screenHeight - 72, 32, 40, 0, 0);
            drawFrame(enemySprite, screenWidth - 32 - enemyOffset, screenHeight - 72, 32, 40, frame % 2, 0);
            renderAndWait(frameDelay);
            if (++frame >= 4)
            {
                done = true;
            }
        }

        int attack = 30;
        int weaponIdx = variables[WEAPON_SLOT];
        if (weaponIdx > 0)
        {
            attack += itemStats[weaponIdx][1];
        }

        int damage = attack - sceneStats[currentScene][1];
        if (damage <= 0)
        {
            damage = 1;
        }

        StringBuffer damageText = new StringBuffer("-");
        damageText.append(damage);
        int riseStep = 2;
        int recoilStep = 8;
        int textY = 20;
        int playerOffset = 0;
        done = false;
        while (done == false)
        {
            drawStatusPanel(-1);
            drawFrame(playerSprite, 0 + playerOffset, screenHeight - 72, 32, 40, 0, 0);
            drawFrame(enemySprite, screenWidth - 32, screenHeight - 72, 32, 40, 0, 0);
            // textY values of 20, 18 and 16 show the number, and the fourth frame at 14 hides it.
            // The loop runs for playerOffset 0, -8, -16 and -24.
            if (textY >= 16)
            {
                drawOutlinedText(damageText.toString(), 12, textY, 0xff0000, WHITE);
            }
            renderAndWait(frameDelay);
            playerOffset -= recoilStep;
            if (playerOffset < -24)
            {
                done = true;
            }
            textY -= riseStep;
        }

        damageText = null;
        remaining -= damage;
        if (remaining <= 0)
        {
            remaining = 0;
        }
        int returnStep = 8;
        int returnX = -24;
        done = false;
        while (done == false)
        {
            drawStatusPanel(-1);
            if (remaining > 0)
            {
                drawFrame(playerSprite, returnX, screenHeight - 72, 32, 40, 0, 0);
            }
            drawFrame(enemySprite, screenWidth - 32, screenHeight - 72, 32, 40, 0, 0);
            renderAndWait(frameDelay);
            returnX += returnStep;
            if (returnX > 0)
            {
                done = true;
            }
            // Once the enemy is beaten the player sprite is hidden, and the loop stops after a
            // single frame.
            if (remaining == 0)
            {
                done = true;
            }
        }

        if (remaining <= 0)
        {
            remaining = 0;
            result = 8;
        }
        return result;
    }

    /**
     * Offers the type-1 list held in medicines. Using an entry removes it, adds its column 1 and 2
     * values to health and spirit (each capped at 100) and returns 1. When both gains are
     * positive, only the health gain is reported.
     */
    public int useMedicine()
    {
        int result = 0;
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, screenWidth, 16);
        drawOutlinedText(menuLabels[0], 10, 2, 0xff0000, WHITE);
        drawFrame(hudIcons, 90, 2, 12, 12, 1, 0);
        backGraphics.setColor(0);
        backGraphics.drawString(Integer.toString(variables[HEALTH_INDEX]), 104, 3, 20);
        rebuildItemLists();
        // 99 means an entry was used, and the choice box has stored its item id in variables[0].
        if (choiceMenus[0].runChoiceBox(0, "", 0, medicines) == 99)
        {
            int itemIdx = variables[0];
            updateInventory(itemIdx, 0);
            int addHp = itemStats[itemIdx][1];
            int addSp = itemStats[itemIdx][2];
            variables[HEALTH_INDEX] += addHp;
            variables[SPIRIT_INDEX] += addSp;
            if (variables[HEALTH_INDEX] >= 100)
            {
                variables[HEALTH_INDEX] = 100;
            }
            if (variables[SPIRIT_INDEX] >= 100)
            {
                variables[SPIRIT_INDEX] = 100;
            }
            if (addHp > 0)
            {
                showPagedText(0, new StringBuffer().append("体力增加了：").append(addHp).toString());
            }
            else if (addSp > 0)
            {
                showPagedText(0, new StringBuffer().append("精力增加了：").append(addSp).toString());
            }
            result = 1;
        }
        return result;
    }

    public int handleEscape()
    {
        // Escapes, returning 6, when a random 0..9 is at least the scene's column 4 divided by 10.
        // For example, 70 gives threshold 7, so 7, 8 and 9 escape, three chances in ten; 100 or
        // more never escapes. A failure shows a message, redraws the command icons and returns 0,
        // so the enemy attacks next.
        int result = 0;
        int threshold = sceneStats[currentScene][4] / 10;
        if (randomByte(10) >= threshold)
        {
            return 6;
        }
        showPagedText(0, "逃跑没有成功！");
        backGraphics.setColor(0);
        backGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
        int[] iconFrames =
        {
            3, 2, 1
        };
        for (int i = 0; i < 3; i++)
        {
            drawFrame(commandIcons, 24 + i * 32, screenHeight - 24, 20, 20, iconFrames[i], 0);
        }
        return result;
    }

    public int runEnemyAttack()
    {
        // Mirrors runPlayerAttack with the player sprite moving. Damage is the enemy's attack
        // (column 0) minus 20 plus the armor's column 2, at least 1; for example, attack 40
        // against armor bonus 5 deals 15. Health drops only after the animation and is clamped at
        // 0, which returns 7.
        int result = 0;
        int moveStep = 16;
        int playerX = 0;
        boolean done = false;
        while (done == false)
        {
            drawStatusPanel(-1);
            drawFrame(playerSprite, playerX, screenHeight - 72, 32, 40, 0, 0);
            drawFrame(enemySprite, screenWidth - 32, screenHeight - 72, 32, 40, 0, 0);
            renderAndWait(frameDelay);
            playerX += moveStep;
            if (playerX > screenWidth - 60)
            {
                done = true;
            }
        }

        int frame = 0;
        done = false;
        while (done == false)
        {
            drawStatusPanel(-1);
            drawFrame(playerSprite, playerX, screenHeight - 72, 32, 40, frame % 2, 0);
            drawFrame(enemySprite, screenWidth - 32 + frame % 2, screenHeight - 72, 32, 40, 0, 0);
            renderAndWait(frameDelay);
            if (++frame >= 4)
            {
                done = true;
            }
        }

        int defense = 20;
        int armorIdx = variables[ARMOR_SLOT];
        int extraDefense = 0;
        if (armorIdx > 0)
        {
            extraDefense = itemStats[armorIdx][2];
        }
        int damage = sceneStats[currentScene][0] - (defense + extraDefense);
        if (damage <= 0)
        {
            damage = 1;
        }

        StringBuffer damageText = new StringBuffer("-");
        damageText.append(damage);
        int riseStep = 2;
        int recoilStep = 8;
        // The damage text starts at y 128 - 32 - 48 = 48 and rises 2 pixels per frame.
        int textY = screenHeight - 32 - 48;
        int enemyOffset = 0;
        done = false;
        while (done == false)
        {
            drawStatusPanel(-1);
            drawFrame(playerSprite, 0, screenHeight - 72, 32, 40, 0, 0);
            drawFrame(enemySprite, screenWidth - 32 - enemyOffset, screenHeight - 72, 32, 40, 0, 0);
            if (textY >= 16)
            {
                drawOutlinedText(damageText.toString(), screenWidth - 48 + 20, textY, 0xff0000, WHITE);
            }
            renderAndWait(frameDelay);
            enemyOffset -= recoilStep;
            if (enemyOffset < -24)
            {
                done = true;
            }
            textY -= riseStep;
        }

        int returnStep = 8;
        int returnX = -24;
        done = false;
        while (done == false)
        {
            drawStatusPanel(-1);
            drawFrame(playerSprite, 0, screenHeight - 72, 32, 40, 0, 0);
            // returnX runs from -24 up to 0, so the enemy sprite is drawn from 24 pixels right of
            // its place back into it.
            drawFrame(enemySprite, screenWidth - 32 - returnX, screenHeight - 72, 32, 40, 0, 0);
            renderAndWait(frameDelay);
            returnX += returnStep;
            if (returnX > 0)
            {
                done = true;
            }
        }

        damageText = null;
        variables[HEALTH_INDEX] -= damage;
        if (variables[HEALTH_INDEX] <= 0)
        {
            variables[HEALTH_INDEX] = 0;
            result = 7;
        }
        return result;
    }

    /**
     * Runs one fight and stores its outcome (6, 7 or 8) in variables[recvId]. Without commandIcons,
     * which runGameLoop loads, it reports 6 at once.
     */
    public void enterScene(int recvId, int sceneArg)
    {
        if (commandIcons == null)
        {
            variables[recvId] = 6;
            return;
        }
        currentScene = sceneArg;
        sceneImage = null;
        // Loads the fight backdrop from image 0 and the two sprites named by the scene row, and
        // sets the enemy's starting points.
        sceneImage = loadImage(0);
        int playerSpriteIndex = sceneStats[currentScene][2];
        int enemySpriteIndex = sceneStats[currentScene][3];
        playerSprite = loadImage(playerSpriteIndex);
        enemySprite = loadImage(enemySpriteIndex);
        remaining = sceneStats[currentScene][4];
        int xAnim = 0;
        boolean done = false;
        // The intro runs xAnim 0, 16, 32, 48 and slides both sprites in from the edges, the player
        // ending at x 16 and the enemy at 80.
        while (done == false)
        {
            backGraphics.drawImage(sceneImage, 0, 16, 20);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
            drawFrame(playerSprite, xAnim - 32, (screenHeight - 32) - 40, 32, 40, 0, 0);
            drawFrame(enemySprite, screenWidth - xAnim, (screenHeight - 32) - 40, 32, 40, 0, 0);
            renderAndWait(frameDelay);
            xAnim += 16;
            if (xAnim > 48)
            {
                done = true;
            }
        }

        int outcome = 0;
        done = false;
        while (true)
        {
            // On exit the outcome is stored, the sprites are dropped and the scene image is
            // reloaded with currentSlot as its index.
            if (done)
            {
                variables[recvId] = outcome;
                playerSprite = null;
                enemySprite = null;
                sceneImage = null;
                sceneImage = loadImage(currentSlot);
                return;
            }
            // A round result of 0 continues the fight with another choice.
            switch (runCombatRound(chooseFightAction()))
            {
                case 6:
                    outcome = 6;
                    done = true;
                    break;

                case 7:
                    outcome = 7;
                    done = true;
                    break;

                case 8:
                    outcome = 8;
                    done = true;
                    break;
            }
        }
    }

    /**
     * Sorts inventory by itemStats type: 1 into medicines, 2 into equipment, 3 into clues, 0 into
     * items, and 4 into both equipment and clues. Other types appear in no list. Every choice menu
     * is reset because its cursor would otherwise point into the old list.
     */
    public void rebuildItemLists()
    {
        medicines.removeAllElements();
        equipment.removeAllElements();
        clues.removeAllElements();
        items.removeAllElements();
        for (int i = 0; i < 4; i++)
        {
            choiceMenus[i].reset();
        }

        for (int i = 0; i < inventory.size(); i++)
        {
            int val = ((Integer) inventory.elementAt(i)).intValue();
            int type = itemStats[val][0];
            if (type == 1)
            {
                medicines.addElement(new Integer(val));
            }
            else if (type == 2)
            {
                equipment.addElement(new Integer(val));
            }
            else if (type == 3)
            {
                clues.addElement(new Integer(val));
            }
            else if (type == 0)
            {
                items.addElement(new Integer(val));
            }
            else if (type == 4)
            {
                equipment.addElement(new Integer(val));
                clues.addElement(new Integer(val));
            }
        }

    }

    public int chooseFromList(int slot, String prompt, int listType)
    {
        // Shows the type-0 list in menu listType. A pick stores the id in variables[slot] and
        // returns the result of playerStore handler 2; otherwise the result is 0.
        rebuildItemLists();
        int result = 0;
        int choice = choiceMenus[listType].runChoiceBox(slot, prompt, 0, items);
        if (choice == 99)
        {
            result = playerStore.run(2);
        }
        return result;
    }

    /**
     * Four tabs: 0 consumes from the type-1 list, 1 equips from equipment, 2 pairs two clues, and 3
     * hands an item to playerStore. A return of 1 moves to the previous tab and 2 to the next,
     * wrapping around; from tab 0, 1 goes to tab 3 and 2 goes to tab 1. Any nonzero script result
     * closes the menu.
     */
    public int runItemMenu()
    {
        int result = 0;
        rebuildItemLists();
        int activeTab = 0;
        boolean done = false;
        while (done == false)
        {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, screenWidth, 16);
            for (int i = 0; i < 4; i++)
            {
                if (i == activeTab)
                {
                    drawOutlinedText(menuLabels[i], 10 + 28 * i, 2, 0xff0000, WHITE);
                }
                else
                {
                    backGraphics.setColor(WHITE);
                    backGraphics.drawString(menuLabels[i], 10 + 28 * i, 2, 20);
                }
            }

            // Tab 0 applies the same effect as useMedicine but stays in the menu and rebuilds the
            // lists after each use.
            if (activeTab == 0)
            {
                int rc = choiceMenus[activeTab].runChoiceBox(0, "", 0, medicines);
                if (rc == 0)
                {
                    done = true;
                }
                else if (rc == 1)
                {
                    activeTab = 3;
                }
                else if (rc == 2)
                {
                    activeTab = 1;
                }
                else if (rc == 99)
                {
                    int itemIdx = variables[0];
                    updateInventory(itemIdx, 0);
                    int addHp = itemStats[itemIdx][1];
                    int addSp = itemStats[itemIdx][2];
                    variables[HEALTH_INDEX] += addHp;
                    variables[SPIRIT_INDEX] += addSp;
                    if (variables[HEALTH_INDEX] >= 100)
                    {
                        variables[HEALTH_INDEX] = 100;
                    }
                    if (variables[SPIRIT_INDEX] >= 100)
                    {
                        variables[SPIRIT_INDEX] = 100;
                    }
                    if (addHp > 0)
                    {
                        showPagedText(0, new StringBuffer().append("体力增加了：").append(addHp).toString());
                    }
                    else if (addSp > 0)
                    {
                        showPagedText(0, new StringBuffer().append("精力增加了：").append(addSp).toString());
                    }
                    rebuildItemLists();
                }
            }
            else if (activeTab == 1)
            {
                int rc = choiceMenus[activeTab].runChoiceBox(0, "", 0, equipment);
                if (rc == 0)
                {
                    done = true;
                }
                else if (rc == 1)
                {
                    activeTab = 0;
                }
                else if (rc == 2)
                {
                    activeTab = 2;
                }
                else if (rc == 99)
                {
                    autoShowMessages = 0;
                    int itemIdx = variables[0];
                    updateInventory(itemIdx, 0);
                    int attackBonus = itemStats[itemIdx][1];
                    int defenseBonus = itemStats[itemIdx][2];
                    // An item with an attack bonus is equipped as a weapon even if it also gives
                    // defense; it is treated as armor only when its attack bonus is not positive.
                    // The previous item in that slot goes back into the inventory.
                    if (attackBonus > 0)
                    {
                        int prevWeapon = variables[WEAPON_SLOT];
                        if (prevWeapon > 0)
                        {
                            updateInventory(prevWeapon, 1);
                        }
                        variables[WEAPON_SLOT] = itemIdx;
                    }
                    else if (defenseBonus > 0)
                    {
                        int prevArmor = variables[ARMOR_SLOT];
                        if (prevArmor > 0)
                        {
                            updateInventory(prevArmor, 1);
                        }
                        variables[ARMOR_SLOT] = itemIdx;
                    }
                    // With an empty slot nothing went back, so the flag is set again here, or the
                    // next item found would not be announced.
                    autoShowMessages = 1;
                    showPagedText(0, new StringBuffer().append("你装备了：").append(itemNames[itemIdx][0]).toString());
                    rebuildItemLists();
                }
            }
            else if (activeTab == 2)
            {
                int rc = choiceMenus[activeTab].runChoiceBox(0, "", 0, clues);
                if (rc == 0)
                {
                    done = true;
                }
                else if (rc == 1)
                {
                    activeTab = 1;
                }
                else if (rc == 2)
                {
                    activeTab = 3;
                }
                else if (rc == 99)
                {
                    // The first clue picked goes to variables[0] and the second to variables[1],
                    // and playerStore handler 3 then handles the pair.
                    showPagedText(0, new StringBuffer().append("你选择了").append(itemNames[variables[0]][0]).toString());
                    showPagedText(0, "请再选择一项证据线索用于推断");
                    int rc2 = choiceMenus[activeTab].runChoiceBox(1, "", 0, clues);
                    if (rc2 == 0)
                    {
                        done = true;
                    }
                    else if (rc2 == 1)
                    {
                        activeTab = 1;
                    }
                    else if (rc2 == 2)
                    {
                        activeTab = 3;
                    }
                    else if (rc2 == 99)
                    {
                        showPagedText(0, new StringBuffer().append("你选择了").append(itemNames[variables[1]][0]).toString());
                        result = playerStore.run(3);
                        // 255 is the value a cancelled choice box writes.
                        if (variables[1] != 255 && variables[0] != 255)
                        {
                            rebuildItemLists();
                        }
                    }
                }
            }
            else if (activeTab == 3)
            {
                int rc = choiceMenus[activeTab].runChoiceBox(0, "", 0, items);
                if (rc == 0)
                {
                    done = true;
                }
                else if (rc == 1)
                {
                    activeTab = 2;
                }
                else if (rc == 2)
                {
                    activeTab = 0;
                }
                else if (rc == 99)
                {
                    // The picked id is in variables[0], and a nonzero result from handler 2 closes
                    // the menu below.
                    result = playerStore.run(2);
                    rebuildItemLists();
                }
            }
            if (result != 0)
            {
                done = true;
            }
        }

        return result;
    }

    /**
     * Shows base attack 30 and base defense 20 plus the equipped bonuses, the same figures
     * runPlayerAttack and runEnemyAttack use. The page is drawn once and then only presented
     * again until the back key.
     */
    public int drawStatsPage()
    {
        int result = 0;
        drawBackdrop(63);
        clearBottomBar(64);
        int y = 30;
        backGraphics.setColor(WHITE);
        backGraphics.drawString(GameText.statusLabels[1], 8, y, 20);
        backGraphics.drawString(GameText.statusLabels[2], 64, y, 20);
        y += 14;
        backGraphics.drawString(GameText.statusLabels[3], 8, y, 20);
        backGraphics.drawString(GameText.statusLabels[4], 64, y, 20);
        y += 14;
        backGraphics.drawString(GameText.statusLabels[5], 8, y, 20);
        y += 14;
        backGraphics.drawString(GameText.statusLabels[6], 8, y, 20);
        y += 14;
        // The values are drawn in a second pass on the same rows, at x 38 and 94 beside their
        // labels.
        y = 30;
        backGraphics.setColor(0xff0000);
        backGraphics.drawString(Integer.toString(variables[HEALTH_INDEX]), 38, y, 20);
        backGraphics.drawString(Integer.toString(variables[SPIRIT_INDEX]), 94, y, 20);
        y += 14;
        int baseAttack = 30;
        int baseDefense = 20;
        int weaponIdx = variables[WEAPON_SLOT];
        int armorIdx = variables[ARMOR_SLOT];
        int extraAttack = 0;
        int extraDef = 0;
        if (weaponIdx > 0)
        {
            extraAttack = itemStats[weaponIdx][1];
        }
        if (armorIdx > 0)
        {
            extraDef = itemStats[armorIdx][2];
        }
        backGraphics.drawString(Integer.toString(extraAttack + baseAttack), 38, y, 20);
        backGraphics.drawString(Integer.toString(extraDef + baseDefense), 94, y, 20);
        y += 14;
        if (weaponIdx > 0)
        {
            backGraphics.drawString(itemNames[weaponIdx][0], 38, y, 20);
        }
        else
        {
            backGraphics.drawString("无", 38, y, 20);
        }
        y += 14;
        if (armorIdx > 0)
        {
            backGraphics.drawString(itemNames[armorIdx][0], 38, y, 20);
        }
        else
        {
            backGraphics.drawString("无", 38, y, 20);
        }
        y += 14;
        backGraphics.setColor(0xffff00);
        backGraphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
        backGraphics.drawString(GameText.statusLabels[0], 8, screenHeight - 30, 20);
        boolean back = false;
        while (back == false)
        {
            renderAndWait(frameDelay);
            if (consumeBack())
            {
                back = true;
            }
        }
        return result;
    }

    public void redraw()
    {
        drawHud();
    }

    /**
     * A scrolling list with up to four visible rows. items holds the row text and descriptions
     * the matching descriptions. addMessage adds to both together, so their indices line up.
     */
    public class MessageBox
    {
        public Vector items;
        public Vector descriptions;
        /**
         * Row within the four visible rows, 0..3; the selected entry is cursor + scroll.
         */
        public int cursor;
        /**
         * Index of the first visible entry.
         */
        public int scroll;
        public String title;
        private final GameScreen owner;

        
        {
            // The owner reference lets the box draw through the outer screen's backGraphics and
            // helper methods.
            owner = GameScreen.this;
            items = new Vector();
            descriptions = new Vector();
            cursor = 0;
            scroll = 0;
            title = null;
            reset();
        }

        public void reset()
        {
            cursor = 0;
            scroll = 0;
            title = null;
            items.removeAllElements();
            descriptions.removeAllElements();
        }

        public int runMessageBox(int boxIndex, String title)
        {
            // Loops until select (result 1) or back (result 0), then stores the chosen entry
            // index, or 255 on back, in variables[boxIndex]. After a select, cursor and scroll
            // keep their values, so the list reopens on the same row; back resets them.
            int result = 1;
            int arrowUpOffset = 0;
            int arrowDownOffset = 0;
            int showUpArrow = 0;
            int showDownArrow = 0;
            if (scroll > 0)
            {
                showUpArrow = 1;
            }
            if (scroll + 4 < items.size())
            {
                showDownArrow = 1;
            }
            boolean cancelled = false;
            while (cancelled == false)
            {
                owner.drawBackdrop(63);
                owner.clearBottomBar(64);
                owner.backGraphics.setColor(WHITE);
                owner.backGraphics.drawString(title, 4, GameScreen.screenHeight - 28, 20);
                // Rows are drawn at y 22, 36, 50 and 64.
                for (int line = 0; line < 4 && line + scroll < items.size(); line++)
                {
                    String item = (String) items.elementAt(line + scroll);
                    if (line == cursor)
                    {
                        owner.drawButton(8, 6 + 14 * line + 18, 3);
                        owner.drawOutlinedText(item, 16, 4 + 14 * line + 18, 0xff0000, WHITE);
                    }
                    else
                    {
                        owner.backGraphics.setColor(WHITE);
                        owner.backGraphics.drawString(item, 16, 4 + 14 * line + 18, 20);
                    }
                }
                // Shows the highlighted entry's description in the bottom bar.
                owner.drawMessageLine(boxIndex, cursor + scroll);
                owner.drawAlignedText("选择", 0xffff000);
                owner.drawOppositeAlignedText("返回", 0xffff00);
                // Scroll markers appear only with more than four entries. The down marker sits at
                // y 68, and the up marker goes 10 pixels above it, or at 68 when it is alone.
                if (items.size() > 4)
                {
                    int arrowY = 68;
                    if (showDownArrow == 1)
                    {
                        owner.drawButton(114, arrowY + arrowDownOffset, 1);
                        arrowY = arrowY - 10;
                    }
                    if (showUpArrow == 1)
                    {
                        owner.drawButton(114, arrowY + arrowUpOffset, 0);
                    }
                }
                owner.renderAndWait(frameDelay);
                // The marker nudged by the last move eases back 2 pixels per frame, from -4
                // through -2 to 0, or from 4 through 2 to 0.
                if (arrowUpOffset < 0)
                {
                    arrowUpOffset += 2;
                }
                if (arrowDownOffset > 0)
                {
                    arrowDownOffset -= 2;
                }
                if (owner.consumeBack())
                {
                    result = 0;
                    cancelled = true;
                    cursor = 0;
                    scroll = 0;
                }
                else if (owner.consumeSelect())
                {
                    cancelled = true;
                }
                else if (GameScreen.upPressed)
                {
                    GameScreen.upPressed = false;
                    arrowUpOffset = -4;
                    // The cursor moves first, and the list scrolls only when the cursor is already
                    // at the top row, or at the bottom row when moving down.
                    cursor--;
                    if (cursor < 0)
                    {
                        cursor = 0;
                        if (scroll > 0)
                        {
                            scroll--;
                        }
                    }
                }
                else if (GameScreen.downPressed)
                {
                    GameScreen.downPressed = false;
                    arrowDownOffset = 4;
                    cursor++;
                    if (cursor >= 4)
                    {
                        cursor = 3;
                        if (scroll + 4 < items.size())
                        {
                            scroll++;
                        }
                    }
                    else if (cursor >= items.size() - 1)
                    {
                        cursor = items.size() - 1;
                    }
                }
                showUpArrow = 0;
                showDownArrow = 0;
                if (scroll > 0)
                {
                    showUpArrow = 1;
                }
                if (scroll + 4 < items.size())
                {
                    showDownArrow = 1;
                }
            }
            if (result == 0)
            {
                GameScreen.variables[boxIndex] = 255;
            }
            else
            {
                GameScreen.variables[boxIndex] = cursor + scroll;
            }
            return result;
        }
    }

    public class ChoiceMenu
    {
        /**
         * Items are listed by id from a Vector of Integers, each name shown with its count
         * variables[20 + id]. cursor and scroll work as in MessageBox and keep their values until
         * reset, which rebuildItemLists calls.
         */
        public int scroll;
        public int cursor;
        private final GameScreen owner;

        
        {
            owner = GameScreen.this;
            cursor = 0;
            scroll = 0;
        }

        public void reset()
        {
            cursor = 0;
            scroll = 0;
        }

        // Returns 0 when cancelled, 1 or 2 to switch to a neighbouring tab, 99 when an entry was used.
        public int runChoiceBox(int index, String title, int unused, Vector options)
        {
            String emptyText = "无";
            int result = 1;
            int arrowUpOffset = 0;
            int arrowDownOffset = 0;
            int showUpArrow = 0;
            int showDownArrow = 0;
            if (scroll > 0)
            {
                showUpArrow = 1;
            }
            if (scroll + 4 < options.size())
            {
                showDownArrow = 1;
            }
            boolean cancelled = false;
            while (cancelled == false)
            {
                owner.drawBackdrop(63);
                owner.clearBottomBar(64);
                // An empty list shows a placeholder and hides the use label. Fire then does
                // nothing, while back and the tab keys still work.
                if (options.size() == 0)
                {
                    owner.backGraphics.setColor(WHITE);
                    owner.backGraphics.drawString(emptyText, 4, GameScreen.screenHeight - 28, 20);
                }
                for (int line = 0; line < 4 && line + scroll < options.size(); line++)
                {
                    // Rows are drawn at y 28, 42, 56 and 70, and the highlighted item's
                    // description goes in the bottom bar.
                    int counterIndex = ((Integer) options.elementAt(line + scroll)).intValue();
                    int count = GameScreen.variables[20 + counterIndex];
                    if (line == cursor)
                    {
                        owner.drawButton(8, 6 + 14 * line + 24, 3);
                        owner.drawOutlinedText(owner.itemNames[counterIndex][0], 16, 4 + 14 * line + 24, 0xff0000, WHITE);
                        owner.drawOutlinedText(Integer.toString(count), 86, 4 + 14 * line + 24, 0xff0000, WHITE);
                        owner.drawItemText(counterIndex);
                    }
                    else
                    {

                        owner.backGraphics.setColor(WHITE);
                        owner.backGraphics.drawString(owner.itemNames[counterIndex][0], 16, 4 + 14 * line + 24, 20);
                        owner.backGraphics.drawString(Integer.toString(count), 86, 4 + 14 * line + 24, 20);
                    }
                }
                owner.backGraphics.setColor(0xffff00);
                if (options.size() > 0)
                {
                    owner.backGraphics.drawString("使用", 4, GameScreen.screenHeight - 2, 36);
                }
                owner.backGraphics.drawString("返回", GameScreen.screenWidth - 2, GameScreen.screenHeight - 2, 40);
                if (options.size() > 4)
                {
                    int arrowY = 74;
                    if (showDownArrow == 1)
                    {
                        owner.drawButton(114, arrowY + arrowDownOffset, 1);
                        arrowY = arrowY - 10;
                    }
                    if (showUpArrow == 1)
                    {
                        owner.drawButton(114, arrowY + arrowUpOffset, 0);
                    }
                }
                owner.renderAndWait(frameDelay);
                if (arrowUpOffset < 0)
                {
                    arrowUpOffset += 2;
                }
                if (arrowDownOffset > 0)
                {
                    arrowDownOffset -= 2;
                }
                if (GameScreen.softRightPressed)
                {
                    GameScreen.softRightPressed = false;
                    result = 0;
                    cancelled = true;
                    cursor = 0;
                    scroll = 0;
                }
                if (GameScreen.firePressed || GameScreen.softLeftPressed)
                {
                    GameScreen.softLeftPressed = false;
                    GameScreen.firePressed = false;
                    if (options.size() > 0)
                    {
                        result = 99;
                        cancelled = true;
                    }
                }
                else if (GameScreen.rightPressed)
                {
                    // Right and left leave with 1 or 2 so runItemMenu can switch tabs;
                    // variables[index] is left unchanged for these.
                    GameScreen.rightPressed = false;
                    result = 1;
                    cancelled = true;
                }
                else if (GameScreen.leftPressed)
                {
                    GameScreen.leftPressed = false;
                    result = 2;
                    cancelled = true;
                }
                else if (GameScreen.upPressed)
                {
                    GameScreen.upPressed = false;
                    arrowUpOffset = -4;
                    cursor--;
                    if (cursor < 0)
                    {
                        cursor = 0;
                        if (scroll > 0)
                        {
                            scroll--;
                        }
                    }
                }
                else if (GameScreen.downPressed)
                {
                    GameScreen.downPressed = false;
                    arrowDownOffset = 4;
                    cursor++;
                    if (cursor >= 4)
                    {
                        cursor = 3;
                        if (scroll + 4 < options.size())
                        {
                            scroll++;
                        }
                    }
                    else if (cursor >= options.size() - 1)
                    {
                        cursor = options.size() - 1;
                    }
                }
                showUpArrow = 0;
                showDownArrow = 0;
                if (scroll > 0)
                {
                    showUpArrow = 1;
                }
                if (scroll + 4 < options.size())
                {
                    showDownArrow = 1;
                }
            }
            // 255 marks a cancel, and a pick stores the item id rather than its row.
            if (result == 0)
            {
                GameScreen.variables[index] = 255;
            }
            else if (result == 99)
            {
                Integer idx = (Integer) options.elementAt(cursor + scroll);
                GameScreen.variables[index] = idx.intValue();
            }
            return result;
        }
    }
}
