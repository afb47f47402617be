/*
 * Models SVG shape elements inside the DOM tree and paints them with MIDP Graphics. setProperty
 * keeps the raw value of each recognised attribute in the properties table. When the node has an
 * SvgCanvas viewport, setProperty also converts that value to cached pixel fields (left, top,
 * width, height, rx, ry and the point arrays) by adding the view origin and scaling by viewport
 * size over view size. appendChild hands the parent's viewport to the child and replays its stored
 * attributes through rescale, so attributes set before insertion take effect. paint2 draws from
 * the cached fields by shape code and recurses into the children of images and groups with the
 * accumulated offset.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SvgNode extends HtmlElement {
    /**
     * Shape code set by the constructor from the element name: 1 line, 2 rect, 3 circle, 4
     * ellipse, 6 text, 7 image, 8 polygon, 9 polyline, 10 g. Any other name keeps 0, for which
     * paint2 draws nothing.
     */
    private int shapeType;
    /**
     * Set by the filled or fill attributes; selects the fill path for rect, circle, ellipse and
     * polygon.
     */
    boolean filled;
    /**
     * Drawing color; setting color also copies it into borderColor.
     */
    int color;
    /**
     * Outline color; a separate outline pass is drawn only when it differs from color.
     */
    int borderColor;
    /**
     * -1 means no background. paint2 reads this field only for text, filling a box behind the
     * string when the value is 0 or more.
     */
    int fillColor = -1;
    String text;
    Image image;
    /**
     * Vertex pixel coordinates, already offset and scaled. Both arrays have equal length, at least
     * two entries, once built from points.
     */
    int[] pointsX;
    int[] pointsY;
    /**
     * Pixel radii; for rect they are the corner arc sizes, and corners are rounded only when both
     * are positive.
     */
    int rx;
    int ry;
    /**
     * 0 left, 1 center, 2 right, used for text and images. verticalAlign uses 0 top, 1 middle, 2
     * bottom in the same way.
     */
    int textAlign;
    int verticalAlign;
    /**
     * Last resolved image URL, compared against to skip refetching the same image.
     */
    String href;
    /**
     * Maps user units to pixels; null until the node is appended under a node that has one.
     */
    SvgCanvas viewport;
    boolean dirty;

    /**
     * Only SvgNode children are accepted; anything else is dropped without error. The child takes
     * this node's viewport and replays its stored geometry, so values set before insertion are
     * converted now. The child's own descendants are not updated.
     */
    public final void appendChild(DomNode child) {
        if (child instanceof SvgNode) {
            super.appendChild(child);
            SvgNode node = (SvgNode) child;
            SvgCanvas viewport = this.viewport;
            node.viewport = viewport;
            node.rescale();
        }
    }

    /**
     * Calls setProperty again with each stored raw value so the pixel fields follow the current
     * viewport; points comes last in the list. Returns early when nothing is stored or there is no
     * viewport.
     */
    private void rescale() {
        if (this.properties == null || this.viewport == null) {
            return;
        }
        String[] keys = {"x", "y", "cx", "cy", "x1", "y1", "width", "height", "x2", "y2", "r", "rx", "ry", "points"};
        for (int k = 0; k < keys.length; k++) {
            Object stored = this.properties.get(keys[k]);
            if (stored != null) {
                setProperty(keys[k], (Value) stored);
            }
        }
    }

    /**
     * Only the viewport is passed on here; unlike appendChild, stored geometry is not replayed.
     */
    public final void insertBefore(DomNode source, DomNode target) {
        if (source instanceof SvgNode) {
            super.insertBefore(source, target);
            SvgNode node = (SvgNode) source;
            SvgCanvas viewport = this.viewport;
            node.viewport = viewport;
        }
    }

    /**
     * As in insertBefore, the new node shares the viewport without a rescale.
     */
    public final void replaceChild(DomNode source, DomNode target) {
        if (source instanceof SvgNode) {
            super.replaceChild(source, target);
            SvgNode node = (SvgNode) source;
            SvgCanvas viewport = this.viewport;
            node.viewport = viewport;
        }
    }

    public SvgNode(BrowserWindow window, String name) {
        super(window);
        super.withNodeName(name);
        this.typeName = "object";
        this.className = "SVGNode";
        this.stringValue = "object:SVGNode";
        // Interning lets == against string literals compare contents; for example "circle" gives
        // shape code 3.
        String key = name.intern();
        if ("line" == key) {
            this.shapeType = 1;
            return;
        }
        if ("rect" == key) {
            this.shapeType = 2;
            return;
        }
        if ("circle" == key) {
            this.shapeType = 3;
            return;
        }
        if ("ellipse" == key) {
            this.shapeType = 4;
            return;
        }
        if ("text" == key) {
            this.shapeType = 6;
            return;
        }
        if ("image" == key) {
            this.shapeType = 7;
            return;
        }
        if ("polyline" == key) {
            this.shapeType = 9;
            return;
        }
        if ("polygon" == key) {
            this.shapeType = 8;
            return;
        }
        if ("g" == key) {
            this.shapeType = 10;
        }
    }

    /**
     * Each recognised key stores the raw value in properties and, when a viewport exists, caches a
     * pixel value, then flags the document for repaint. Coordinate values are stored as toInt
     * integers, so fractions are dropped.
     */
    public final void setProperty(String name, Value value) {
        if (this.properties == null) {
            this.properties = new Hashtable();
        }
        String key = name.intern();
        int width;
        int viewWidth;
        int viewY;
        int viewX;
        int height;
        int viewHeight;
        int baseX;
        int baseY;
        String[] parts;
        int i;
        int segment;
        // The horizontal scale is viewport.width divided by getViewWidth, which must not be zero.
        // x2 is a position, so it also adds viewX; width is a size and does not. Example: width
        // 200, view width 100, viewX 10, x2 40 gives (40 + 10) * 200 / 100 = 100. For a line,
        // this.width holds the end x.
        if ("width" == key || "x2" == key) {
            if (this.viewport != null) {
                width = this.viewport.width;
                viewWidth = this.viewport.getViewWidth();
                this.width = ((value.toInt() + ("x2" == key ? this.viewport.getViewX() : 0)) * width) / viewWidth;
            }
            // The raw user value is stored, not the pixel value, so a later rescale can convert it
            // again.
            this.properties.put(key, new ScriptValue(value.toInt()));
            if (this.document != null) {
                this.document.needsRepaint = true;
                return;
            }
            return;
        }
        // Vertical counterpart of the width branch: y2 adds viewY and height does not. For a line,
        // this.height holds the end y.
        if ("height" == key || "y2" == key) {
            if (this.viewport != null) {
                height = this.viewport.height;
                viewHeight = this.viewport.getViewHeight();
                this.height = ((value.toInt() + ("y2" == key ? this.viewport.getViewY() : 0)) * height) / viewHeight;
            }
            this.properties.put(key, new ScriptValue(value.toInt()));
            if (this.document != null) {
                this.document.needsRepaint = true;
                return;
            }
            return;
        }
        // Left edge, or centre x for circles and ellipses, in pixels: (value + viewX) * width /
        // viewWidth.
        if ("x" == key || "cx" == key || "x1" == key) {
            if (this.viewport != null) {
                viewX = this.viewport.getViewX();
                width = this.viewport.width;
                viewWidth = this.viewport.getViewWidth();
                this.left = ((value.toInt() + viewX) * width) / viewWidth;
                // Polygon and polyline points depend on the origin, so rescale them
                if (this.shapeType == 8 || this.shapeType == 9) {
                    viewY = this.viewport.getViewY();
                    height = this.viewport.height;
                    viewHeight = this.viewport.getViewHeight();
                    // The new x becomes the base for every vertex; y is read back from the stored
                    // properties, and the stored points text is parsed again.
                    baseX = value.toInt();
                    baseY = getProperty("y").toInt();
                    parts = WebUtil.splitByAnyChar(getProperty("points").toString(), ", ");
                    // At least four parts and an even count are needed, which means at least two
                    // vertices; otherwise the previous arrays are kept. If "0,0 10,0 10,10" splits
                    // into 6 parts it yields 3 vertices; with x 5, y 0, viewX 0 and a scale of 2,
                    // the first vertex x is ((0 + 5) + 0) * 2 = 10.
                    if (parts.length > 2) {
                        if ((parts.length & 1) == 0) {
                            this.pointsX = new int[parts.length / 2];
                            this.pointsY = new int[parts.length / 2];
                            i = 0;
                            for (segment = 0; i < parts.length; i += 2) {
                                // Each vertex is offset by the node's x,y and by the view origin
                                // before scaling, the same way left and top are.
                                this.pointsX[segment] = ((WebUtil.parseDimension(parts[i], 0) + baseX) + viewX) * width / viewWidth;
                                this.pointsY[segment] = ((WebUtil.parseDimension(parts[i + 1], 0) + baseY) + viewY) * height / viewHeight;
                                segment++;
                            }
                        }
                    }
                }
            }
            this.properties.put(key, new ScriptValue(value.toInt()));
            if (this.document != null) {
                this.document.needsRepaint = true;
                return;
            }
            return;
        }
        if ("y" == key || "cy" == key || "y1" == key) {
            if (this.viewport != null) {
                viewY = this.viewport.getViewY();
                height = this.viewport.height;
                viewHeight = this.viewport.getViewHeight();
                // Mirrors the x branch; here y becomes the new base and x is read back from the
                // stored properties.
                this.top = ((value.toInt() + viewY) * height) / viewHeight;
                // Polygon and polyline points depend on the origin, so rescale them
                if (this.shapeType == 8 || this.shapeType == 9) {
                    viewX = this.viewport.getViewX();
                    width = this.viewport.width;
                    viewWidth = this.viewport.getViewWidth();
                    baseX = getProperty("x").toInt();
                    baseY = value.toInt();
                    parts = WebUtil.splitByAnyChar(getProperty("points").toString(), ", ");
                    if (parts.length > 2) {
                        if ((parts.length & 1) == 0) {
                            this.pointsX = new int[parts.length / 2];
                            this.pointsY = new int[parts.length / 2];
                            i = 0;
                            for (segment = 0; i < parts.length; i += 2) {
                                this.pointsX[segment] = ((WebUtil.parseDimension(parts[i], 0) + baseX) + viewX) * width / viewWidth;
                                this.pointsY[segment] = ((WebUtil.parseDimension(parts[i + 1], 0) + baseY) + viewY) * height / viewHeight;
                                segment++;
                            }
                        }
                    }
                }
            }
            this.properties.put(key, new ScriptValue(value.toInt()));
            if (this.document != null) {
                this.document.needsRepaint = true;
                return;
            }
            return;
        }
        if ("rx" == key || "r" == key) {
            if (this.viewport != null) {
                width = this.viewport.width;
                viewWidth = this.viewport.getViewWidth();
                // Example: r 10 at 2 pixels per unit horizontally gives rx 20; at 1 pixel per unit
                // vertically ry becomes 10, so the circle is drawn as an ellipse.
                this.rx = (value.toInt() * width) / viewWidth;
                // r is the radius on both axes, each scaled on its own
                if ("r" == key) {
                    this.ry = (value.toInt() * this.viewport.height) / this.viewport.getViewHeight();
                }
            }
            this.properties.put(key, new ScriptValue(value.toInt()));
            if (this.document != null) {
                this.document.needsRepaint = true;
                return;
            }
            return;
        }
        if ("ry" == key) {
            if (this.viewport != null) {
                height = this.viewport.height;
                viewHeight = this.viewport.getViewHeight();
                // ry uses only the vertical scale.
                this.ry = (value.toInt() * height) / viewHeight;
            }
            this.properties.put(key, new ScriptValue(value.toInt()));
            if (this.document != null) {
                this.document.needsRepaint = true;
                return;
            }
            return;
        }
        if ("color" == key) {
            this.color = WebUtil.parseColor(value.toString(), 0);
            // Because color overwrites borderColor, a distinct border color must be set after
            // color.
            this.borderColor = this.color;
            this.properties.put(key, value);
            if (this.document != null) {
                this.document.needsRepaint = true;
                return;
            }
            return;
        }
        if ("borderColor" == key || "border-color" == key) {
            this.borderColor = WebUtil.parseColor(value.toString(), 0);
            this.properties.put(key, value);
            if (this.document != null) {
                this.document.needsRepaint = true;
                return;
            }
            return;
        }
        // Negated test: the background-color keys skip this whole block and fall through to the
        // fillColor update at the end.
        if ("backgroundColor" != key && "background-color" != key) {
            if ("filled" == key) {
                this.filled = value.toBool();
                this.properties.put(key, value);
                if (this.document != null) {
                    this.document.needsRepaint = true;
                    return;
                }
                return;
            }
            // none clears filled; any other value turns filling on and sets fillColor. paint2 uses
            // fillColor only as the text background, and shapes are filled in color.
            if ("fill" == key) {
                if ("none".equals(value.toString())) {
                    this.filled = false;
                } else {
                    this.filled = true;
                    this.fillColor = WebUtil.parseColor(value.toString(), 0);
                }
                this.properties.put(key, value);
                if (this.document != null) {
                    this.document.needsRepaint = true;
                    return;
                }
                return;
            }
            if ("text" == key) {
                this.text = value.toString();
                this.properties.put(key, value);
                if (this.document != null) {
                    this.document.needsRepaint = true;
                    return;
                }
                return;
            }
            // UNDEFINED is ignored and not stored. middle or center gives 1, right gives 2, and
            // anything else gives 0.
            if ("align" == key) {
                if (value != ScriptValue.UNDEFINED) {
                    String alignment = value.toString();
                    if (!"middle".equals(alignment) && !"center".equals(alignment)) {
                        if ("right".equals(alignment)) {
                            this.textAlign = 2;
                        } else {
                            this.textAlign = 0;
                        }
                    } else {
                        this.textAlign = 1;
                    }
                    this.properties.put(key, value);
                    if (this.document != null) {
                        this.document.needsRepaint = true;
                        return;
                    }
                    return;
                }
                return;
            }
            // Same mapping as align, with bottom giving 2.
            if ("verticalAlign" == key || "vertical-align" == key) {
                if (value != ScriptValue.UNDEFINED) {
                    String alignment = value.toString();
                    if (!"middle".equals(alignment) && !"center".equals(alignment)) {
                        if ("bottom".equals(alignment)) {
                            this.verticalAlign = 2;
                        } else {
                            this.verticalAlign = 0;
                        }
                    } else {
                        this.verticalAlign = 1;
                    }
                    this.properties.put(key, value);
                    if (this.document != null) {
                        this.document.needsRepaint = true;
                        return;
                    }
                    return;
                }
                return;
            }
            // The URL is resolved against the document after trimming, and an unchanged URL skips
            // the fetch. width and height become the image's own pixel size, or 0 when fetching
            // fails, and the viewport does not scale them.
            if ("href" == key) {
                if (value != ScriptValue.UNDEFINED) {
                    String location = value.toString();
                    if (this.document != null) {
                        location = this.document.resolveUrl(location.trim());
                    }
                    String url = location;
                    if (!url.equals(this.href)) {
                        this.href = url;
                        try {
                            this.image = ImageElement.fetchImage(this.href);
                            this.width = this.image.getWidth();
                            this.height = this.image.getHeight();
                        } catch (Exception ex) {
                            this.image = null;
                            this.width = 0;
                            this.height = 0;
                        }
                    }
                    this.properties.put(key, value);
                    if (this.document != null) {
                        this.document.needsRepaint = true;
                        return;
                    }
                    return;
                }
                return;
            }
            // Points are converted only when there is a viewport, but the text is stored either
            // way so rescale can convert it after insertion. UNDEFINED and NULL are ignored and
            // not stored.
            if ("points" == key) {
                if (value != ScriptValue.UNDEFINED && value != ScriptValue.NULL) {
                    if (this.viewport != null) {
                        viewX = this.viewport.getViewX();
                        width = this.viewport.width;
                        viewWidth = this.viewport.getViewWidth();
                        viewY = this.viewport.getViewY();
                        height = this.viewport.height;
                        viewHeight = this.viewport.getViewHeight();
                        baseX = getProperty("x").toInt();
                        baseY = getProperty("y").toInt();
                        parts = WebUtil.splitByAnyChar(value.toString(), ", ");
                        if (parts.length > 2) {
                            if ((parts.length & 1) == 0) {
                                this.pointsX = new int[parts.length / 2];
                                this.pointsY = new int[parts.length / 2];
                                i = 0;
                                for (segment = 0; i < parts.length; i += 2) {
                                    this.pointsX[segment] = ((WebUtil.parseDimension(parts[i], 0) + baseX) + viewX) * width / viewWidth;
                                    this.pointsY[segment] = ((WebUtil.parseDimension(parts[i + 1], 0) + baseY) + viewY) * height / viewHeight;
                                    segment++;
                                }
                            }
                        }
                    }
                    this.properties.put(key, value);
                    if (this.document != null) {
                        this.document.needsRepaint = true;
                        return;
                    }
                    return;
                }
                return;
            }
            // Any other key goes to the generic element handling; this path asks the document to
            // render instead of only flagging a repaint.
            super.setProperty(key, value);
            this.dirty = false;
            if (this.document != null) {
                this.document.enableRendering();
                return;
            }
            return;
        }
        // background-color sets fillColor directly and does not turn filled on.
        this.fillColor = WebUtil.parseColor(value.toString(), 0);
        this.properties.put(key, value);
        if (this.document != null) {
            this.document.needsRepaint = true;
        }
    }

    /**
     * For width, height, x and y, returns the raw stored user value, or UNDEFINED if it was never
     * set, rather than the pixel fields. Images report their loaded pixel size for width and
     * height instead. All other keys go to the superclass.
     */
    public final Value getProperty(String name) {
        Value value = ScriptValue.UNDEFINED;
        String key = name.intern();
        if ("width" != key && "height" != key && "x" != key && "y" != key) {
            value = super.getProperty(key);
        } else {
            if (this.shapeType == 7) {
                if ("width" == key) {
                    return new ScriptValue(this.width);
                }
                if ("height" == key) {
                    return new ScriptValue(this.height);
                }
            }
            if (this.properties != null) {
                Object stored = this.properties.get(key);
                if (stored != null) {
                    value = (Value) stored;
                }
            }
        }
        return value;
    }

    /**
     * Draws from the cached pixel fields, offset by the parent's absolute position; a hidden node
     * skips itself and its children.
     */
    public final void paint2(Graphics g, int parentX, int parentY) {
        if (!super.hidden) {
            g.setColor(this.color);
            switch (this.shapeType) {
                case 1:
                    // The line runs from (left, top) to (width, height), which setProperty filled
                    // from x1,y1 and x2,y2.
                    g.drawLine(this.left + parentX, this.top + parentY, this.width + parentX, this.height + parentY);
                    return;
                case 2:
                    // Filled rectangles are filled in color and then outlined in borderColor only
                    // when it differs.
                    if (this.filled) {
                        if (this.rx > 0 && this.ry > 0) {
                            g.fillRoundRect(this.left + parentX, this.top + parentY, this.width, this.height, this.rx, this.ry);
                            if (this.borderColor != this.color) {
                                g.setColor(this.borderColor);
                                g.drawRoundRect(this.left + parentX, this.top + parentY, this.width, this.height, this.rx, this.ry);
                                return;
                            }
                            return;
                        }
                        g.fillRect(this.left + parentX, this.top + parentY, this.width, this.height);
                        if (this.borderColor != this.color) {
                            g.setColor(this.borderColor);
                            g.drawRect(this.left + parentX, this.top + parentY, this.width, this.height);
                            return;
                        }
                        return;
                    }
                    if (this.rx > 0 && this.ry > 0) {
                        g.drawRoundRect(this.left + parentX, this.top + parentY, this.width, this.height, this.rx, this.ry);
                        return;
                    } else {
                        g.drawRect(this.left + parentX, this.top + parentY, this.width, this.height);
                        return;
                    }
                case 3:
                case 4:
                    if (this.filled) {
                        // left and top are the centre, so the bounding box starts one radius back
                        // and spans two radii; for example a centre x of 50 with rx 20 gives a box
                        // x of 30 and a width of 40.
                        g.fillArc((this.left + parentX) - this.rx, (this.top + parentY) - this.ry, this.rx << 1, this.ry << 1, 0, 360);
                        if (this.borderColor != this.color) {
                            g.setColor(this.borderColor);
                            g.drawArc((this.left + parentX) - this.rx, (this.top + parentY) - this.ry, this.rx << 1, this.ry << 1, 0, 360);
                            return;
                        }
                        return;
                    }
                    g.drawArc((this.left + parentX) - this.rx, (this.top + parentY) - this.ry, this.rx << 1, this.ry << 1, 0, 360);
                    return;
                case 6:
                    // Alignment shifts the anchor point: align 1 on text 40 pixels wide gives dx
                    // -20. The background box matches the text width and the font height.
                    if (this.text != null && this.text.length() > 0) {
                        FontSpec font = BrowserCanvas.getMenuFont();
                        int tw = font.stringWidth(this.text);
                        int th = font.getHeight();
                        int dx = 0;
                        int dy = 0;
                        switch (this.textAlign) {
                            case 1:
                                dx = (-tw) / 2;
                                break;
                            case 2:
                                dx = -tw;
                                break;
                        }
                        switch (this.verticalAlign) {
                            case 1:
                                dy = (-th) / 2;
                                break;
                            case 2:
                                dy = -th;
                                break;
                        }
                        if (this.fillColor >= 0) {
                            g.setColor(this.fillColor);
                            g.fillRect(this.left + parentX + dx, this.top + parentY + dy, tw, th);
                            g.setColor(this.color);
                        }
                        font.drawString(g, this.text, this.left + parentX + dx, this.top + parentY + dy);
                        return;
                    }
                    return;
                case 7:
                    if (this.image != null) {
                        int iw = this.image.getWidth();
                        int ih = this.image.getHeight();
                        int dx = 0;
                        int dy = 0;
                        switch (this.textAlign) {
                            case 1:
                                dx = (-iw) / 2;
                                break;
                            case 2:
                                dx = -iw;
                                break;
                        }
                        switch (this.verticalAlign) {
                            case 1:
                                dy = (-ih) / 2;
                                break;
                            case 2:
                                dy = -ih;
                                break;
                        }
                        // 20 is TOP | LEFT, applied after the alignment offsets.
                        g.drawImage(this.image, this.left + parentX + dx, this.top + parentY + dy, 20);
                    }
                    // Breaks out of the switch so the image's child nodes are painted as well.
                    break;
                case 8:
                    if (this.pointsX != null && this.pointsY != null) {
                        boolean outlineShape = false;
                        if (this.filled) {
                            // Fill as a triangle fan around the first vertex
                            int firstX = this.pointsX[0] + parentX;
                            int firstY = this.pointsY[0] + parentY;
                            int prevX = this.pointsX[1] + parentX;
                            int prevY = this.pointsY[1] + parentY;
                            // Four vertices give triangles (0,1,2) and (0,2,3); two vertices draw
                            // no triangle. Building the arrays guarantees at least two vertices,
                            // so indexes 0 and 1 exist.
                            for (int i = 2; i < this.pointsX.length; i++) {
                                int nextX = this.pointsX[i] + parentX;
                                int nextY = this.pointsY[i] + parentY;
                                g.fillTriangle(firstX, firstY, prevX, prevY, nextX, nextY);
                                prevX = nextX;
                                prevY = nextY;
                            }
                            // A filled polygon gets an outline only when the border color differs.
                            // An unfilled polygon always gets one, drawn in borderColor when it
                            // differs and otherwise in color.
                            outlineShape = this.borderColor != this.color;
                        } else {
                            outlineShape = true;
                        }
                        if (outlineShape) {
                            if (this.borderColor != this.color) {
                                g.setColor(this.borderColor);
                            }
                            int lastX = this.pointsX[0] + parentX;
                            int lastY = this.pointsY[0] + parentY;
                            for (int i = 1; i < this.pointsX.length; i++) {
                                int nextX = this.pointsX[i] + parentX;
                                int nextY = this.pointsY[i] + parentY;
                                g.drawLine(lastX, lastY, nextX, nextY);
                                lastX = nextX;
                                lastY = nextY;
                            }
                            // Closing edge back to the first vertex; the polyline case below omits
                            // it and is never filled.
                            g.drawLine(lastX, lastY, this.pointsX[0] + parentX, this.pointsY[0] + parentY);
                            return;
                        }
                        return;
                    }
                    return;
                case 9:
                    if (this.pointsX != null && this.pointsY != null) {
                        int lastX = this.pointsX[0] + parentX;
                        int lastY = this.pointsY[0] + parentY;
                        for (int i = 1; i < this.pointsX.length; i++) {
                            int nextX = this.pointsX[i] + parentX;
                            int nextY = this.pointsY[i] + parentY;
                            g.drawLine(lastX, lastY, nextX, nextY);
                            lastX = nextX;
                            lastY = nextY;
                        }
                        return;
                    }
                    return;
                case 10:
                    break;
                default:
                    return;
            }
            // Images and groups also paint their child nodes
            ScriptValue children = (ScriptValue) getProperty("childNodes");
            // Children are painted relative to this node's absolute position, so a group's x,y
            // shifts all of them.
            int count = children.count();
            for (int i = 0; i < count; i++) {
                Value child = children.getElement(i);
                if (child instanceof SvgNode) {
                    SvgNode node = (SvgNode) child;
                    node.paint2(g, this.left + parentX, this.top + parentY);
                }
            }
            return;
        }
    }

    /**
     * With a null method name this acts as the constructor, taking the element name from the first
     * argument; the new node has no viewport until it is appended. Other names go to the
     * superclass.
     */
    public final Value callNamed(BytecodeInterpreter interp, String methodName, Value self) {
        ScriptValue args = (ScriptValue) ((ScriptValue) self).getProperty("arguments");
        if (methodName == null) {
            return new SvgNode(this.document, args.getElement(0).toString());
        }
        return super.callNamed(interp, methodName, self);
    }
}
