/**
 * Table cell element ("td") that caches its width attribute, parsed with a default of -100, and
 * exposes it as the read-only "preferredWidth" property. Setting colspan or rowspan invalidates
 * the enclosing TableLayout found two levels up, if the cell is attached. The move methods only
 * defer to the parent class.
 */
public final class TableCell extends ContainerElement {
    private static ScriptValue nodeNameValue;
    
    private int widthValue;
    
    static {
        nodeNameValue = new ScriptValue("td");
    }
    
    public TableCell(BrowserWindow browser) {
        super(browser);
        
        setProperty("nodeName", nodeNameValue);
    }
    
    public final void moveLeft(int newLeft) {
        super.moveLeft(newLeft);
    }

    public final void moveTop(int newTop) {
        super.moveTop(newTop);
    }

    public final void setProperty(String name, Value value) {
        super.setProperty(name, value);
        if ("width".equals(name)) {
            String wStr = value.toString();
            widthValue = WebUtil.parseDimension(wStr, -100);
        } else if ("colspan".equals(name) || "rowspan".equals(name)) {
            if (parent != null) {
                DomNode p = parent;
                if (p.parent != null && p.parent instanceof TableLayout) ((TableLayout) p.parent).invalidate(true);
            }
        }
    }

    public final Value getProperty(String name) {
        if ("preferredWidth".equals(name)) {
            return new ScriptValue(widthValue);
        }
        return super.getProperty(name);
    }
}
