/*
 * Lays out and draws a multi-line text input. render sizes the box from cols and rows, or from a
 * width property, places it at the container's current position and saves the current value as
 * defaultValue. paint2 then draws a filled box with a border, and inside it the value wrapped to
 * the inner width, or asterisks for a password type. Key code 5 and mouse presses the superclass
 * does not handle open the text box for editing.
 */
import javax.microedition.lcdui.Graphics;

public final class TextArea extends InputElement {
    private static ScriptValue TAG = new ScriptValue("textarea");

    public TextArea(BrowserWindow window) {
        super(window);
        super.setProperty("nodeName", TAG);
    }

    @Override
    public final boolean keyRelease(int x, int keyCode) {
        // Returns true only when it opened the editor; false means the superclass already handled
        // the release.
        if (!super.keyRelease(x, keyCode) && keyCode == 5) {
            ((InputElement) this).openTextBox();
            return true;
        }
        return false;
    }

    @Override
    public final boolean mouseDown(int x, int y) {
        // As with key release, the editor opens only for presses the superclass does not handle.
        if (!super.mouseDown(x, y)) {
            ((InputElement) this).openTextBox();
            return true;
        }
        return false;
    }

    @Override
    public final void render(ContainerElement container) {
        // The container's current style becomes the font used both here and in paint2, and the
        // width of M serves as the character width.
        super.font = container.getStyle();
        int cols = ((InputElement) this).getProperty("cols").toInt();
        int rows = ((InputElement) this).getProperty("rows").toInt();
        int charWidth = super.font.charWidth('M');
        // Without cols, the area starts on a fresh line and takes its width from the width
        // property. A negative value is a percentage of the remaining width, so -50 with 200 left
        // gives 100. A value no larger than one character width falls back to half the remaining
        // width.
        if (cols <= 0) {
            if (!container.isLineEmpty()) {
                container.flushLine(0);
            }
            ((HtmlElement) this).width = ((InputElement) this).getProperty("width").toInt();
            if (((HtmlElement) this).width < 0) {
                ((HtmlElement) this).width = (container.getRemainingWidth() * -((HtmlElement) this).width) / 100;
            } else if (((HtmlElement) this).width <= charWidth) {
                ((HtmlElement) this).width = (50 * container.getRemainingWidth()) / 100;
            }
        } else {
            // With cols, the line is broken when cols characters do not fit and the line already
            // has content; if they still do not fit, the width shrinks to whole characters.
            // Example: charWidth 6 and cols 40 want 240, and with 200 remaining the width becomes
            // 6 * 33 = 198.
            if (charWidth * cols > container.getRemainingWidth()
                    && !container.isLineEmpty()) {
                container.flushLine(0);
            }
            if (charWidth * cols > container.getRemainingWidth())
                ((HtmlElement) this).width = charWidth
                        * (container.getRemainingWidth() / charWidth);
            else {
                ((HtmlElement) this).width = charWidth * cols;
            }
        }
        ((HtmlElement) ((InputElement) this)).height = super.font.getHeight();
        // Rows below 1 default to 3, so the height is three font heights before padding.
        if (rows < 1) {
            rows = 3;
        }
        ((HtmlElement) this).height *= rows;
        ((HtmlElement) ((InputElement) this)).width += 6;
        ((HtmlElement) ((InputElement) this)).height += 8;
        ((HtmlElement) ((InputElement) this)).left = container
                .getAbsoluteX();
        ((HtmlElement) ((InputElement) this)).top = container
                .getAbsoluteY();
        // The 6 and 8 pixels added above leave room for the border and the 3-pixel text inset used
        // in paint2; the padded size is then reserved on the current line.
        container.addChild(this);
        container.advanceLine(((HtmlElement) this).width,
                ((HtmlElement) this).height);
        ((InputElement) this).defaultValue = ((InputElement) this).value;
    }

    /**
     * The clip is saved so it can be restored after the text is clipped to the box interior.
     */
    public final void paint2(Graphics graphics, int offsetX, int offsetY) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Hover inverts the colours: a black fill with white text, otherwise a white fill
        // (16777215 is 0xFFFFFF) with black text.
        if (((HtmlElement) this).hovered) {
            graphics.setColor(0);
            graphics.fillRect(((HtmlElement) ((InputElement) this)).left
                    + offsetX, ((HtmlElement) ((InputElement) this)).top
                    + offsetY, ((HtmlElement) this).width,
                    ((HtmlElement) this).height);
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(((HtmlElement) ((InputElement) this)).left
                    + offsetX, ((HtmlElement) ((InputElement) this)).top
                    + offsetY, ((HtmlElement) this).width,
                    ((HtmlElement) this).height);
            graphics.setColor(0);
        }
        // The border is inset by 1 pixel and the clip by 2, so text never draws over the border;
        // clipRect intersects with the saved clip.
        graphics.drawRect(((HtmlElement) ((InputElement) this)).left + offsetX
                + 1, ((HtmlElement) ((InputElement) this)).top + offsetY + 1,
                ((HtmlElement) this).width - 3,
                ((HtmlElement) this).height - 3);
        graphics.clipRect(((HtmlElement) ((InputElement) this)).left + offsetX
                + 2, ((HtmlElement) ((InputElement) this)).top + offsetY + 2,
                ((HtmlElement) this).width - 5,
                ((HtmlElement) this).height - 5);
        // The password type shows one asterisk per character on a single line, without wrapping.
        if ("password".equals(((InputElement) this).getProperty("type")
                .toString())) {
            int length = ((InputElement) this).value.length();
            StringBuffer buffer = new StringBuffer(length);
            for (int k = 0; k < length; k++) {
                buffer.append('*');
            }
            super.font.drawString(graphics, buffer.toString(),
                    ((HtmlElement) ((InputElement) this)).left + offsetX + 3,
                    ((HtmlElement) ((InputElement) this)).top + offsetY + 3);
        } else {
            int textX = ((HtmlElement) ((InputElement) this)).left + offsetX
                    + 3;
            int textY = ((HtmlElement) ((InputElement) this)).top + offsetY + 3;
            String text = ((InputElement) this).value;
            // Each pass draws the text up to the wrap index for width - 5, trimmed, and moves down
            // one font height. When no wrap index above 0 is found, the rest is drawn as the last
            // line. Lines below the box are cut off by the clip.
            while (text != null && text.length() > 0) {
                int wrapIndex;
                if ((wrapIndex = WebUtil.findWrapIndex(text, super.font,
                        ((HtmlElement) this).width - 5, true, false)) > 0) {
                    super.font.drawString(graphics,
                            text.substring(0, wrapIndex).trim(), textX, textY);
                    textY += super.font.getHeight();
                    text = text.substring(wrapIndex).trim();
                } else {
                    super.font.drawString(graphics, text, textX, textY);
                    text = null;
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
