/**
 * Inline HTML element whose geometry and hover state follow its children: moves, layout and hover
 * are forwarded to each child, and relayout shrinks the box to the children's bounds, keeping
 * super.relayout's box when there are none. render maps align or text-align onto the parent's
 * alignment (1 center, 2 right, 0 left) unless the node is font. It takes a background from
 * bgcolor, background, backgroundColor or background-color for text children. Children render
 * between applyStyle and popStyle, inheriting a :hover property, with replaced ones registered. A
 * line is flushed after p or center, then the alignment is restored.
 */
public final class SpanElement extends HtmlElement {

private static ScriptValue SPAN_NAME = new ScriptValue("span");

public SpanElement(BrowserWindow browser) {
    super( browser );

	setProperty( "nodeName", SPAN_NAME );
}

public SpanElement(BrowserWindow browser, String nodeName) {
    super( browser );

	setProperty( "nodeName", new ScriptValue( nodeName ) );
}

static {
	new ScriptValue( "left" );
	new ScriptValue( "right" );
	new ScriptValue( "center" );
	new ScriptValue( "top" );
	new ScriptValue( "bottom" );
}

public final void moveLeft(int amount) {
	this.left += amount;

	final int size = count();
	for (int i = 0; i < size; i++) {
		HtmlElement child = (HtmlElement) getElement( i );
		child.moveLeft( amount );
	}
}

public final void moveTop(int amount) {
	top += amount;

	final int size = count();
	for (int i = 0; i < size; i++) {
		HtmlElement child = (HtmlElement) getElement( i );
		child.moveTop( amount );
	}
}

public final void layout(int itemWidth, int itemHeight) {
	super.layout( itemWidth, itemHeight );

	final int size = count();
	for (int i = 0; i < size; i++) {
		HtmlElement child = (HtmlElement) getElement( i );
		child.layout( itemWidth, itemHeight );
	}
}

public final void setHovered(boolean isHovered) {
	final int size = count();
	for (int i = 0; i < size; i++) {
		HtmlElement child = (HtmlElement) getElement( i );
		child.setHovered( isHovered );
	}
	super.setHovered( isHovered );
}

public final void render(ContainerElement parent) {
	final int align = parent.getTextAlign();
	if (!"font".equals(getProperty("nodeName").toString())) {
		Value attrValue;
		if (( attrValue = getProperty( "align" )) == ScriptValue.UNDEFINED) {
			attrValue = getProperty( "text-align" );
		}

		// 1 = center, 2 = right, 0 = left
		if ("center".equals( attrValue.toString() )) {
			parent.setTextAlign( 1 );
		} else if ("right".equals( attrValue.toString() )) {
			parent.setTextAlign( 2 );
		} else if ("left".equals( attrValue.toString() )) {
			parent.setTextAlign( 0 );
		}
	}

	int bgcolor = -1;
	Value attrValue;
	if (( attrValue = getProperty( "bgcolor" )) != ScriptValue.UNDEFINED) {
		bgcolor = WebUtil.parseColor( attrValue.toString(), -1 );
	} else {
		if (((attrValue = getProperty("background")) == ScriptValue.UNDEFINED
			&& (attrValue = getProperty("backgroundColor")) == ScriptValue.UNDEFINED
			&& (attrValue = getProperty("background-color")) == ScriptValue.UNDEFINED) == false) {

			bgcolor = WebUtil.parseColor(attrValue.toString(), -1);
		}
	}

	applyStyle( parent );

	final int size = count();
	for (int i = 0; i < size; i++) {
		final HtmlElement child = (HtmlElement) getElement( i );
		if (child.isReplaced()) {
			parent.registerChild( child );
		}

		if (( attrValue = super.getProperty( ":hover" )) != ScriptValue.UNDEFINED) {
			child.setProperty( ":hover", attrValue );
		}

		if (child instanceof TextBlock) {
			((TextBlock) child).setBackgroundColor( bgcolor );
		}
		child.render( parent );
	}

	parent.popStyle();

	final String nodeName = getProperty("nodeName").toString();
	if ("p".equals(nodeName) || "center".equals(nodeName)) {
		parent.flushLine( 4 );
	}
	parent.setTextAlign( align );
}

public final void relayout() {
	super.relayout();

	int minLeft = Integer.MAX_VALUE;
	int maxRight = 0;
	int minTop = Integer.MAX_VALUE;
	int maxBottom = 0;

	final int size = count();
	for (int i = 0; i < size; i++) {
		final HtmlElement child = (HtmlElement) getElement( i );
		if (child.left < minLeft) {
			minLeft = child.left;
		}
		if (child.left + child.width > maxRight) {
			maxRight = child.left + child.width;
		}
		if (child.top < minTop) {
			minTop = child.top;
		}
		if (child.top + child.height > maxBottom) {
			maxBottom = child.top + child.height;
		}
	}

	if (size == 0) {
		return;
	}
	this.left = minLeft;
	this.top = minTop;
	this.width = maxRight - minLeft;
	this.height = maxBottom - minTop;
}

}
