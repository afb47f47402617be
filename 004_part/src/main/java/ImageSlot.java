/*
 * Plain holder for one image's style, source, alt text, loaded image, size, position, font and
 * spacing; the constructor stores nothing.
 */
import javax.microedition.lcdui.Image;

final class ImageSlot {
    public WidgetInfo style;
    public String source;
    public String altText;
    public int width;
    public Image image;
    public int height;
    public int x;
    public Slot font;
    public int padding;
    public int spacing;

    ImageSlot(LauncherGrid grid) {
    }
}
