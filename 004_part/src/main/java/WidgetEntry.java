/*
 * Field holder tying one widget to its label, icon and bookkeeping values.
 */
import javax.microedition.lcdui.Image;

final class WidgetEntry {
    public WidgetInfo widget;
    public String label;
    public Image icon;
    public String key;
    public int index;
    public int flags;
}
