import javax.microedition.lcdui.Graphics;

/** Implementation of the list item element. */
public final class ListItemNode extends HtmlElement {
	/** the marker of the item. <br>
	 * Negative values draw no marker. */
	int marker;
	/** the color of the marker. */
	private int color;

	/** Constructs the object. */
	public ListItemNode() {
		super(null);
	}

	/**
	 * Renders the list item.
	 * 
	 * @param layout the containing element (list)
	 */
	public final void render(final ContainerElement layout) {
		ContainerElement parent = layout;
		// Flushing a non-empty line first makes the item start on a fresh line.
		if ((parent != null) && (!parent.isLineEmpty())) {
			parent.flushLine(0);
		}
		left = layout.getAbsoluteX();
		top = layout.getAbsoluteY();
		// The colour is taken before applyStyle, so the marker uses the enclosing list's style.
		color = layout.getStyle().getStyle();
		applyStyle(layout);
		int count = count();

		for (int i = 0; i < count; ++i) {
			HtmlElement e = (HtmlElement) getElement(i);
			e.render(layout);

			if (layout != null) {
				layout.registerChild(e);
			}
		}
		parent = layout;
		// Pairs with applyStyle above, so later siblings do not inherit the item's style.
		layout.popStyle();

		// The item ends its own line, so following content starts below it.
		if ((parent != null) && (!parent.isLineEmpty())) {
			parent.flushLine(0);
		}
	}

	/**
	 * Paints the contents.
	 * 
	 * @param g the graphics context
	 * @param scrollingX the x value to adjust the display contents
	 * @param scrollingY the y value to adjust the display contents
	 */
	public final void paint2(final Graphics g, final int scrollingX,
	                         final int scrollingY) {
		g.setColor(color);
		if (marker >= 0) {
			// Markers cycle every four: filled square, filled circle, outlined square, outlined
			// circle. E.g. marker 5 gives a filled circle.
			switch (marker % 4) {
				case 0:
					// The 3x3 marker sits 7 pixels left of the item's text and 2 pixels below its
					// top.
					g.fillRect(left + scrollingX - 5 - 2, top + scrollingY + 2, 3, 3);
					break;
				case 1:
					g.fillArc(left + scrollingX - 5 - 2, top + scrollingY + 2, 3, 3, 0,
					          360);
					break;
				case 2:
					g.drawRect(left + scrollingX - 5 - 2, top + scrollingY + 2, 3, 3);
					break;
				case 3:
					g.drawArc(left + scrollingX - 5 - 2, top + scrollingY + 2, 3, 3, 0,
					          360);
					break;
			}
		}
		super.paint2(g, scrollingX, scrollingY);
	}

	/**
	 * Adjusts the layout in x coordinate.
	 * 
	 * @param dx the adjustment in x
	 */
	public final void moveLeft(final int dx) {
		// Children are shifted with the item so they stay aligned under the marker.
		left +=
			dx;
		int count =
			count();
		for (int i = 0; i < count; ++i) {
			HtmlElement e =
				(HtmlElement) getElement(i);
			e.moveLeft(dx);
		}
	}

	/**
	 * Adjusts the layout in y coordinate.
	 * 
	 * @param dy the adjustment in y
	 */
	public final void moveTop(final int dy) {
		top += dy;
		int count = count();
		for (int i = 0; i < count; ++i) {
			HtmlElement e =
				(HtmlElement) getElement(i);
			e.moveTop(dy);
		}
	}

	/**
	 * Adjusts the layout in x and y coordinates.
	 * 
	 * @param dx the adjustment in x
	 * @param dy the adjustment in y
	 */
	public final void layout(final int dx, final int dy) {
		super.layout(dx, dy);
		int count = count();
		for (int i = 0; i < count; ++i) {
			HtmlElement e =
				(HtmlElement) getElement(i);
			e.layout(dx, dy);
		}
	}
}
