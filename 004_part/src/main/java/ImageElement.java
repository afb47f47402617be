import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageElement extends HtmlElement {
    private static ScriptValue TAG_NAME = new ScriptValue("img");
    private String src;
    private Image image;
    /**
     * What paint2 draws: image itself, a copy scaled to the requested size, or a placeholder.
     */
    private Image displayImage;
    /**
     * Parsed from the width attribute; 0 lets scaleImage derive this side from the other one and
     * the aspect ratio.
     */
    private int requestedWidth;
    private int requestedHeight;
    private int hSpace;
    private int vSpace;
    /**
     * When true, images this element loads are not stored in imageCache, although render and
     * fetchImage still read from it.
     */
    private boolean cacheDisabled;
    private static Hashtable imageCache;
    /**
     * Loaded lazily by getPlaceholderImage and reused by every element; isBrokenImage compares
     * against it by identity.
     */
    private static Image brokenImage;
    private static Image clockImage;

    static  {
        imageCache = new Hashtable();
    }

    public ImageElement(final BrowserWindow browserWindow) {
        super(browserWindow);
        this.setProperty("nodeName", TAG_NAME);
    }

    /**
     * The boolean argument is not read; this constructor always turns the cache off.
     */
    public ImageElement(final BrowserWindow browserWindow, final boolean b) {
        super(browserWindow);
        this.setProperty("nodeName", TAG_NAME);
        this.cacheDisabled = true;
    }

    public final Value getProperty(final String s) {
        // True only once a decoded image exists and it is not the broken placeholder.
        if ("complete".equals(s)) {
            return (this.hasImage() && !this.isBrokenImage()) ? ScriptValue.TRUE : ScriptValue.FALSE;
        }
        return	super.getProperty(s);
    }

    public final void setProperty(final String s, final Value value) {
        if ("src".equals(s)) {
            // A buffer value is decoded directly. A decode failure leaves image unchanged, and
            // neither src nor the element size is updated on this path.
            if (value.typeName() == "buffer") {
                final byte[] array = value.toBytes();
                try {
                    this.displayImage = (this.image = Image.createImage(array, 0, array.length));
                }
                catch (Exception ex) {}
            } else if (!value.toString().equals(super.getProperty("src").toString())) {
                this.image = null;
                this.displayImage = null;
                if (this.document != null) {
                    // Without a document, src keeps its previous resolved value.
                    this.src = this.document.resolveUrl(value.toString().trim());
                }
                if (this.src.startsWith("res://")) {
                    this.src = this.src.substring(6);
                    final int index;
                    if ((index = this.src.indexOf('?')) > 0) {
                        this.src = this.src.substring(0, index);
                    }
                    try {
                        final InputStream resourceStream = WebUtil.getResourceStream(this.src);
                        if (resourceStream != null) {
                            try {
                                this.image = Image.createImage(resourceStream);
                            } finally {
                                // The stream is closed even when decoding throws; the outer catch
                                // then swallows the error and image stays null.
                                closeQuietly(resourceStream);
                            }
                            if (!this.cacheDisabled) {
                                ImageElement.imageCache.put(this.src, this.image);
                            }
                            this.displayImage = this.image;
                            // The element box takes the image's own size until width, height or
                            // scaling changes it.
                            super.width = this.displayImage.getWidth();
                            super.height = this.displayImage.getHeight();
                        }
                    }
                    catch (Exception ex2) {}
                }
                else {
                    if (this.src.startsWith("widget://") || this.src.startsWith("db://")) {
                        try {
                            final ByteDataInput fetchBlocking;
                            if ((fetchBlocking = ResourceFetcher.fetchBlocking(this.src, null, null, false, true, false)) != null) {
                                this.image = Image.createImage(fetchBlocking);
                                if (!this.cacheDisabled) {
                                    ImageElement.imageCache.put(this.src, this.image);
                                }
                                this.displayImage = this.image;
                                super.width = this.displayImage.getWidth();
                                super.height = this.displayImage.getHeight();
                            }
                        }
                        catch (Exception ex3) {}
                    } else if (this.document == null) {
                        try {
                            final ByteDataInput fetchBlocking2;
                            if ((fetchBlocking2 = ResourceFetcher.fetchBlocking(this.src, null, null, false, false, false)) != null) {
                                this.image = Image.createImage(fetchBlocking2);
                                if (!this.cacheDisabled) {
                                    ImageElement.imageCache.put(this.src, this.image);
                                }
                                this.displayImage = this.image;
                                super.width = this.displayImage.getWidth();
                                super.height = this.displayImage.getHeight();
                            }
                        }
                        catch (Exception ex4) {}
                    }
                }
                if (this.document != null) {
                    // Any src change triggers a re-render, including one that failed to load.
                    this.document.enableRendering();
                }
            }
        } else if ("width".equals(s)) {
            // A parsed value of 0 falls back to the current box width. A negative value is treated
            // as a percentage of it: with a 200-pixel box and -50 the result is 200*50/100 = 100.
            // The value is not passed on to super.setProperty.
            this.requestedWidth = WebUtil.parseDimension(value.toString(), 0);
            if (this.requestedWidth == 0) {
                this.requestedWidth = super.width;
            }
            else if (this.requestedWidth < 0) {
                this.requestedWidth = super.width * -this.requestedWidth / 100;
            }
            if (this.document != null) {
                this.document.enableRendering();
            }
            return;

        } else if ("height".equals(s)) {
            // Same rules as width, applied to the box height.
            this.requestedHeight = WebUtil.parseDimension(value.toString(), 0);
            if (this.requestedHeight == 0) {
                this.requestedHeight = super.height;
            }
            else if (this.requestedHeight < 0) {
                this.requestedHeight = super.height * -this.requestedHeight / 100;
            }
            if (this.document != null) {
                this.document.enableRendering();
            }
            return;
        }
        super.setProperty(s, value);
    }

    public final Value callNamed(final BytecodeInterpreter scriptInterpreter, final String s, final Value value) {
        try {
            // A null method name acts as a constructor call. It creates a new element with caching
            // off, registers it with this element's document and requests a re-render.
            if (s == null) {
                final ImageElement imageElement = new ImageElement(this.document);
                imageElement.cacheDisabled = true;
                this.document.registerNode(imageElement);
                this.document.enableRendering();
                return imageElement;
            }
            // Any named method raises a ValueException, which throwUnchecked passes on.
            throw new ValueException("Invalid method for <image>: " + s);
        } catch (Throwable thrown) {
            throw throwUnchecked(thrown);
        }
    }

    public static void clearCache() {
        ImageElement.imageCache.clear();
    }

    /**
     * Returns true if the bundled test JPEG decodes. Any exception, including a missing resource,
     * gives false.
     */
    public static boolean probeImageSupport() {
        new Integer(1);
        try {
            final InputStream resourceStream = WebUtil.getResourceStream("/res/test.jpg");
            try {
                Image.createImage(resourceStream);
            } finally {
                closeQuietly(resourceStream);
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public final Image getImage() {
        return this.image;
    }

    /**
     * Returns the cached image when there is one. Otherwise it fetches and decodes without adding
     * the result to the cache. Any failure leaves null.
     */
    public static Image fetchImage(final String s) {
        Image image;
        if ((image = (Image) ImageElement.imageCache.get(s)) == null) {
            try {
                image = Image.createImage(ResourceFetcher.fetchBlocking(s, null, null, false, false, false));
            }
            catch (Exception ex) {}
        }
        return image;
    }

    /**
     * Tries to load both placeholders and returns the broken one. A placeholder that fails to load
     * stays null and is tried again on the next call.
     */
    private static Image getPlaceholderImage() {
        if (ImageElement.brokenImage == null) {
            try {
                ImageElement.brokenImage = Image.createImage(WebUtil.getResourceStream("/res/broken.png"));
            }
            catch (Exception ex) {}
        }
        if (ImageElement.clockImage == null) {
            try {
                ImageElement.clockImage = Image.createImage(WebUtil.getResourceStream("/res/clock.png"));
            }
            catch (Exception ex2) {}
        }
        return ImageElement.brokenImage;
    }

    public final boolean hasImage() {
        return this.image != null;
    }

    public final boolean isBrokenImage() {
        return this.image == ImageElement.brokenImage;
    }

    /**
     * Re-resolves src and fetches through fetchImage. On failure it shows the broken placeholder
     * and skips onload. If the image is 200x50 and the requested size is 100 by 0, it scales to
     * 100x25; with no requested size the box takes the intrinsic size.
     */
    public final void loadImage(final BytecodeInterpreter scriptInterpreter, final int n, final int n2) {
        if (this.document != null) {
            this.src = this.document.resolveUrl(this.getProperty("src").toString().trim());
            if ((this.image = fetchImage(this.src)) == null) {
                this.image = getPlaceholderImage();
                this.displayImage = this.image;
                return;
            }
            this.displayImage = this.image;
            final int width = this.image.getWidth();
            final int height = this.image.getHeight();
            if (this.requestedWidth > 0 || this.requestedHeight > 0) {
                if (this.requestedWidth != width || this.requestedHeight != height) {
                    this.displayImage = this.scaleImage(this.image);
                }
            }
            else {
                super.width = width;
                super.height = height;
            }
            // onload runs only when an interpreter is supplied. The re-render is requested only
            // after the handler returns normally.
            if (scriptInterpreter != null) {
                final Value property;
                if ((property = this.getProperty("onload")).typeName() == "function") {
                    try {
                        scriptInterpreter.callFunction(property, null, null);
                        this.document.enableRendering();
                    } catch (ValueException ex2) {
                        DebugLog.logException("Warning: Unhandled user script exception: " + ex2, ex2);
                    } catch (Exception ex) {
                        // A UserScriptException is logged; any other exception from the handler is
                        // dropped without logging.
                        if (ex instanceof UserScriptException) {
                            DebugLog.logException("Warning: " + ex, ex);
                        }
                    }
                }
            }
        }
    }

    public final boolean isReplaced() {
        return false;
    }

    public final boolean mouseDown(final int n, final int n2) {
        // Hit test against the half-open box from left/top up to, but not including,
        // left+width/top+height.
        return n >= super.left && n < super.left + super.width && n2 >= super.top && n2 < super.top + super.height;
    }

    public final void render(final ContainerElement containerElement) {
        // An element with no src attribute is not laid out and takes no space.
        if (this.getProperty("src") == ScriptValue.UNDEFINED) {
            return;
        }
        if (this.document != null) {
            this.src = this.document.resolveUrl(this.getProperty("src").toString().trim());
        }
        Image image;
        // A missing or placeholder image is replaced from the cache on each render, so an image
        // loaded later under the same src shows up. A broken image stays broken while the cache
        // has nothing.
        if ((image = this.image) == null || image == ImageElement.brokenImage|| image == ImageElement.clockImage) {
            if ((image = (Image) ImageElement.imageCache.get(this.src)) == null && this.displayImage == ImageElement.brokenImage) {
                image = ImageElement.brokenImage;
            }
            this.displayImage = (this.image = image);
        }
        if (image == null) {
            if (this.src.startsWith("res://")) {
                this.src = this.src.substring(6);
                final int index;
                if ((index = this.src.indexOf('?')) > 0) {
                    this.src = this.src.substring(0, index);
                }
                try {
                    final InputStream resourceStream = WebUtil.getResourceStream(this.src);
                    if (resourceStream != null) {
                        try {
                            this.image = Image.createImage(resourceStream);
                        } finally {
                            closeQuietly(resourceStream);
                        }
                        image = this.image;
                        this.displayImage = this.image;
                        if (!this.cacheDisabled) {
                            ImageElement.imageCache.put(this.src, this.image);
                        }
                    }
                }
                catch (Exception ex) {}
            }
            else if (this.src.startsWith("widget://") || this.src.startsWith("db://")) {
                try {
                    final ByteDataInput fetchBlocking;
                    if ((fetchBlocking = ResourceFetcher.fetchBlocking(this.src, null, null, false, true, false)) != null) {
                        this.image = Image.createImage(fetchBlocking);
                        image = this.image;
                        this.displayImage = this.image;
                        if (!this.cacheDisabled) {
                            ImageElement.imageCache.put(this.src, this.image);
                        }
                    }
                }
                catch (Exception ex2) {}
            }
        }
        // Scales only when a size was requested and it differs from the image, so an unscaled
        // image keeps displayImage as set above.
        if (image != null) {
            final int width = image.getWidth();
            final int height = image.getHeight();
            if ((this.requestedWidth > 0 || this.requestedHeight > 0) && (this.requestedWidth != width || this.requestedHeight != height)) {
                image = this.scaleImage(image);
                this.displayImage = image;
            }
        }
        // With nothing loaded, the broken placeholder supplies the element's size.
        if (image == null) {
            image = getPlaceholderImage();
        }
        super.width = image.getWidth();
        super.height = image.getHeight();
        this.hSpace = this.getProperty("hspace").toInt();
        this.vSpace = this.getProperty("vspace").toInt();
        // The outer size adds the spacing on both sides: a 40-pixel image with hspace 3 takes 46
        // pixels of line width.
        final int n = image.getWidth() + (this.hSpace << 1);
        final int n2 = image.getHeight() + (this.vSpace << 1);
        if (containerElement != null) {
            // Wraps to a new line when the image does not fit, unless the line is empty, so an
            // image wider than the line is still placed.
            if (n > containerElement.getRemainingWidth() && !containerElement.isLineEmpty()) {
                containerElement.flushLine(0);
            }
            containerElement.addChild(this);
            // The position is read from the container's current pen after adding the child, before
            // the pen advances past it.
            super.left = containerElement.getAbsoluteX();
            super.top = containerElement.getAbsoluteY();
            containerElement.advanceLine(n, n2);
        }
    }

    public final void paint2(final Graphics graphics, final int n, final int n2) {
        if (this.getProperty("src") == ScriptValue.UNDEFINED) {
            return;
        }
        Image image;
        if ((image = this.displayImage) == null) {
            // The clock placeholder shows while nothing is loaded; if it failed to load too,
            // nothing is drawn.
            image = ImageElement.clockImage;
        }
        if (image != null) {
            // 20 is Graphics.TOP | Graphics.LEFT, and the spacing offsets the image inside its
            // box.
            graphics.drawImage(image, super.left + n + this.hSpace, super.top + n2 + this.vSpace, 20);
            if (super.hovered) {
                int int1 = 1;
                final ScriptValue scriptValue;
                // The :hover style's border width, defaulting to 1, decides whether a highlight is
                // set; a width of 0 turns it off.
                if ((scriptValue = (ScriptValue)this.getProperty(":hover")) != ScriptValue.UNDEFINED) {
                    int1 = WebUtil.parseDimension(scriptValue.getProperty("border").toString(), 1);
                }
                if (int1 > 0 && this.document != null) {
                    final BrowserWindow document = this.document;
                    // The hover colour falls back to the given default when the style has none.
                    final int color = WebUtil.parseColor(scriptValue.getProperty("color").toString(), 16711680);
                    document.interactive = true;
                    // The highlight rectangle starts one pixel above and to the left of the box
                    // and is one pixel wider and taller than it.
                    document.highlightX = super.left + n - 1;
                    document.highlightY = super.top + n2 - 1;
                    document.highlightWidth = super.width + 1;
                    document.highlightHeight = super.height + 1;
                    document.highlightColor = color;
                }
            }
        }
    }

    /**
     * Sets the box to the requested size and derives a zero side from the aspect ratio. For a
     * 200x50 image with only height 25 requested, width becomes 200*25/50 = 100. The bilinear
     * property selects the inline filter; otherwise ImageUtil.scale is used.
     */
    private Image scaleImage(final Image image) {
        int n = image.getWidth();
        int n2 = image.getHeight();
        super.width = this.requestedWidth;
        super.height = this.requestedHeight;
        if (this.requestedWidth == 0) {
            super.width = n * this.requestedHeight / n2;
        }
        else if (this.requestedHeight == 0) {
            super.height = n2 * this.requestedWidth / n;
        }
        if (this.getProperty("bilinear").toBool()) {
            final int width = super.width;
            final int height = super.height;
            Image image2 = image;
            final int n3 = width;
            // The source is returned unchanged when a target side is 0 or the size already
            // matches.
            if (image != null && n3 != 0 && height != 0 && (image2.getWidth() != n3 || image2.getHeight() != height)) {
                final int width2 = image2.getWidth();
                final int height2 = image2.getHeight();
                // Per-axis step in 8.8 fixed point, that is source pixels per target pixel times
                // 256; scaling 100 pixels down to 50 gives (100<<8)/50 = 512, a step of 2.0.
                final int n4 = (width2 << 8) / n3;
                final int n5 = (height2 << 8) / height;
                final int[] array = new int[width2 * height2];
                final int[] array2 = new int[n3 * height];
                image2.getRGB(array, 0, width2, 0, 0, width2, height2);
                int i = 0;
                int j = 0;
                while (i < height) {
                    final int n6;
                    // Splits the source row position into an integer row and an 8-bit fraction,
                    // with pixel centres offset by 128. A fraction below 128 pairs the row with
                    // the one above at weight+128; a fraction of 128 or more pairs it with the row
                    // below at weight-128. At the top or bottom edge a single row is used twice.
                    int n7 = (n6 = i * n5) & 0xFF;
                    final int n8 = n6 >> 8;
                    int n9;
                    int n10;
                    if (n7 < 128) {
                        if (n8 == 0) {
                            n10 = (n9 = 0);
                        }
                        else {
                            n9 = (n8 - 1) * width2;
                            n10 = n9 + width2;
                            n7 += 128;
                        }
                    }
                    else if (n8 == height2 - 1) {
                        n9 = (n10 = n8 * width2);
                    }
                    else {
                        n9 = n8 * width2;
                        n10 = n9 + width2;
                        n7 -= 128;
                    }
                    int k = 0;
                    while (k < n3) {
                        final int n11;
                        // The same split along x picks the left and right source columns and their
                        // weight, clamping at the first and last column.
                        int n12 = (n11 = k * n4) & 0xFF;
                        final int n13 = n11 >> 8;
                        int n14;
                        int n15;
                        if (n12 < 128) {
                            if (n13 == 0) {
                                n14 = n13;
                                n15 = 0;
                            }
                            else {
                                n14 = n13 - 1;
                                n15 = n13;
                                n12 += 128;
                            }
                        }
                        else if (n13 == width2 - 1) {
                            n14 = n13;
                            n15 = n13;
                        }
                        else {
                            n14 = n13;
                            n15 = n13 + 1;
                            n12 -= 128;
                        }
                        // Blends horizontally within each of the two source rows, then blends
                        // those two results vertically with the row weight.
                        array2[j + k] = ImageUtil.blend(ImageUtil.blend(array[n9 + n14], array[n9 + n15], n12), ImageUtil.blend(array[n10 + n14], array[n10 + n15], n12), n7);
                        ++k;
                    }
                    j += n3;
                    ++i;
                }
                // The result is built as an RGB image with alpha processing turned on.
                image2 = Image.createRGBImage(array2, n3, height, true);
            }
            return image2;
        }
        return ImageUtil.scale(image, super.width, super.height);
    }

    /**
     * Close errors are ignored, and a null stream is skipped.
     */
    private static void closeQuietly(final InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception ex) {}
        }
    }

    // Passes a checked exception on without a throws clause
    private static <T extends Throwable> RuntimeException throwUnchecked(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
