/*
 * Filters for byte images stored in padded rows, where each row takes its width rounded up to a
 * multiple of four bytes and a Point gives the width in posX and the height in posY. mergeMinMax
 * folds a subsampled image into per-block maximum and minimum tables. minFilter and maxFilter
 * apply 3×3 erosion and dilation. limitGradients caps how far a byte may rise above its
 * neighbours, and thresholdBits sets each pixel's low bit by comparing it with its block's level.
 * All these methods read the static stopFlag once at entry, and a nonzero value cuts their loops
 * short.
 */
package png;

import app.core.model.ResultParser;

public class PngFilter {
    public byte[] pixels;
    /**
     * Bytes per padded row, derived by computeStride from width and bitDepth.
     */
    public int stride;
    public int bitDepth;
    public int width, height;
    public byte[] buffer;
    /** The module classes of the last sampled grid, defaultLevel modules a row. */
    public byte[] grid = new byte[177 * 177];

    public int defaultLevel;
    /**
     * Static, so it is shared by all instances and by BitScale.countHalvings; each method copies
     * it into a local at entry, so a change made during a call only affects later calls.
     */
    public static int stopFlag;


    /**
     * Leaves pixels unset, width, height and bitDepth at 0, and stride at 0, since computeStride
     * is not run here.
     */
    public PngFilter(){
        buffer = new byte[10000];
        defaultLevel = 0x15;
    }

    public PngFilter(int width, int height, byte[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        // stride depends on this value, so computeStride has to run again whenever bitDepth
        // changes.
        bitDepth = 8; // initial
        computeStride();
        buffer = new byte[10000];
        defaultLevel = 0x15;
    }

    public void computeStride() {
        // Row bytes are ceil(width*bitDepth/8), rounded up to a multiple of 4: width 10 at 8 bits
        // gives (80+7)>>3 = 10 bytes, then (10+3)>>2<<2 = 12.
        stride = (((width * bitDepth + 7) >> 3) + 3) >> 2 << 2;
    }

    /**
     * Caps each byte at 10 above its horizontal and vertical neighbours, in place, lowering only
     * the larger value of a pair. It sweeps the first row, the interior rows and the last row
     * forward, then the same rows backward, so a low value pulls down samples both after and
     * before it in raster order. Bytes are compared as signed values.
     */
    public static void limitGradients(Point info, byte[] data) {
        int stop = stopFlag;

        //Filter4
        int stride = ((info.posX + 3) >> 2) << 2;
        // Along the first row, whichever value of a pair is more than 10 above the other is
        // lowered to the other plus 10. Each lowered value becomes the base for the next pair, so
        // [0, 50, 50] becomes [0, 10, 20].
        for (int i = 0, k = 0; i < info.posX - 1; i++, k++) {
            if (data[k] < data[k + 1]) {
                if (data[k + 1] - data[k] > 0xA) {
                    data[k + 1] = (byte) (data[k] + 0xA);
                    // While stopFlag is nonzero, a clamp here flips the shared
                    // ResultParser.toggle, which mergeMinMax checks when it finishes.
                    if (stop != 0) ResultParser.toggle = !ResultParser.toggle;
                }
            }
            if (data[k] - data[k + 1] > 0xA)
                data[k] = (byte) (data[k + 1] + 0xA);
            if (stop != 0)
                break;
        }

        //Filter 5
        for (int i = 1, k = 0; i < info.posY - 1; i++){
            // Interior pixels in forward raster order are capped against the left, right, upper
            // and lower neighbours in turn; the left and upper neighbours were already processed,
            // so their caps carry forward.
            k = i * stride + 1;
            for (int j = 1; j < info.posX - 1; j++, k++) {
                if (data[k] - data[k - 1] > 0xA)
                    data[k] = (byte) (data[k - 1] + 0xA);
                if (data[k] - data[k + 1] > 0xA)
                    data[k] = (byte) (data[k + 1] + 0xA);
                if (data[k] - data[k - stride] > 0xA)
                    data[k] = (byte) (data[k - stride] + 0xA);
                if (data[k] - data[k + stride] > 0xA)
                    data[k] = (byte) (data[k + stride] + 0xA);
                if (stop != 0)
                    break;
            }
            if (stop != 0)
                break;
        }

        //Filter6
        int i, k;
        // The last row is swept left to right, now also capped against the row above.
        k = (info.posY - 1) * stride;
        for (i = 0; i < info.posX - 1; i++, k++) {
            if (data[k] < data[k + 1]){
                if (data[k + 1] - data[k] > 0xA){
                    data[k + 1] = (byte) (data[k] + 0xA);
                }
            }
            if (data[k] - data[k + 1] > 0xA)
                data[k] = (byte) (data[k + 1] + 0xA);
            if (data[k] - data[k - stride] > 0xA)
                data[k] = (byte) (data[k - stride] + 0xA);
            if (stop != 0)
                break;
        }

        //Filter7
        k = (info.posY - 1) * stride + info.posX - 2;
        int j;
        // The last row is swept right to left from column posX-2, lowering only the left
        // neighbour, so caps spread back down to column 0.
        for (j = info.posX - 2; j > 0; j--, k--) {
            if (data[k] < data[k - 1] && data[k - 1] - data[k] > 0xA)
                data[k - 1] = (byte) (data[k] + 0xA);
            if (stop != 0)
                break;
        }

        //Filter8
        for (i = info.posY - 2, k = 0; i > 0; i--) {
            // Interior rows are swept bottom to top and right to left, capping each pixel against
            // its right and lower neighbours, so limits from the bottom right reach up and to the
            // left.
            k = i * stride + info.posX - 2;
            for (j = info.posX - 2; j > 0; j--, k--) {
                if (data[k] - data[k + 1] > 0xA)
                    data[k] = (byte) (data[k + 1] + 0xA);
                if (data[k] - data[k + stride] > 0xA)
                    data[k] = (byte) (data[k + stride] + 0xA);
                if (stop != 0)
                    break;
            }
            if (stop != 0)
                break;
        }

        //Filter9
        k = info.posX - 1;
        // The first row is swept right to left from its last column, lowering the left neighbour
        // and capping each pixel against the row below.
        for (j = info.posX - 1; j > 0; j--, k--) {
            if (data[k] < data[k - 1] && data[k - 1] - data[k] > 0xA)
                data[k - 1] = (byte) (data[k] + 0xA);
            if (data[k] - data[k + stride] > 0xA)
                data[k] = (byte) (data[k + stride] + 0xA);
            if (stop != 0)
                break;
        }
    }

    /**
     * Each destination cell covers a block of step×step source pixels, and only every second row
     * and column of that block is sampled. maxData is raised and minData lowered only by
     * comparison, so the caller must preset both tables. With bitShift 2, source rows 0 and 2 at
     * columns 0 and 2 feed cell (0,0), and rows 4 and 6 feed destination row 1.
     */
    public static void mergeMinMax(Point src, byte[] srcData, Point dst, int bitShift, byte[] maxData, byte[] minData) {
        int stop = stopFlag;

        int width_src = src.posX;
        int height_src = src.posY;
        int stride_src = ((width_src + 3) >> 2) << 2;
        int stride_dst = ((dst.posX + 3) >> 2) << 2;
        // These bounds cover the whole blocks; source columns at or beyond width_subsampling are
        // never read.
        int height_subsampling = dst.posY << bitShift;
        int width_subsampling = dst.posX << bitShift;
        int step = 1 << bitShift;
        int i;
        int j;
        // k is the start of the current destination row. It begins one row before 0 and moves down
        // each time i reaches a multiple of step, so the first row it uses is row 0.
        int k = -stride_dst;
        int offs;
        int offs_dst;
        for (i = 0; i < height_subsampling; i += 2) {
            if (i >> bitShift << bitShift == i)
                k += stride_dst;
            for (j = 0, offs = i * stride_src; j < width_subsampling; j += 2, offs += 2) {
                offs_dst = k + (j >> bitShift);
                if (maxData[offs_dst] < srcData[offs])
                    maxData[offs_dst] = srcData[offs];
                if (minData[offs_dst] > srcData[offs])
                    minData[offs_dst] = srcData[offs];
                if (stop != 0)
                    break;
            }
            if (stop != 0)
                break;
        }

        // Source rows below the last whole block are merged into the last destination row, because
        // k still points there.
        for (i = height_subsampling; i < height_src; i += 2) {
            for (j = 0, offs = i * stride_src; j < width_subsampling; j += 2, offs += 2) {
                offs_dst = k + (j >> bitShift);
                if (maxData[offs_dst] < srcData[offs])
                    maxData[offs_dst] = srcData[offs];
                if (minData[offs_dst] > srcData[offs])
                    minData[offs_dst] = srcData[offs];
                if (stop != 0)
                    break;
            }
            if (stop != 0)
                break;
        }

        // stopFlag rises by one only while ResultParser.toggle is set.
        if (ResultParser.toggle) {
            stop++;
            stopFlag = stop;
        }
    }

    public static int max(int a, int b){
        return a < b ? b : a;
    }

    public static int min(int a, int b){
        return a > b ? b : a;
    }

    /**
     * Grey erosion over the 3×3 neighbourhood, clipped at the edges. For each row, buf first takes
     * the minimum of up to three source rows column by column, then a sliding three-wide minimum
     * runs over buf. The width must be at least 3, because the last-column step reads buf[j-2].
     * Passing the same array as in and out changes the result, since later rows would read rows
     * that were already eroded.
     */
    public static void minFilter(Point info, byte[] in, byte[] out) {
        int stop = stopFlag;

        int width = info.posX;
        int height = info.posY;
        int stride = (width + 3) / 4 * 4;
        byte[] buf = new byte[width];
        int[] kernOff = new int[3];

        /**Matrix 3 x 3 total 9*/
        for (int i = 0, offs; i < height; i++) {
            // kernSize is 2 for the first and last rows, 3 for the others, and 1 when height is 1.
            int startRow = max(0, i - 1);
            int finRow = min(height, i + 2);
            int kernSize = finRow - startRow;
            kernOff[0] = startRow * stride;
            for (int k = 1; k < kernSize; k++) {
                kernOff[k] = kernOff[k - 1] + stride;
                if (stop != 0)
                    break;
            }
            for (int j = width - 1; j >= 0; j--) {
                buf[j] = in[kernOff[0] + j];
                if (stop != 0)
                    break;
            }
            for (int k = 1; k < kernSize; k++) {
                offs = kernOff[k];
                for (int j = 0; j < width; j++) {
                    if (buf[j] > in[offs + j])
                        buf[j] = in[offs + j];
                    if (stop != 0)
                        break;
                }
                if (stop != 0)
                    break;
            }

            offs = i * stride;
            // count is always 2, so this fills column 0 from buf[0..1] and column 1 from
            // buf[0..2]. Both start at buf[0].
            for (int j = 0, count = min(j + 2, 2); j < count; j++, offs++) {
                out[offs] = buf[0];

                for (int k = 0; k < j + 2; k++) {
                    if (out[offs] > buf[k])
                        out[offs] = buf[k];
                    if (stop != 0)
                        break;
                }
                if (stop != 0) {
                    offs++;
                    break;
                }
            }

            int j;
            // If the previous result is not buf[j-2], the value leaving the window, it is still
            // inside the window and only buf[j+1] needs comparing; otherwise the three values are
            // rescanned. With buf [5,3,7,9,2], column 2 keeps 3 because 3 ≠ 5 and 3 ≤ 9. Column 3
            // finds 3 = buf[1] and rescans 7, 9, 2 to get 2.
            for (j = 2; j < width - 1; j++, offs++) {
                // with stop set, a lowered value still goes through the full neighbour minimum
                pick:
                {
                    if (out[offs - 1] != buf[j - 2]) {
                        out[offs] = out[offs - 1];
                        if (out[offs] <= buf[j + 1])
                            break pick;
                        out[offs] = buf[j + 1];
                        if (stop == 0)
                            break pick;
                    }
                    out[offs] = buf[j - 1];
                    for (int k = j; k <= j + 1; k++) {
                        if (out[offs] > buf[k])
                            out[offs] = buf[k];
                        if (stop != 0)
                            break;
                    }
                }
                if (stop != 0){
                    j++;
                    offs++;
                    break;
                }
            }

            // For the last column the loop leaves j at width-1, and the window is only buf[j-1]
            // and buf[j]; for the buf in the example above this gives 2.
            pick:
            {
                if (out[offs - 1] != buf[j - 2]) {
                    out[offs] = out[offs - 1];
                    if (out[offs] <= buf[j])
                        break pick;
                    out[offs] = buf[j];
                    if (stop == 0)
                        break pick;
                }
                out[offs] = buf[j - 1];
                if (out[offs] > buf[j])
                    out[offs] = buf[j];
            }
            if (stop != 0)
                break;
        }
        buf = null;
    }

    /**
     * Grey dilation built the same way as minFilter with every comparison reversed: a column-wise
     * maximum over up to three rows goes into buf, then a sliding three-wide maximum runs over it.
     */
    public static void maxFilter(Point info, byte[] in, byte[] out) {
        int stop = stopFlag;

        int[] kernOff = new int[3];
        int width = info.posX;
        int height = info.posY;
        int stride = (width + 3) / 4 * 4;
        byte[] buf = new byte[width];

        for (int i = 0, offs, k; i < height; i++) {
            int startRow = max(0, i - 1);
            int finRow = min(height, i + 2);
            int kernSize = finRow - startRow;
            kernOff[0] = startRow * stride;
            for (k = 1; k < kernSize; k++) {
                kernOff[k] = kernOff[k - 1] + stride;
                if (stop != 0)
                    break;
            }

            for (int j = width - 1; j >= 0; j--) {
                buf[j] = in[kernOff[0] + j];
                if (stop != 0)
                    break;
            }
            for (k = 1; k < kernSize; k++) {
                offs = kernOff[k];
                for (int j = width - 1; j >= 0; j--) {
                    if (buf[j] < in[offs + j])
                        buf[j] = in[offs + j];
                    if (stop != 0)
                        break;
                }
                if (stop != 0)
                    break;
            }

            offs = i * stride;
            // Columns 0 and 1 are not reset before comparing, so each ends as the larger of what
            // out already held there and the maximum of buf[0..j+1].
            for (int j = 0, endpoint = min(j + 2, 2); j < endpoint; j++, offs++) {
                for (k = 0; k < j + 2; k++) {
                    if (out[offs] < buf[k])
                        out[offs] = buf[k];
                    if (stop != 0)
                        break;
                }

                if (stop != 0){
                    offs++;
                    break;
                }
            }

            int j;
            for (j = 2; j < width - 1; j++, offs++) {
                // with stop set, a raised value still goes through the full neighbour maximum
                pick:
                {
                    // The previous maximum is reused when it is not the departing buf[j-2], or
                    // when it equals buf[j], which stays in the window. Otherwise buf[j-1..j+1] is
                    // rescanned.
                    if (out[offs - 1] != buf[j - 2] || out[offs - 1] == buf[j]) {
                        out[offs] = out[offs - 1];
                        if (buf[j + 1] <= out[offs])
                            break pick;
                        out[offs] = buf[j + 1];
                        if (stop == 0)
                            break pick;
                    }
                    out[offs] = buf[j - 1];
                    for (k = j; k <= j + 1; k++) {
                        if (out[offs] < buf[k])
                            out[offs] = buf[k];
                        if (stop != 0)
                            break;
                    }
                }
                if (stop != 0){
                    j++;
                    offs++;
                    break;
                }
            }

            pick:
            {
                // Last column, whose window is buf[j-1] and buf[j].
                if (out[offs - 1] != buf[j - 2] || out[offs - 1] == buf[j]) {
                    out[offs] = out[offs - 1];
                    if (buf[j] <= out[offs])
                        break pick;
                    out[offs] = buf[j];
                    if (stop == 0)
                        break pick;
                }
                out[offs] = buf[j - 1];
                if (out[offs] < buf[j])
                    out[offs] = buf[j];
            }
            if (stop != 0)
                break;
        }
        buf = null;
    }

    /**
     * Binarises buffer in place: each byte's lowest bit becomes 1 when the byte is above its
     * block's level and 0 otherwise, and the other seven bits are kept. levels holds one signed
     * byte for each square block of 1 << bitShift pixels, stored in rows padded from srcInfo.posX.
     */
    public static void thresholdBits(Point dest, byte[] buffer, int bitShift, Point srcInfo, byte[] levels){
        int stop = stopFlag;

        //calculateThreshold
        int stride_src = (srcInfo.posX + 3) / 4 * 4;
        int height_dst = dest.posY;
        int width_dst = dest.posX;
        int sub_frame_size = 1 << bitShift;   //number_of_subsamplings_of_2_powers
        int shiftedWidth = width_dst >> bitShift;
        int stride_dst = (width_dst + 3) / 4 * 4;
        int delta = width_dst - (shiftedWidth << bitShift);
        int offs_wd = srcInfo.posY << bitShift;
        for (int i = 0, j, k, offs, offs_wd_temp = 0, count, level; i < height_dst; i++) {
            // The level row is i >> bitShift, held at srcInfo.posY - 1 past the covered rows. With
            // bitShift 3 and srcInfo.posY 4, rows 0 to 31 use level rows 0 to 3, and row 40 still
            // uses row 3.
            if (i < offs_wd)
                offs_wd_temp = i >> bitShift;
            else
                offs_wd_temp = (offs_wd - 1) >> bitShift;
            offs = offs_wd_temp * stride_src;
            k = i * stride_dst;

            // Each whole block of sub_frame_size columns shares one level, and pixel and level are
            // compared as signed bytes.
            for (j = shiftedWidth; j > 0; j--) {
                level = levels[offs++];
                int doubledLevel = level << 8 | level;
                count = sub_frame_size;
                while (count > 0) {
                    if (buffer[k] <= level) {
                        buffer[k] &= 0xfe;
                        // While stopFlag is nonzero the bit is set to 1 whatever the comparison
                        // gives.
                        if (stop != 0)
                            buffer[k] |= 1;
                    } else
                        buffer[k] |= 1;
                    k++;
                    count--;
                    if (stop != 0)
                        break;
                }
                if (stop != 0)
                    break;
            }

            // Columns past the last whole block reuse the last level read; with width 20 and
            // bitShift 3 there are 2 whole blocks and 4 leftover columns.
            if (delta > 0) {
                level = levels[offs - 1];
                for (j = 0; j < delta; j++, k++) {
                    // The sign bit of level - buffer[k] is 1 exactly when the pixel is above the
                    // level. Level 40 with pixel 50 gives -10, so >>31 & 1 yields 1, while pixel
                    // 30 gives 10 and yields 0.
                    buffer[k] = (byte) (buffer[k] & 0xfe | ((level - buffer[k]) >> 31) & 1);
                    if (stop != 0)
                        break;
                }

            }
            if (stop != 0)
                break;
        }
    }
}
