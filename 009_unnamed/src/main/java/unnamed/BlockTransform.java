package unnamed;

/**
 * TEMPORARY placeholder: replaced by the JPEG decoder branch.
 */
abstract class BlockTransform
{
    abstract void transformBlock(JpegFrame f, ComponentInfo co, short[] block, byte[][] out, int row, int col);
}
