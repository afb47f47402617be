import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One PhotoGrid cell: its image (or the file still to load into it) and its caption, wrapped in
 * the caption font. pageIndex is the wrap width, items the wrapped lines, pageCount the caption
 * height in pixels.
 */
final class PageData {
    Image icon;
    String label;
    String fileName;
    FontSpec loader;
    int pageIndex;
    Vector items;
    int pageCount;

    PageData(Image icon, String label, FontSpec loader) {
        this.icon = icon;
        this.label = label;
        this.loader = loader;
    }
}
