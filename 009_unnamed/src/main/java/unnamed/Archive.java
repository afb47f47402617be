package unnamed;

/**
 * A bitmap font: glyphs by character, all lineHeight pixels high. Wire form (r.mf after its index
 * byte, and message 15 after its index byte):
 * [i16 lineHeight][u16 count] count x {[u16 char][u8 width][ceil(width * lineHeight / 8) bytes]},
 * the glyph's pixels row by row, one bit each, high bit first. A glyph is kept as
 * [width][pixel bytes].
 */
public final class Archive
{
    public short lineHeight;
    private final IntMap glyphs = new IntMap();

    public Archive()
    {
    }

    /** Reads an archive, merging its glyphs into prev when there is one. */
    public static Archive readArchive(Archive prev, MessageWriter in)
    {
        Archive archive = prev == null ? new Archive() : prev;
        archive.lineHeight = in.readShort();
        for (int count = in.readCount(); count > 0; count--)
        {
            char character = (char) in.readUnsignedShort();
            int width = in.readByte() & 0xff;
            byte[] glyph = new byte[1 + (width * archive.lineHeight + 7) / 8];
            glyph[0] = (byte) width;
            in.readBytes(glyph, 1, glyph.length - 1);
            archive.putGlyph(character, glyph);
        }
        return archive;
    }

    public final byte[] getGlyph(char character)
    {
        return (byte[]) glyphs.get(character);
    }

    public final void putGlyph(char character, byte[] glyph)
    {
        glyphs.put(character, glyph);
    }
}
