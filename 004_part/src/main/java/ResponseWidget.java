/*
 * Script-visible response object whose named methods either buffer markup text, which flush feeds
 * to the host parser's tokenizer, or build elements, decode CSS rules from a packed char string
 * and look elements up by id. Every branch reads at most the first entry of the calling context's
 * "arguments" property. Writing and building calls set the public modified flag, which nothing in
 * this class clears. A known method that throws is logged and then, like an unknown name, ends in
 * a ValueException.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class ResponseWidget extends ScriptValue {

private HtmlParser host;
private StringBuffer output;
public boolean modified;

/**
 * Leaves host null, so calls that reach the parser (flush with pending text, appendElements,
 * setCSS, addChild, createElement, getElementById) need the parser constructor.
 */
public ResponseWidget() {
	super();
	this.typeName = "object";
	this.stringValue = "object:response";
	this.output = new StringBuffer();
}

public ResponseWidget(HtmlParser parser) {
	super();
	this.typeName = "object";
	this.stringValue = "object:response";
	this.host = parser;
	this.output = new StringBuffer();
}

public final String toString() {
	return output.toString();
}

public final Value callNamed(BytecodeInterpreter bci, String methodName,
		Value context) throws ValueException {

	// The context must be a ScriptValue holding an "arguments" property, or the cast throws before
	// the try block.
	final ScriptValue args =
		((ScriptValue)((ScriptValue)context).getProperty("arguments"));
	try {
		if ("write".equals(methodName)) {
			this.modified = true;
			this.output.append(args.getElement(0).toString());
			return ScriptValue.UNDEFINED;

		} else if ("writeln".equals(methodName)) {
			this.modified = true;
			this.output.append(args.getElement(0).toString());
			this.output.append('\n');
			return ScriptValue.UNDEFINED;

		} else if ("reset".equals(methodName)) {
			// Discards pending text without parsing it and leaves modified as it was.
			this.output.setLength(0);
			return ScriptValue.UNDEFINED;

		} else if ("clearElements".equals(methodName)) {
			return ScriptValue.UNDEFINED;

		} else if ("flush".equals(methodName)) {
			this.flush();
			return ScriptValue.UNDEFINED;

		} else if ("render".equals(methodName)) {
			// Only queues a command string on the app controller; nothing is parsed here.
			AppController.instance.queueCommand( "browser:render" );
			return ScriptValue.UNDEFINED;

		} else if ("appendElements".equals(methodName)) {
			// Pending written text is parsed first, so it lands before the appended elements.
			this.flush();
			this.modified = true;

			final String bytecodes = args.getElement(0).toString();
			final Value elements =
				host.parseBinaryDocument(bytecodes.toCharArray());

			// A null parse result is mapped to the script NULL value.
			return (elements != null ? elements : ScriptValue.NULL);

		} else if ("setCSS".equals(methodName)) {
			this.modified = true;

			final String bytecodes = args.getElement(0).toString();
			// Each char is one 16-bit unit: a rule count, then per rule a conditional count with
			// length-prefixed names, then a property count with length-prefixed names and values.
			// Chars [1, 1, 1, 'p', 0] give one rule with conditional "p" and no properties; a
			// too-short string overruns the array and takes the logged-exception path.
			char[] bytes = bytecodes.toCharArray();

			CssParser css = host.styleSheet;
			int offset = 0;

			//number of selectors
			final int length = (bytes[offset++] & 0xffff);
			ElementData data;
			for (int i = 0; i < length; i++) {
				data = new ElementData();
				data.children = new Vector();
				data.attributes = new Hashtable();

				//number of conditionals
				for (int j = 0, k = (bytes[offset++] & 0xffff); j < k; ++j) {
					//length and name of conditional
					int len = (bytes[offset++] & 0xffff);
					// Conditionals go into the children vector and properties into the attributes
					// table before the rule joins the host stylesheet.
					data.children.addElement(
							new String(bytes, offset, len));
					offset += len;
				}

				//number of properties
				for (int j = 0, k = (bytes[offset++] & 0xffff); j < k; ++j) {
					//length and name of property
					int len = (bytes[offset++] & 0xffff);
					final String keyName = new String(bytes, offset, len);
					offset += len;

					//length and value of property
					len = (bytes[offset++] & 0xffff);
					data.attributes.put(keyName,
							new String(bytes, offset, len));

					offset += len;
				}
				css.rules.addElement(data);
			}
			return ScriptValue.UNDEFINED;

		} else if ("addChild".equals(methodName)) {
			this.modified = true;

			final Value element = args.getElement(0);
			// addChild and addChildRaw act the same here: an HtmlElement argument gets host styles
			// applied, and other values are ignored.
			if (element instanceof HtmlElement) {
				host.applyStyles((HtmlElement) element);
			}

			return ScriptValue.UNDEFINED;

		} else if ("addChildRaw".equals(methodName)) {
			this.modified = true;

			final Value element = args.getElement(0);
			if (element instanceof HtmlElement) {
				host.applyStyles((HtmlElement) element);
			}

			return ScriptValue.UNDEFINED;

		} else if ("createElement".equals(methodName)) {
			this.modified = true;

			final String nodeName = args.getElement(0).toString();
			// Only div, option, img, span, a and br are built; any other name returns NULL but
			// still sets modified.
			if ("div".equals(nodeName)) {
				return new ContainerElement(host.pageHandler);

			} else if ("option".equals(nodeName)) {
				return new OptionElement();

			} else if ("img".equals(nodeName)) {
				return new ImageElement(host.pageHandler, true);

			} else if ("span".equals(nodeName)) {
				return new SpanElement(host.pageHandler);

			} else if ("a".equals(nodeName)) {
				return new Anchor(host.pageHandler);

			} else if ("br".equals(nodeName)) {
				return new LineBreakNode();
			}

			return ScriptValue.NULL;

		} else if ("createTextNode".equals(methodName)) {
			this.modified = true;

			final TextBlock block = new TextBlock();
			block.setProperty("text", args.getElement(0));

			return block;

		} else if ("getElementById".equals(methodName)) {
			final Value id = args.getElement(0);

			Value element = host.pageHandler.findById(id.toString());
			// Both a Java null and the script NULL from findById come back as NULL.
			if (element != null && element != ScriptValue.NULL) {
				return element;
			}
			return ScriptValue.NULL;
		}
	} catch (Exception ex) {
		// Logging does not return, so control falls through to the ValueException below.
		DebugLog.logException(new StringBuffer(
			"widget.response warning:").append(ex).toString(), ex);
	}

	throw new ValueException(
			new StringBuffer("Invalid method for widget.response: ")
			.append(methodName).toString());
}

/**
 * An empty buffer skips the parser; otherwise the text is tokenized and processed, then the buffer
 * is emptied.
 */
public final void flush() {
	if (this.output.length() > 0) {
		this.host.tokenizer.setInput(this.output);
		this.host.processTokens();

		this.output.setLength(0);
	}
}

}
