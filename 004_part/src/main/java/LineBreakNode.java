/** A line break. */
public final class LineBreakNode extends HtmlElement {
	/** the name of the break node. */
	private static ScriptValue BR_NAME = new ScriptValue("br");

	/** Constructs the node. */
	public LineBreakNode() {
		super(null);
		setProperty("nodeName", BR_NAME);
	}

	/**
	 * Renders the node.
	 * 
	 * @param layout the container to render in
	 */
	public final void render(final ContainerElement layout) {
		left = layout.getAbsoluteX();
		top = layout.getAbsoluteY();
		// A break has a fixed height of 8, which is also handed to flushLine.
		height = 8;
		layout.flushLine(height);
	}
}
