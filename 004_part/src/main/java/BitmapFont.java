import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// bitmap font renderer; glyphs stored as one wide PNG atlas (bundled) plus x-offset table
public final class BitmapFont {
    private static final String defaultFontName = Strings.getString("scheme.font_name");

    // cached font
    private static Hashtable fontCache = new Hashtable();

    // properties
    private short[] glyphX;
    /**
     * Glyph i draws char i + 32 (chars 32..255). It sits in the atlas at x glyphX[i] and spans the
     * full atlas height.
     */
    private Image atlas;
    private byte[] glyphAdvances;    // width of each glyph (glyph widths might not be equal to each other)
    private byte glyphHeight;

    private int[][] glyphPixels;    // each element is a bitmap of a character in RGB
    private int[] glyphColors;      // colors of each individual characters. Must be synced with glyphPixels

    /**
     * Returns a cached font or loads one, falling back step by step, and returns null if nothing
     * loads. For size 12 bold italic it first drops italic, then bold, then tries sizes 11, 13,
     * 10, 14 and 9, each with the full style again. After that it repeats the whole search with
     * the default family.
     */
    public static BitmapFont getFont(String family, int size, int style) {
        // already loaded?
        String fileName = fontFileName(family, size, style);
        BitmapFont font = (BitmapFont) fontCache.get(fileName);
        if (font != null) {
            return font;
        }

        String newFileName = fileName;
        String newFamily = family;
        int newSize = size;
        int newStyle = style;
        int incr = 0;    // current offset from the requested size

        for (;;) {
            font = (BitmapFont) fontCache.get(newFileName);
            if (font != null) {
                break;
            }
            try {
                font = new BitmapFont(newFamily, newSize, newStyle, newFileName);
                break;
            } catch (Exception e) {
                // fall back to plain
                if ((newStyle & Font.STYLE_ITALIC) != 0) {
                    newStyle &= ~Font.STYLE_ITALIC;
                } else if ((newStyle & Font.STYLE_BOLD) != 0) {
                    newStyle &= ~Font.STYLE_BOLD;
                // fall back to nearby sizes
                } else if (incr < 3) {
                    newStyle = style;
                    if (newSize < size) {
                        newSize = size + incr;
                    } else {
                        newSize = size - (++incr);
                    }
                // fall back to default font name
                } else if (defaultFontName.equals(newFamily)) {
                    font = null;
                    DebugLog.logException("Warning: Couldn't open font file " + fileName, e);
                    break;   // we've already tried everything :(
                } else {
                    newStyle = style;
                    newSize = size;
                    incr = 0;
                    newFamily = defaultFontName;
                }
                newFileName = fontFileName(newFamily, newSize, newStyle);
            }
        }

        if (font != null) {
            // Cached under the requested name, so the next request skips the search even when a
            // fallback was loaded.
            fontCache.put(fileName, font);
        }
        return font;
    }

    /**
     * E.g. ("Sans", 12, Font.STYLE_BOLD) gives "sans12b.fnt". Bold wins over italic, so bold
     * italic also gives the 'b' name.
     */
    private static String fontFileName(String family, int size, int style) {
        StringBuffer fileName = new StringBuffer();
        fileName.append(family.toLowerCase());  // assumes font filename convention (lowercase family)
        fileName.append(size);
        if ((style & Font.STYLE_BOLD) != 0) {
            fileName.append('b');
        } else if ((style & Font.STYLE_ITALIC) != 0) {
            fileName.append('i');
        }
        fileName.append(".fnt");
        return fileName.toString();
    }

    private BitmapFont(String family, int size, int style, String fileName) {
        loadGlyphs(fileName);
        computeAdvances();

        // Holds one lazily built bitmap per glyph. glyphColors starts at 0 for every glyph.
        glyphPixels = new int[224][];
        glyphColors = new int[224];
    }

    // loads the glyph x-offset table and atlas PNG bundled with the font file
    private final void loadGlyphs(String fileName) {
        // Expected layout is 224 little-endian 16-bit x offsets, then a PNG up to end of stream.
        // An exception here reaches getFont, which then tries the next fallback.
        ByteDataInput in = ResourceFetcher.fetchBlocking(
                "res:///res/font/" + fileName, null, null, false, true, false);

        // read array of glyph x's
        glyphX = new short[224];
        for (int i = 0; i < 224; i++) {
            glyphX[i] = (short)(in.read() | (in.read() << 8));
        }

        // copy remaining data stream (inlined PNG atlas)
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream os = new ByteArrayOutputStream( buffer.length );
        int len;
        while((len = in.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }

        // write image to Image
        byte[] bytes = os.toByteArray();
        atlas = Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * A glyph's width is the gap to the next glyph's x, and the last glyph runs to the atlas right
     * edge. E.g. x values 10 and 16 give width 6. Widths and height are stored as bytes, so they
     * must stay within 127.
     */
    private final void computeAdvances() {
        int len = glyphX.length;
        glyphAdvances = new byte[len];

        for (int i = 0; i < len - 1; i++) {
            glyphAdvances[i] = (byte)(glyphX[i + 1] - glyphX[i]);
        }
        glyphAdvances[len - 1] = (byte)(atlas.getWidth() - glyphX[len - 1]);

        glyphHeight = (byte)atlas.getHeight();
    }

    // metrics, named after javax.microedition.lcdui.Font
    public final int charWidth(char c) {
        // Chars outside 32..255 have width 0 and are never drawn.
        int glyph = c - 32;
        return (0 <= glyph && glyph < 224 ? glyphAdvances[glyph] : 0);
    }

    public final int stringWidth(String s) {
        int len = s.length();
        int width = 0;
        for (int i = 0; i < len; i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    public final int substringWidth(String s, int offset, int len) {
        return stringWidth(s.substring(offset, offset + len));
    }

    public final int getHeight() {
            return glyphHeight;
    }

    public final int getBaseline() {
            // The baseline is fixed 2 pixels above the glyph bottom, and underlines are drawn
            // there.
            return (glyphHeight - 2);
    }

    /**
     * Atlas pixels whose RGB is zero (black at any alpha) are ink and become opaque c. All other
     * pixels become 0, fully transparent. Recoloring relies on this: ink is never 0 after the
     * first pass, so only nonzero pixels are repainted.
     */
    private int[] colorGlyph(int glyph, int c) {
        int[] bitmap = glyphPixels[glyph];

        // if bitmap doesn't exist, create it
        if (bitmap == null) {
            bitmap = new int[glyphAdvances[glyph] * glyphHeight];
            // set image data to glyphPixels
            atlas.getRGB(bitmap, 0, glyphAdvances[glyph], glyphX[glyph], 0, glyphAdvances[glyph], glyphHeight);
            glyphPixels[glyph] = bitmap;

            // process image
            for (int b = bitmap.length - 1; b >= 0; b--) {
                if ((bitmap[b] | 0xFF000000) == 0xFF000000) {
                    bitmap[b] = c | 0xFF000000;
                } else {
                    bitmap[b] = 0;
                }
            }
        // bitmap exists; change color
        } else {
            for (int b = bitmap.length - 1; b >= 0; b--) {
                if (bitmap[b] != 0) {
                    bitmap[b] = c | 0xFF000000;
                }
            }
        }
        glyphColors[glyph] = c;
        return bitmap;
    }

    /**
     * Synchronized because glyph bitmaps are shared and recolored in place on each call. y is the
     * glyph top. The Font.STYLE_UNDERLINED bit in align adds an underline.
     */
    public final synchronized void drawString(Graphics g, String s, int x, int y, int c, int align) {
        int inc = x;

        // draw each glyph's RGB data directly
        try {
            int len = s.length();
            for (int i = 0; i < len; i++) {
                int glyph = s.charAt(i) - 32;
                if (0 <= glyph && glyph < 224) {
                    int[] bitmap = glyphPixels[glyph];

                    // read from existing bitmap or create a new bitmap
                    if (glyphColors[glyph] != c || bitmap == null) {
                        bitmap = colorGlyph(glyph, c);
                    }

                    // draw image
                    int gw = glyphAdvances[glyph];
                    g.drawRGB(bitmap, 0, gw, inc, y, gw, glyphHeight, true);
                    inc += gw;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // fall back to drawing each glyph as an RGB image
            inc = x;
            int len = s.length();
            for (int i = 0; i < len; i++) {
                int glyph = s.charAt(i) - 32;
                if (0 <= glyph && glyph < 224) {

                    int[] bitmap = glyphPixels[glyph];

                    // read from existing bitmap or create a new bitmap
                    if (glyphColors[glyph] != c || bitmap == null) {
                        bitmap = colorGlyph(glyph, c);
                    }

                    // create image from bitmap, then draw it
                    int gw = glyphAdvances[glyph];
                    Image img = Image.createRGBImage(bitmap, gw, glyphHeight, true);
                    g.drawImage(img, inc, y, Graphics.TOP | Graphics.LEFT);
                    inc += gw;
                }
            }
        }

        // draw underline; displayed if specified by Font.STYLE_UNDERLINED
        if ((align & Font.STYLE_UNDERLINED) != 0) {
            g.setColor(c);
            g.drawLine(x, y + getBaseline(), inc, y + getBaseline());
        }
    }

    /**
     * Same as drawString, for a char array.
     */
    public final synchronized void drawChars(Graphics g, char[] s, int x, int y, int c, int align) {
        int inc = x;

        try {
            for (int i = 0, len = s.length; i < len; i++) {
                int glyph = (s[i]) - 32;
                if (0 <= glyph && glyph < 224) {
                    int[] bitmap = glyphPixels[glyph];

                    // read from existing bitmap or create a new bitmap
                    if (glyphColors[glyph] != c || bitmap == null) {
                        bitmap = colorGlyph(glyph, c);
                    }

                    // draw image
                    int gw = glyphAdvances[glyph];
                    g.drawRGB(bitmap, 0, gw, inc, y, gw, glyphHeight, true);
                    inc += gw;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            inc = x;
            for (int i = 0, len = s.length; i < len; i++) {
                int glyph = s[i] - 32;
                if (0 <= glyph && glyph < 224) {
                    int[] bitmap = glyphPixels[glyph];

                    if (glyphColors[glyph] != c || bitmap == null){
                        bitmap = colorGlyph(glyph, c);
                    }

                    int gw = glyphAdvances[glyph];
                    Image img = Image.createRGBImage(bitmap, gw, glyphHeight, true);
                    g.drawImage(img, inc, y, Graphics.TOP | Graphics.LEFT);
                    inc += gw;
                }
            }
        }

        // draw underline; displayed if specified by Font.STYLE_UNDERLINED
        if ((align & Font.STYLE_UNDERLINED) != 0) {
            g.setColor(c);
            g.drawLine(x, y + getBaseline(), inc, y + getBaseline());
        }
    }
}
