/*
 * Describes text by family, style, size and decoration bits. It resolves that description lazily
 * into either a device Font or a BitmapFont, and forwards every measure and draw call to whichever
 * one was resolved. Each setter clears both resolved fonts, and each measure or draw method calls
 * resolveFont first, so a change takes effect on the next use. After resolution exactly one of
 * font and bitmapFont is set. The "shadow" family adds a black copy one pixel down and to the
 * right, but only on the device-font path.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontSpec {
    public static final int DEFAULT_FONT_SIZE;
    private String family;
    private int style;
    private int size;
    private int decoration;
    private Font font;
    private BitmapFont bitmapFont;
    private boolean shadow;
    private static String DEFAULT_FONT_NAME;

    static{
        // Read once when the class loads, so every FontSpec created afterwards starts at this
        // size, and the default family check compares against this name.
        DEFAULT_FONT_SIZE = Strings.getInt("scheme.font_size");
        FontSpec.DEFAULT_FONT_NAME = Strings.getString("scheme.font_name");
    }

    public FontSpec() {
        family = "proportional";
        style = 0;
        size = FontSpec.DEFAULT_FONT_SIZE;
        decoration = 0;
        // Resolves immediately, so a fresh instance already holds a font before any setter runs.
        resolveFont();
    }

    public final void setFamily(final String family) {
        this.family = family;
        // The shadow flag follows only the exact family "shadow" and is cleared for any other
        // family.
        if("shadow".equals(family)){
            shadow = true;
        }else{
            shadow = false;
        }
        // Clearing both caches makes the next measure or draw call run resolveFont again with the
        // new family.
        font = null;
        bitmapFont = null;
    }

    public final void setStyle(final int style) {
        this.style = style;
        font = null;
        bitmapFont = null;
    }

    public final int getStyle() {
        return this.style;
    }

    public final void setSize(final int size) {
        this.size = size;
        font = null;
        bitmapFont = null;
    }

    public final void setDecoration(final int decoration) {
        this.decoration = decoration;
        font = null;
        bitmapFont = null;
    }

    public final int getDecoration() {
        return this.decoration;
    }

    private void resolveFont() {
        // Returns at once once either font is cached, so repeated measure and draw calls resolve
        // only once per change.
        if (font != null || bitmapFont != null) {
            return;
        }
        // The == test matches the interned literal set by the constructor. Any other family is
        // lowercased and matched by prefix against the configured default font name.
        if (family == "proportional" || family.toLowerCase().startsWith(FontSpec.DEFAULT_FONT_NAME)) {
            final int n = decoration;
            int i;
            // Snaps the size down to one of the bitmap sizes 7, 8, 10, 12, 14 or 16; for example
            // 11 gives 10 and 20 gives 16. Sizes below 8 use 7 only when decoration is 0 and use 8
            // otherwise.
            if (size < 8 && n == 0) {
                i = 7;
            } else if (size < 10) {
                i = 8;
            } else if (size < 12) {
                i = 10;
            } else if (size < 14) {
                i = 12;
            } else if (size < 16) {
                i = 14;
            } else {
                i = 16;
            }
            bitmapFont = BitmapFont.getFont(FontSpec.DEFAULT_FONT_NAME, i, n);
        } else {
            // Maps the size to MIDP SIZE_SMALL (8) for sizes up to 10, SIZE_LARGE (16) from 14,
            // and SIZE_MEDIUM (0) for 11 to 13. For example, 12 gives medium.
            int n2 = 0;
            if (size <= 10) {
                n2 = 8;
            }
            else if (size >= 14) {
                n2 = 16;
            }
            int n3 = 0;
            // Decoration bits 1, 2 and 4 line up with MIDP STYLE_BOLD, STYLE_ITALIC and
            // STYLE_UNDERLINED. The device style is built from decoration rather than from the
            // style field.
            if ((decoration & 0x1) != 0x0) {
                n3 = 1;
            }
            if ((decoration & 0x2) != 0x0) {
                n3 |= 0x2;
            }
            if ((decoration & 0x4) != 0x0) {
                n3 |= 0x4;
            }
            if ("system".equals(family)) {
                // The faces 0, 32 and 64 are FACE_SYSTEM, FACE_MONOSPACE and FACE_PROPORTIONAL.
                // Any family other than "system" or "fixed" gets the proportional face.
                font = Font.getFont(0, n3, n2);
            }
            else if ("fixed".equals(family)) {
                font = Font.getFont(32, n3, n2);
            }
            else {
                font = Font.getFont(64, n3, n2);
            }
        }
    }

    /**
     * The new instance first resolves a font for the constructor defaults. Its fields are then
     * overwritten and both caches cleared, so the copy resolves again with the copied settings on
     * first use.
     */
    public final FontSpec copy() {
        final FontSpec fontSpec;
        (fontSpec = new FontSpec()).family = family;
        fontSpec.shadow = shadow;
        fontSpec.style = style;
        fontSpec.size = size;
        fontSpec.decoration = decoration;
        fontSpec.font = null;
        fontSpec.bitmapFont = null;
        return fontSpec;
    }

    public final int charWidth(final char c) {
        resolveFont();
        if (font != null) {
            return font.charWidth(c);
        }
        // resolveFont leaves bitmapFont set whenever font is null, so this fallback always has a
        // font to call.
        return bitmapFont.charWidth(c);
    }

    public final int stringWidth(final String s) {
        resolveFont();
        if (font != null) {
            return font.stringWidth(s);
        }
        return bitmapFont.stringWidth(s);
    }

    public final int substringWidth(final String s, final int n, final int n2) {
        resolveFont();
        if (font != null) {
            return font.substringWidth(s, n, n2);
        }
        return bitmapFont.substringWidth(s, n, n2);
    }

    public final int getHeight() {
        resolveFont();
        if (font != null) {
            return font.getHeight();
        }
        return bitmapFont.getHeight();
    }

    public final int getBaselinePosition() {
        resolveFont();
        if (font != null) {
            return font.getBaselinePosition();
        }
        return bitmapFont.getBaseline();
    }

    public final void drawString(final Graphics graphics, final String s, final int n, final int n2) {
        resolveFont();
        if (font != null) {
            graphics.setFont(font);

            // The shadow is drawn before the text so the text lands on top. The caller's colour is
            // restored so the main text uses it.
            if(shadow){
                final int color = graphics.getColor();
                graphics.setColor(0x000000);
                graphics.drawString(s, n+1, n2+1, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(color);
            }

            graphics.drawString(s, n, n2, Graphics.TOP | Graphics.LEFT);
        }
        else {
            // The bitmap path receives the current colour and the decoration bits; the shadow flag
            // has no effect here.
            bitmapFont.drawString(graphics, s, n, n2, graphics.getColor(), decoration);
        }
    }

    public final void drawChars(final Graphics graphics, final char[] array, final int n, final int n2) {
        resolveFont();
        if (font != null) {
            graphics.setFont(font);

            if(shadow){
                final int color = graphics.getColor();
                graphics.setColor(0x000000);
                // Always draws the whole array, from index 0 to its length.
                graphics.drawChars(array, 0, array.length, n+1, n2+1, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(color);
            }

            graphics.drawChars(array, 0, array.length, n, n2, Graphics.TOP | Graphics.LEFT);
        }
        else {
            bitmapFont.drawChars(graphics, array, n, n2, graphics.getColor(), decoration);
        }
    }
}
