package unnamed;

/**
 * TEMPORARY placeholder: replaced by the JPEG decoder branch.
 */
abstract class Blender
{
    abstract void blend(JpegFrame frame, short[][] blocks);
}
