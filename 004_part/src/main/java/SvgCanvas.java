/*
 * Holds a canvas element whose children are SvgNode objects, lays it out inside a parent
 * container, and turns each child's script properties into pixel fields. appendChild and the
 * insertion methods tie children to this canvas as their viewport. render sorts the top-level
 * children by z-index, reads the viewBox and background, sizes and places the canvas, then
 * converts every not-yet-dirty child's coordinates from viewBox units to pixels. paint2 draws the
 * result clipped to the canvas box, while keyPress and keyRelease forward keys to script functions
 * stored through setProperty.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SvgCanvas extends NamedElement {
    
    /**
     * Background fill colour as parsed in render; -1 means no background, and paint2 fills only
     * when this is non-negative.
     */
    private int  backgroundColor;
    
    /**
     * Script functions for key events; null when unset or when a non-function value was assigned.
     */
    private Value keyPressHandler;
    private Value keyReleaseHandler;
    
    
    /**
     * Shared "svg" value stored as nodeName on every canvas.
     */
    private static ScriptValue svgName = new ScriptValue("svg");

    // Children get attributes while parsed, before render sets the viewBox: 100 as there, not 0.
    private int viewX, viewY, viewWidth = 100, viewHeight = 100;
    
    /**
     * Viewbox origin and size as computed by the most recent render; render divides children's
     * coordinates by width and height, so they are kept non-zero there.
     */
    public final int getViewX() {
        return viewX;
    }
    
    public final int getViewY() {
        return viewY;
    }
    
    public final int getViewWidth() {
        return viewWidth;
    }
    
    public final int getViewHeight() {
        return viewHeight;
    }
    
    /**
     * Construction also requests a screen repaint, because nodeName is stored through the
     * overridden setProperty below.
     */
    public SvgCanvas(BrowserWindow document) {
        super(document);
        className = "SVGCanvas";
        stringValue = "object:" + className;
        
        setProperty("nodeName", svgName);
    }

    /**
     * The two key properties are kept in fields and never reach the inherited store; any other
     * value type clears the handler. Every call, inherited or not, ends by asking the browser
     * canvas to repaint.
     */
    public final void setProperty(String name, Value value) {
        if ("onkeypress".equals(name)) {
            if (value.typeName() == "function") {
                keyPressHandler = value;
            } else {
                keyPressHandler = null;
            }
        } else if ("onkeyrelease".equals(name)) {
            if (value.typeName() == "function") {
                keyReleaseHandler = value;
            } else {
                keyReleaseHandler = null;
            }
        } else {
            super.setProperty(name, value);
        }
        
        ((Canvas) BrowserCanvas.getInstance()).repaint();
    }
    
    /**
     * Unset key handlers read back as ScriptValue.NULL rather than undefined.
     */
    public final Value getProperty(String name) {
        Value result;
        if ("onkeypress".equals(name)) {
            if (keyPressHandler == null) {
                result = ScriptValue.NULL;
            } else {
                result = keyPressHandler;
            }
        } else if ("onkeyrelease".equals(name)) {
            if (keyReleaseHandler == null) {
                result = ScriptValue.NULL;
            } else {
                result = keyReleaseHandler;
            }
        } else {
            result = super.getProperty(name);
        }
        
        return result;
    }
    
    /**
     * Returns a fixed class-id string, not the "svg" value kept in the nodeName property.
     */
    public final String getNodeName() {
        return "clsid:78156a80-c6a1-4bbf-8e6a-3cd390eeb4e2";
    }

    /**
     * Creates a fresh canvas on the given document; apart from what the constructor sets, no
     * properties are carried over.
     */
    public final NamedElement newInstance(BrowserWindow document) {
        return new SvgCanvas(document);
    }

    /**
     * Children that are not SvgNode are silently dropped. Accepted nodes get this canvas as
     * viewport and "parent", are pushed onto the element list that render sorts, and rendering is
     * enabled on the document.
     */
    public final void appendChild(DomNode child) {
    	if (child instanceof SvgNode) {
    		((SvgNode) child).viewport = this;
    		child.setProperty("parent", this);
            push((Value) child);
            document.enableRendering();
    	}
    }

    /**
     * Non-SvgNode arguments are ignored; for SvgNode only the viewport link is set here and
     * placement is left to the inherited method.
     */
    public final void insertBefore(DomNode newChild, DomNode beforeChild) {
    	if (newChild instanceof SvgNode) {
    		((SvgNode) newChild).viewport = this;
            super.insertBefore(newChild, beforeChild);
    	}
    }

    public final void replaceChild(DomNode child, DomNode oldChild) {
    	if (child instanceof SvgNode) {
    		((SvgNode) child).viewport = this;
            super.replaceChild(child, oldChild);
    	}
    }

    /**
     * Hidden canvases skip everything, including layout, so they take no space in the parent.
     */
    public final void render(ContainerElement parent) {
        if (!hidden) {
            // manually reorder the top level children by z-index

            int max = count() - 1;
            // Stable insertion sort on z-index: a node moves left only past strictly larger
            // values. Example z-indices [2, 0, 1]: i=1 shifts 2 right giving [0, 2, 1]; i=2 shifts
            // 2 right, stops at 0, giving [0, 1, 2].
            for (int i = 1; i <= max; ++i) {
                SvgNode child = (SvgNode) getElement(i);

                // zIndex wins; the hyphenated form is read only when zIndex is undefined.
                Value zIndexValue = child.getProperty("zIndex");
                if (zIndexValue == ScriptValue.UNDEFINED) {
                    zIndexValue = child.getProperty("z-index");
                }
                int zIndex = zIndexValue.toInt();

                int j;
                for (j = i - 1; j >= 0; --j) {
                    SvgNode other = (SvgNode) getElement(j);
                    zIndexValue = other.getProperty("zIndex");
                    if (zIndexValue == ScriptValue.UNDEFINED) {
                        zIndexValue = other.getProperty("z-index");
                    }
                    int otherZIndex = zIndexValue.toInt();
                    if (otherZIndex <= zIndex) {
                        break;
                    }
                    
                    setElement(j + 1, getElement(j));
                }

                setElement(j + 1, child);
            }

            // Defaults for this render: origin 0,0 and size equal to width and height as stored
            // before the percentage resolution further down.
            viewX = 0;
            viewY = 0;
            viewWidth = width;
            viewHeight = height;
            
            Value bgColor;
            bgColor = getProperty("backgroundColor");
            if (bgColor == ScriptValue.UNDEFINED) {
                bgColor = getProperty("background-color");
            }
            if (bgColor != ScriptValue.UNDEFINED) {
                // An unparseable colour falls back to -1, which paint2 treats as no background.
                backgroundColor = WebUtil.parseColor(bgColor.toString(), -1);
            } else {
                backgroundColor = -1;
            }
    
            Value viewBoxValue = getProperty("viewBox");
            if (viewBoxValue != ScriptValue.UNDEFINED) {
                // The viewBox is split on single spaces and used only when it yields exactly four
                // parts; otherwise the defaults above stay.
                String[] box = WebUtil.splitByChar(viewBoxValue.toString(), ' ');
                if (box.length == 4) {
                    viewX = WebUtil.parseDimension(box[0], 0);
                    viewY = WebUtil.parseDimension(box[1], 0);
                    viewWidth = WebUtil.parseDimension(box[2], width);
                    viewHeight = WebUtil.parseDimension(box[3], height);
                }
            }
            
            // A zero view size would divide by zero in the child scaling below, so it is replaced
            // with 100.
            if (viewWidth == 0) {
                viewWidth = 100;
            }
            if (viewHeight == 0) {
                viewHeight = 100;
            }
            
            if (!parent.isLineEmpty()) {
                parent.flushLine(0);
            }
                    
            // A negative size is a percentage: width -50 with 240 remaining gives 120. Zero takes
            // the whole remaining width, or document.innerHeight for height.
            if (width < 0) {
                width = parent.getRemainingWidth() * -width / 100;
            } else if (width == 0) {
                width = parent.getRemainingWidth();
            }
            
            // Height percentages and zero are taken from the document's innerHeight, not from the
            // parent: -25 with innerHeight 320 gives 80.
            if (height < 0) {
                height = document.innerHeight * -height / 100;
            } else if (height == 0) {
                height = document.innerHeight;
            }
            
            // Position is read from the parent before addChild and advanceLine move its cursor.
            left = parent.getAbsoluteX();
            top = parent.getAbsoluteY();
                    
            parent.addChild(this);
            // The canvas occupies a full line of its own height, then the line is closed.
            parent.advanceLine(width, height);
            parent.flushLine(height);
            
            ScriptValue childNodes = (ScriptValue) getProperty("childNodes");
            int length = childNodes.count();
            for (int i = 0; i < length; ++i) {
                Value child = childNodes.getElement(i);
                if (child instanceof SvgNode) {
                    SvgNode svgNode = (SvgNode) child;
                    // Each node is mapped once: dirty is set before reading, and nodes already
                    // dirty keep their previous pixel fields on later renders until the flag is
                    // cleared.
                    if (!svgNode.dirty) {
                        svgNode.dirty = true;
                        
                        // The view values are copied per node; every coordinate below becomes
                        // pixel = (value + view origin) * canvas size / view size.
                        int spaceX = viewX;
                        int spaceY = viewY;
                        int spaceWidth = viewWidth;
                        int spaceHeight = viewHeight;
                        int renderWidth = width;
                        int renderHeight = height;
                        
                        int x1 = 0;
                        int y1 = 0;
                        
                        Value xValue = svgNode.getProperty("x");
                        if (xValue != ScriptValue.UNDEFINED) {
                            x1 = xValue.toInt();
                            // Example: viewBox "0 0 100 100", canvas width 200, x = 25 gives left
                            // (25 + 0) * 200 / 100 = 50; the division truncates toward zero.
                            svgNode.left = ((x1 + spaceX) * renderWidth) / spaceWidth;
                        }
            
                        Value yValue = svgNode.getProperty("y");
                        if (yValue != ScriptValue.UNDEFINED) {
                            y1 = yValue.toInt();
                            svgNode.top = ((y1 + spaceY) * renderHeight) / spaceHeight;
                        }
        
                        // Later attributes override earlier ones: cx replaces the left set from x,
                        // and x1 replaces both. x1 and y1, though, keep the values read from x and
                        // y for the points offset below.
                        Value cxValue = svgNode.getProperty("cx");
                        if (cxValue != ScriptValue.UNDEFINED) {
                            svgNode.left = ((cxValue.toInt() + spaceX) * renderWidth) / spaceWidth;
                        }
            
                        Value cyValue = svgNode.getProperty("cy");
                        if (cyValue != ScriptValue.UNDEFINED) {
                            svgNode.top = ((cyValue.toInt() + spaceY) * renderHeight) / spaceHeight;
                        }

                        Value x1Value = svgNode.getProperty("x1");
                        if (x1Value != ScriptValue.UNDEFINED) {
                            svgNode.left = ((x1Value.toInt() + spaceX) * renderWidth) / spaceWidth;
                        }
        
                        Value y1Value = svgNode.getProperty("y1");
                        if (y1Value != ScriptValue.UNDEFINED) {
                            svgNode.top = ((y1Value.toInt() + spaceY) * renderHeight) / spaceHeight;
                        }

                        Value x2Value = svgNode.getProperty("x2");
                        if (x2Value != ScriptValue.UNDEFINED) {
                            // x2 and y2 are mapped as absolute positions into width and height,
                            // not as distances from x1 and y1.
                            svgNode.width = ((x2Value.toInt() + spaceX) * renderWidth) / spaceWidth;
                        }
        
                        Value y2Value = svgNode.getProperty("y2");
                        if (y2Value != ScriptValue.UNDEFINED) {
                            svgNode.height = ((y2Value.toInt() + spaceY) * renderHeight) / spaceHeight;
                        }

                        Value widthValue = svgNode.getProperty("width");
                        if (widthValue != ScriptValue.UNDEFINED) {
                            // Sizes are scaled without adding the view origin, because they are
                            // lengths, not positions.
                            svgNode.width = (widthValue.toInt() * renderWidth) / spaceWidth;
                        }
        
                        Value heightValue = svgNode.getProperty("height");
                        if (heightValue != ScriptValue.UNDEFINED) {
                            svgNode.height = (heightValue.toInt() * renderHeight) / spaceHeight;
                        }
        
                        Value rValue = svgNode.getProperty("r");
                        if (rValue != ScriptValue.UNDEFINED) {
                            // r sets both radii, each scaled on its own axis; rx and ry read
                            // afterwards replace them individually.
                            svgNode.rx = (rValue.toInt() * renderWidth) / spaceWidth;
                            svgNode.ry = (rValue.toInt() * renderHeight) / spaceHeight;
                        }
        
                        Value rxValue = svgNode.getProperty("rx");
                        if (rxValue != ScriptValue.UNDEFINED) {
                            svgNode.rx = (rxValue.toInt() * renderWidth) / spaceWidth;
                        }
        
                        Value ryValue = svgNode.getProperty("ry");
                        if (ryValue != ScriptValue.UNDEFINED) {
                            svgNode.ry = (ryValue.toInt() * renderHeight) / spaceHeight;
                        }
        
                        Value colorValue = svgNode.getProperty("color");
                        if (colorValue != ScriptValue.UNDEFINED) {
                            // color sets both text and border colour; a later borderColor
                            // overrides only the border. Unparseable colours give 0.
                            svgNode.borderColor = svgNode.color = WebUtil.parseColor(colorValue.toString(), 0);
                        }
        
                        Value borderColorValue = svgNode.getProperty("borderColor");
                        if (borderColorValue != ScriptValue.UNDEFINED) {
                            svgNode.borderColor = WebUtil.parseColor(borderColorValue.toString(), 0);
                        }
        
                        Value fillColorValue = svgNode.getProperty("backgroundColor");
                        if (fillColorValue != ScriptValue.UNDEFINED) {
                            svgNode.fillColor = WebUtil.parseColor(fillColorValue.toString(), 0);
                        }
        
                        Value filledValue = svgNode.getProperty("filled");
                        if (filledValue != ScriptValue.UNDEFINED) {
                            svgNode.filled = filledValue.toBool();
                        }
        
                        Value textValue = svgNode.getProperty("text");
                        if (textValue != ScriptValue.UNDEFINED) {
                            svgNode.text = textValue.toString();
                        }
        
                        // alignment: 0 = start, 1 = middle, 2 = end
                        Value textAlignValue = svgNode.getProperty("align");
                        if (textAlignValue != ScriptValue.UNDEFINED) {
                            String alignStr = textAlignValue.toString();
                            // Only "middle", "center" and "right" are recognised; any other
                            // string, including "end", gives 0.
                            if ("middle".equals(alignStr) || "center".equals(alignStr)) {
                                svgNode.textAlign = 1;
                            } else if ("right".equals(alignStr)) {
                                svgNode.textAlign = 2;
                            } else {
                                svgNode.textAlign = 0;
                            }
                        }
        
                        Value verticalAlignValue = svgNode.getProperty("verticalAlign");
                        if (verticalAlignValue != ScriptValue.UNDEFINED) {
                            String alignStr = verticalAlignValue.toString();
                            // Likewise only "middle", "center" and "bottom" are recognised; other
                            // strings give 0.
                            if ("middle".equals(alignStr) || "center".equals(alignStr)) {
                                svgNode.verticalAlign = 1;
                            } else if ("bottom".equals(alignStr)) {
                                svgNode.verticalAlign = 2;
                            } else {
                                svgNode.verticalAlign = 0;
                            }
                        }
        
                        Value hrefValue = svgNode.getProperty("href");
                        if (hrefValue != ScriptValue.UNDEFINED) {
                            String href = hrefValue.toString();
                            // The href is trimmed and resolved against the node's document when it
                            // has one, so the comparison below uses the resolved form.
                            if (svgNode.document != null) {
                                href = svgNode.document.resolveUrl(href.trim());
                            }
                            // The image is fetched again only when the resolved href changes. Its
                            // natural size then replaces any width and height mapped above.
                            if (!href.equals(svgNode.href)) {
                                svgNode.href = href;
                                try {
                                    svgNode.image = ImageElement.fetchImage(svgNode.href);
                                    svgNode.width = svgNode.image.getWidth();
                                    svgNode.height = svgNode.image.getHeight();
                                } catch (Exception e) {
                                    svgNode.image = null;
                                    svgNode.width = 0;
                                    svgNode.height = 0;
                                }
                            }
                        }
            
                        Value pointsValue = svgNode.getProperty("points");
                        if (pointsValue != ScriptValue.UNDEFINED && pointsValue != ScriptValue.NULL) {
                            // Values may be separated by commas or spaces. An even count above
                            // two, so at least two x,y pairs, is required; otherwise the node
                            // keeps its earlier points arrays.
                            String[] points = WebUtil.splitByAnyChar(pointsValue.toString(), ", ");
                            if (points.length > 2 && (points.length & 1) == 0) {
                                svgNode.pointsX = new int[points.length / 2];
                                svgNode.pointsY = new int[points.length / 2];
                                for (int j = 0, k = 0; j < points.length; j += 2, ++k) {
                                    // Points are offset by the node's x and y, or by 0 when those
                                    // are absent. Example: points "10,20 30,40" with x = 5, view 0
                                    // 0 100 100 and width 200 gives pointsX[0] = (10 + 5 + 0) *
                                    // 200 / 100 = 30.
                                    svgNode.pointsX[k] = ((WebUtil.parseDimension(points[j], 0) + x1 + spaceX) * renderWidth) / spaceWidth;
                                    svgNode.pointsY[k] = ((WebUtil.parseDimension(points[j + 1], 0) + y1 + spaceY) * renderHeight) / spaceHeight;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Returns whether the canvas consumed the key; it returns false when hidden or when no handler
     * is set.
     */
    public final boolean keyPress(int keyCode, int action) {
        if (hidden) {
            return false;
        }

        boolean consumed = false;
        if (keyPressHandler != null) {
            // The handler receives one array: the key code, that code as a one-character string
            // (empty for non-positive codes), and an action name.
            ScriptValue param = new ScriptValue();
            param.setElement(0, new ScriptValue(keyCode));
            if (keyCode > 0) {
                param.setElement(1, new ScriptValue("" + (char) keyCode));
            } else {
                param.setElement(1, new ScriptValue(""));
            }
            String actionStr;
            // navigation action codes: 1 up, 2 down, 3 left, 4 right, 5 select
            switch (action) {
            case 1:
                actionStr = "UP";
                break;
            case 2:
                actionStr = "DOWN";
                break;
            case 3:
                actionStr = "LEFT";
                break;
            case 4:
                actionStr = "RIGHT";
                break;
            case 5:
                actionStr = "SELECT";
                break;
            default:
                actionStr = "";
                break;
            }
            param.setElement(2, new ScriptValue(actionStr));
            
            try {
                // The handler is called with no this object. A false result marks the key as
                // consumed and a true result lets it through; on any exception consumed stays
                // false.
                consumed = !keyPressHandler.call(null, param).toBool();
            } catch (ValueException ve) {
                // Script errors are logged and do not reach the caller; other exceptions are
                // dropped without logging.
                DebugLog.logException("Warning: Unhandled user script exception: " + ve, ve);
            } catch (UserScriptException use) {
                DebugLog.logException("Warning: " + use, use);
            } catch (Exception e) {
                // ignore
            }
        }

        return consumed;
    }

    /**
     * Mirrors keyPress for key release: same argument array, same inverted result, same exception
     * handling.
     */
    public final boolean keyRelease(int keyCode, int action) {
        if (hidden) {
            return false;
        }

        boolean consumed = false;
        if (keyReleaseHandler != null) {
            ScriptValue param = new ScriptValue();
            param.setElement(0, new ScriptValue(keyCode));
            if (keyCode > 0) {
                param.setElement(1, new ScriptValue("" + (char) keyCode));
            } else {
                param.setElement(1, new ScriptValue(""));
            }
            String actionStr;
            switch (action) {
            case 1:
                actionStr = "UP";
                break;
            case 2:
                actionStr = "DOWN";
                break;
            case 3:
                actionStr = "LEFT";
                break;
            case 4:
                actionStr = "RIGHT";
                break;
            case 5:
                actionStr = "SELECT";
                break;
            default:
                actionStr = "";
                break;
            }
            param.setElement(2, new ScriptValue(actionStr));
            
            try {
                consumed = !keyReleaseHandler.call(null, param).toBool();
            } catch (ValueException ve) {
                DebugLog.logException("Warning: Unhandled user script exception: " + ve, ve);
            } catch (UserScriptException use) {
                DebugLog.logException("Warning: " + use, use);
            } catch (Exception e) {
                // ignore
            }
        }

        return consumed;
    }

    /**
     * Returns true for every pointer action and state without inspecting either.
     */
    public final boolean dispatchPointer(int pointerAction, int pointerState) {
        return true;
    }

    /**
     * A visible canvas counts as replaced content; a hidden one does not.
     */
    public final boolean isReplaced() {
        return !hidden ? true : false;
    }
    
    public final void paint2(Graphics g, int x, int y) {
        if (hidden) {
            return;
        }

        // The caller's clip is saved so it can be restored after the children have been clipped to
        // the canvas box.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        // clipRect intersects with the existing clip, so children cannot draw outside the canvas
        // or outside the caller's area.
        g.clipRect(left + x, top + y, width, height);
        
        if (backgroundColor >= 0) {
            g.setColor(backgroundColor);
            g.fillRect(left + x, top + y, width, height);
        }   
        
        ScriptValue childNodes = (ScriptValue) getProperty("childNodes");
        int length = childNodes.count();
        
        for (int i = 0; i < length; ++i) {
            Value child = childNodes.getElement(i);
            
            if (child instanceof SvgNode) {
                SvgNode svgNode = (SvgNode) child;
                // Children get the canvas's absolute corner as their origin; their left and top
                // from render are relative to it.
                svgNode.paint2(g, x + left, y + top);
            }
        }
        
        // Restoring the clip keeps drawing that happens after the canvas from being confined to
        // its box.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        
    }
    
    /**
     * Both lifecycle hooks do nothing for the canvas.
     */
    public final void reset() {
    }

    public final void dispose() {
    }

    /**
     * Script call arguments are read from the "arguments" property of thisObj, which is expected
     * to be a ScriptValue.
     */
    public final Value callNamed(BytecodeInterpreter interpreter, String name, Value thisObj) {
        ScriptValue callArgs = (ScriptValue) ((ScriptValue) thisObj).getProperty("arguments");
        
        if ("createElement".equals(name)) {
            name = callArgs.getElement(0).toString();
            
            // The new node is tied to this canvas's document but not attached; it is shown only
            // after being passed to appendChild or an insertion method.
            return new SvgNode(document, name);            
        }
        
        if ("repaint".equals(name)) {
            ((Canvas) BrowserCanvas.getInstance()).repaint();
            return ScriptValue.UNDEFINED;
        }
        
        // Any other method name is handled by the inherited element methods.
        return super.callNamed(interpreter, name, thisObj);
    }

}
