package unnamed;

/**
 * TEMPORARY placeholder: replaced by the JPEG decoder branch. The fields Filter and FastIdct read.
 */
final class ComponentInfo
{
    int fullPasses;
    int stride;
    int step;
    int blocksWide;
    boolean enabled;
    int skipCount;
    int lastRowCount;
    int dataIndex;
    int rowStride;
    int samplingPasses;
    int[] scaled;
    int blockSize;
    boolean hasQuant;
    int[] quantTable;
}
