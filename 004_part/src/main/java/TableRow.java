/**
 * Table row element ("tr") that accepts only TableCell children and silently drops anything else
 * appended to it. Moving the row moves every cell to the same left or top, and laying it out
 * passes the row's own width and height to each cell after laying out the row itself.
 */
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
        if (child instanceof TableCell) super.appendChild(child);
    }
    
    public final void moveLeft(final int newLeft) {
        super.moveLeft(newLeft);
        
        // Need to adjust children too
        final int n = count();

        for (int i = 0; i < n; i++) ((HtmlElement) getElement(i)).moveLeft(newLeft);
    }

    public final void moveTop(final int newTop) {
        super.moveTop(newTop);
        
        // Need to adjust children too
        final int n = count();
        for (int i = 0; i < n; i++) ((HtmlElement) getElement(i)).moveTop(newTop);
    }
    
    public final void layout(int width, int height) {
        super.layout(width, height);
        int n = this.count();
        
        for (int i = 0; i < n; i++) {
            HtmlElement child = (HtmlElement) this.getElement(i);
            child.layout(width, height);
        }
    }
}
