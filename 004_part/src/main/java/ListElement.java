/**
 * Represents an ordered or unordered list.
 * Contains ListItemNode children.
 */
public final class ListElement extends HtmlElement {
    /** Nesting level for nested lists (0 = top-level). */
    private int nestingLevel;
    private int indent;

    public ListElement() {
        this(0);
    }

    /**
     * The document is null, so property writes never request a redraw and appended children are
     * not registered with a document.
     */
    private ListElement(int level) {
        super(null);
        this.nestingLevel = 0;
        this.indent = 10;
    }

    /**
     * Anything other than a nested list or a list item is dropped without error.
     */
    public final void appendChild(DomNode child) {
        if (child instanceof ListElement || child instanceof ListItemNode) {
            super.appendChild(child);
        }
    }

    public final void render(ContainerElement container) {
        // Determine if list items should have markers (bullets or numbers)
        boolean showMarkers = !"none".equals(this.getProperty("list-style-type").toString());

        // Process child ListItemNodes - assign markers and handle nested lists
        int childCount = this.count();
        // Levels and markers are set before super.render, so a nested list knows its depth before
        // it renders. Each item gets the list's level as its marker, or -1 when list-style-type is
        // none.
        for (int i = 0; i < childCount; ++i) {
            HtmlElement child = (HtmlElement)this.getElement(i);
            if (child instanceof ListElement) {
                // Increase nesting level for nested lists
                ((ListElement) child).nestingLevel = this.nestingLevel + 1;
            } else if (child instanceof ListItemNode) {
                // Assign marker or hide it
                if (showMarkers) {
                    ((ListItemNode) child).marker = this.nestingLevel;
                } else {
                    ((ListItemNode) child).marker = -1; // no marker
                }
            }
        }

        // Calculate indentation from padding/padding-left property
        Value paddingProp;
        // padding takes precedence over padding-left. With neither set, the previous indent stays,
        // which starts at 10.
        if ((paddingProp = this.getProperty("padding")) == ScriptValue.UNDEFINED) {
            paddingProp = this.getProperty("padding-left");
        }

        if (paddingProp != ScriptValue.UNDEFINED) {
            this.indent = WebUtil.parseDimension(paddingProp.toString(), 0);
        }

        // Render list as block element with proper indentation
        if (container != null && !container.isLineEmpty()) {
            container.flushLine(0);
        }

        // Save current line start and indent it
        int savedLineStart = container.getLineStartX();
        // Children render with the line start moved right by the indent, for example from 0 to 20
        // for padding 20. The old start is restored afterwards.
        container.resetLineStart(savedLineStart + this.indent);

        // Render all children (ListItemNodes and nested ListElements)
        super.render(container);

        // Restore line start
        container.resetLineStart(savedLineStart);

        // Ensure list ends on new line
        if (container != null && !container.isLineEmpty()) {
            container.flushLine(0);
        }
    }

    /**
     * Moving the list shifts every child by the same amount.
     */
    public final void moveLeft(int amount) {
        this.left += amount;
        int childCount = this.count();

        for (int i = 0; i < childCount; ++i) {
            HtmlElement child = (HtmlElement)this.getElement(i);
            child.moveLeft(amount);
        }

    }

    public final void moveTop(int amount) {
        this.top += amount;
        int childCount = this.count();

        for (int i = 0; i < childCount; ++i) {
            HtmlElement child = (HtmlElement)this.getElement(i);
            child.moveTop(amount);
        }

    }

    /**
     * Children are laid out against the same parent origin as the list, not against the list's own
     * position.
     */
    public final void layout(int parentLeft, int parentTop) {
        super.layout(parentLeft, parentTop);
        int childCount = this.count();

        for (int i = 0; i < childCount; ++i) {
            HtmlElement child = (HtmlElement)this.getElement(i);
            child.layout(parentLeft, parentTop);
        }

    }
}
