package unnamed;

/**
 * Turns one block of quantised coefficients (natural order) into 8x8 samples of a plane.
 */
abstract class BlockTransform
{
    abstract void transformBlock(JpegFrame frame, ComponentInfo info, short[] block, byte[][] plane, int row, int column);
}
