/*
 * Represents a link element whose box is the union of its children's boxes, and which passes
 * movement, layout, hover and rendering on to those children. The key, pointer and mouse handlers
 * first offer each event to the superclass and call followLink only when it declines. followLink
 * in turn gives the superclass click handling the first chance before it resolves and queues the
 * href. During render the link's style is applied to the container, each child renders under it,
 * and popStyle is called at the end.
 */
import java.util.Vector;

public final class Anchor extends HtmlElement {
    private static ScriptValue TAG = new ScriptValue("a");

    public Anchor(BrowserWindow window) {
        super(window);
        setProperty("nodeName", TAG);
        // Bounds start at -1 until relayout computes them from the children.
        this.left = -1;
        this.top = -1;
        this.width = -1;
        this.height = -1;
    }

    /**
     * Shifts this box and every child by dx, so a moved link keeps its children aligned with it;
     * moveTop does the same vertically with dy.
     */
    public final void moveLeft(int dx) {
        this.left += dx;
        int count = count();

        for(int index = 0; index < count; ++index) {
            HtmlElement child;
            (child = (HtmlElement)getElement(index)).moveLeft(dx);
        }

    }

    public final void moveTop(int dy) {
        this.top += dy;
        int count = count();

        for(int index = 0; index < count; ++index) {
            HtmlElement child;
            (child = (HtmlElement)getElement(index)).moveTop(dy);
        }

    }

    /**
     * Children are laid out with the same available size the link received, not with the link's
     * own width.
     */
    public final void layout(int availWidth, int availHeight) {
        super.layout(availWidth, availHeight);
        int count = count();

        for(int index = 0; index < count; ++index) {
            HtmlElement child;
            (child = (HtmlElement)getElement(index)).layout(availWidth, availHeight);
        }

    }

    public final void setProperty(String name, Value value) {
        // An onclick value whose type name is not "function" removes any existing handler instead
        // of being stored, so only callable handlers are kept.
        if ("onclick".equals(name) && value.typeName() != "function") {
            super.removeProperty(name);
        } else {
            super.setProperty(name, value);
        }

    }

    public final boolean isReplaced() {
        // A link counts as replaced only when it has an href property.
        return this.getProperty("href") != ScriptValue.UNDEFINED;
    }

    /**
     * Builds a flat list in child order, where each TextBlock child is replaced by its lines and
     * every other child is added as it is.
     */
    public final Vector getFlatChildren() {
        Vector result = new Vector();
        int count = count();

        for(int i = 0; i < count; ++i) {
            HtmlElement child;
            if ((child = (HtmlElement)getElement(i)) instanceof TextBlock) {
                Vector nested = ((TextBlock)child).getLines();
                int size = nested.size();

                for (int j = 0; j < size; ++j) {
                    result.addElement(nested.elementAt(j));
                }
            } else {
                result.addElement(child);
            }
        }

        return result;
    }

    /**
     * Children get the hover state first. The alt text of the first image child whose alt is
     * neither undefined nor null is shown as a toast while hovered, and cleared with a null text
     * when hover ends. The link's own state is set last.
     */
    public final void setHovered(boolean hovered) {
        String altText = null;
        HtmlElement firstImage = null;
        int count = count();

        for(int i = 0; i < count; ++i) {
            HtmlElement child;
            (child = (HtmlElement)getElement(i)).setHovered(hovered);
            Value alt;
            if (firstImage == null && child instanceof ImageElement && (alt = ((ImageElement)child).getProperty("alt")) != ScriptValue.UNDEFINED && alt != ScriptValue.NULL) {
                altText = alt.toString();
                firstImage = child;
            }
        }

        if (firstImage != null) {
            if (hovered) {
                BrowserCanvas.getInstance().showToast(altText, firstImage);
            } else {
                BrowserCanvas.getInstance().showToast((String)null, firstImage);
            }
        }

        super.setHovered(hovered);
    }

    public final boolean keyRelease(int x, int keyCode) {
        boolean handled = false;
        // Follows the link on key code 5 only when the superclass did not consume the release.
        if (!(handled = super.keyRelease(x, keyCode)) && keyCode == 5) {
            this.followLink();
            handled = true;
        }

        return handled;
    }

    public final boolean dispatchPointer(int x, int y) {
        boolean handled = false;
        // Here the second coordinate is compared with 5 before the link is followed, and only when
        // the superclass returned false.
        if (!(handled = super.dispatchPointer(x, y)) && y == 5) {
            this.followLink();
            handled = true;
        }

        return handled;
    }

    public final boolean mouseUp(int x, int y) {
        // Returns true only when this method followed the link itself; when the superclass handled
        // the release it returns false.
        if (!super.mouseUp(x, y)) {
            this.followLink();
            return true;
        } else {
            return false;
        }
    }

    /** A soft-key link is skipped while it carries a true "disabled" attribute. */
    public final boolean isDisabled() {
        return this.getProperty("disabled").toBool();
    }

    public final void followLink() {
        // Only when the superclass click handling returns false is the href resolved against the
        // owning document, if there is one, and handed to the application's command queue.
        if (!super.handleClick()) {
            String url = this.getProperty("href").toString();
            if (document != null) {
                url = document.resolveUrl(url);
            }

            AppController.instance.queueCommand(url);
        }

    }

    public final void relayout() {
        super.relayout();
        int minTop = 0;
        int right = 0;
        int bottom = 0;
        int minLeft = 0;
        int count;
        // With no children, or only line breaks, all four values stay 0 and the link gets an empty
        // box at the origin.
        if ((count = this.count()) > 0) {
            int k = 0;

            // bounds start at the first child that is not a line break
            while(k < count) {
                HtmlElement child;
                if (!((child = (HtmlElement)this.getElement(k)) instanceof LineBreakNode)) {
                    minLeft = child.left;
                    minTop = child.top;
                    right = child.left + child.width;
                    bottom = child.top + child.height;
                    break;
                }

                ++k;
            }

            // Widens the box to cover each remaining child that is not a line break. Example:
            // children at (10,5) sized 20x8 and at (0,13) sized 40x8 give left 0, top 5, right 40
            // and bottom 21, so width 40 and height 16.
            for(; k < count; ++k) {
                HtmlElement child;
                if (!((child = (HtmlElement)this.getElement(k)) instanceof LineBreakNode)) {
                    if (child.left < minLeft) {
                        minLeft = child.left;
                    }

                    if (child.left + child.width > right) {
                        right = child.left + child.width;
                    }

                    if (child.top < minTop) {
                        minTop = child.top;
                    }

                    if (child.top + child.height > bottom) {
                        bottom = child.top + child.height;
                    }
                }
            }
        }

        this.left = minLeft;
        this.top = minTop;
        this.width = right - minLeft;
        this.height = bottom - minTop;
    }

    public final void render(ContainerElement container) {
        this.applyStyle(container);
        Value value;
        // Underline is added when text-decoration is unset or equal to underline, so any other
        // value, such as none, leaves it off.
        if ((value = this.getProperty("text-decoration")) == ScriptValue.UNDEFINED || "underline".equals(value.toString())) {
            container.addFontStyle(4);
        }

        if (this.getProperty("color") == ScriptValue.UNDEFINED) {
            container.setFontSize(255);
        }

        int bgColor = -1;
        Value bgValue;
        // bgcolor takes precedence; otherwise the first defined of background, backgroundColor and
        // background-color is used. Each is parsed with -1 as the fallback, the same value used
        // when no background is set.
        if ((bgValue = this.getProperty("bgcolor")) != ScriptValue.UNDEFINED) {
            bgColor = WebUtil.parseColor(bgValue.toString(), -1);
        } else {
            if ((bgValue = this.getProperty("background")) == ScriptValue.UNDEFINED
                    && (bgValue = this.getProperty("backgroundColor")) == ScriptValue.UNDEFINED) {
                bgValue = this.getProperty("background-color");
            }
            if (bgValue != ScriptValue.UNDEFINED) {
                bgColor = WebUtil.parseColor(bgValue.toString(), -1);
            }
        }

        int count = this.count();

        for(int i = 0; i < count; ++i) {
            HtmlElement child = (HtmlElement)this.getElement(i);
            Value hover;
            // Each child receives the link's :hover property when one is defined, and TextBlock
            // children take the link's background colour before they render.
            if ((hover = super.getProperty(":hover")) != ScriptValue.UNDEFINED)
                child.setProperty(":hover", hover);
            if (child instanceof TextBlock) {
                ((TextBlock)child).setBackgroundColor(bgColor);
            }
            child.render(container);
        }

        // popStyle is paired with the applyStyle call at the top of render.
        container.popStyle();
    }
}
