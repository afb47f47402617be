/*
 * Builds a DOM tree from byte input by running an HtmlTokenizer over its text and turning each
 * token into a DomNode. parse resets the shared attribute table and the stack of open elements,
 * then gathers each token's attributes and dispatches on its type. Opening tags attach a new
 * element under the innermost open element, or under the document root, and push it. Closing tags
 * must match the top of the stack, which they pop. Text, CDATA and comments become leaf nodes
 * under the innermost open element.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class XmlDomBuilder {
	private Hashtable attributes = new Hashtable();
	private DomNode document;
	private Vector openElements = new Vector();

	public final DomNode parse(final ByteDataInput data) {
		// Both are reset so one builder can parse several inputs in turn without state from an
		// earlier call leaking in.
		attributes.clear();
		openElements.removeAllElements();
		document = new DomNode();
		document.withNodeName("#document");
		HtmlTokenizer lexer = new HtmlTokenizer();
		try {
			// Decodes as UTF-8 first; if that throws, it falls back to the platform's default
			// charset.
			lexer.setInput(new String(data.data, "UTF-8"));
		} catch (Exception e) {
			try {
				lexer.setInput(new String(data.data));
			} catch (Exception ex) {}
		}
		while (lexer.next() != -1) {
			// Attributes are gathered for every token, but only openElement reads them; a repeated
			// name keeps its last value.
			attributes.clear();
			while (lexer.nextAttribute()) {
				attributes.put(lexer.getAttributeName(), lexer.getAttributeValue());
			}
			switch (lexer.getTokenType()) {
				case 1: // opening tag
					openElement(lexer);
					continue;
				case 2: // closing tag
					final String name = lexer.getText();
					int size;
					if ((size = openElements.size()) > 0) {
						// A closing tag must name the innermost open element, so <a><b></a> fails
						// because b is on top.
						if (!name.equals(((DomNode)openElements.elementAt(size - 1)).getProperty("nodeName").toString())) {
							throw sneakyThrow(new Exception("Unmatched tag " + name));
						}
						openElements.removeElementAt(size - 1);
					} else {
						throw sneakyThrow(new Exception("Unclosed tag " + name));
					}
					continue;
				case 0: // text
					appendText(lexer.getText());
					continue;
				case 4: // comment
					appendComment(lexer.getText());
					continue;
				case 3: // CDATA section
					appendCData(lexer.getText());
					continue;
			}
		}
		return document;
	}

	private void openElement(final HtmlTokenizer lexer) {
		final String name = lexer.getText();
		final DomNode element = new DomNode();
		element.withNodeName(name);
		final int size = openElements.size();
		// Hashtable enumeration order is unspecified, so attributes are set in no fixed order.
		for (Enumeration _enum = attributes.keys(); _enum.hasMoreElements();) {
			final String key = (String)_enum.nextElement();
			final String value = (String)attributes.get(key);
			element.setProperty(key, new ScriptValue(value));
		}
		if (size > 0) {
			final DomNode parent = (DomNode)openElements.elementAt(size - 1);
			element.setProperty("parent", parent);
			parent.appendChild(element);
		} else {
			element.setProperty("parent", document);
			document.appendChild(element);
		}
		openElements.addElement(element);
	}

	private void appendText(final String text) {
		final DomNode textNode = new DomNode();
		textNode.withNodeName("#text");
		textNode.setProperty("nodeValue", new ScriptValue(text));
		final int size = openElements.size();
		// Text outside any open element is dropped, while a top-level comment is kept on the
		// document.
		if (size > 0) {
			final DomNode parent = (DomNode)openElements.elementAt(size - 1);
			parent.appendChild(textNode);
		}
	}

	private void appendCData(final String text) {
		final DomNode cdata = new DomNode();
		cdata.withNodeName("#cdata-section");
		cdata.setProperty("nodeValue", new ScriptValue(text));
		final int size = openElements.size();
		if (size > 0) {
			final DomNode parent = (DomNode)openElements.elementAt(size - 1);
			parent.appendChild(cdata);
		}
	}

	private void appendComment(final String text) {
		final DomNode comment = new DomNode();
		comment.withNodeName("#comment");
		comment.setProperty("nodeValue", new ScriptValue(text));
		final int size = openElements.size();
		if (size > 0) {
			final DomNode parent = (DomNode)openElements.elementAt(size - 1);
			parent.appendChild(comment);
		} else {
			document.appendChild(comment);
		}
	}

	// Throws a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is unchecked, so the Throwable passes out unchanged; the declared return type
		// lets callers write throw.
		throw (T)thrown;
	}
}
