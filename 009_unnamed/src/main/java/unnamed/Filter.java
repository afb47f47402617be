/*
 * Decodes one row of a frame per render call into the output planes. Each pass refills the working
 * blocks from the last block in the weights table, lets the frame's blender fill them, then has
 * the frame's transform write each enabled component's blocks into its plane. The pass count comes
 * from computePasses, so begin must run before the first render, and every render recomputes it
 * for the next row. Each render call moves the frame on by one row and finishes it after the last.
 */
package unnamed;

final class Filter
{
    /**
     * Eleven blocks of 64 coefficients: rows below blockRows are the working blocks handed to the
     * blender, and row 10 is the source they are reset from.
     */
    private final short[][] weights = new short[11][64];
    /**
     * Number of passes render makes over the current row; reset sets it to zero, so render then
     * draws nothing and only advances the row.
     */
    private int passes;

    public final void reset()
    {
        passes = 0;
    }

    /**
     * Returns 3 while more rows remain, with passes recomputed for the new row, and 4 once the
     * last row is done and the frame has been finished.
     */
    final int render(JpegFrame frame, byte[][][] planes)
    {
        int lastSampleRow = frame.maxSampleRows - 1;
        int lastRow = frame.totalRows - 1;
        short[][] blocks = weights;
        // row 10 holds the blank block used to reset the working rows
        short[] blank = blocks[10];
        int blockRows = frame.blockRows;
        int componentCount = frame.componentCount;
        int passCount = passes;
        int currentRow = frame.currentRow;
        BlockTransform transform = frame.transform;
        Blender blender = frame.blender;
        for (int pass = 0; pass < passCount; pass++)
        {
            for (int sampleRow = 0; sampleRow <= lastSampleRow; sampleRow++)
            {
                for (int row = 0; row < blockRows; row++) { System.arraycopy(blank, 0, blocks[row], 0, 64); }
                blender.blend(frame, blocks);
                int blockIndex = 0;
                for (int component = 0; component < componentCount; component++)
                {
                    ComponentInfo info = frame.components[component];
                    int fullPasses = info.fullPasses;
                    int stride = info.stride;
                    int step = info.step;
                    int blocksWide = info.blocksWide;
                    // A disabled component still moves blockIndex on by its skipCount, so later
                    // components keep reading their own blocks.
                    if (!info.enabled) { blockIndex += info.skipCount; continue; }
                    // Only the final sample row uses the component's lastRowCount; every earlier
                    // one writes step lines.
                    int rowCount = sampleRow < lastSampleRow ? step : info.lastRowCount;
                    byte[][] plane = planes[info.dataIndex];
                    // Each pass starts one stride further right, and each column adds another
                    // stride; for example, pass 1 at column 2 starts at offset 3 * stride.
                    int columnOffset = pass * stride;
                    int rowOffset = sampleRow * info.rowStride;
                    for (int column = 0; column < blocksWide; column++)
                    {
                        // Every column is drawn on rows before the last; on the last row only
                        // columns with pass + column < fullPasses are drawn, so with fullPasses 2
                        // and pass 0 only columns 0 and 1 are written.
                        if (currentRow < lastRow || pass + column < fullPasses)
                        {
                            int offset = rowOffset;
                            for (int line = 0; line < rowCount; line++)
                            {
                                transform.transformBlock(frame, info, blocks[blockIndex + line], plane, columnOffset, offset);
                                offset += stride;
                            }
                        }
                        // blockIndex moves on even when the column was skipped, so blocks stay
                        // lined up with their columns.
                        blockIndex += step;
                        columnOffset += stride;
                    }
                }
            }
        }
        frame.passesDone++;
        // The row is advanced before computePasses runs, because computePasses chooses between
        // samplingPasses and fullPasses by comparing the new currentRow with the last row.
        if (++frame.currentRow < frame.totalRows)
        {
            computePasses(frame);
            return 3;
        }
        frame.finish();
        return 4;
    }

    /**
     * Must be called before the first render of a frame so that passes is set for row 0.
     */
    final void begin(JpegFrame frame)
    {
        frame.currentRow = 0;
        computePasses(frame);
    }

    private void computePasses(JpegFrame frame)
    {
        // With several components each row gets one pass; with one component, rows before the last
        // use samplingPasses and the last row uses fullPasses, e.g. totalRows 4 gives
        // samplingPasses for rows 0 to 2.
        if (frame.componentCount > 1) { passes = 1; }
        else if (frame.currentRow < frame.totalRows - 1) { passes = frame.components[0].samplingPasses; }
        else { passes = frame.components[0].fullPasses; }
    }
}
