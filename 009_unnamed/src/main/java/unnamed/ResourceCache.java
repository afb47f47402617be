package unnamed;

/**
 * Where screens get their fonts, glyphs and files.
 */
public interface ResourceCache
{
    Archive getArchive(int id);

    byte[] loadGlyph(int archiveId, char character);

    byte[] getFile(int id);
}
