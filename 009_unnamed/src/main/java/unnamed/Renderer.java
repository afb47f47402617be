package unnamed;

/**
 * Draws into an int[] ARGB frame buffer of width x height, within a clip rectangle. For
 * transitions it holds the previous frame: getPixels() then returns the composed picture until
 * presentFrame() shows the drawn frame again.
 */
public final class Renderer
{
    private final int width;
    private final int height;
    private final int[] pixels;
    private int[] shown;
    private int[] previous;
    private int[] composed;
    private final int[][] sprites;
    private final ErrorReporter reporter;
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;

    public Renderer(int w, int h, int[][] sprites, ErrorReporter reporter)
    {
        this(w, h, sprites, new int[w * h], reporter);
    }

    public Renderer(int w, int h, int[][] sprites, int[] pixels, ErrorReporter reporter)
    {
        width = w;
        height = h;
        this.pixels = pixels;
        this.sprites = sprites;
        this.reporter = reporter;
        shown = pixels;
        resetClip();
    }

    public final int getWidth() { return width; }

    public final int getHeight() { return height; }

    public final int[] getPixels() { return shown; }

    public final void resetClip()
    {
        clipLeft = 0;
        clipTop = 0;
        clipRight = width;
        clipBottom = height;
    }

    /** Narrows the clip to its intersection with the rectangle. */
    public final void setClip(int x, int y, int w, int h)
    {
        clipLeft = Math.max(clipLeft, x);
        clipTop = Math.max(clipTop, y);
        clipRight = Math.min(clipRight, x + w);
        clipBottom = Math.min(clipBottom, y + h);
    }

    final int[] getClip()
    {
        return new int[] {clipLeft, clipTop, clipRight, clipBottom};
    }

    final void restoreClip(int[] clip)
    {
        clipLeft = clip[0];
        clipTop = clip[1];
        clipRight = clip[2];
        clipBottom = clip[3];
    }

    /** Fills the clip with white. */
    public final void clear()
    {
        fillRect(0, 0, width, height, 0xffffffff);
    }

    public final void fillRect(int x, int y, int w, int h, int argb)
    {
        int alpha = argb >>> 24;
        if (alpha == 0) { return; }
        int left = Math.max(x, clipLeft);
        int right = Math.min(x + w, clipRight);
        for (int row = Math.max(y, clipTop); row < Math.min(y + h, clipBottom); row++)
        {
            for (int i = row * width + left, end = row * width + right; i < end; i++)
            {
                pixels[i] = alpha == 0xff ? argb : mix(pixels[i], argb, alpha);
            }
        }
    }

    /** Draws src (rows of w pixels from off) at x, y; with alpha, pixels of alpha 0 are skipped. */
    public final void drawPixels(int x, int y, int[] src, int off, int w, int h, boolean alpha)
    {
        int left = Math.max(x, clipLeft);
        int right = Math.min(x + w, clipRight);
        for (int row = Math.max(y, clipTop); row < Math.min(y + h, clipBottom); row++)
        {
            int from = off + (row - y) * w + (left - x);
            for (int i = row * width + left, end = row * width + right; i < end; i++, from++)
            {
                int pixel = src[from];
                if (!alpha || (pixel >>> 24) != 0) { pixels[i] = pixel | 0xff000000; }
            }
        }
    }

    /** Draws a glyph ([width][bits]) lineHeight pixels high in the colour. Returns its width. */
    final int drawGlyph(byte[] glyph, int lineHeight, int x, int y, int argb)
    {
        int w = glyph[0] & 0xff;
        for (int row = 0; row < lineHeight; row++)
        {
            int py = y + row;
            if (py < clipTop || py >= clipBottom) { continue; }
            for (int col = 0; col < w; col++)
            {
                int bit = row * w + col;
                int px = x + col;
                if ((glyph[1 + (bit >> 3)] & (0x80 >> (bit & 7))) != 0 && px >= clipLeft && px < clipRight)
                {
                    pixels[py * width + px] = argb;
                }
            }
        }
        return w;
    }

    /** Draws sprite id (see ScreenNavigator message 50) with its top left corner at x, y. */
    final void drawSprite(int id, int x, int y)
    {
        int[] sprite = id >= 0 && id < sprites.length ? sprites[id] : null;
        if (sprite == null) { reporter.report((short) 3, (short) 51, null, id); return; }
        int columns = sprite[0] + sprite[2] + 1;
        drawPixels(x, y, sprite, 4, columns, (sprite.length - 4) / columns, true);
    }

    /** Moves the rectangle down by n rows. */
    public final void scrollDown(int x, int y, int w, int h, int n)
    {
        for (int row = Math.min(y + h, height - n) - 1; row >= Math.max(y, 0); row--)
        {
            System.arraycopy(pixels, row * width + x, pixels, (row + n) * width + x, Math.min(w, width - x));
        }
    }

    /** Moves the rectangle up by n rows. */
    public final void scrollUp(int x, int y, int w, int h, int n)
    {
        for (int row = Math.max(y, n); row < Math.min(y + h, height); row++)
        {
            System.arraycopy(pixels, row * width + x, pixels, (row - n) * width + x, Math.min(w, width - x));
        }
    }

    /** Keeps the frame shown now as the start of a transition. */
    public final void holdFrame()
    {
        if (previous == null)
        {
            previous = new int[width * height];
            composed = new int[width * height];
        }
        System.arraycopy(shown, 0, previous, 0, previous.length);
        System.arraycopy(previous, 0, composed, 0, composed.length);
    }

    /** Shows the drawn frame. */
    public final void presentFrame()
    {
        shown = pixels;
    }

    /** Shows the drawn frame entering from the right, offset pixels still to go. */
    public final void slideHorizontal(int step, int offset)
    {
        offset = Math.min(offset, width);
        for (int row = 0; row < height; row++)
        {
            int base = row * width;
            System.arraycopy(previous, base + width - offset, composed, base, offset);
            System.arraycopy(pixels, base, composed, base + offset, width - offset);
        }
        shown = composed;
    }

    /** Shows the drawn frame entering from the bottom, offset rows still to go. */
    public final void slideVertical(int step, int offset)
    {
        offset = Math.min(offset, height);
        System.arraycopy(previous, (height - offset) * width, composed, 0, offset * width);
        System.arraycopy(pixels, 0, composed, offset * width, (height - offset) * width);
        shown = composed;
    }

    /** Mixes weight/256 of the held frame into the shown picture. */
    public final void blendPrevious(int weight)
    {
        blendInto(previous, weight);
    }

    /** Mixes weight/256 of the drawn frame into the shown picture. */
    public final void blendCurrent(int weight)
    {
        blendInto(pixels, weight);
    }

    private void blendInto(int[] src, int weight)
    {
        for (int i = composed.length; --i >= 0; ) { composed[i] = mix(composed[i], src[i], weight); }
        shown = composed;
    }

    private static int mix(int base, int over, int weight)
    {
        int keep = 256 - weight;
        int rb = ((base & 0xff00ff) * keep + (over & 0xff00ff) * weight) >>> 8 & 0xff00ff;
        int g = ((base & 0xff00) * keep + (over & 0xff00) * weight) >>> 8 & 0xff00;
        return 0xff000000 | rb | g;
    }
}
