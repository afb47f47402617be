/**
 * Mutable holder of string attributes, a flag word and a pixel width and height.
 */
public final class MediaSettings {
    public String type;

    public String source;

    public String target;

    public String name;

    public String value;

    int flags;

    public int width;

    public int height;
}
