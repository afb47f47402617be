package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One item of a screen: a box at x, y (within the screen's content) holding text in a font
 * archive, an image (the file targetId, a JPEG), a sprite, or several of them. Pressing keyCode
 * or tapping a selectable item runs the screen's command. Wire form (inside Model's):
 * [i16 x][i16 y][i16 w][i16 h][u8 style][u8 alignment][u8 archive][u8 colour (palette index)]
 * [i32 file, 0 for none][i16 sprite, -1 for none][i16 keyCode][i16 command][string text].
 */
public final class TextItem
{
    /** Style bit: the item can be selected and run. */
    static final int SELECTABLE = 1;
    /** Style bit: the text is wrapped at word breaks to the item's width. */
    static final int WRAP = 2;
    int x;
    int y;
    int w;
    int h;
    String text;
    int archiveId;
    public int targetId;
    public String[] frames;
    public short keyCode;
    short command;
    int style;
    int alignment;
    int colour = 1;
    int sprite = -1;
    private int[] image;
    private int imageWidth;
    private int imageHeight;

    public TextItem(String text, int archiveId, int x, int y, int w, int h)
    {
        this.text = text;
        this.archiveId = archiveId;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    static TextItem readFrom(MessageWriter in)
    {
        TextItem item = new TextItem(null, 0, in.readShort(), in.readShort(), in.readShort(), in.readShort());
        item.style = in.readByte();
        item.alignment = in.readByte();
        item.archiveId = in.readByte() & 0xff;
        item.colour = in.readByte() & 0xff;
        item.targetId = in.readInt();
        item.sprite = in.readShort();
        item.keyCode = in.readShort();
        item.command = in.readShort();
        item.text = in.readString();
        return item;
    }

    public final void setStyle(int style)
    {
        this.style = style;
    }

    /** 0 left, 1 right, 2 centred. */
    public final void setAlignment(short alignment)
    {
        this.alignment = alignment;
    }

    public final void setCommand(short command)
    {
        this.command = command;
    }

    final boolean contains(int px, int py)
    {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** Drops the decoded image when the file arrives again. */
    final boolean fileArrived(int fileId)
    {
        if (fileId != targetId) { return false; }
        image = null;
        return true;
    }

    final void paint(Renderer r, int ox, int oy, int[] palette, ResourceCache cache, boolean selected, int frame)
    {
        int left = ox + x;
        int top = oy + y;
        if (selected) { r.fillRect(left, top, w, h, 0xffc8dcff); }
        if (targetId != 0) { paintImage(r, left, top, cache); }
        if (sprite >= 0) { r.drawSprite(sprite, left, top); }
        String shown = frames != null ? frames[frame % frames.length] : text;
        Archive archive = shown == null ? null : cache.getArchive(archiveId);
        if (archive == null) { return; }
        int lineHeight = archive.lineHeight;
        int colour = palette[this.colour & 0xff];
        int lineTop = top;
        int start = 0;
        while (start < shown.length() && lineTop < top + h)
        {
            int end = lineEnd(shown, start, cache);
            int lineWidth = width(shown, start, end, cache);
            int penX = alignment == 1 ? left + w - lineWidth : alignment == 2 ? left + (w - lineWidth) / 2 : left;
            for (int i = start; i < end; i++)
            {
                byte[] glyph = cache.loadGlyph(archiveId, shown.charAt(i));
                if (glyph != null) { penX += r.drawGlyph(glyph, lineHeight, penX, lineTop, colour); }
            }
            lineTop += lineHeight;
            start = end < shown.length() && (shown.charAt(end) == '\n' || shown.charAt(end) == ' ') ? end + 1 : end;
        }
    }

    /** Where the line starting at start ends: at a newline, or (WRAP) at the last fitting space. */
    private int lineEnd(String s, int start, ResourceCache cache)
    {
        int newline = s.indexOf('\n', start);
        int end = newline < 0 ? s.length() : newline;
        if ((style & WRAP) == 0) { return end; }
        int fit = start;
        for (int i = start; i <= end; i++)
        {
            if (i == end || s.charAt(i) == ' ')
            {
                if (width(s, start, i, cache) > w) { return fit > start ? fit : i; }
                fit = i;
            }
        }
        return end;
    }

    private int width(String s, int start, int end, ResourceCache cache)
    {
        int total = 0;
        for (int i = start; i < end; i++)
        {
            byte[] glyph = cache.loadGlyph(archiveId, s.charAt(i));
            if (glyph != null) { total += glyph[0] & 0xff; }
        }
        return total;
    }

    /** Draws the image file centred in the box, once it is complete (its last byte is 1). */
    private void paintImage(Renderer r, int left, int top, ResourceCache cache)
    {
        if (image == null)
        {
            byte[] file = cache.getFile(targetId);
            if (file == null || file[file.length - 1] != 1) { return; }
            byte[] jpeg = new byte[file.length - 1];
            System.arraycopy(file, 0, jpeg, 0, jpeg.length);
            try
            {
                Image decoded = JpegFrame.decode(jpeg);
                imageWidth = decoded.getWidth();
                imageHeight = decoded.getHeight();
                image = new int[imageWidth * imageHeight];
                decoded.getRGB(image, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            }
            catch (Exception ex)
            {
                targetId = 0;
                return;
            }
        }
        int[] clip = r.getClip();
        r.setClip(left, top, w, h);
        r.drawPixels(left + (w - imageWidth) / 2, top + (h - imageHeight) / 2, image, 0, imageWidth, imageHeight, false);
        r.restoreClip(clip);
    }
}
