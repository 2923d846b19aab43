/*
 * Interprets byte-coded scripts held in one fixed buffer. run finds a handler's start in the entry
 * table, and execute then steps through opcodes until END, YIELD or a nonzero list choice hands a
 * byte back to the caller. Most opcodes pass their operands to GameScreen or write to
 * GameScreen.variables, sceneStats, labels and item data. YIELD stores the next position so that
 * resume can go on from there later. END and a list choice clear it. start zeroes, loads and runs
 * in one call.
 */
import java.io.UnsupportedEncodingException;

/**
 * Runs one script image: a handler count, a table of handler entry offsets entryWidth bytes wide,
 * then bytecode. Handlers call into BJGame.screen. The position lives in a local of each call, so a
 * handler may run again from inside a call that it makes.
 */
public class ScriptEngine
{
    /**
     * Bytes per entry-table slot. Only the first two bytes of each slot are read as the offset, so
     * with a width of 4 the other two are passed over.
     */
    private int entryWidth;
    private byte[] code;
    /**
     * Where resume goes on after a YIELD, or -1 when there is nothing to resume.
     */
    private int resumePoint;

    public ScriptEngine(int entryWidth, int capacity)
    {
        this.entryWidth = entryWidth;
        // The buffer is sized once, so any image given to load must fit within capacity bytes.
        code = new byte[capacity];
        resumePoint = -1;
    }

    /**
     * A zeroed buffer runs every handler as END 0.
     */
    public void clear()
    {
        for (int i = 0; i < code.length; i++)
        {
            code[i] = 0;
        }
        resumePoint = -1;
    }

    public void load(byte[] data, int offset, int length)
    {
        System.arraycopy(data, offset, code, 0, length);
    }

    public int run(int handler)
    {
        // Byte 0 holds the handler count, so the table begins at byte 1. With entryWidth 2,
        // handler 3 reads its offset from bytes 7 and 8.
        int entry = 1 + handler * entryWidth;
        return execute(BJGame.bytesToInt(code[entry], code[entry + 1]));
    }

    public int resume()
    {
        // With nothing pending the result is 0, the same value a zeroed END returns.
        if (resumePoint < 0)
        {
            return 0;
        }
        int pc = resumePoint;
        // Cleared before running, so if execution throws, the same point is not resumed again.
        resumePoint = -1;
        return execute(pc);
    }

    public void reset()
    {
        resumePoint = -1;
    }

    public int start(byte[] data, int offset, int length, int handler)
    {
        // Zeroing first makes any bytes past the new image read as END 0 instead of leftovers from
        // the previous script.
        clear();
        load(data, offset, length);
        return run(handler);
    }

    private int readByte(int pc)
    {
        return code[pc] & 0xff;
    }

    private short readWord(int pc)
    {
        // The cast to short makes words signed: bytes 0xFF 0xFE read as -2, so SET and ADD can
        // carry negative values.
        return (short) BJGame.bytesToInt(code[pc], code[pc + 1]);
    }

    /**
     * A string operand: a two-byte length, then that many UTF-8 bytes.
     */
    private String readString(int pc)
    {
        try
        {
            return new String(code, pc + 2, BJGame.bytesToInt(code[pc], code[pc + 1]), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // A failed decode gives an empty string, but skipString still steps over the stored
            // bytes.
            return "";
        }
    }

    /**
     * The byte length of the string operand at pc, its two length bytes included.
     */
    private int skipString(int pc)
    {
        return 2 + BJGame.bytesToInt(code[pc], code[pc + 1]);
    }

    private int execute(int pc)
    {
        GameScreen screen = BJGame.screen;
        while (true)
        {
            // pc moves past the opcode here, so each case reads its operands starting at pc.
            int op = readByte(pc++);
            switch (op)
            {
                case 0x00:
                    resumePoint = -1;
                    // The operand byte becomes the return value. pc is not advanced because the
                    // run ends here.
                    return readByte(pc);

                case 0x01:
                    // resume starts again after this instruction's one operand byte.
                    resumePoint = pc + 1;
                    return readByte(pc);

                case 0x02:
                    // Jump targets are absolute offsets into code.
                    pc = BJGame.bytesToInt(code[pc], code[pc + 1]);
                    break;

                case 0x03:
                    // Operands: a variable index byte, the raw signed byte at pc+1, a word, then a
                    // two-byte target. The jump is taken only when compareVariable returns 0;
                    // otherwise all six operand bytes are skipped.
                    if (screen.compareVariable(readByte(pc), code[pc + 1], readWord(pc + 2)) == 0)
                    {
                        pc = BJGame.bytesToInt(code[pc + 4], code[pc + 5]);
                    }
                    else
                    {
                        pc += 6;
                    }
                    break;

                case 0x04:
                    GameScreen.variables[readByte(pc)] = readWord(pc + 1);
                    pc += 3;
                    break;

                case 0x05:
                    // Adding a signed word lets a script subtract: the word 0xFFFB adds -5.
                    GameScreen.variables[readByte(pc)] += readWord(pc + 1);
                    pc += 3;
                    break;

                case 0x10:
                    screen.present();
                    break;

                case 0x11:
                    screen.clearView();
                    break;

                case 0x12:
                    screen.handleSoftKeys();
                    break;

                case 0x13:
                    screen.resumeFromHold();
                    break;

                case 0x14:
                    // A one-byte operand, consumed inline by pc++.
                    screen.clearScreen(readByte(pc++));
                    break;

                case 0x15:
                    // A sprite index byte followed by two signed words, five bytes in all.
                    screen.drawSprite(readByte(pc), readWord(pc + 1), readWord(pc + 3));
                    pc += 5;
                    break;

                case 0x16:
                    screen.fadeIn(0);
                    break;

                case 0x17:
                    screen.fadeOut(0);
                    break;

                case 0x18:
                    screen.renderAndWait(readWord(pc));
                    pc += 2;
                    break;

                case 0x19:
                    screen.showStatusLine(readString(pc));
                    pc += skipString(pc);
                    break;

                case 0x1A:
                    screen.showPagedText(readByte(pc), readString(pc + 1));
                    // The extra 1 covers the byte operand that comes before the string.
                    pc += 1 + skipString(pc + 1);
                    break;

                case 0x1B:
                    screen.animateTransition(readByte(pc), 0, 0, readByte(pc + 1));
                    pc += 2;
                    break;

                case 0x1C:
                    screen.redraw();
                    break;

                case 0x20:
                {
                    String name = readString(pc + 1);
                    int infoAt = pc + 1 + skipString(pc + 1);
                    screen.setItemInfo(readByte(pc), name, readString(infoAt));
                    // The name and info strings lie back to back, and the next instruction starts
                    // after the second one.
                    pc = infoAt + skipString(infoAt);
                    break;
                }

                case 0x21:
                {
                    // Picks the item's row by its index byte, then fills its three slots from one
                    // byte and two words, six operand bytes in all.
                    int[] stats = screen.itemStats[readByte(pc)];
                    stats[0] = readByte(pc + 1);
                    stats[1] = readWord(pc + 2);
                    stats[2] = readWord(pc + 4);
                    pc += 6;
                    break;
                }

                case 0x22:
                {
                    // A scene row takes word, word, byte, byte, word, which is nine operand bytes.
                    int[] stats = GameScreen.sceneStats[readByte(pc)];
                    stats[0] = readWord(pc + 1);
                    stats[1] = readWord(pc + 3);
                    stats[2] = readByte(pc + 5);
                    stats[3] = readByte(pc + 6);
                    stats[4] = readWord(pc + 7);
                    pc += 9;
                    break;
                }

                case 0x23:
                    GameScreen.labels[readByte(pc)] = readString(pc + 1);
                    pc += 1 + skipString(pc + 1);
                    break;

                case 0x24:
                    screen.updateInventory(readByte(pc), readByte(pc + 1));
                    pc += 2;
                    break;

                case 0x25:
                    screen.clearMessageBox(readByte(pc++));
                    break;

                case 0x26:
                {
                    String text = readString(pc + 1);
                    int descriptionAt = pc + 1 + skipString(pc + 1);
                    screen.addMessage(readByte(pc), text, readString(descriptionAt));
                    pc = descriptionAt + skipString(descriptionAt);
                    break;
                }

                case 0x27:
                    screen.chooseMessageOption(readByte(pc), readString(pc + 1));
                    pc += 1 + skipString(pc + 1);
                    break;

                case 0x28:
                    screen.enterScene(readByte(pc), readByte(pc + 1));
                    pc += 2;
                    break;

                case 0x29:
                {
                    int menuAt = pc + 1 + skipString(pc + 1);
                    // Layout: one byte, a string, then a menu byte. A nonzero choice ends the run
                    // and is returned, like END; a zero choice goes on after the menu byte.
                    int result = screen.chooseFromList(readByte(pc), readString(pc + 1), readByte(menuAt));
                    if (result != 0)
                    {
                        resumePoint = -1;
                        return result;
                    }
                    pc = menuAt + 1;
                    break;
                }

                case 0x2A:
                    // Casting to byte turns values above 127 negative.
                    GameScreen.currentSlot = (byte) readByte(pc++);
                    break;

                case 0x2B:
                    screen.restoreState();
                    break;

                default:
                    // The position reported is pc - 1 because pc has already moved past the
                    // opcode.
                    throw new IllegalStateException("unknown opcode " + op + " at " + (pc - 1));
            }
        }
    }
}
