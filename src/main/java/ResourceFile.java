import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * One resource pack, "/N.dat": the 19 leading PNG bytes, the entry count, a table of entry
 * offsets and one of stored sizes (2 bytes an entry), then the entries. Pack 0 is stored plain and
 * the others LZSS-compressed.
 */
public class ResourceFile
{
    public byte[] header;
    public byte[] offsetBytes;
    public byte[] sizeBytes;
    private int index;

    public ResourceFile(int index)
    {
        this.index = index;
    }

    /**
     * Reads the whole pack into header and copies out its two tables.
     */
    public void readHeader()
    {
        header = BJGame.screen.readResource("/" + index + ".dat");
        int count = header[19] & 0xff;
        offsetBytes = new byte[count * 2];
        sizeBytes = new byte[count * 2];
        System.arraycopy(header, 20, offsetBytes, 0, count * 2);
        System.arraycopy(header, 20 + count * 2, sizeBytes, 0, count * 2);
    }

    /**
     * The second argument is not read.
     */
    public byte[] loadData(int entry, int unused)
    {
        if (header == null)
        {
            readHeader();
        }
        int offset = BJGame.bytesToInt(offsetBytes[entry * 2], offsetBytes[entry * 2 + 1]);
        int size = BJGame.bytesToInt(sizeBytes[entry * 2], sizeBytes[entry * 2 + 1]);
        if (index == 0)
        {
            byte[] data = new byte[size];
            System.arraycopy(header, offset, data, 0, size);
            return data;
        }
        return decode(header, offset, size);
    }

    public Image loadImage(int entry)
    {
        byte[] data = loadData(entry, 0);
        return Image.createImage(data, 0, data.length);
    }

    public void clear()
    {
        header = null;
        offsetBytes = null;
        sizeBytes = null;
    }

    /**
     * LZSS in GameScreen.window: each flag byte is read low bit first; a set bit copies one literal
     * byte, a clear one reads a two-byte reference to up to MAX_MATCH bytes earlier in the window.
     * Every byte that comes out is written back into the window at r.
     */
    private static byte[] decode(byte[] source, int offset, int size)
    {
        byte[] window = GameScreen.window;
        int mask = GameScreen.DICT_SIZE - 1;
        for (int i = 0; i < window.length; i++)
        {
            window[i] = 0;
        }
        int r = GameScreen.DICT_SIZE - GameScreen.MAX_MATCH;
        int pos = offset;
        int end = offset + size;
        ByteArrayOutputStream out = new ByteArrayOutputStream(size * 2);
        while (pos < end)
        {
            int flags = source[pos++] & 0xff;
            for (int bit = 0; bit < 8 && pos < end; bit++)
            {
                if ((flags & (1 << bit)) != 0)
                {
                    byte c = source[pos++];
                    out.write(c);
                    window[r] = c;
                    r = (r + 1) & mask;
                }
                else
                {
                    int i = source[pos++] & 0xff;
                    int j = source[pos++] & 0xff;
                    int from = i | ((j & 0xf0) << 4);
                    int length = (j & 0x0f) + GameScreen.MIN_MATCH + 1;
                    for (int k = 0; k < length; k++)
                    {
                        byte c = window[(from + k) & mask];
                        out.write(c);
                        window[r] = c;
                        r = (r + 1) & mask;
                    }
                }
            }
        }
        return out.toByteArray();
    }
}
