package unnamed;

/**
 * Huffman decoding of the scan: one MCU's coefficients per blend call, in natural order, with the
 * DC predictions and the restart markers.
 */
final class Blender
{
    /** Natural-order index of each zigzag position. */
    private static final byte[] NATURAL = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};

    /** Tables 0 to 3 are DC, 4 to 7 AC. */
    private final int[][] maxCode = new int[8][17];
    private final int[][] valueOffset = new int[8][17];
    private final byte[][] values = new byte[8][];
    /** Per scan component: its DC table, its AC table (4 to 7) and its DC prediction. */
    final int[] dcTable = new int[3];
    final int[] acTable = new int[3];
    private final int[] dcValue = new int[3];
    int restartInterval;
    private int restartsLeft;
    private byte[] data;
    int pos;
    private int bits;
    private int bitCount;
    /** Set at a marker inside the scan: zeros are read from there on. */
    private boolean atMarker;

    static int natural(int zigzag)
    {
        return NATURAL[zigzag];
    }

    /**
     * Reads one table of a DHT segment at pos into table index (class * 4 + id); returns the
     * position after it.
     */
    int defineTable(int index, byte[] src, int pos)
    {
        int count = 0;
        int code = 0;
        for (int length = 1; length <= 16; length++)
        {
            int n = src[pos + length - 1] & 0xff;
            valueOffset[index][length] = count - code;
            code += n;
            count += n;
            maxCode[index][length] = n > 0 ? code - 1 : -1;
            code <<= 1;
        }
        values[index] = new byte[count];
        System.arraycopy(src, pos + 16, values[index], 0, count);
        return pos + 16 + count;
    }

    void start(byte[] src, int start)
    {
        data = src;
        pos = start;
        bitCount = 0;
        atMarker = false;
        restartsLeft = restartInterval;
        dcValue[0] = dcValue[1] = dcValue[2] = 0;
    }

    void blend(JpegFrame frame, short[][] blocks)
    {
        if (restartInterval != 0)
        {
            if (restartsLeft == 0) { restart(); }
            restartsLeft--;
        }
        int blockIndex = 0;
        for (int component = 0; component < frame.componentCount; component++)
        {
            int count = frame.components[component].skipCount;
            for (int n = 0; n < count; n++)
            {
                short[] block = blocks[blockIndex++];
                int size = decode(dcTable[component]);
                dcValue[component] += receive(size);
                block[0] = (short) dcValue[component];
                for (int k = 1; k < 64; k++)
                {
                    int runSize = decode(acTable[component]);
                    size = runSize & 15;
                    k += runSize >> 4;
                    if (size != 0) { block[NATURAL[k]] = (short) receive(size); }
                    else if (runSize != 0xf0) { break; }
                }
            }
        }
    }

    /** Skips to the restart marker after the interval's data and resets the predictions. */
    private void restart()
    {
        while ((data[pos] & 0xff) != 0xff || (data[pos + 1] & 0xf8) != 0xd0) { pos++; }
        start(data, pos + 2);
    }

    private int decode(int table)
    {
        int code = 0;
        for (int length = 1; length <= 16; length++)
        {
            code = code << 1 | bit();
            if (code <= maxCode[table][length]) { return values[table][code + valueOffset[table][length]] & 0xff; }
        }
        // a bad code reads as 0, as at the end of the data
        return 0;
    }

    /** Reads size bits as a signed coefficient value. */
    private int receive(int size)
    {
        int value = 0;
        for (int i = 0; i < size; i++) { value = value << 1 | bit(); }
        return size == 0 || value >= 1 << size - 1 ? value : value - (1 << size) + 1;
    }

    private int bit()
    {
        if (bitCount == 0)
        {
            bits = 0;
            if (!atMarker)
            {
                bits = data[pos] & 0xff;
                if (bits != 0xff) { pos++; }
                else if (data[pos + 1] == 0) { pos += 2; }
                else { atMarker = true; bits = 0; }
            }
            bitCount = 8;
        }
        return bits >> --bitCount & 1;
    }
}
