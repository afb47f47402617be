/*
 * Implements a form selection list drawn on a MIDP canvas. It handles script property access
 * (selectedIndex, options, length, value), layout in render, painting of the inline box in paint2
 * and of a popup list in paint, and key and pointer navigation. When visibleSize is 1 the box
 * shows the focused option's label with a drop button, and expandList opens a popup by registering
 * this element as document.mediaHandler. Otherwise visibleSize rows are drawn from topIndex, with
 * an optional ScrollBar. Selection changes made through selectIndex update focusedIndex and the
 * OptionElement.selected flags, then run onchange. font and visibleSize come from render, and the
 * row arithmetic in the handlers depends on them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SelectElement extends InputElement2
    implements KeyHandler, Paintable {

    /**
     * Shared by every instance and stored as nodeName by the constructor.
     */
    private static ScriptValue SELECT_TAG = new ScriptValue("select");
    /**
     * Style taken from the parent in render. Each row is font.getHeight() + 2 pixels tall in
     * hit-testing, scrolling and painting.
     */
    private FontSpec font;
    /**
     * Row count read from the "size" property in render, with 0 mapped to 1. A value of 1 selects
     * drop-down mode.
     */
    private int visibleSize;
    /**
     * True only when the "multiple" property's string is exactly "multiple". It makes selectIndex
     * toggle an option instead of replacing the selection.
     */
    private boolean multiple;
    /**
     * Created in render only in multi-row mode when there are more options than visible rows; null
     * otherwise, so every use is guarded.
     */
    private ScrollBar scrollBar;
    /**
     * Index of the first option drawn, in either the inline list or the popup.
     */
    private int topIndex;
    /**
     * Option under keyboard focus. In single-row mode it is also the label painted and the value
     * returned to script.
     */
    private int focusedIndex;
    private boolean expanded;
    /**
     * Offsets last passed to paint2, kept so paint can place the popup over the box at its current
     * scrolled position.
     */
    private int originX;
    private int originY;

    public SelectElement(BrowserWindow document) {
        super(document);
        super.setProperty("nodeName", SELECT_TAG);
    }

    public final boolean isReplaced() {
        return true;
    }

    /**
     * Stores the argument directly as the first visible row. render registers this object as the
     * scroll bar's listener.
     */
    public final void handleKey(int keyCode) {
        topIndex = keyCode;
    }

    /**
     * The superclass gets the event first. If it declines, the scroll bar is tried, then the
     * control reacts: single-row opens the popup, and multi-row maps y to a row. For example, with
     * top 100 and a font height of 12 (row 14), y 131 gives (131-100-2)/14 = 2, so row topIndex+2.
     * In single mode, clicking an already selected option does nothing. The event counts as
     * handled even when no row is hit.
     */
    public final boolean mouseDown(int x, int y) {
        boolean result = false;
        if (!(result = super.mouseDown(x, y))) {
            if ((scrollBar == null) || !scrollBar.onPress(x, y)) {
                if (visibleSize == 1) {
                    expandList();
                } else {
                    int index = topIndex +
                        (y - top - 2) / (font.getHeight() + 2);
                    if ((index < topIndex + visibleSize) &&
                            (index < length)) {
                        OptionElement option = (OptionElement)elements[index];
                        if (multiple || !option.selected) {
                            selectIndex(index);
                        }
                    }
                }
            }
            result = true;
        }
        return result;
    }

    public final boolean mouseUp(int x, int y) {
        boolean result = false;
        if (!(result = super.mouseUp(x, y))) {
            if ((scrollBar != null) && scrollBar.onRelease(x, y)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Dragging across a multi-row list selects the row under the pointer whenever it differs from
     * focusedIndex. Rows past the last option are discarded by selectIndex's range check. In
     * multiple mode, each newly entered row is toggled.
     */
    public final boolean mouseMove(int x, int y) {
        boolean result = false;
        if (!(result = super.mouseMove(x, y))) {
            if ((scrollBar != null) && scrollBar.onDrag(x, y)) {
                result = true;
            } else if (visibleSize > 1) {
                int index = topIndex +
                    (y - top - 2) / (font.getHeight() + 2);
                if ((index != focusedIndex) &&
                      (index < topIndex + visibleSize)) {
                    selectIndex(index);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Opens the popup and scrolls it so the focused option is in view. For example, with 30
     * options and 14-pixel rows the list is 420 pixels tall. If document.height is 280, 20 rows
     * fit, so a focusedIndex of 25 with topIndex 0 moves topIndex to 6.
     */
    private void expandList() {
        expanded = true;
        if (document != null) {
            // Becoming mediaHandler is what makes paint draw the popup.
            document.mediaHandler = this;
            int listHeight = (font.getHeight() + 2) * length;
            int visibleCount = (listHeight > document.height)?
                document.height / (font.getHeight() + 2):
                length;
            if (focusedIndex < topIndex) {
                topIndex = focusedIndex;
            } else if (focusedIndex >= topIndex + visibleCount) {
                topIndex = focusedIndex - visibleCount + 1;
            }
            ((Canvas)BrowserCanvas.getInstance()).repaint();
        }
    }

    /**
     * Children that are not options are dropped silently. Each accepted option is told its owner
     * before the single-row selection rule runs.
     */
    public final void appendChild(DomNode child) {
        if (child instanceof OptionElement) {
            super.appendChild(child);
            ((OptionElement)child).setOwner(this);
            // In single-row mode the box must show a value: the option at length - 1 is
            // selected when it is marked selected or is the only option, so a later selected
            // option replaces an earlier one.
            if ((visibleSize == 1) &&
                    (((OptionElement)child).selected || (length == 1))) {
                selectIndex(length - 1);
            }
            // Ask the document to lay out again, since the widest label and the row count may have
            // changed.
            if (document != null) {
                document.enableRendering();
            }
        }
    }

    /**
     * Same single-row selection rule as appendChild, applied at the given slot. Values that are
     * not options are not stored.
     */
    public final void setElement(int index, Value element) {
        if (element instanceof OptionElement) {
            super.setElement(index, element);
            if ((visibleSize == 1) &&
                    (((OptionElement)element).selected || (length == 1))) {
                selectIndex(index);
            }
            if (document != null) {
                document.enableRendering();
            }
        }
    }

    public final void setProperty(String key, Value value) {
        if ("selectedIndex".equals(key)) {
            // Routed through selectIndex, so out-of-range numbers are ignored and onchange runs.
            // In multiple mode this toggles the option rather than setting it.
            selectIndex(value.toInt());
        } else if ("options".equals(key)) {
            // Appends each option of a script array after the existing ones; the current list is
            // not cleared first.
            if (value instanceof ScriptValue) {
                int length = value.count();
                for (int i = 0; i < length; i++) {
                    Value option = ((ScriptValue)value).getElement(i);
                    if (option instanceof OptionElement) {
                        appendChild((DomNode)option);
                    }
                }
            }
        } else if ("value".equals(key)) {
            // Scanning from the end leaves focusedIndex on the lowest matching index. For option
            // values a, b, a and the value "a", options 0 and 2 become selected and focusedIndex
            // becomes 0. Flags are set directly, so onchange does not run, and focusedIndex is
            // unchanged when nothing matches.
            for (int i = length - 1; i >= 0; i--) {
                OptionElement option = (OptionElement)elements[i];
                if (value.toString().equals(
                        option.getProperty("value").toString())) {
                    option.selected = true;
                    focusedIndex = i;
                } else {
                    option.selected = false;
                }
            }
            if (document != null) {
                document.needsRepaint = true;
            }
        } else {
            super.setProperty(key, value);
        }
    }

    public final Value getProperty(String key) {
        // Reports the first selected option from the front, or -1 when none is selected.
        if ("selectedIndex".equals(key)) {
            int value = -1;
            for (int i = 0; i < length; i++) {
                OptionElement option = (OptionElement)elements[i];
                if (option.selected) {
                    value = i;
                    break;
                }
            }
            return new ScriptValue(value);
        } else if ("options".equals(key)) {
            // The element doubles as its own options collection, so script indexes options through
            // this element's array.
            return this;
        } else if ("length".equals(key)) {
            return new ScriptValue(length);
        } else if ("value".equals(key)) {
            // This reads the "size" property rather than visibleSize. Single-row mode returns the
            // focused option's value without checking its selected flag. Otherwise one selected
            // value is returned as a string, several as an array, and none as an empty string.
            int size = getProperty("size").toInt();
            if (size <= 1) {
                if (length > 0) {
                    return new ScriptValue(
                        ((OptionElement)elements[focusedIndex]).value);
                } else {
                    return new ScriptValue("");
                }
            } else {
                int index = 0;
                ScriptValue array = new ScriptValue();
                for (int i = 0; i < length; i++) {
                    OptionElement option = (OptionElement)elements[i];
                    if (option.selected) {
                        array.setElement(index++,
                            new ScriptValue(option.value));
                    }
                }
                if (array.count() == 1) {
                    return new ScriptValue(array.getElement(0).toString());
                } else if (array.count() > 1) {
                    return array;
                } else {
                    return new ScriptValue("");
                }
            }
        } else {
            return super.getProperty(key);
        }
    }

    public final Value callNamed(
            BytecodeInterpreter context, String method, Value scope) {
        // Script arguments arrive as the "arguments" property of the scope object. Only "add" is
        // supported: its first argument is appended, and non-options are ignored by appendChild.
        ScriptValue arguments =
            (ScriptValue)((ScriptValue)scope).getProperty("arguments");
        if ("add".equals(method)) {
            appendChild((DomNode)arguments.getElement(0));
            return ScriptValue.UNDEFINED;
        } else {
            throw new ValueException(
                "Invalid method for <select>: " + method);
        }
    }

    /**
     * Finds the option by identity and selects it. An option not in this list is a no-op.
     */
    public final void selectOption(OptionElement option) {
        for (int i = 0; i < length; i++) {
            OptionElement confirm = (OptionElement)elements[i];
            if (confirm == option) {
                selectIndex(i);
                break;
            }
        }
    }

    /**
     * Indexes outside 0..length-1 are ignored, so callers may pass unchecked row numbers. In
     * multiple mode the option is toggled; otherwise it becomes the only selected option.
     */
    private void selectIndex(int index) {
        if ((index >= 0) && (index < length)) {
            focusedIndex = index;
            if (multiple) {
                OptionElement option = (OptionElement)elements[index];
                option.selected = !option.selected;
            } else {
                // Clearing every other flag keeps at most one option selected outside multiple
                // mode.
                for (int i = 0; i < length; i++) {
                    OptionElement option = (OptionElement)elements[i];
                    option.selected = (i == index);
                }
            }
            // The handler runs on every accepted index, even when the selection did not change,
            // and this includes selections made by appendChild while options are being added.
            Value handler = getProperty("onchange");
            if ((handler == ScriptValue.UNDEFINED) ||
                    (handler == ScriptValue.NULL)) {
                return;
            }
            try {
                handler.call(this, ScriptValue.UNDEFINED);
            } catch (ValueException e) {
                DebugLog.logException(
                    "Warning: Unhandled user script exception: " + e, e);
            } catch (UserScriptException e) {
                DebugLog.logException("Warning: " + e, e);
            } catch (Exception e) {
                // other failures of the handler are ignored
            }
        }
    }

    /**
     * After the superclass declines, the key code itself is used as the action number for
     * handleKeyAction.
     */
    public final boolean keyRelease(int gameAction, int keyCode) {
        boolean result = false;
        if (!(result = super.keyRelease(gameAction, keyCode))) {
            result = handleKeyAction(keyCode);
        }
        return result;
    }

    /**
     * A pointer button number is treated as the same action code as a key.
     */
    public final boolean dispatchPointer(int eventType, int button) {
        boolean result = false;
        if (!(result = super.dispatchPointer(eventType, button))) {
            result = handleKeyAction(button);
        }
        return result;
    }

    /**
     * Actions: 1 moves focus up, 2 moves focus down, 5 selects or opens the popup, and any other
     * code closes an open popup. In single-row mode with the popup closed, 1 and 2 do nothing and
     * return false. An open popup consumes both moves even at the list ends.
     */
    private boolean handleKeyAction(int index) {
        boolean result = false;
        switch (index) {
        case 1: // move focus up
            if ((visibleSize > 1) || expanded) {
                // At the first option focus stays at 0 and the move reports unhandled, unless the
                // popup is open.
                if (--focusedIndex < 0) {
                    focusedIndex = 0;
                } else {
                    if (focusedIndex < topIndex) {
                        topIndex = focusedIndex;
                    }
                    result = true;
                }
                if (document != null) {
                    document.needsRepaint = true;
                }
            }
            if (expanded) {
                result = true;
            }
            break;
        case 2: // move focus down
            if ((visibleSize > 1) || expanded) {
                if (++focusedIndex >= length) {
                    focusedIndex = length - 1;
                } else {
                    // The popup can show more rows than visibleSize, so the count is recomputed as
                    // in expandList. For example, with visibleSize 4, topIndex 0 and focus moving
                    // to 4, 4 >= 0+4 so topIndex becomes 1.
                    int visibleCount = visibleSize;
                    if (expanded) {
                        int listHeight = (font.getHeight() + 2) * length;
                        visibleCount = (listHeight > document.height)?
                            document.height / (font.getHeight() + 2):
                            length;
                    }
                    if (focusedIndex >= topIndex + visibleCount) {
                        topIndex = focusedIndex - visibleCount + 1;
                    }
                    result = true;
                }
                if (document != null) {
                    document.needsRepaint = true;
                }
            }
            if (expanded) {
                result = true;
            }
            break;
        case 5: // select the focused option or open the popup
            // In multi-row mode or an open popup the focused option is selected, and in the popup
            // this also closes it. A closed single-row box opens instead.
            if ((visibleSize > 1) || expanded) {
                selectIndex(focusedIndex);
                if (expanded) {
                    expanded = false;
                    if (document.mediaHandler == this) {
                        document.mediaHandler = null;
                    }
                    ((Canvas)BrowserCanvas.getInstance()).repaint();
                }
            } else {
                expandList();
            }
            result = true;
            if (document != null) {
                document.needsRepaint = true;
            }
            break;
        default:
            // Closing the popup without action 5 acts as a cancel. Focus returns to the first
            // selected option, so the label shown again matches the selection.
            if (expanded) {
                expanded = false;
                if (document.mediaHandler == this) {
                    document.mediaHandler = null;
                }
                for (int i = 0; i < length; i++) {
                    OptionElement option = (OptionElement)elements[i];
                    if (option.selected) {
                        focusedIndex = i;
                        break;
                    }
                }
                ((Canvas)BrowserCanvas.getInstance()).repaint();
                result = true;
            }
            break;
        }
        // Keeps the scroll bar thumb in step with any scrolling done above.
        if (scrollBar != null) {
            scrollBar.setPosition(topIndex);
        }
        return result;
    }

    public final void render(ContainerElement parent) {
        font = parent.getStyle();
        // This local shadows the field and holds the widest label in pixels.
        int length = 0;
        for (int i = this.length - 1; i >= 0; i--) {
            OptionElement option = (OptionElement)elements[i];
            int width = font.stringWidth(option.label);
            if (width > length) {
                length = width;
            }
        }
        visibleSize = this.getProperty("size").toInt();
        if (visibleSize == 0) {
            visibleSize = 1;
        }
        multiple = "multiple".equals(this.getProperty("multiple").toString());
        int scrollBarWidth = 0;
        scrollBar = null;
        // Reserve 15 pixels for the drop button in single-row mode, or 5 for a scroll bar when the
        // options overflow the rows.
        if (visibleSize == 1) {
            scrollBarWidth = 15;
        } else if (this.length > visibleSize) {
            scrollBar = new ScrollBar();
            scrollBar.listener = this;
            scrollBarWidth = 5;
        }
        int columnWidth = font.charWidth('M');
        // Start a new line when the box does not fit and the current line already has content. If
        // it still does not fit, the label area is cut to whole 'M' widths. For example, 100
        // pixels remaining with a 7-pixel M gives 98, so a single-row width of 98+15+6 = 119.
        if ((length + scrollBarWidth > parent.getRemainingWidth()) &&
                !parent.isLineEmpty()) {
            parent.flushLine(0);
        }
        if (length + scrollBarWidth > parent.getRemainingWidth()) {
            width = ((parent.getRemainingWidth() / columnWidth) *
                columnWidth) + scrollBarWidth + 4 + 2;
        } else {
            width = length + scrollBarWidth + 4 + 2;
        }
        // Two pixels of border on each side. For example, 3 rows of a 12-pixel font give 14*3+4 =
        // 46.
        height = ((font.getHeight() + 2) * visibleSize) + 4;
        if (scrollBar != null) {
            // The track spans the inner box height and the thumb covers visibleSize of this.length
            // positions. The bar sits at the box's right edge, inside the border.
            scrollBar.trackLength = height - 4 - 1;
            scrollBar.thumbLength = visibleSize;
            scrollBar.setMax(this.length);
            scrollBar.setOrigin(
                parent.getAbsoluteX() + width - 5 - 1, parent.getAbsoluteY() + 2);
            scrollBar.setPosition(topIndex);
        }
        // Stored as absolute positions, and mouse y values are compared against top.
        left = parent.getAbsoluteX();
        top = parent.getAbsoluteY();
        parent.addChild(this);
        parent.advanceLine(width, height);
    }

    /**
     * Layout is done entirely in render, so there is nothing to redo here.
     */
    public final void relayout() {
    }

    /**
     * Draws the popup only while this element is mediaHandler. It sits one row below the box's
     * top, shifted by the last paint2 offsets.
     */
    public final void paint(Graphics g) {
        if (document != null) {
            if (document.mediaHandler == this) {
                int documentHeight = document.height;
                int count = length;
                int listHeight = count * (font.getHeight() + 2);
                int popupLeft = originX + left + 1;
                int popupTop = originY + top + 1 + (font.getHeight() + 2);
                // A popup that would run past the bottom is moved up. If the list is taller than
                // the document, it is cut to the rows that fit. For example, with height 280 and
                // 30 rows of 14 pixels, count = 276/14 = 19, listHeight = 266 and popupTop = 12.
                if (popupTop + listHeight > documentHeight) {
                    if (listHeight < documentHeight) {
                        popupTop = documentHeight - listHeight - 2;
                    } else {
                        count = (documentHeight - 4) / (font.getHeight() + 2);
                        listHeight = count * (font.getHeight() + 2);
                        popupTop = documentHeight - listHeight - 2;
                    }
                }
                g.setColor(0xffffff);
                g.fillRect(popupLeft + 1, popupTop + 1, width - 4, listHeight);
                g.setColor(0);
                g.drawRect(popupLeft, popupTop, width - 3, listHeight + 1);
                for (int index = topIndex;
                        (index < length) &&
                        (index < topIndex + count); index++) {
                    OptionElement option = (OptionElement)elements[index];
                    // Selected rows get a black band with white text. The focus outline uses the
                    // opposite colour so it stays visible on either background.
                    if (option.selected) {
                        g.setColor(0);
                        g.fillRect(popupLeft + 2,
                            popupTop + 2 + ((index - topIndex) *
                            (font.getHeight() + 2)), width - 4,
                            font.getHeight() + 2 - 2);
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0);
                    }
                    font.drawString(g, option.label, popupLeft + 2,
                        popupTop + 2 + ((index - topIndex) *
                        (font.getHeight() + 2)));
                    if (index == focusedIndex) {
                        if (option.selected) {
                            g.setColor(0xffffff);
                        } else {
                            g.setColor(0);
                        }
                        g.drawRect(popupLeft + 1,
                            popupTop + 1 + ((index - topIndex) *
                            (font.getHeight() + 2)), width - 5,
                            font.getHeight() + 2 - 1);
                    }
                }
                // Triangles near the right edge show that more options lie above topIndex or below
                // the last visible row.
                int size = 4;
                int arrowX = popupLeft + width - size - 4;
                int arrowY = popupTop + 2;
                if (topIndex > 0) {
                    g.setColor(0);
                    g.fillTriangle(arrowX, arrowY,
                        arrowX - size, arrowY + (size * 2),
                        arrowX + size, arrowY + (size * 2));
                }
                if (topIndex + count < length) {
                    arrowY = popupTop + listHeight - 2;
                    g.setColor(0);
                    g.fillTriangle(arrowX, arrowY,
                        arrowX - size, arrowY - (size * 2),
                        arrowX + size, arrowY - (size * 2));
                }
            }
        }
    }

    /**
     * Paints the inline box and records the offsets that paint later uses for the popup.
     */
    public final void paint2(Graphics g, int deltaX, int deltaY) {
        originX = deltaX;
        originY = deltaY;
        g.setColor(0xffffff);
        g.fillRect(left + deltaX, top + deltaY, width, height);
        g.setColor(0);
        if (visibleSize == 1) {
            g.drawRect(deltaX + left + 1, deltaY + top + 1, width - 3, height - 3);
            // The drop button is drawn in blue shades when hovered and in grey otherwise. In both
            // cases the colour is left black for the label code below.
            if (hovered) {
                g.setColor(0x69b9d9);
                g.fillRect(left + deltaX + width - 15 - 2, top + deltaY + 3, 14, 8);
                g.setColor(0x3e9fc9);
                g.fillRect(left + deltaX + width - 15 - 2, top + deltaY + 7 + 1, 14, 7);
                g.setColor(0x2e7594);
                g.drawRect(left + deltaX + width - 15 - 2, top + deltaY + 3, 13, 11);
                g.setColor(0xffffff);
                g.fillTriangle(deltaX + left + width - 15 + 2, deltaY + top + 6,
                    deltaX + left + width - 15 + 8, deltaY + top + 6, deltaX + left + width - 15 + 5, deltaY + top + 6 + 6);
                g.setColor(0);
            } else {
                g.setColor(0xeaeaea);
                g.fillRect(left + deltaX + width - 15 - 2, top + deltaY + 3, 14, 8);
                g.setColor(0xcccbcf);
                g.fillRect(left + deltaX + width - 15 - 2, top + deltaY + 7 + 1, 14, 7);
                g.setColor(0x818289);
                g.drawRect(left + deltaX + width - 15 - 2, top + deltaY + 3, 13, 11);
                g.setColor(0);
                g.fillTriangle(deltaX + left + width - 15 + 2, deltaY + top + 6,
                    deltaX + left + width - 15 + 8, deltaY + top + 6, deltaX + left + width - 15 + 5, deltaY + top + 6 + 6);
            }
            // The label is the focused option's, which setProperty, reset and the popup navigation
            // keep pointing at the selection.
            String label = "";
            if (length > 0) {
                label = ((OptionElement)elements[focusedIndex]).label;
            }
            // When hovered, the label area is filled black (the current colour) and the label is
            // drawn in white.
            if (hovered) {
                g.fillRect(deltaX + left + 3, deltaY + top + 3,
                    width - 15 - 6, height - 3 - 3);
                g.setColor(0xffffff);
            }
            font.drawString(g, label, deltaX + left + 3, deltaY + top + 3);
        } else {
            g.drawRect(deltaX + left + 1, deltaY + top + 1, width - 3, height - 3);
            int count = length;
            for (int index = topIndex;
                    (index < count) && (index < topIndex + visibleSize);
                    index++) {
                OptionElement option = (OptionElement)elements[index];
                if (option.selected) {
                    g.setColor(0);
                    g.fillRect(deltaX + left + 2,
                        deltaY + top + ((index - topIndex) *
                        (font.getHeight() + 2)) + 2, width - 4,
                        font.getHeight() + 2);
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0);
                }
                font.drawString(g, option.label, deltaX + left + 2,
                    deltaY + top + ((index - topIndex) *
                    (font.getHeight() + 2)) + 2);
                // The focus outline is drawn only while the control is hovered.
                if (hovered && (index == focusedIndex)) {
                    if (option.selected) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0);
                    }
                    g.drawRect(deltaX + left + 2,
                        deltaY + top + ((index - topIndex) *
                        (font.getHeight() + 2)) + 2, width - 5,
                        font.getHeight() + 2 - 1);
                }
            }
            if (scrollBar != null) {
                scrollBar.paint(g, left + deltaX, top + deltaY);
            }
        }
    }

    /**
     * Restores each option's default selection by setting flags directly, so onchange does not
     * run. Single-row mode focuses the last default-selected option and leaves focus unchanged if
     * there is none. Multi-row mode returns focus and scrolling to the top.
     */
    public final void reset() {
        for (int i = 0; i < length; i++) {
            OptionElement option = (OptionElement)elements[i];
            option.selected = option.defaultSelected;
        }
        if (visibleSize == 1) {
            for (int i = length - 1; i >= 0; i--) {
                OptionElement option = (OptionElement)elements[i];
                if (option.selected) {
                    focusedIndex = i;
                    break;
                }
            }
        } else {
            focusedIndex = 0;
            topIndex = 0;
        }
        if (scrollBar != null) {
            scrollBar.setPosition(0);
        }
    }
}
