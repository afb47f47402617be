/*
 * Provides a scriptable drawing surface inside a laid-out page. Script calls arrive through
 * callNamed and draw with LCDUI Graphics into off-screen images, and paint2 copies the front image
 * to the screen. render sizes the surface from the layout and allocates a front and a back image
 * of that size, so drawing needs a prior render. beginContext and endContext move drawing between
 * the back and front images, copying pixels across so a frame can be built while the front image
 * stays on display. Paths are recorded into parallel command and packed-point arrays that stroke
 * and fill replay later. Key events go to script handlers stored through setProperty.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CanvasElement extends HtmlElement {
    /**
     * Shared name value stored as nodeName for every instance.
     */
    private static ScriptValue TAG_NAME = new ScriptValue("canvas");

    /**
     * True between beginContext and endContext; save reads it to decide which image to snapshot.
     */
    private boolean drawingToBuffer;
    /**
     * Receives font settings from setProperty, but render replaces this object with the layout's
     * style on every pass.
     */
    private FontSpec fontState;
    /**
     * Packed colour passed straight to Graphics.setColor; it falls back to 0 when the style string
     * does not parse.
     */
    private int fillColor;
    private int strokeColor;
    private Value keyPressHandler;
    private Value keyReleaseHandler;
    /**
     * Number of used slots in pathCommands and pathPoints; beginPath resets it to 0.
     */
    private int pathLength;
    /**
     * Each entry packs x into the high 16 bits and y into the low 16 bits. Slots written by
     * closePath keep whatever point value was already there.
     */
    private int[] pathPoints;
    /**
     * Always the same length as pathPoints, so its length serves as the capacity of both arrays.
     */
    private char[] pathCommands;
    /**
     * Image shown by paint2; backImage is the same size and holds frames built between
     * beginContext and endContext.
     */
    private Image frontImage;
    private Image backImage;
    /**
     * Target of all drawing calls; it is null until render allocates the images, and again after
     * width or height is reassigned.
     */
    private javax.microedition.lcdui.Graphics graphics;
    /**
     * Holds full-image pixel snapshots pushed by save, not styles or paths.
     */
    private Stack saveStack;

    public CanvasElement(BrowserWindow doc) {
        super(doc);
        this.className = "Canvas";
        this.stringValue = "object:Canvas";
        this.setProperty("nodeName", CanvasElement.TAG_NAME);
        this.saveStack = new Stack();
        this.fontState = new FontSpec();
    }

    public boolean isReplaced() {
        return true;
    }

    @Override
    public void setProperty(String name, Value value) {
        switch (name.intern()) {
            case "onkeypress":
                // A value whose type name does not match "function" clears the handler, so
                // getProperty then reports NULL.
                if (value.typeName() == "function") {
                    this.keyPressHandler = value;
                } else {
                    this.keyPressHandler = null;
                }
                return;

            case "onkeyrelease":
                if (value.typeName() == "function") {
                    this.keyReleaseHandler = value;
                } else {
                    this.keyReleaseHandler = null;
                }
                return;

            case "width":
                // Negative results are treated by render as a percentage of the available size.
                // Dropping the images and graphics makes the next render allocate new ones at the
                // new size, so existing drawing is lost.
                this.width = WebUtil.parseDimension(value.toString(), -100);
                this.backImage = (this.frontImage = null);
                this.graphics = null;
                this.document.enableRendering();
                return;

            case "height":
                this.height = WebUtil.parseDimension(value.toString(), -100);
                this.backImage = (this.frontImage = null);
                this.graphics = null;
                this.document.enableRendering();
                return;

            case "fillStyle":
                // Like the other cases here, this returns before super.setProperty, so the raw
                // string is not kept; only the parsed colour is.
                this.fillColor = WebUtil.parseColor(value.toString(), 0);
                return;

            case "strokeStyle":
                this.strokeColor = WebUtil.parseColor(value.toString(), 0);
                return;

            case "text-decoration":
            case "textDecoration":
                switch (value.toString()) {
                    case "none":
                        // The decoration is a bit set: 0x1 bold, 0x2 italic, 0x4 underline. Each
                        // value sets or clears only its own bit, and unrecognised values change
                        // nothing.
                        this.fontState.setDecoration(this.fontState.getDecoration() & 0xFFFFFFFB);
                        break;

                    case "underline":
                        this.fontState.setDecoration(this.fontState.getDecoration() | 0x4);
                        break;
                }
                return;

            case "font-family":
            case "fontFamily":
                this.fontState.setFamily(value.toString());
                return;

            case "font-style":
            case "fontStyle":
                switch (value.toString()) {
                    case "normal":
                        this.fontState.setDecoration(this.fontState.getDecoration() & 0xFFFFFFFD);
                        break;

                    case "italic":
                        this.fontState.setDecoration(this.fontState.getDecoration() | 0x2);
                        break;
                }
                return;

            case "font-weight":
            case "fontWeight":
                switch (value.toString()) {
                    case "normal":
                        this.fontState.setDecoration(this.fontState.getDecoration() & 0xFFFFFFFE);
                        break;

                    case "bold":
                        this.fontState.setDecoration(this.fontState.getDecoration() | 0x1);
                        break;
                }
                return;

            case "font-size":
            case "fontSize":
                // Both keyword sizes and the numeric sizes 1 to 7 map to fixed point sizes, for
                // example "large" and "5" both give 12. Any other value leaves the size unchanged.
                switch (value.toString()) {
                    case "xx-small":
                        this.fontState.setSize(6);
                        break;

                    case "x-small":
                        this.fontState.setSize(8);
                        break;

                    case "small":
                        this.fontState.setSize(9);
                        break;

                    case "medium":
                        this.fontState.setSize(10);
                        break;

                    case "large":
                        this.fontState.setSize(12);
                        break;

                    case "x-large":
                        this.fontState.setSize(14);
                        break;

                    case "xx-large":
                        this.fontState.setSize(16);
                        break;

                    case "1":
                        this.fontState.setSize(8);
                        break;

                    case "2":
                        this.fontState.setSize(9);
                        break;

                    case "3":
                        this.fontState.setSize(10);
                        break;

                    case "4":
                        this.fontState.setSize(11);
                        break;

                    case "5":
                        this.fontState.setSize(12);
                        break;

                    case "6":
                        this.fontState.setSize(14);
                        break;

                    case "7":
                        this.fontState.setSize(16);
                        break;
                }
                return;
        }
        // Only names that no case above handled reach the generic property handling.
        super.setProperty(name, value);
    }

    /**
     * Handlers are kept in fields rather than the generic property table, so they are read back
     * here, with NULL standing in for an unset handler.
     */
    public Value getProperty(String name) {
        Value result;
        if ("onkeypress".equals(name)) {
            if (this.keyPressHandler == null) {
                result = ScriptValue.NULL;
            } else {
                result = this.keyPressHandler;
            }
        } else if ("onkeyrelease".equals(name)) {
            if (this.keyReleaseHandler == null) {
                result = ScriptValue.NULL;
            } else {
                result = this.keyReleaseHandler;
            }
        } else {
            result = super.getProperty(name);
        }
        return result;
    }

    public Value callNamed(BytecodeInterpreter vm, String name, Value thisObj) {
        // Call arguments are read from the calling object's "arguments" property, indexed from 0.
        ScriptValue arguments = (ScriptValue) ((ScriptValue) thisObj).getProperty("arguments");
        String method = name.intern();

        switch (method) {
            case "getContext":
                // The element acts as its own drawing context, so context method calls come back
                // into this method.
                return this;

            case "beginContext":
                // Copies the visible image into the back image so the new frame starts from the
                // current picture.
                this.drawingToBuffer = true;
                this.graphics = this.backImage.getGraphics();
                this.graphics.drawImage(this.frontImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return ScriptValue.UNDEFINED;

            case "endContext":
                // Copies the finished frame onto the visible image and points further drawing at
                // it.
                this.drawingToBuffer = false;
                this.graphics = this.frontImage.getGraphics();
                this.graphics.drawImage(this.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.document.needsRepaint = true;
                return ScriptValue.UNDEFINED;

            case "fillRect":
                int x = arguments.getElement(0).toInt();
                int y = arguments.getElement(1).toInt();
                int w = arguments.getElement(2).toInt();
                int h = arguments.getElement(3).toInt();
                this.graphics.setColor(this.fillColor);
                this.graphics.fillRect(x, y, w, h);
                this.document.needsRepaint = true;
                return ScriptValue.UNDEFINED;

            case "strokeRect":
                x = arguments.getElement(0).toInt();
                y = arguments.getElement(1).toInt();
                w = arguments.getElement(2).toInt();
                h = arguments.getElement(3).toInt();
                this.graphics.setColor(this.strokeColor);
                this.graphics.drawRect(x, y, w, h);
                this.document.needsRepaint = true;
                return ScriptValue.UNDEFINED;

            case "beginPath":
                // Drops any earlier path and starts both arrays at capacity 10.
                this.pathLength = 0;
                this.pathCommands = new char[10];
                this.pathPoints = new int[10];
                return ScriptValue.UNDEFINED;

            case "closePath":
                // When full, both arrays grow by 10 slots and the pathLength used entries are
                // copied over; moveTo and lineTo grow the same way.
                if (this.pathLength >= this.pathCommands.length) {
                    int[] newPoints = new int[10 + this.pathCommands.length];
                    System.arraycopy(this.pathPoints, 0, newPoints, 0, this.pathLength);
                    this.pathPoints = newPoints;
                    char[] newCommands = new char[10 + this.pathCommands.length];
                    System.arraycopy(this.pathCommands, 0, newCommands, 0, this.pathLength);
                    this.pathCommands = newCommands;
                }
                this.pathCommands[this.pathLength++] = 'C';
                return ScriptValue.UNDEFINED;

            case "stroke":
                // A path of one point draws nothing. The first entry is used as the start point
                // whatever its command.
                if (this.pathLength > 1) {
                    this.graphics.setColor(this.strokeColor);

                    // The shift sign-extends x from the high half and the short cast sign-extends
                    // y from the low half, so each coordinate ranges from -32768 to 32767.
                    int startPoint = this.pathPoints[0];
                    int startX = startPoint >> 16;
                    int startY = (short) startPoint;

                    int prevX = startX;
                    int prevY = startY;

                    for (int i = 1; i < this.pathLength; i++) {
                        int value = this.pathPoints[i];
                        x = value >> 16;
                        y = (short) value;
                        switch (this.pathCommands[i]) {
                            // Closing draws from the current point back to the path's first point
                            // and makes that point current. For moveTo(0,0), lineTo(10,0),
                            // lineTo(10,10), closePath this draws the last edge from (10,10) to
                            // (0,0).
                            case 'C':
                                this.graphics.drawLine(startX, startY, prevX, prevY);
                                prevX = startX;
                                prevY = startY;
                                break;

                            // A move only shifts the pen; startX and startY stay at the path's
                            // first point.
                            case 'M':
                                prevX = x;
                                prevY = y;
                                break;

                            case 'L':
                                this.graphics.drawLine(prevX, prevY, x, y);
                                prevX = x;
                                prevY = y;
                                break;

                        }
                    }
                    this.document.needsRepaint = true;
                }
                return ScriptValue.UNDEFINED;

            case "fill":
                // Fills as a fan of triangles around the start point: for moveTo(0,0),
                // lineTo(10,0), lineTo(10,10), lineTo(0,10) the loop fills (0,0),(10,0),(10,10)
                // and then (0,0),(10,10),(0,10).
                if (this.pathLength > 1) {
                    int startPoint = this.pathPoints[0];
                    int startX = startPoint >> 16;
                    int startY = (short) startPoint;

                    int firstPoint = this.pathPoints[1];
                    int prevX = firstPoint >> 16;
                    int prevY = (short) firstPoint;

                    this.graphics.setColor(this.fillColor);

                    // Begins at index 2 because entries 0 and 1 already seeded the start and
                    // previous points; 'C' entries draw nothing here.
                    for (int i = 2; i < this.pathLength; i++) {
                        int value = this.pathPoints[i];
                        x = value >> 16;
                        y = (short) value;
                        switch (this.pathCommands[i]) {
                            // A move starts a new fan: it becomes the new start and the following
                            // entry is taken as its previous point. A move at the last index is
                            // skipped.
                            case 'M':
                                if (i + 1 >= this.pathLength) {
                                    break;
                                }
                                startX = x;
                                startY = y;
                                value = this.pathPoints[++i];
                                x = value >> 16;
                                y = (short) value;
                                prevX = x;
                                prevY = y;
                                break;

                            case 'L':
                                this.graphics.fillTriangle(startX, startY, prevX, prevY, x, y);
                                prevX = x;
                                prevY = y;
                                break;

                        }
                    }
                    this.document.needsRepaint = true;
                }
                return ScriptValue.UNDEFINED;

            case "moveTo":
                if (this.pathLength >= this.pathCommands.length) {
                    int[] newPoints = new int[10 + this.pathCommands.length];
                    System.arraycopy(this.pathPoints, 0, newPoints, 0, this.pathLength);
                    this.pathPoints = newPoints;
                    char[] newCommands = new char[10 + this.pathCommands.length];
                    System.arraycopy(this.pathCommands, 0, newCommands, 0, this.pathLength);
                    this.pathCommands = newCommands;
                }
                this.pathCommands[this.pathLength] = 'M';
                // Coordinates are truncated to 16 bits, so values outside -32768 to 32767 wrap: an
                // x of 40000 decodes as -25536.
                x = arguments.getElement(0).toInt();
                y = arguments.getElement(1).toInt();
                // x goes into the high 16 bits, y into the low 16 bits
                this.pathPoints[this.pathLength] = ((x & 0xFFFF) << 16) | (y & 0xFFFF);
                this.pathLength++;
                return ScriptValue.UNDEFINED;

            case "lineTo":
                if (this.pathLength >= this.pathCommands.length) {
                    int[] newPoints = new int[10 + this.pathCommands.length];
                    System.arraycopy(this.pathPoints, 0, newPoints, 0, this.pathLength);
                    this.pathPoints = newPoints;
                    char[] newCommands = new char[10 + this.pathCommands.length];
                    System.arraycopy(this.pathCommands, 0, newCommands, 0, this.pathLength);
                    this.pathCommands = newCommands;
                }
                this.pathCommands[this.pathLength] = 'L';
                x = arguments.getElement(0).toInt();
                y = arguments.getElement(1).toInt();
                this.pathPoints[this.pathLength] = ((x & 0xFFFF) << 16) | (y & 0xFFFF);
                this.pathLength++;
                return ScriptValue.UNDEFINED;

            case "arc":
                int centerX = 0;
                int centerY = 0;
                int radius = 0;
                int startAngle = 0;
                int endAngle = 0;
                int counterclockwise = 0;


                return ScriptValue.UNDEFINED;
            case "fillText":
            case "strokeText":
                String text = arguments.getElement(0).toString();
                x = arguments.getElement(1).toInt();
                y = arguments.getElement(2).toInt();
                // Both text calls draw with the stroke colour, at x and y relative to the font's
                // own anchor.
                this.graphics.setColor(this.strokeColor);
                this.fontState.drawString(this.graphics, text, x, y);
                this.document.needsRepaint = true;
                return ScriptValue.UNDEFINED;

            case "measureText":
                text = arguments.getElement(0).toString();
                // Returns just the pixel width as a number, measured with the current font state.
                return new ScriptValue(this.fontState.stringWidth(text));

            case "save":
                // The snapshot takes the back image's size and copies whichever image is currently
                // the drawing target.
                Image image = Image.createImage(this.backImage.getWidth(), this.backImage.getHeight());
                Graphics g = image.getGraphics();
                if (this.drawingToBuffer) {
                    g.drawImage(this.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.frontImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                this.saveStack.push(image);
                return ScriptValue.UNDEFINED;

            case "restore":
                // Restoring an empty stack is a no-op; otherwise the snapshot is removed and
                // painted over the current target.
                if (this.saveStack.size() > 0) {
                    image = (Image) this.saveStack.pop();
                    this.graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                    this.document.needsRepaint = true;
                }
                return ScriptValue.UNDEFINED;

            case "restoresave":
                if (this.saveStack.size() > 0) {
                    // Peeks instead of popping, so the same snapshot can be restored repeatedly.
                    image = (Image) this.saveStack.peek();
                    this.graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                    this.document.needsRepaint = true;
                }
                return ScriptValue.UNDEFINED;

            case "drawImage":
                Value imgValue = arguments.getElement(0);
                // Only image elements are drawn; any other first argument draws nothing but still
                // marks a repaint.
                if (imgValue instanceof ImageElement) {
                    image = ((ImageElement) imgValue).getImage();
                    x = arguments.getElement(1).toInt();
                    y = arguments.getElement(2).toInt();
                    int length = arguments.count();
                    // Three arguments draw at natural size, five scale to width and height, and
                    // nine draw a source region (arguments 1 to 4) into a destination box (5 to
                    // 8); other counts draw nothing.
                    if (length == 3) {
                        this.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                    } else if (length == 5) {
                        image = ImageUtil.scale(image, arguments.getElement(3).toInt(), arguments.getElement(4).toInt());
                        this.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                    } else if (length == 9) {
                        int sw = arguments.getElement(3).toInt();
                        int sh = arguments.getElement(4).toInt();
                        int dx = arguments.getElement(5).toInt();
                        int dy = arguments.getElement(6).toInt();
                        int dw = arguments.getElement(7).toInt();
                        int dh = arguments.getElement(8).toInt();
                        // Equal source and destination sizes copy the region directly with no
                        // transform; otherwise the region is cut into a temporary image and
                        // scaled.
                        if (sw == dw && sh == dh) {
                            this.graphics.drawRegion(image, x, y, sw, sh, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
                        } else {
                            Image u = Image.createImage(sw, sh);
                            g = u.getGraphics();
                            g.drawRegion(image, x, y, sw, sh, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
                            image = ImageUtil.scale(u, dw, dh);
                            this.graphics.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                this.document.needsRepaint = true;
                return ScriptValue.UNDEFINED;

            default:
                // Unknown method names fail with the name in the message.
                throw new ValueException("Invalid method for <canvas>: " + method);
        }
    }

    /**
     * Takes the font from the resolved style, starts the canvas on a fresh line, sizes and
     * allocates the images when none exist, then occupies one full line of its own height.
     */
    public void render(ContainerElement layout) {
        super.applyStyle(layout);
        // This replaces any font settings made by script since the last render.
        this.fontState = layout.getStyle();
        layout.popStyle();
        if (!layout.isLineEmpty()) {
            layout.flushLine(0);
        }

        // Images exist only after a render, and are created again only after width or height was
        // reassigned; the sizes are resolved in place, so later renders reuse the pixel values.
        if (this.backImage == null) {
            if (this.width < 0) {
                // A negative width is a percentage of the remaining line width: -50 with 240
                // remaining gives 50 * 240 / 100 = 120.
                this.width = -this.width * layout.getRemainingWidth() / 100;
            } else if (this.width == 0) {
                this.width = layout.getRemainingWidth();
            }

            if (this.height < 0) {
                // Height works the same way against the document's inner height; zero means the
                // full height.
                this.height = -this.height * this.document.innerHeight / 100;
            } else if (this.height == 0) {
                this.height = this.document.innerHeight;
            }

            // A non-positive size allocates nothing and leaves graphics null.
            if (this.width > 0 && this.height > 0) {
                this.frontImage = Image.createImage(this.width, this.height);
                this.backImage = Image.createImage(this.width, this.height);
                this.graphics = this.frontImage.getGraphics();
            }
        }

        this.top = layout.getAbsoluteX();
        this.left = layout.getAbsoluteY();
        layout.addChild(this);
        layout.advanceLine(this.width, this.height);
        // Flushing with the canvas height pushes following content below it.
        layout.flushLine(this.height);
    }

    /**
     * Returns true only when a handler ran and returned a falsy value, so a handler returning
     * false consumes the key. A hidden canvas, a missing handler or a handler exception all give
     * false.
     */
    public boolean keyPress(int unicode, int action) {
        if (this.hidden) {
            return false;
        }
        boolean handled = false;
        if (this.keyPressHandler != null) {
            ScriptValue eventObject = new ScriptValue();

            // The event is an indexed object: 0 holds the key code, 1 the character as a string, 2
            // the action name.
            eventObject.setElement(0, new ScriptValue(unicode));

            if (unicode > 0) {
                // Codes of zero or below have no character and get an empty string.
                eventObject.setElement(1, new ScriptValue(String.valueOf((char) unicode)));
            } else {
                eventObject.setElement(1, new ScriptValue(""));
            }

            String keyName;
            // Action codes 1 to 5 map to UP, DOWN, LEFT, RIGHT and SELECT; any other code gives an
            // empty name.
            switch (action) {
                case 1:
                    keyName = "UP";
                    break;
                case 2:
                    keyName = "DOWN";
                    break;
                case 3:
                    keyName = "LEFT";
                    break;
                case 4:
                    keyName = "RIGHT";
                    break;
                case 5:
                    keyName = "SELECT";
                    break;
                default:
                    keyName = "";
            }
            eventObject.setElement(2, new ScriptValue(keyName));
            try {
                Value result = this.keyPressHandler.call(null, eventObject);

                handled = !result.toBool();
            } catch (ValueException v) {
                DebugLog.logException("Warning: Unhandled user script exception: " + v, v);
            } catch (UserScriptException u) {
                DebugLog.logException("Warning: " + u, u);
            } catch (Exception e) {
                // other handler errors are ignored
            }
        }
        return handled;
    }

    /**
     * Same event object and return rule as keyPress, sent to the release handler.
     */
    public boolean keyRelease(int unicode, int action) {
        if (this.hidden) {
            return false;
        }
        boolean handled = false;
        if (this.keyReleaseHandler != null) {
            ScriptValue eventObject = new ScriptValue();

            eventObject.setElement(0, new ScriptValue(unicode));

            if (unicode > 0) {
                eventObject.setElement(1, new ScriptValue(String.valueOf((char) unicode)));
            } else {
                eventObject.setElement(1, new ScriptValue(""));
            }

            String keyName;
            switch (action) {
                case 1:
                    keyName = "UP";
                    break;
                case 2:
                    keyName = "DOWN";
                    break;
                case 3:
                    keyName = "LEFT";
                    break;
                case 4:
                    keyName = "RIGHT";
                    break;
                case 5:
                    keyName = "SELECT";
                    break;
                default:
                    keyName = "";
            }
            eventObject.setElement(2, new ScriptValue(keyName));
            try {
                Value result = this.keyReleaseHandler.call(null, eventObject);

                handled = !result.toBool();
            } catch (ValueException v) {
                DebugLog.logException("Warning: Unhandled user script exception: " + v, v);
            } catch (UserScriptException u) {
                DebugLog.logException("Warning: " + u, u);
            } catch (Exception e) {
                // other handler errors are ignored
            }
        }
        return handled;
    }

    /**
     * Claims every pointer event that reaches the canvas.
     */
    public boolean dispatchPointer(int x, int y) {
        return true;
    }

    /**
     * Always paints the front image, so a frame under construction in the back image stays off
     * screen until endContext.
     */
    public void paint2(javax.microedition.lcdui.Graphics g, int left, int top) {
        g.drawImage(this.frontImage, this.top + left, this.left + top, Graphics.TOP | Graphics.LEFT);
    }
}
