/*
 * Script-visible element of a page tree that keeps a position, size and visibility, maps script
 * property reads and writes onto them, and routes key and pointer input to script handlers. Each
 * dispatch method first calls this element's own handler from the inherited property table, then,
 * if that did not consume the event, offers it to the children in order until one returns true; a
 * handler consumes an event by returning a falsy value. Press, move and release share the pressX,
 * pressY and dragging fields, so mouseDown must come before mouseMove and mouseUp for drag
 * detection and click synthesis to work. Rendering walks the tree, with applyStyle pushing a style
 * frame that render pops after the children.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class HtmlElement extends DomNode {
    /**
     * Owning window; may be null, in which case child registration, focus requests and re-render
     * requests are skipped.
     */
    public BrowserWindow document;
    /**
     * Position relative to the parent, in pixels; layout adds it to the parent's absolute
     * position.
     */
    public int left;
    public int top;
    public int height;
    public int width;
    /**
     * Holds the last value given to setHovered, so the over and out handlers fire only on a
     * change.
     */
    public boolean hovered;
    // set when a script assigns a false "visible" property
    public boolean hidden;
    /**
     * Absolute position computed by layout; moves change only left and top, so this lags until the
     * next layout call.
     */
    private int absoluteLeft;
    protected int absoluteTop;
    protected HtmlElement parent;
    protected HtmlElement previousSibling;
    protected HtmlElement nextSibling;
    protected HtmlElement lastChild;
    // true once the pointer has moved past the drag threshold since the press
    public boolean dragging;
    /**
     * Point of the last press, recorded by dispatchMouseDown and reset to 0 by dispatchMouseUp;
     * dispatchMouseMove measures the drag threshold from it.
     */
    public int pressX;
    public int pressY;
    /**
     * Y of the latest move that passed the drag threshold; reset to 0 on release.
     */
    public int lastY;

    public HtmlElement(BrowserWindow doc) {
        this.document = doc;
        // Every element reports the script type name "object".
        this.typeName = "object";
    }

    /**
     * Keys are interned so each branch can compare with == against literals. Position and size
     * values go through WebUtil.parseDimension with 0 as the default. Writes to "attributes" and
     * "childNodes" are dropped; other keys land in the inherited property table, which applyStyle
     * and the event dispatchers read from.
     */
    public void setProperty(String key, Value value) {
        String name = key.intern();
        if ("id" == name) {
            this.setId(value.toString());
        } else if ("x" != name && "offsetLeft" != name) {
            if ("y" != name && "offsetTop" != name) {
                if ("width" == name) {
                    this.setWidth(WebUtil.parseDimension(value.toString(), 0));
                } else if ("height" == name) {
                    this.setHeight(WebUtil.parseDimension(value.toString(), 0));
                } else if ("visible" == name) {
                    this.hidden = !value.toBool();
                } else if ("attributes" != name && "childNodes" != name) {
                    super.setProperty(name, value);
                }
            } else {
                this.setTop(WebUtil.parseDimension(value.toString(), 0));
            }
        } else {
            this.setLeft(WebUtil.parseDimension(value.toString(), 0));
        }
        // Any write other than to the eight event handler names asks the window to re-render, so
        // assigning a handler alone never triggers a redraw.
        if ("onmouseover" != name && "onmouseout" != name && "onmousemove" != name && "onkeypress" != name && "onkeyrelease" != name && "onmousedown" != name && "onmouseup" != name && "onclick" != name && this.document != null) {
            this.document.enableRendering();
        }
    }

    /**
     * Read side of setProperty: width and height also answer to offsetWidth and offsetHeight,
     * "absolute" is always true, and "style" returns the element itself, so style properties read
     * or written through it live in this element's own table where applyStyle finds them.
     */
    public Value getProperty(String key) {
        Value result;
        String name;
        if ("id" == (name = key.intern())) {
            result = new ScriptValue(this.getId());
        } else if ("x" != name && "offsetLeft" != name) {
            if ("y" != name && "offsetTop" != name) {
                if ("width" == name || "offsetWidth" == name) {
                    result = new ScriptValue(this.width);
                } else if ("height" == name || "offsetHeight" == name) {
                    result = new ScriptValue(this.height);
                } else if ("absolute" == name) {
                    result = ScriptValue.TRUE;
                } else if ("visible" == name) {
                    result = this.hidden ? ScriptValue.FALSE : ScriptValue.TRUE;
                } else if ("style" == name) {
                    result = this;
                } else {
                    result = super.getProperty(name);
                }
            } else {
                result = new ScriptValue(this.top);
            }
        } else {
            result = new ScriptValue(this.left);
        }

        return result;
    }

    /**
     * Only "focus" is handled here: it asks the window's document2 container to focus this element
     * when both exist, and returns undefined; every other name goes to DomNode.
     */
    public Value callNamed(BytecodeInterpreter vm, String methodName, Value args) {
        ((ScriptValue) args).getProperty("arguments");
        if ("focus".equals(methodName)) {
            if (this.document != null) {
                ContainerElement focusTarget;
                if ((focusTarget = this.document.document2) != null) {
                    focusTarget.focusChild(this);
                }
            }

            return ScriptValue.UNDEFINED;
        } else {
            return super.callNamed(vm, methodName, args);
        }
    }

    /**
     * Element children are also registered with the window and trigger a re-render; other node
     * types are only appended.
     */
    public void appendChild(DomNode child) {
        super.appendChild(child);
        if (this.document != null && child instanceof HtmlElement) {
            this.document.registerNode((HtmlElement) child);
            this.document.enableRendering();
        }

    }

    /**
     * Shifts the relative position only; the absolute position follows on the next layout call.
     */
    public void moveLeft(int amount) {
        this.left += amount;
    }

    public void moveTop(int amount) {
        this.top += amount;
    }

    /**
     * Example: a parent at (10, 20) with left 5 and top 3 gives an absolute position of (15, 23).
     * The base version does not recurse into children.
     */
    public void layout(int parentLeft, int parentTop) {
        this.absoluteLeft = parentLeft + this.left;
        this.absoluteTop = parentTop + this.top;
    }

    public final int getAbsoluteLeft() {
        return this.absoluteLeft;
    }

    public final int getAbsoluteTop() {
        return this.absoluteTop;
    }

    public void setLeft(int x) {
        this.left = x;
    }

    public void setTop(int y) {
        this.top = y;
    }

    public void setWidth(int w) {
        this.width = w;
    }

    public void setHeight(int h) {
        this.height = h;
    }

    /**
     * Does nothing when the state is unchanged; otherwise it stores the new state and calls
     * onmouseover on entering or onmouseout on leaving, with this element as receiver and no
     * arguments. Script errors are logged and any other exception is swallowed, so a failing
     * handler still leaves the new state stored.
     */
    public void setHovered(boolean value) {
        if (value != this.hovered) {
            Value handler;
            if ((this.hovered = value) == true) {
                if ((handler = super.getProperty("onmouseover")).typeName() == "function") {
                    try {
                        handler.call(this, null);
                    } catch (ValueException ex) {
                        DebugLog.logException("Warning: Unhandled user script exception: " + ex, ex);
                    } catch (UserScriptException ex) {
                        DebugLog.logException("Warning: " + ex, ex);
                    } catch (Exception e) {}
                }

                return;
            }

            if ((handler = super.getProperty("onmouseout")).typeName() == "function") {
                try {
                    handler.call(this, null);
                } catch (ValueException ex) {
                    DebugLog.logException("Warning: Unhandled user script exception: " + ex, ex);
                } catch (UserScriptException ex) {
                    DebugLog.logException("Warning: " + ex, ex);
                } catch (Exception e) {}
            }
        }

    }

    public boolean isReplaced() {
        return false;
    }

    /**
     * Maps action codes 1 to 5 to the names passed as the third handler argument; any other code
     * gives an empty string.
     */
    private static String keyName(int action) {
        String name;
        switch (action) {
            case 1:
                name = "UP";
                break;
            case 2:
                name = "DOWN";
                break;
            case 3:
                name = "LEFT";
                break;
            case 4:
                name = "RIGHT";
                break;
            case 5:
                name = "SELECT";
                break;
            default:
                name = "";
        }

        return name;
    }

    /**
     * A handler that returns a falsy value marks the click as handled; returning true lets it fall
     * through, and with no function handler the result is false.
     */
    public boolean handleClick() {
        boolean handled = false;
        Value handler;
        if ((handler = super.getProperty("onclick")).typeName() == "function") {
            try {
                handled = !handler.call(this, null).toBool();
            } catch (ValueException ex) {
                DebugLog.logException("Warning: Unhandled user script exception: " + ex, ex);
            } catch (UserScriptException ex) {
                DebugLog.logException("Warning: " + ex, ex);
            } catch (Exception e) {}
        }

        return handled;
    }

    /**
     * Overridable entry point that parents use when recursing, so subclasses can intercept key
     * presses for their subtree.
     */
    public boolean keyPress(int charCode, int action) {
        return this.dispatchKeyPress(charCode, action, true);
    }

    /**
     * The handler gets an array of the char code, the character as a string (empty when the code
     * is 0 or negative) and the action name, with this element as receiver. Children are asked
     * only when recurse is set and this element did not consume the key.
     */
    public final boolean dispatchKeyPress(int charCode, int action, boolean recurse) {
        boolean handled = false;
        Value handler;
        if ((handler = super.getProperty("onkeypress")).typeName() == "function") {
            ScriptValue args;
            (args = new ScriptValue()).setElement(0, new ScriptValue(charCode));
            if (charCode > 0) {
                args.setElement(1, new ScriptValue(String.valueOf((char) charCode)));
            } else {
                args.setElement(1, new ScriptValue(""));
            }

            args.setElement(2, new ScriptValue(keyName(action)));

            try {
                handled = !handler.call(this, args).toBool();
            } catch (ValueException ex) {
                DebugLog.logException("Warning: Unhandled user script exception: " + ex, ex);
            } catch (UserScriptException ex) {
                DebugLog.logException("Warning: " + ex, ex);
            } catch (Exception e) {}
        }

        if (recurse && !handled) {
            int childCount = this.count();

            // All children are cast to HtmlElement; the loop stops at the first child whose
            // keyPress returns true.
            for (int i = 0; i < childCount && !(handled = ((HtmlElement) this.getElement(i)).keyPress(charCode, action)); ++i) {
            }
        }

        return handled;
    }

    public boolean keyRelease(int charCode, int action) {
        return this.dispatchKeyRelease(charCode, action, true);
    }

    /**
     * Same argument layout and child order as dispatchKeyPress, using onkeyrelease.
     */
    public final boolean dispatchKeyRelease(int charCode, int action, boolean recurse) {
        boolean handled = false;
        Value handler;
        if ((handler = super.getProperty("onkeyrelease")).typeName() == "function") {
            ScriptValue args;
            (args = new ScriptValue()).setElement(0, new ScriptValue(charCode));
            if (charCode > 0) {
                args.setElement(1, new ScriptValue(String.valueOf((char) charCode)));
            } else {
                args.setElement(1, new ScriptValue(""));
            }

            args.setElement(2, new ScriptValue(keyName(action)));

            try {
                handled = !handler.call(this, args).toBool();
            } catch (ValueException ex) {
                DebugLog.logException("Warning: Unhandled user script exception: " + ex, ex);
            } catch (UserScriptException ex) {
                DebugLog.logException("Warning: " + ex, ex);
            } catch (Exception e) {}
        }

        // Each child's keyRelease applies the SELECT rule too, so a child's onclick runs before
        // this element's and, if it consumes the click, this element's onclick is skipped.
        if (recurse && !handled) {
            int childCount = this.count();

            for (int i = 0; i < childCount && !(handled = ((HtmlElement) this.getElement(i)).keyRelease(charCode, action)); ++i) {
            }
        }

        // releasing SELECT acts as a click
        if (!handled && action == 5) {
            handled = this.handleClick();
        }

        return handled;
    }

    public boolean dispatchPointer(int x, int y) {
        return this.dispatchPointerNotify(x, y, true);
    }

    /**
     * Has no handler of its own: it only asks the children through the overridable
     * dispatchPointer, stopping at the first that returns true, so with no children or with
     * recurse false the result is false.
     */
    public final boolean dispatchPointerNotify(int x, int y, boolean recurse) {
        boolean handled = false;
        int childCount;
        if (recurse && (childCount = this.count()) > 0) {
            int i = 0;

            while (i < childCount) {
                if (handled = ((HtmlElement) this.getElement(i)).dispatchPointer(x, y)) {
                    break;
                }

                ++i;
            }
        }

        return handled;
    }

    public boolean mouseMove(int x, int y) {
        return this.dispatchMouseMove(x, y, true);
    }

    /**
     * Until dragging starts, a move within 2 pixels on both axes is dropped without calling the
     * handler or the children: a press at (100, 50) followed by a move to (102, 52) is ignored,
     * while a move to (103, 50) sets dragging. Once set, dragging stays on until dispatchMouseUp,
     * so later small moves pass through.
     */
    public final boolean dispatchMouseMove(int x, int y, boolean recurse) {
        boolean handled = false;
        if (!this.dragging) {
            int dx = Math.abs(x - this.pressX);
            int dy = Math.abs(y - this.pressY);
            // movements within two pixels of the press point are ignored
            if (dx <= 2 && dy <= 2) {
                return false;
            }

            this.dragging = true;
        }

        this.lastY = y;
        Value handler;
        // The handler receives x and y and, unlike the key and hover handlers, is called with a
        // null receiver.
        if ((handler = super.getProperty("onmousemove")).typeName() == "function") {
            ScriptValue args;
            (args = new ScriptValue()).setElement(0, new ScriptValue(x));
            args.setElement(1, new ScriptValue(y));

            try {
                handled = !handler.call(null, args).toBool();
            } catch (ValueException ex) {
                DebugLog.logException("Warning: Unhandled user script exception: " + ex, ex);
            } catch (UserScriptException ex) {
                DebugLog.logException("Warning: " + ex, ex);
            } catch (Exception e) {}
        }

        if (recurse && !handled) {
            int childCount = this.count();

            // Each child checks the threshold against its own press point, which is set only if
            // dispatchMouseDown reached that child.
            for (int i = 0; i < childCount && !(handled = ((HtmlElement) this.getElement(i)).mouseMove(x, y)); ++i) {
            }
        }

        return handled;
    }

    public boolean mouseDown(int x, int y) {
        return this.dispatchMouseDown(x, y, true);
    }

    /**
     * The press point is recorded before anything else, so even when the handler consumes the
     * press the drag threshold still measures from here.
     */
    public final boolean dispatchMouseDown(int x, int y, boolean recurse) {
        boolean handled = false;
        this.pressX = x;
        this.pressY = y;
        Value handler;
        if ((handler = super.getProperty("onmousedown")).typeName() == "function") {
            ScriptValue args;
            (args = new ScriptValue()).setElement(0, new ScriptValue(x));
            args.setElement(1, new ScriptValue(y));

            try {
                handled = !handler.call(null, args).toBool();
            } catch (ValueException ex) {
                DebugLog.logException("Warning: Unhandled user script exception: " + ex, ex);
            } catch (UserScriptException ex) {
                DebugLog.logException("Warning: " + ex, ex);
            } catch (Exception e) {}
        }

        if (recurse && !handled) {
            int childCount = this.count();

            for (int i = 0; i < childCount && !(handled = ((HtmlElement) this.getElement(i)).mouseDown(x, y)); ++i) {
            }
        }

        return handled;
    }

    public boolean mouseUp(int x, int y) {
        return this.dispatchMouseUp(x, y, true);
    }

    /**
     * The order is handler, then children, then the synthetic click, and only then is the drag
     * state cleared; clearing it first would turn every release, including the end of a drag, into
     * a click.
     */
    public final boolean dispatchMouseUp(int x, int y, boolean recurse) {
        boolean handled = false;
        Value handler;
        if ((handler = super.getProperty("onmouseup")).typeName() == "function") {
            ScriptValue args;
            (args = new ScriptValue()).setElement(0, new ScriptValue(x));
            args.setElement(1, new ScriptValue(y));

            try {
                handled = !handler.call(null, args).toBool();
            } catch (ValueException ex) {
                DebugLog.logException("Warning: Unhandled user script exception: " + ex, ex);
            } catch (UserScriptException ex) {
                DebugLog.logException("Warning: " + ex, ex);
            } catch (Exception e) {}
        }

        if (recurse && !handled) {
            int childCount = this.count();

            for (int i = 0; i < childCount && !(handled = ((HtmlElement) this.getElement(i)).mouseUp(x, y)); ++i) {
            }
        }

        // a release without dragging counts as a click
        if (!this.dragging && !handled) {
            handled = this.handleClick();
        }

        // Resets press and drag state for the next gesture; a move with no new press in between
        // measures its threshold from (0, 0).
        this.dragging = false;
        this.lastY = 0;
        this.pressY = 0;
        this.pressX = 0;
        return handled;
    }

    /**
     * Copies this element's value for key onto parent only when the parent's value is undefined,
     * so an existing parent value is never overwritten. Reads and writes go through getProperty
     * and setProperty, so special keys such as width are converted on the way.
     */
    public final void inheritAttribute(String key, HtmlElement parent) {
        Value value;
        if ((value = this.getProperty(key)) != ScriptValue.UNDEFINED && parent.getProperty(key) == ScriptValue.UNDEFINED) {
            parent.setProperty(key, value);
        }

    }

    /**
     * Pushes a style frame on the container and applies the recognised CSS properties from this
     * element's table; render pops the frame after the children, so the settings cover this
     * subtree only. Both hyphenated and camelCase spellings are accepted, and when both are set,
     * whichever the table enumerates later wins. Unknown keys and unknown values are skipped.
     */
    public final void applyStyle(ContainerElement container) {
        container.pushStyle();
        if (this.properties != null) {
            Enumeration keys = this.properties.keys();

            while (keys.hasMoreElements()) {
                String key = ((String) keys.nextElement()).intern();
                Object entry;
                if ((entry = this.properties.get(key)) != null && entry != ScriptValue.UNDEFINED) {
                    String value = entry.toString();
                    if ("color" == key) {
                        // The color parsed by WebUtil.parseColor, with 0 as its default, is passed
                        // to setFontSize.
                        container.setFontSize(WebUtil.parseColor(value, 0));
                        continue;
                    }

                    if (key != "text-decoration" && key != "textDecoration") {
                        if (key != "font-family" && key != "fontFamily") {
                            if (key != "font-style" && key != "fontStyle") {
                                if (key != "font-weight" && key != "fontWeight") {
                                    if (key != "font-size" && key != "fontSize") {
                                        continue;
                                    }

                                    // Size keywords map to xx-small 6, x-small 8, small 9, medium
                                    // 10, large 12, x-large 14 and xx-large 16, passed to
                                    // setFontFace; any other value, such as a length, leaves the
                                    // face unchanged.
                                    if ("xx-small".equals(value)) {
                                        container.setFontFace(6);
                                        continue;
                                    }

                                    if ("x-small".equals(value)) {
                                        container.setFontFace(8);
                                        continue;
                                    }

                                    if ("small".equals(value)) {
                                        container.setFontFace(9);
                                        continue;
                                    }

                                    if ("medium".equals(value)) {
                                        container.setFontFace(10);
                                        continue;
                                    }

                                    if ("large".equals(value)) {
                                        container.setFontFace(12);
                                        continue;
                                    }

                                    if ("x-large".equals(value)) {
                                        container.setFontFace(14);
                                        continue;
                                    }

                                    if ("xx-large".equals(value)) {
                                        container.setFontFace(16);
                                        continue;
                                    }

                                    // Sizes "1" to "7" map to 8, 9, 10, 11, 12, 14 and 16, so "3"
                                    // matches medium and "7" matches xx-large.
                                    if ("1".equals(value)) {
                                        container.setFontFace(8);
                                        continue;
                                    }

                                    if ("2".equals(value)) {
                                        container.setFontFace(9);
                                        continue;
                                    }

                                    if ("3".equals(value)) {
                                        container.setFontFace(10);
                                        continue;
                                    }

                                    if ("4".equals(value)) {
                                        container.setFontFace(11);
                                        continue;
                                    }

                                    if ("5".equals(value)) {
                                        container.setFontFace(12);
                                        continue;
                                    }

                                    if ("6".equals(value)) {
                                        container.setFontFace(14);
                                        continue;
                                    }

                                    if ("7".equals(value)) {
                                        container.setFontFace(16);
                                    }
                                    continue;
                                }

                                // Font style bits: bold is 1, italic 2 and underline 4; "normal"
                                // and "none" each clear only their own bit.
                                if ("bold".equals(value)) {
                                    container.addFontStyle(1);
                                    continue;
                                }

                                if ("normal".equals(value)) {
                                    container.removeFontStyle(1);
                                }
                                continue;
                            }

                            if ("italic".equals(value)) {
                                container.addFontStyle(2);
                                continue;
                            }

                            if ("normal".equals(value)) {
                                container.removeFontStyle(2);
                            }
                            continue;
                        }

                        // Any font-family value is passed through unchanged.
                        container.setFontFamily(value);
                        continue;
                    }

                    if ("none".equals(value)) {
                        container.removeFontStyle(4);
                        continue;
                    }

                    if ("underline".equals(value)) {
                        container.addFontStyle(4);
                    }
                }
            }
        }

    }

    /**
     * The frame pushed by applyStyle stays active while the children render and is popped
     * afterwards, so the push and pop must stay paired.
     */
    public void render(ContainerElement container) {
        this.applyStyle(container);
        int childCount = this.count();

        for (int i = 0; i < childCount; ++i) {
            ((HtmlElement) this.getElement(i)).render(container);
        }

        container.popStyle();
    }

    /**
     * The base version only forwards to the children in order.
     */
    public void relayout() {
        int childCount = this.count();

        for (int i = 0; i < childCount; ++i) {
            ((HtmlElement) this.getElement(i)).relayout();
        }

    }

    /**
     * Paints nothing itself; each child gets the same offsets unchanged.
     */
    public void paint2(Graphics g, int offsetX, int offsetY) {
        int childCount = this.count();

        for (int i = 0; i < childCount; ++i) {
            ((HtmlElement) this.getElement(i)).paint2(g, offsetX, offsetY);
        }

    }
}
