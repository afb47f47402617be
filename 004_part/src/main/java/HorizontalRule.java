/*
 * Lays out and draws a horizontal rule as a child of a container. render reads the color, width
 * and dotted properties, forces the rule onto its own line, registers it and reserves an
 * 8-pixel-high line, then restores the container's text alignment. paint2 later draws a single
 * line through the middle of that box using the values render cached.
 */
import javax.microedition.lcdui.Graphics;

public final class HorizontalRule extends HtmlElement {

    private static ScriptValue nodeNameValue;

    private int colorValue;
    private boolean dotted;

    static {
        nodeNameValue = new ScriptValue("hr");
    }

    public HorizontalRule() {
        super(null);
        setProperty("nodeName", nodeNameValue);
    }

    public final void render(ContainerElement target) {
        
        Value tmp;
        
        // An unparseable or missing color falls back to 0.
        if ((tmp = getProperty("color")) != ScriptValue.UNDEFINED) colorValue = WebUtil.parseColor(tmp.toString(), 0);
        else colorValue = 0;
        
        // Start on its own line
        if (!target.isLineEmpty()) target.flushLine(0);
        int oldAlign = target.getTextAlign();
        // The previous alignment was saved just above and is put back at the end of render.
        target.setTextAlign(1);

        // Negative width is a percentage of the remaining width, zero means all of it
        if ((tmp = getProperty("width")) != ScriptValue.UNDEFINED) {
            width = WebUtil.parseDimension(tmp.toString(), 0);
            
            if (width < 0) {
                width = -width;
                // Example: with 300 pixels remaining, a parsed width of -50 becomes 50 and then
                // 300 * 50 / 100 = 150.
                width = target.getRemainingWidth() * width / 100;
            } else if (width == 0) {
                width = target.getRemainingWidth();
            }
        } else {
            width = target.getRemainingWidth();
        }
        
        tmp = getProperty("dotted");
        // Only the exact string "true" turns on dotted drawing.
        dotted = (tmp != ScriptValue.UNDEFINED && "true".equals(tmp.toString()));
        
        left = target.getAbsoluteX();
        top = target.getAbsoluteY();
        height = 8;
        
        target.addChild(this);
        target.advanceLine(width, height);
        // Flushing right after advancing ends the line, so following content starts below the
        // rule.
        target.flushLine(height);
        target.setTextAlign(oldAlign);
    }

    public final void paint2(Graphics g, int offsetX, int offsetY) {
        g.setColor(colorValue);

        if (dotted) g.setStrokeStyle(Graphics.DOTTED);
        // The offset of 4 draws the line at half of the 8-pixel height set in render.
        g.drawLine(left + offsetX, top + offsetY + 4, left + offsetX + width, top + offsetY + 4);
        // Resetting the stroke keeps the dotted style from leaking into later painting on the same
        // Graphics.
        if (dotted) g.setStrokeStyle(Graphics.SOLID);
    }
}
