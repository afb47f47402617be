/*
 * Decodes a baseline JPEG with exactly three 8-bit components into an ARGB Image. The constructor
 * walks the markers, filling quantisation tables, handing Huffman tables and the restart interval
 * to the Blender, and deriving MCU and block counts from the sampling factors; at the scan header
 * it starts the Blender on the entropy data. decode then alternates Filter.render, given
 * per-component planes for one iMCU row, with convert, which upsamples those planes by nearest
 * sample and writes clamped RGB into pixels, until render returns something other than 3.
 * Malformed input surfaces as IOException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A baseline JPEG image being decoded: its markers, the frame and component geometry that Filter
 * walks, and the upsampling and YCbCr to RGB conversion of each decoded iMCU row.
 */
final class JpegFrame
{
    /** The libjpeg-style sample range table: clamping from index 256, IDCT output from 384. */
    static final class SampleRange
    {
        /**
         * Indexes 256 to 511 hold their own value minus 256, 512 to 895 hold 255, 1280 to 1407
         * hold 0 to 127, and every other slot stays 0, so any index below 256 reads 0.
         */
        final byte[] rangeMask = new byte[1408];

        SampleRange()
        {
            for (int i = 0; i < 256; i++) { rangeMask[256 + i] = (byte) i; }
            for (int i = 512; i < 896; i++) { rangeMask[i] = (byte) 255; }
            for (int i = 0; i < 128; i++) { rangeMask[1280 + i] = (byte) i; }
        }
    }

    /**
     * One table, built once, is shared by every frame.
     */
    private static final SampleRange RANGE = new SampleRange();

    /** MCUs per row. */
    int maxSampleRows;
    /** iMCU rows in the image. */
    int totalRows;
    /** Blocks per MCU. */
    int blockRows;
    int componentCount;
    int currentRow;
    /**
     * decode treats passesDone - 1 as the iMCU row that the last render call finished.
     */
    int passesDone;
    final BlockTransform transform = new FastIdct();
    final Blender blender = new Blender();
    final ComponentInfo[] components = new ComponentInfo[3];
    final SampleRange sampleRange = RANGE;
    int width;
    int height;
    final int[] pixels;
    private final byte[] data;
    /**
     * Four tables, picked by the low two bits of a table id; components keep a reference to these
     * arrays rather than a copy.
     */
    private final int[][] quant = new int[4][64];
    /**
     * Largest horizontal and vertical sampling factors over the components; an MCU covers maxH*8
     * by maxV*8 pixels.
     */
    private int maxH;
    private int maxV;

    /**
     * Reads the markers up to the scan and sets up the geometry. Throws IOException on what
     * baseline decoding of one interleaved YCbCr scan can't take.
     */
    private JpegFrame(byte[] data) throws IOException
    {
        this.data = data;
        if (u16(0) != 0xffd8) { throw new IOException("not a JPEG"); }
        int pos = 2;
        while (true)
        {
            // pos sits on a 0xff; any extra 0xff fill bytes before the marker code are skipped.
            while (data[pos + 1] == (byte) 0xff) { pos++; }
            int marker = data[pos + 1] & 0xff;
            // end is the first byte after this segment, since the u16 length counts its own two
            // bytes but not the marker.
            int end = pos + 2 + u16(pos + 2);
            int at = pos + 4;
            if (marker == 0xdb)
            {
                while (at < end)
                {
                    // A high nibble of 0 means 8-bit entries; anything else means 16-bit
                    // big-endian entries taking two bytes each.
                    int precision = data[at] >> 4;
                    int[] table = quant[data[at++] & 3];
                    for (int i = 0; i < 64; i++)
                    {
                        // Entry i is stored at the position Blender.natural returns for it; for
                        // 16-bit entries the at++ here and the one below together move on two
                        // bytes.
                        table[Blender.natural(i)] = precision == 0 ? data[at] & 0xff : u16(at++);
                        at++;
                    }
                }
            }
            else if (marker == 0xc4)
            {
                // The table class bit shifted down gives 4, so DC tables land at 0 to 3 and AC
                // tables at 4 to 7: a class and id byte of 0x11 gives 4 + 1 = 5. defineTable
                // returns where the next table starts.
                while (at < end) { at = blender.defineTable((data[at] >> 2 & 4) + (data[at] & 3), data, at + 1); }
            }
            else if (marker == 0xdd) { blender.restartInterval = u16(at); }
            else if (marker == 0xc0)
            {
                height = u16(at + 1);
                width = u16(at + 3);
                componentCount = data[at + 5];
                if (data[at] != 8 || componentCount != 3) { throw new IOException("not 8-bit YCbCr"); }
                for (int c = 0; c < 3; c++)
                {
                    ComponentInfo info = components[c] = new ComponentInfo();
                    // Component specs are three bytes each (id, sampling, table) from at + 6; the
                    // id is not read.
                    int sampling = data[at + 7 + c * 3];
                    // step gets the horizontal factor; blocksWide and samplingPasses both get the
                    // vertical one.
                    info.step = sampling >> 4 & 15;
                    info.blocksWide = info.samplingPasses = sampling & 15;
                    info.quantTable = quant[data[at + 8 + c * 3] & 3];
                    info.hasQuant = true;
                    info.dataIndex = c;
                    maxH = Math.max(maxH, info.step);
                    maxV = Math.max(maxV, info.samplingPasses);
                }
            }
            else if (marker == 0xda)
            {
                // The scan must name every frame component; its table choices are taken in frame
                // order, and the component ids in the scan are not read.
                if (data[at] != componentCount) { throw new IOException("not one interleaved scan"); }
                for (int c = 0; c < componentCount; c++)
                {
                    int tables = data[at + 2 + c * 2];
                    blender.dcTable[c] = tables >> 4 & 3;
                    blender.acTable[c] = 4 + (tables & 3);
                }
                // end is where entropy-coded data begins; the loop stops here, so nothing after
                // the scan header is parsed as markers.
                blender.start(data, end);
                break;
            }
            else if (marker >= 0xc1 && marker <= 0xcf && marker != 0xc8 && marker != 0xcc || marker == 0xd9)
            {
                throw new IOException("not baseline");
            }
            // Any other segment, such as application data or a comment, is skipped whole.
            pos = end;
        }
        // Counts round up: a width of 100 with maxH 2 gives (100 + 15) / 16 = 7 MCUs across.
        maxSampleRows = (width + maxH * 8 - 1) / (maxH * 8);
        totalRows = (height + maxV * 8 - 1) / (maxV * 8);
        for (int c = 0; c < componentCount; c++)
        {
            ComponentInfo info = components[c];
            int h = info.step;
            int v = info.samplingPasses;
            // For width 100, h 2 and maxH 2 this is (200 + 15) / 16 = 13 blocks; lastRowCount then
            // becomes 13 % 2 = 1, and a remainder of 0 is taken as h.
            int blocksAcross = (width * h + maxH * 8 - 1) / (maxH * 8);
            int blocksDown = (height * v + maxV * 8 - 1) / (maxV * 8);
            info.lastRowCount = blocksAcross % h == 0 ? h : blocksAcross % h;
            info.fullPasses = blocksDown % v == 0 ? v : blocksDown % v;
            info.skipCount = h * v;
            info.rowStride = h * 8;
            // Sums to the blocks in one MCU, for example 4 + 1 + 1 = 6 with luma at 2x2 and both
            // chroma components at 1x1.
            blockRows += h * v;
        }
        FastIdct.scaleQuantTables(this);
        pixels = new int[width * height];
    }

    private int u16(int at)
    {
        // Big-endian: the byte at 'at' is the high byte.
        return (data[at] & 0xff) << 8 | data[at + 1] & 0xff;
    }

    /** The end of the scan: the rest of the input up to EOI is read past. */
    void finish()
    {
        int pos = blender.pos;
        // Moves forward one byte at a time from the Blender's position until the bytes 0xff 0xd9
        // are found.
        while (u16(pos) != 0xffd9) { pos++; }
    }

    /** Upsamples and converts the iMCU row just decoded into pixels. */
    private void convert(byte[][][] planes, int row)
    {
        byte[] range = sampleRange.rangeMask;
        int top = row * maxV * 8;
        int rows = Math.min(maxV * 8, height - top);
        ComponentInfo cb = components[1];
        ComponentInfo cr = components[2];
        int hy = components[0].step;
        int vy = components[0].samplingPasses;
        for (int y = 0; y < rows; y++)
        {
            byte[] lineY = planes[0][y * vy / maxV];
            byte[] lineCb = planes[1][y * cb.samplingPasses / maxV];
            byte[] lineCr = planes[2][y * cr.samplingPasses / maxV];
            int out = (top + y) * width;
            for (int x = 0; x < width; x++)
            {
                // Offsetting luma by 256 puts luma plus a colour term in the clamp region of the
                // range table: indexes below 256 read 0 and those from 512 read 255.
                int luma = (lineY[x * hy / maxH] & 0xff) + 256;
                int blue = (lineCb[x * cb.step / maxH] & 0xff) - 128;
                int red = (lineCr[x * cr.step / maxH] & 0xff) - 128;
                // The colour terms are fixed point scaled by 65536, with 32768 added to round; for
                // luma 200 and Cr 255 (red 127) the red term is 178, so index 456 + 178 = 634
                // reads 255.
                pixels[out++] = 0xff000000 | (range[luma + (91881 * red + 32768 >> 16)] & 0xff) << 16
                    | (range[luma + (-22554 * blue - 46802 * red + 32768 >> 16)] & 0xff) << 8
                    | range[luma + (116130 * blue + 32768 >> 16)] & 0xff;
            }
        }
    }

    /** Decodes a baseline YCbCr JPEG with the client's own decoder. */
    static Image decode(byte[] data) throws IOException
    {
        try
        {
            JpegFrame frame = new JpegFrame(data);
            byte[][][] planes = new byte[3][][];
            for (int c = 0; c < 3; c++)
            {
                ComponentInfo info = frame.components[c];
                // Each plane holds one iMCU row for one component: vertical factor * 8 lines of
                // maxSampleRows * h * 8 samples.
                planes[c] = new byte[info.samplingPasses * 8][frame.maxSampleRows * info.rowStride];
            }
            Filter filter = new Filter();
            filter.begin(frame);
            int state;
            // Each row is converted before the next render call; the row from the render that
            // returns something other than 3 is converted too before the loop ends.
            do
            {
                state = filter.render(frame, planes);
                frame.convert(planes, frame.passesDone - 1);
            }
            while (state == 3);
            // Passing false makes createRGBImage ignore the alpha byte of each pixel.
            return Image.createRGBImage(frame.pixels, frame.width, frame.height, false);
        }
        catch (RuntimeException e)
        {
            // data that ends early or breaks the format runs past an array's end
            throw new IOException("bad JPEG: " + e);
        }
    }
}
