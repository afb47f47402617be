public final class TableRow extends HtmlElement {
    private static ScriptValue nodeNameValue;
    
    static {
        nodeNameValue = new ScriptValue("tr");
    }
    
    public TableRow() {
        super(null);
        
        setProperty("nodeName", nodeNameValue);
    }
    
    public final void appendChild(final DomNode child) {
        // Only TableCell children are kept. Anything else is dropped without error.
        if (child instanceof TableCell) super.appendChild(child);
    }
    
    public final void moveLeft(final int newLeft) {
        super.moveLeft(newLeft);
        
        // Need to adjust children too
        final int n = childCount();

        // Each cell gets the same new left as the row.
        for (int i = 0; i < n; i++) ((HtmlElement) getChild(i)).moveLeft(newLeft);
    }

    public final void moveTop(final int newTop) {
        super.moveTop(newTop);
        
        // Need to adjust children too
        final int n = childCount();
        for (int i = 0; i < n; i++) ((HtmlElement) getChild(i)).moveTop(newTop);
    }
    
    public final void layout(int width, int height) {
        super.layout(width, height);
        int n = this.childCount();
        
        for (int i = 0; i < n; i++) {
            HtmlElement child = (HtmlElement) this.getChild(i);
            // Every cell is laid out with the row's full width and height.
            child.layout(width, height);
        }
    }
}
