package unnamed;

/**
 * One component of the frame: its sampling, its place in the MCU and its quantisation table.
 */
final class ComponentInfo
{
    /** Block rows written on the last iMCU row. */
    int fullPasses;
    /** Samples per block side. */
    int stride = 8;
    int blockSize = 8;
    /** Horizontal sampling factor: blocks across one MCU. */
    int step;
    /** Vertical sampling factor: block rows in one MCU. */
    int blocksWide;
    int samplingPasses;
    /** Blocks in one MCU. */
    int skipCount;
    /** Blocks across the last MCU of a row. */
    int lastRowCount;
    /** Samples across one MCU. */
    int rowStride;
    int dataIndex;
    boolean enabled = true;
    boolean hasQuant;
    int[] quantTable;
    int[] scaled = new int[64];
}
