import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// an icon followed by primary and secondary lines of text
final class IconLabel {
    Image icon;

    String label;
    String tooltip;
    String key;

    FontSpec primaryFont;   // font + color to render primary label
    Vector primaryLines;    // multiple lines on the primary label?

    FontSpec secondaryFont; // font + color to render secondary label
    Vector secondaryLines;

    // overall position and dimensions
    int textX;
    int iconX;
    int height;
    int textHeight;

    // constructor
    public IconLabel(Image icon, String label, String tooltip, FontSpec primary, FontSpec secondary) {
        this.icon = icon;
        this.label = label;
        this.tooltip = tooltip;
        this.primaryFont = primary;
        this.secondaryFont = secondary;
    }

    // paint
    public final void paint(Graphics g, int x, int y) {
        // paint icon
        if (icon != null) {
            // The icon sits at iconX and is centered vertically within height.
            g.drawImage(icon, x + iconX, y + (height / 2), Graphics.VCENTER | Graphics.LEFT);
        }

        // paint text
        y += ((height - textHeight) / 2);
        // The text block is centered vertically too, e.g. height 40 and textHeight 30 start text 5
        // below y. Secondary lines follow the primary ones.
        if (primaryLines != null) {
            // getStyle() supplies the text color here.
            g.setColor(primaryFont.getStyle());
            for (int i = 0, z = primaryLines.size(); i < z; i++) {
                primaryFont.drawString(g, (String) primaryLines.elementAt(i), x + textX, y);
                y += primaryFont.getHeight();
            }
        }
        if (secondaryLines != null) {
            g.setColor(secondaryFont.getStyle());
            for (int i = 0, z = secondaryLines.size(); i < z; i++) {
                secondaryFont.drawString(g, (String) secondaryLines.elementAt(i), x + textX, y);
                y += secondaryFont.getHeight();
            }
        }
    }
}
