package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * TEMPORARY placeholder: replaced by the JPEG decoder branch. Holds only the members Filter and
 * FastIdct name, and decodes with the platform until the client's own decoder is merged.
 */
final class JpegFrame
{
    int maxSampleRows;
    int totalRows;
    int blockRows;
    int componentCount;
    int currentRow;
    int passesDone;
    BlockTransform transform;
    Blender blender;
    ComponentInfo[] components;
    RangeTable sampleRange;

    static final class RangeTable
    {
        byte[] rangeMask;
    }

    void finish()
    {
    }

    static Image decode(byte[] data) throws IOException
    {
        try { return Image.createImage(data, 0, data.length); }
        catch (IllegalArgumentException ex) { throw new IOException(ex.getMessage()); }
    }
}
