/*
 * Builds a DOM tree of HtmlElement nodes from either HTML text or a compact binary encoding of a
 * tree held in a char array. For text, parseResource decodes the bytes, and processTokens walks
 * the tokens, maps each opening tag name to an element type, appends it under currentNode and
 * pushes container elements onto nodeStack, while closing tags unwind the openTags name list and
 * pop the matching nodes. Text tokens go through appendText, which checks the title, option,
 * textarea, SVG text, style and script state fields to decide where the text lands.
 * parseBinaryDocument walks length-prefixed records against the same node stack. initialize must
 * run before either parse, since it creates the style sheet and both stacks and pushes the root
 * element.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * HTML parser.
 *
 * <p>Parses character buffers containing an HTML document into the
 * DOM structure.
 */
public final class HtmlParser {

    /**
     * Receives rules from style blocks and linked style sheets; applyAttributes and applyStyles
     * match its rules against nodeStack for each new element. Replaced by initialize.
     */
    public CssParser styleSheet;
    /**
     * Non-null only between an opening and closing style tag; while set, appendText adds text here
     * instead of building text nodes, and the closing tag parses it and resets it to null.
     */
    private String styleBuffer;
    /**
     * While true, text tokens are written to title and to the handler's title instead of the tree;
     * cleared by the closing title tag.
     */
    private boolean inTitle;
    /**
     * Each text token inside a title replaces the previous value, so only the last one is kept.
     */
    private String title;
    /**
     * While true, appendText discards text that no earlier capture state claims, so script source
     * never becomes a text node.
     */
    private boolean inScript;
    /**
     * Set by an SVG text tag, which is not pushed; its text gathers in svgTextContent and is
     * written to the node's text property when the tag closes.
     */
    private SvgNode svgTextElement;
    private String svgTextContent;
    /**
     * Form that receives input, textarea and select controls; in the text path those tags are
     * skipped when it is null. Cleared by the form's closing tag or end record.
     */
    private FormElement currentForm;
    /**
     * Object element that param tags write properties into; null outside an object, and params are
     * then ignored.
     */
    private NamedElement currentObject;
    /**
     * Select that option tags attach to; in the text path it is set only when the select was
     * created inside a form.
     */
    private SelectElement currentSelect;
    /**
     * Option state lives in fields because in the text path an option's element is only built at
     * its closing tag, from the text seen in between.
     */
    private boolean optionSelected;
    private String optionValue;
    /**
     * Non-null while inside an option in the text path; appendText then appends text here before
     * checking any other capture state.
     */
    private String optionText;
    /**
     * Names of opened tags in opening order, including tags that create no node (meta, link, br,
     * img, input and unknown names), so a closing tag can unwind everything opened after its
     * match.
     */
    private Vector openTags;
    /**
     * Reused for every token: cleared and refilled with the token's attributes before dispatch, so
     * values must be copied out during the same iteration.
     */
    private Hashtable attributes = new Hashtable();
    /**
     * Textarea whose text is being collected into textAreaContent; it is not pushed on the node
     * stack.
     */
    private TextArea currentTextArea;
    private String textAreaContent;
    /**
     * May be null; most uses check for null before registering nodes or passing refresh and cache
     * data.
     */
    public BrowserWindow pageHandler;
    private ContainerElement rootElement;
    /**
     * The top of nodeStack after each pushNode or popNode; new elements and text blocks are
     * appended to it.
     */
    private HtmlElement currentNode;
    /**
     * Open container elements with the root at index 0; popNode never removes that bottom entry.
     */
    private Vector nodeStack;
    private String baseUrl;
    /**
     * Cleared at the start and end of each parse and passed to the cache-control and expires
     * handlers.
     */
    byte[] rawBytes;
    /**
     * Replaced by parseResource for each resource, so tokenizer position does not carry over
     * between calls.
     */
    public HtmlTokenizer tokenizer;
 
    /**
     * Pushes the specified element on the node currency stack.
     */
    private void pushNode(HtmlElement node) {
        // Appends without checking for duplicates; the pushed node becomes the parent for
        // everything appended until the matching pop.
        currentNode = node;
        nodeStack.addElement(node);
    }

    /**
     * Pops the top element of the node currency stack, and returns
     * the newly selected element.
     */
    private HtmlElement popNode() {
        int numNodes = nodeStack.size();
        // With more than one entry, removes the top and selects the one below; with one entry the
        // root stays and is returned again. Example: [root, div] pops to root, and a second pop
        // still yields root, so surplus closing tags leave content attached at the root.
        if (numNodes > 1) {
            currentNode = (HtmlElement)
                nodeStack.elementAt(numNodes - 2);
            nodeStack.removeElementAt(numNodes - 1);
        }
        else {
            currentNode = (HtmlElement)
                nodeStack.elementAt(numNodes - 1);
        }
        return currentNode;
    }

    /**
     * Adds an element to the parent's children, apply any
     * matching style rules to the element, and apply any inline
     * style rules directly to it.
     */
    public final void applyStyles(HtmlElement elem) {
        // Appends before matching rules, so the element is already in the tree when applyRules
        // sees it together with the current stack of open parents.
        currentNode.appendChild(elem);
        styleSheet.applyRules(nodeStack, elem);
        Value style;
        // The missing-property check compares against the UNDEFINED sentinel by identity; inline
        // style is applied after the sheet rules, so its declarations are written last.
        if ((style = elem.getProperty("style")) != ScriptValue.UNDEFINED) {
            styleSheet.applyInlineStyle(style.toString(), elem);
        }
    }

    /**
     * Reinitializes the parser.
     * @param   baseUrl   The base URL for resolving relative links
     * @param   rootNode  The top-level element
     * @param   pageHandler The current top-level BrowserWindow
     */
    public final void initialize(String baseUrl,
        ContainerElement rootNode, BrowserWindow pageHandler) {
        // A fresh tokenizer and style sheet mean rules from a previous page do not carry over.
        tokenizer = new HtmlTokenizer();
        this.baseUrl = baseUrl;
        rawBytes = null;
        rootElement = rootNode;
        this.pageHandler = pageHandler;

        styleSheet = new CssParser();
        openTags = new Vector();
        nodeStack = new Vector();
        inTitle = false;
        title = "";
        inScript = false;
        // The root becomes the bottom of nodeStack and is never popped, so top-level content
        // always has a parent.
        pushNode(rootNode);
    }

    /**
     * Parses the current downloaded resource into the DOM nodes.
     * @param   apdu                The downloaded resource data
     */
    public final void parseResource(ByteDataInput apdu, boolean append) {

        // Nodes are added under whatever node is current; the node stack and open-tag list from
        // earlier calls are kept, so initialize must run first and successive resources continue
        // the same tree.
        rawBytes = null;

        //Try decoding as unicode.
        tokenizer = new HtmlTokenizer();
        try {
            // The String constructor substitutes malformed UTF-8 sequences rather than throwing,
            // so the fallback below runs only if the runtime does not support the UTF-8 charset
            // name.
            tokenizer.setInput(new String(apdu.data, "UTF-8"));
        } catch (Exception ex) {
            try {
                // Falls back to the platform default charset; if that also fails the resource is
                // dropped and no nodes are added.
                tokenizer.setInput(new String(apdu.data));
            } catch (Exception _ex) {
                rawBytes = null;
                return;
            }
        }
        processTokens();
        rawBytes = null;
    }

    /** Process all tokens returned by tokenizer */
    public void processTokens() {
        String tagName;

        // next() returns -1 when the input is exhausted; any other value means a token whose type
        // is read below.
        while (tokenizer.next() != -1) {

            // Attributes are gathered for every token type, including text and closing tags,
            // before the switch.
            attributes.clear();
            while (tokenizer.nextAttribute()) {
                attributes.put(tokenizer.getAttributeName(),
                    tokenizer.getAttributeValue());
            }

            switch (tokenizer.getTokenType()) {

                // text content
                case HtmlTokenizer.TEXT:
                case HtmlTokenizer.CDATA: {
                    appendText(tokenizer.getText());
                    continue;
                }

                // opening tag
                case HtmlTokenizer.TAG_OPEN: {
                    // Every opening tag is recorded, including void and unknown ones; they are
                    // removed only when a matching or enclosing closing tag unwinds past them.
                    openTags.addElement(tokenizer.getText());
                    tagName = tokenizer.getText();

                    // Tag names are compared by identity with literals, so this dispatch relies on
                    // getText() returning interned strings; an equal but separate String would
                    // match no branch and only be recorded in openTags.
                    if ("title" == tagName) {
                        inTitle = true;
                    }
                    else if ("meta" == tagName) {
                        int i;
                        String mimeType = null, content = null;
                        // Only http-equiv meta tags that also carry a content attribute are acted
                        // on; the header name is lower-cased so the match ignores case.
                        if ((mimeType =
                            (String)attributes.get("http-equiv")) != null) {
                            mimeType = mimeType.toLowerCase();
                        }
                        content = (String)attributes.get("content");
                        // handle refresh, cache-control and expires headers
                        if (mimeType != null && content != null) {
                            if ("refresh".equals(mimeType)) {
                                String s, time = null, url = null;
                                // Example: content "5;url=page.html" gives time "5" and url
                                // "page.html", and "5" alone gives only the time. A part after ';'
                                // without '=' leaves url null. A prefix other than "url", ignoring
                                // case and surrounding spaces, keeps the whole remainder, so
                                // "5;u=x" gives url "u=x".
                                if ((i = content.indexOf(';')) > 0) {
                                    time = content.substring(0, i);
                                    s = content.substring(i + 1);
                                    if ((i = s.indexOf('=')) > 0) {
                                        if ("url".equals(s.substring(0, i).trim()
                                            .toLowerCase())) {
                                            url = s.substring(i + 1);
                                        } else {
                                            url = s;
                                        }
                                    }
                                } else {
                                    time = content;
                                }

                                // Integer.parseInt rejects surrounding spaces and fractions, so a
                                // time such as "5 " or "0.5" throws and the refresh is skipped
                                // without any message; a null url is passed through as is.
                                if(pageHandler != null) {
                                    try {
                                        pageHandler.setRefreshInfo(
                                            Integer.parseInt(time), url);
                                    }
                                    catch (Exception ex) {
                                    }
                                }
                            }
                            else if ("cache-control".equals(mimeType)
                                && pageHandler != null) {
                                // The header value is passed unparsed, together with rawBytes.
                                pageHandler.applyCacheControl(content,
                                    this.rawBytes);
                            }
                            else if ("expires".equals(mimeType)
                                && pageHandler != null) {
                                pageHandler.applyExpires(content,
                                    this.rawBytes);
                            }
                        }
                        // Meta tags create no node; the name stays in openTags until unwound.
                        continue;
                    }
                    // Fetch and parse linked style sheets
                    else if ("link" == tagName) {
                        String href = null;
                        // Both type and rel must match exactly and case-sensitively; any other
                        // link is ignored.
                        if("text/css".equals(attributes.get("type")) &&
                            "stylesheet"
                            .equals(attributes.get("rel"))) {

                            href = (String)attributes.get("href");

                            // The first token is used as the scheme (http when null), the second
                            // is appended directly after "://", and the third is used only for
                            // relative hrefs.
                            String[] tokens = WebUtil.parseUrl(baseUrl);
                            String base = "http://";
                            if (tokens[0] != null) {
                                base = tokens[0] + "://";
                            }

                            if (tokens[1] != null) {
                                base = base + tokens[1];
                            }

                            String url;
                            if (href.startsWith("/")) {
                                url = base + href;
                            } else if (href.indexOf(':') > 0) {
                                url = href;
                            } else {
                                if (tokens[2] != null) {
                                    base = base + tokens[2];
                                    if (base.endsWith("/")) {
                                        base = base
                                            .substring(0, base.length() - 1);
                                    }
                                }
                                url = base + "/" + href;
                            }

                            // The fetch blocks parsing until the sheet arrives; the stream is
                            // closed even when parsing fails, and any failure is only logged, so
                            // the page is built without that sheet.
                            try {
                                InputStream stream = ResourceFetcher.
                                    fetchBlocking(url, null, null, false, false,
                                      false);
                                try {
                                    styleSheet.parseReader(new InputStreamReader(
                                        stream),
                                        true);
                                } finally {
                                    stream.close();
                                }
                            }
                            catch (Exception ex) {
                                DebugLog.
                                    logException("Warning: could not fetch " +
                                    url, ex);
                           }
                        }
                        // Link tags create no node whether or not a sheet was fetched.
                        continue;
                    }

                    // Body attributes go onto the root element, which is not pushed; rules are
                    // matched against the stack as it stands.
                    if ("body" == tagName) {
                        applyAttributes(rootElement, attributes);
                    } else if ("font" == tagName) {
                        // Font becomes a span named "font"; size, face and color are set as CSS
                        // properties after the style rules and inline style, so they are written
                        // last.
                        SpanElement fontSpan =
                            new SpanElement(pageHandler, "font");

                        currentNode.appendChild(fontSpan);
                        applyAttributes(fontSpan, attributes);
                        pushNode(fontSpan);
                        String fontSize;
                        if ((fontSize = (String)attributes.get("size"))
                            != null) {
                            fontSpan.setProperty("font-size", new
                                ScriptValue(fontSize));
                        }
                        String fontFace;
                        if ((fontFace =
                            (String)attributes.get("face")) != null) {
                            fontSpan.setProperty("font-family", new
                                ScriptValue(fontFace));
                        }
                        String fontColor;
                        if ((fontColor =
                            (String)attributes.get("color")) != null) {
                            fontSpan.setProperty("color", new
                                ScriptValue(fontColor));
                        }
                    } else if ("b" == tagName) {
                        // font-weight is set after applyAttributes, so it is written after any
                        // sheet or inline style for the same property; i and u follow the same
                        // pattern.
                        SpanElement boldSpan =
                            new SpanElement(pageHandler, "b");

                        currentNode.appendChild(boldSpan);
                        applyAttributes(boldSpan, attributes);
                        boldSpan.setProperty("font-weight", new
                            ScriptValue("bold"));
                        pushNode(boldSpan);
                    }
                    else if ("i" == tagName) {
                        SpanElement italicSpan = new SpanElement(pageHandler,
                            "i");

                        currentNode.appendChild(italicSpan);
                        applyAttributes(italicSpan, attributes);
                        italicSpan.setProperty("font-style", new
                            ScriptValue("italic"));
                        pushNode(italicSpan);
                    }
                    else if ("u" == tagName) {
                        SpanElement uSpan = new SpanElement(pageHandler, "u");

                        currentNode.appendChild(uSpan);
                        applyAttributes(uSpan, attributes);
                        uSpan.setProperty("text-decoration", new
                            ScriptValue("underline"));
                        pushNode(uSpan);
                    }
                    else if ("h1" == tagName || "h2" == tagName || "h3" ==
                        tagName || "h4" == tagName || "h5" == tagName) {
                        // Unlike the other containers, headings are pushed before applyAttributes,
                        // so rule matching sees the heading itself on top of the stack. Only h1 to
                        // h5 are handled; h6 matches no branch.
                        SpanElement headingSpan = new SpanElement(pageHandler,
                            tagName);

                        currentNode.appendChild(headingSpan);
                        pushNode(headingSpan);
                        applyAttributes(headingSpan, attributes);
                        headingSpan.setProperty("font-weight", new
                            ScriptValue("bold"));
                        // Sizes step down from xx-large for h1; h4 and h5 both take medium.
                        if ("h1".equals(tagName)) {
                            headingSpan.setProperty("font-size", new
                                ScriptValue("xx-large"));
                        }
                        else if ("h2".equals(tagName)) {
                            headingSpan.setProperty("font-size", new
                                ScriptValue("x-large"));
                        }
                        else if ("h3".equals(tagName)) {
                            headingSpan.setProperty("font-size", new
                                ScriptValue("large"));
                        }
                        else {
                            headingSpan.setProperty("font-size", new
                                ScriptValue("medium"));
                        }
                    }
                    else if ("a" == tagName) {
                        String href;
                        // An anchor without an href is added to the tree and pushed but not
                        // registered with the handler.
                        Anchor anchor = new Anchor(pageHandler);

                        currentNode.appendChild(anchor);
                        applyAttributes(anchor, attributes);
                        if ((href = (String)attributes.get("href")) != null) {
                            if (pageHandler != null) {
                                pageHandler.registerNode(anchor);
                            }
                        }

                        pushNode(anchor);
                    }
                    else if ("hr" == tagName) {
                        // Horizontal rules are leaf nodes and are not pushed.
                        HorizontalRule hr = new HorizontalRule();

                        currentNode.appendChild(hr);
                        applyAttributes(hr, attributes);
                    }
                    else if ("br" == tagName) {
                        // Line breaks get no attributes and no style rules here, unlike the binary
                        // path, which applies the record's attributes.
                        currentNode.appendChild(new LineBreakNode());
                    }
                    else if ("img" == tagName) {
                        // Images are leaves: registered with the handler when one exists, never
                        // pushed.
                        ImageElement img = new ImageElement(pageHandler);

                        currentNode.appendChild(img);
                        applyAttributes(img, attributes);
                        if (pageHandler != null) {
                            pageHandler.registerNode(img);
                        }
                    }
                    else if ("div" == tagName) {
                        ContainerElement div =
                            new ContainerElement(pageHandler);

                        currentNode.appendChild((DomNode) div);
                        applyAttributes(div, attributes);
                        pushNode(div);
                    }
                    else if ("center" == tagName || "p" == tagName || "span"
                        == tagName) {
                        HtmlElement span =
                            new SpanElement(pageHandler, tagName);

                        // The center alignment is set before applyAttributes, so an explicit align
                        // attribute on the tag is written after it.
                        if ("center" == tagName) {
                            span.setProperty("align", new
                                ScriptValue("center"));
                        }

                        currentNode.appendChild(span);
                        applyAttributes(span, attributes);
                        pushNode(span);
                    }
                    else if ("ul" == tagName) {
                        // Lists and list items are containers, pushed here and popped by their
                        // closing tags.
                        ListElement ul = new ListElement();

                        currentNode.appendChild(ul);
                        applyAttributes(ul, attributes);
                        pushNode(ul);
                    }
                    else if ("ol" == tagName) {
                        ListElement ol = new ListElement();

                        currentNode.appendChild(ol);
                        applyAttributes(ol, attributes);
                        pushNode(ol);
                    }
                    else if ("li" == tagName) {
                        ListItemNode li = new ListItemNode();

                        currentNode.appendChild(li);
                        applyAttributes(li, attributes);
                        pushNode(li);
                    }
                    else if ("form" == tagName) {
                        // The form is both pushed and kept in currentForm, so later controls
                        // attach to it even when nested inside other elements.
                        FormElement form = new FormElement(pageHandler);

                        currentNode.appendChild(form);
                        applyAttributes(form, attributes);

                        if (this.pageHandler != null) {
                            this.pageHandler.registerNode(form);
                        }

                        pushNode(form);
                        this.currentForm = form;
                    }
                    else if ("input" == tagName) {
                        FormElement form;
                        // Outside a form the input tag produces no node at all; textarea and
                        // select behave the same way.
                        if ((form = this.currentForm) != null) {
                            InputElement in = new InputElement(pageHandler);

                            ((InputElement2)in).setModel(form);
                            currentNode.appendChild(in);
                            applyAttributes(in, attributes);
                            form.addControl((InputElement2)in);
                        }
                    }
                    else if ("textarea" == tagName) {
                        FormElement form;
                        if ((form = this.currentForm) != null) {
                            // The textarea is not pushed; its text is collected through appendText
                            // and written to its value property at the closing tag, after any
                            // value attribute.
                            this.currentTextArea = new TextArea(pageHandler);
                            ((InputElement2) this.currentTextArea).setModel(form);
                            this.textAreaContent = "";
                            currentNode.appendChild(this.currentTextArea);
                            applyAttributes(this.currentTextArea, attributes);
                            form.addControl((InputElement2)
                                this.currentTextArea);
                        }
                    }
                    else if ("select" == tagName) {
                        FormElement form;
                        // The select is pushed, so its closing tag pops it, and options are
                        // appended to it directly rather than to currentNode.
                        if ((form = this.currentForm) != null) {
                            this.currentSelect =
                                new SelectElement(pageHandler);

                            this.currentSelect.setModel(form);
                            currentNode.appendChild(this.currentSelect);
                            applyAttributes(this.currentSelect, attributes);
                            form.addControl(this.currentSelect);
                            pushNode(this.currentSelect);
                        }
                    }
                    else if ("option" == tagName) {
                        // Selected only when the attribute's value is exactly "selected"; a
                        // missing value attribute leaves optionValue null. Setting optionText to
                        // "" starts text capture.
                        this.optionSelected = "selected"
                            .equals(attributes.get("selected"));
                        this.optionValue = (String)attributes.get("value");
                        this.optionText = "";
                    }
                    else if ("table" == tagName) {
                        // Tables are pushed so that rows attach under them.
                        TableLayout table = new TableLayout();

                        currentNode.appendChild(table);
                        applyAttributes(table, attributes);
                        pushNode(table);
                    }
                    else if ("tr" == tagName) {
                        // A row needs a table directly on top of the stack; otherwise one is
                        // created implicitly. Example: a tr inside an unclosed td creates a nested
                        // table in that cell.
                        int numNodes = nodeStack.size();
                        TableRow row;
                        if (numNodes < 1 || !(nodeStack.elementAt(numNodes -1)
	                    instanceof TableLayout)) {
                        
                            // The implicit table is recorded after "tr" in openTags, giving [...,
                            // "tr", "table"]; closing the row unwinds both names, making two pops
                            // for the two pushes.
                            this.openTags.addElement("table");

                            TableLayout liveness = new TableLayout();
                            currentNode.appendChild(liveness);
                            pushNode(liveness);
                        }
                        row = new TableRow();
                        currentNode.appendChild(row);
                        applyAttributes(row, attributes);
                        pushNode(row);
                    }
                    else if ("td" == tagName || "th" == tagName) {
                        // A cell needs a row directly on top; otherwise a row, and also a table
                        // when none is on top, are created implicitly.
                        int numNodes = nodeStack.size();
                        TableCell cell;
                        if (numNodes < 1 || !(nodeStack.elementAt(numNodes -1)
	                    instanceof TableRow)) {
                        
                            if (!(nodeStack.elementAt(numNodes -1)
                                instanceof TableLayout)) {
                                
                                // In the fullest case openTags becomes [..., "td", "table", "tr"],
                                // so closing the cell unwinds all three names with three pops for
                                // the three pushes.
                                this.openTags.addElement("table");

                                TableLayout table = new TableLayout();

                                currentNode.appendChild(table);
                                pushNode(table);
                            }

                            this.openTags.addElement("tr");
                            TableRow row = new TableRow();
                            currentNode.appendChild(row);
                            pushNode(row);
                        }
                        cell = new TableCell(pageHandler);
                        currentNode.appendChild((DomNode) cell);
                        applyAttributes(cell, attributes);
                        pushNode(cell);

                        // Header cells get bold after attributes and rules, so it is written last.
                        if ("th" == tagName) {
                            cell.setProperty("font-weight", new
                                ScriptValue("bold"));
                        }
                    }
                    else if ("style" == tagName) {
                        // An empty buffer switches appendText into style capture until the closing
                        // tag.
                        styleBuffer = "";
                    }
                    else if ("script" == tagName) {
                        // Script text is discarded until the closing tag clears the flag.
                        inScript = true;
                    }
                    else if ("object" == tagName) {
                        String classId;
                        NamedElement namedElem;
                        // Objects without a classid, or whose classid NamedElement.create answers
                        // with null, produce no node and leave currentObject unchanged.
                        if ((classId = (String)attributes.get("classid"))
                            != null) {

                            if ((namedElem =
                                NamedElement.create(pageHandler, classId))
                                != null) {
                                
                                this.currentNode.appendChild(namedElem);
                                this.applyAttributes(namedElem, attributes);

                                if (this.pageHandler != null) {
                                    this.pageHandler.registerNode(namedElem);
                                }

                                this.pushNode(namedElem);
                                this.currentObject = namedElem;
                            }
                        }
                    }
                    else if ("param" == tagName) {
                        // Each param writes one property, named by its name attribute, on the
                        // current object.
                        if (this.currentObject != null) {
                            String name =
                                (String)attributes.get("name");
                            String value =
                                (String)attributes.get("value");
                            this.currentObject.setProperty(name, new
                                ScriptValue(value));
                        }
                    }
                    else if ("canvas" == tagName) {
                        // Canvas is not pushed, so content between its tags attaches to the
                        // enclosing node.
                        CanvasElement canvas =
                            new CanvasElement(this.pageHandler);

                        currentNode.appendChild(canvas);
                        applyAttributes(canvas, attributes);
                    }
                    else if ("svg" == tagName) {
                        // The SVG root and g groups are pushed so that shapes nest under them.
                        SvgCanvas svgCanvas =
                            new SvgCanvas(this.pageHandler);
                        
                        currentNode.appendChild(svgCanvas);
                        applyAttributes(svgCanvas, attributes);
                        pushNode(svgCanvas);
                    } 
                    else if ("g" == tagName) {
                        SvgNode svgG =
                            new SvgNode(this.pageHandler, tagName);
                        
                        currentNode.appendChild(svgG);
                        applyAttributes(svgG, attributes);
                        pushNode(svgG);
                    } 
                    else if ("text" == tagName) {
                        // SVG text is a leaf whose character data is captured like a textarea's
                        // and written to its text property at the close.
                        SvgNode svgText =
                            new SvgNode(this.pageHandler, tagName);
                        
                        currentNode.appendChild(svgText);
                        applyAttributes(svgText, attributes);
                        this.svgTextElement = svgText;
                        this.svgTextContent = "";
                    }
                    else if ("line" == tagName || "rect" == tagName || "circle" == tagName || "ellipse" == tagName || "image" == tagName || "polyline" == tagName || "polygon" == tagName) {
                        // Shapes are leaves: appended with attributes but not pushed.
                        SvgNode svgNode = new SvgNode(this.pageHandler, tagName);
                        currentNode.appendChild(svgNode);
                        applyAttributes(svgNode, attributes);
                    } 
                    // Tags matched by no branch reach here with only their name recorded.
                    continue;
                }

                // closing tag
                case HtmlTokenizer.TAG_CLOSE: {
                    // The closing name is matched with equals, so it need not be interned.
                    String closing = tokenizer.getText();
                    int index = -1;
                    // Searches newest first, so a closing tag matches its most recent unclosed
                    // opening tag with an equal name.
                    for (int i = openTags.size() - 1; i >= 0; i--) {
                        if (closing
                            .equals(openTags.elementAt(i))) {
                            index = i;
                            break;
                        }
                    }

                    // A closing tag with no open match is ignored.
                    if (index >= 0) {
                        // Unwinds from the newest entry down to the match, treating each skipped
                        // tag as closed. Example: openTags [body, div, b, br] and "</div>" give
                        // index 1; br is removed with no node change, then b and div each pop
                        // once.
                        for (int i = openTags.size() - 1; i >= index; i--) {
                            String openTag = (String)openTags.elementAt(i);
                            // Interning lets the identity comparisons below work for names stored
                            // in openTags.
                            tagName = openTag.intern();

                            if ("a" == tagName) {
                                popNode();
                            } else if ("b" == tagName || "i" == tagName || "u"
                                == tagName) { 
                                popNode();
                            } else if ("h1" == tagName || "h2" == tagName ||
                                "h3" == tagName || "h4" == tagName || "h5" ==
                                tagName) {
                                // The break is appended after the pop, so it becomes the heading's
                                // next sibling.
                                popNode();
                                currentNode.appendChild(new LineBreakNode());
                            } else if ("font" == tagName) {
                                popNode();
                            } else if ("div" == tagName) {
                                popNode();
                            } else if ("span" == tagName || "center" ==
                                tagName || "div" == tagName || "p" == tagName) {
                                popNode();
                            } else if ("ul" == tagName || "ol" == tagName ||
                                "li" == tagName) {
                                popNode();
                            } else if ("title" == tagName) {
                                // Title closing only ends title capture; no node was pushed for
                                // it.
                                inTitle = false;
                            } else if ("form" == tagName) {
                                // Clearing currentForm means later controls outside any form
                                // produce no nodes.
                                this.currentForm = null;
                                popNode();
                            } else if ("textarea" == tagName) {
                                // Writes the collected text as the value and stops capture;
                                // nothing is popped because the textarea was never pushed.
                                if (this.currentTextArea != null) {
                                    ((InputElement) this.currentTextArea)
                                        .setProperty("value", new ScriptValue(
                                        this.textAreaContent));
                                    this.currentTextArea = null;
                                    this.textAreaContent = "";
                                }
                            } else if ("select" == tagName) {
                                // Pops only when a select was actually created; a select outside a
                                // form pushed nothing.
                                if (this.currentSelect != null) {
                                    popNode();
                                    this.currentSelect = null;
                                }
                            } else if ("option" == tagName) {
                                if (this.currentSelect != null) {
                                    // An option without a value, or with an empty one, uses its
                                    // raw text as the value. Example: <option>Red</option> gives
                                    // value "Red". Options outside a select are discarded.
                                    if (this.optionValue == null ||
                                        this.optionValue.length() == 0) {
                                        
                                        this.optionValue = this.optionText;
                                    }
                                    OptionElement option =
                                        new OptionElement(this.optionValue,
                                        this.optionText, this.optionSelected);
                                    
                                    this.currentSelect.appendChild((DomNode)
                                        option);
                                }

                                // Resetting optionText to null ends option text capture in
                                // appendText.
                                this.optionValue = null;
                                this.optionText = null;
                            } else if ("table" == tagName) {
                                popNode();
                            } else if ("tr" == tagName) {
                                popNode();
                            } else if ("td" == tagName) {
                                popNode();
                            } else if ("th" == tagName) {
                                popNode();
                            } else if ("style" == tagName) {
                                // The collected text is parsed as one block at the closing tag;
                                // setting the buffer back to null ends capture.
                                styleSheet.parseBuffer(styleBuffer, true);
                                styleBuffer = null;
                            }
                            else if ("script" == tagName) {
                                inScript = false;
                            }
                            else if ("object" == tagName) {
                                // Pops only when an object node was created for the opening tag.
                                if (this.currentObject != null) {
                                    this.currentObject = null;
                                    this.popNode();
                                }
                            }
                            else if ("svg" == tagName) {
                                this.popNode();
                            }
                            else if ("g" == tagName) {
                                this.popNode();
                            }
                            else if ("text" == tagName) {
                                // Writes the collected text and clears the element, which ends
                                // capture.
                                this.svgTextElement.setProperty("text", new ScriptValue(this.svgTextContent));
                                this.svgTextElement = null;
                            }
                            // Removing at i while walking downward leaves the lower indexes,
                            // including index, unaffected.
                            openTags.removeElementAt(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Apply HTML attributes from the provided hashtable to the specified
     * node. Also apply any style sheet rules that match the newly
     * modified node.
     */
    private void applyAttributes(HtmlElement node,
        Hashtable nodeAttributes) {
        Enumeration keys;
        String key;
        String value;
        String style = null;

        // Every attribute becomes a ScriptValue property, style included; the style value is also
        // kept for inline application.
        for (keys = nodeAttributes.keys(); keys.hasMoreElements();) {
            key = (String)keys.nextElement();
            value = (String)nodeAttributes.get(key);
            node.setProperty(key, new ScriptValue(value));
            if ("style".equals(key)) {
                style = value;
            }
        }
        // Sheet rules run after the attributes are set, and inline style runs last. nodeStack
        // holds the open parents here; for headings it also holds the node itself.
        styleSheet.applyRules(nodeStack, node);
        if (style != null) {
            styleSheet.applyInlineStyle(style, node);
        }
    }

    /** Parse text and append TextBlock to parent list, after collapsing
     * whitespace and store the page title, if currently in
     * TITLE element
     * */
    private void appendText(String rawText) {
        String text;
        // Title text bypasses all other capture and produces no node.
        if (inTitle) {
            this.title = rawText;
            this.pageHandler.title = this.title;
        } else {
            // The first active capture wins, in this order: option, textarea, SVG text, style,
            // then script suppression.
            if (this.optionText != null) {
                this.optionText = this.optionText + rawText;
            } else if (this.currentTextArea != null) {
                this.textAreaContent = this.textAreaContent + rawText;
            } else if(this.svgTextElement != null) {
                this.svgTextContent = this.svgTextContent + rawText;
            } else if (this.styleBuffer != null) {
                this.styleBuffer = this.styleBuffer + rawText;
            } else if (!this.inScript) {
                // optionText is null at this point, so inside an open select only currentSelect ==
                // null lets text through; loose text between options is dropped.
                if (this.currentSelect == null || this.optionText != null) {
                    // Example: rawText "  a\n\n b " trims to "a\n\n b", regains one space at each
                    // end, and the loop below yields " a b ". Only a literal space is restored at
                    // an edge, so "\nfoo" becomes "foo"; text made only of whitespace becomes a
                    // single space.
                    text = rawText.trim();
                    if (text.length() == 0 && rawText.length() > 0) {
                        text = " ";
                    } else {
                        if (rawText.startsWith(" ")) {
                            text = " " + text;
                        }
                        if (rawText.endsWith(" ")) {
                            text = text + " ";
                        }
                    }
                    if (text.length() > 0) {

                        StringBuffer buffer = new StringBuffer(text.length());
                        boolean wasSpace = false;

                        // Every character at or below 0x20, including tabs and newlines, counts as
                        // space, and each run of them collapses to one space.
                        for (int i = 0; i < text.length(); i++) {
                            char thisChar = text.charAt(i);
                            if (thisChar > 0x20) {
                                wasSpace = false;
                                buffer.append(thisChar);
                            } else if (!wasSpace) {
                                buffer.append(' ');
                                wasSpace = true;
                            }
                        }

                        // Each text token becomes its own TextBlock under the current node;
                        // adjacent tokens are not merged.
                        TextBlock textBlock = new TextBlock();

                        textBlock.setProperty("text",
                            new ScriptValue(buffer.toString()));
                        currentNode.appendChild(textBlock);
                    }
                }
            }
        }
    }

    /**
     * Reads a list of attribute names and their values from the
     * binary buffer into the hashtable.
     */
    private static int readAttributeTable(Hashtable hashEntry,
        char[] buffer, int current) {

        // Layout: one char holding the entry count, then for each entry a length char and that
        // many name chars, then a length char and the value chars. Example: [1, 4,'h','r','e','f',
        // 1,'x'] gives {href=x} and returns the index after 'x'. Counts and lengths are single
        // chars, so each is at most 65535.
        int nameLength, valueLength, numProps = (int)buffer[current++];
        String name, value;

        for (int i = 0; i < numProps; i++) {
            nameLength = buffer[current++];
            name = new String(buffer, current, nameLength);
            current += nameLength;
            valueLength = buffer[current++];
            value = new String(buffer, current, valueLength);
            current += valueLength;

            // Entries with an empty name are consumed but not stored, so the index still advances
            // past them.
            if (name.length() > 0) {
                hashEntry.put(name, value);
            }
        }

        return current;
    }

    /**
     * Reads a list of attribute properties for this element, and
     * their values, from the binary buffer into the specific node or
     * pseudostyle, as appropriate.
     */
    private static int applyBinaryAttributes(HtmlElement node,
        char[] buffer, int current) {

        ScriptValue pseudoProps;
        // Same layout as readAttributeTable, but entries go straight onto the node; the binary
        // path applies no style-sheet rules.
        int j, nameLength, valueLength, numProps = (int)buffer[current++];
        String name, value;

        for (int i = 0; i < numProps; i++) {
            nameLength = buffer[current++];
            name = new String(buffer, current, nameLength);
            current += nameLength;
            valueLength = buffer[current++];
            value = new String(buffer, current, valueLength);
            current += valueLength;

            if (name.length() > 0) {
                // Example: name "pseudo x color" gives pseudoType "x" and propName "color", stored
                // on a ScriptValue held in the node's "x" property. A pseudo name without a second
                // space is dropped.
                if (name.startsWith("pseudo ")) {
                    j = name.indexOf(' ', 7);
                    if (j > 0) {
                        String pseudoType = name.substring(7, j);
                        String propName = name.substring(j + 1);

                        // The holder is created once per pseudo type and reused for later
                        // properties of the same type.
                        if ((pseudoProps =
                            (ScriptValue)node.getProperty(pseudoType)) ==
                            ScriptValue.UNDEFINED) {
                            
                            pseudoProps = new ScriptValue();
                            node.setProperty(pseudoType, pseudoProps);
                        }

                        pseudoProps.setProperty(propName,
                            new ScriptValue(value));
                    }
                }
                else {
                    node.setProperty(name, new ScriptValue(value));
                }
            }
        }

        return current;
    }

    /**
     * Parses a resource formatted as a binary DOM tree.
     * @return           The last node read or closed
     */
    public final HtmlElement parseBinaryDocument(char[] buffer) {
        // Record layout: a leading char n; n == 0 ends the current element; otherwise a following
        // 0 marks a text record of n - 1 chars, and anything else starts an element name of n
        // chars followed by its attribute table. Example: [4, 0,'a','b','c'] adds text "abc";
        // [2,'h','r', 0] adds an hr with no attributes.
        int nodeType, dataLength,
                current = 0, length = buffer.length;
        HtmlElement node = null;
        InputElement control;
        String name;

        this.rawBytes = null;

        while (current < length) {
            nodeType = (int)buffer[current++];

            // An end record pops one node. Records for elements not pushed here (body, hr, br,
            // img, input, textarea, option, canvas, SVG text and shapes) must have no end record,
            // or it would close their parent.
            if (nodeType == 0) {
                // End of nodes;
                if ((node = (nodeStack.size() > 0 ?
                    (HtmlElement)nodeStack.elementAt(nodeStack.size() - 1)
                    : null)) != null) {
                    
                    // The node being closed is inspected before the pop; an Anchor clears no
                    // tracker, while a form, select or object clears its tracker.
                    if (!(node instanceof Anchor)) {
                        if (node instanceof FormElement) {
                            this.currentForm = null;
                        } else if (node instanceof SelectElement) {
                            this.currentSelect = null;
                        } else if (node instanceof NamedElement) {
                            this.currentObject = null;
                        }
                    }
                }
                
                // The newly current parent becomes the return candidate; the root is never popped.
                node = popNode();
            } else {
                // Element names start with a nonzero char, so a 0 right after the length means
                // text; the pre-increment skips that 0, which is not counted in n - 1.
                if (buffer[current] == 0) {
                    // Text
                    dataLength = nodeType - 1;
                    TextBlock textBlock = new TextBlock();

                    textBlock.setProperty("text",
                        new ScriptValue(new String(buffer, ++current,
                        dataLength)));
                    currentNode.appendChild(textBlock);
                    current += dataLength;
                    node = textBlock;
                } else {
                    // Each branch below must consume the attribute table, because the next record
                    // starts right after it; a name matched by no branch leaves current at the
                    // start of the table.
                    dataLength = nodeType;
                    name = (new String(buffer, current,
                        dataLength)).intern();
                    current += dataLength;

                    // Body attributes go onto the root, which is not pushed.
                    if ("body" == name) {
                        current = applyBinaryAttributes(rootElement, buffer,
                            current);
                        node = rootElement;
                    } else if ("font" == name) {
                        SpanElement fontSpan =
                            new SpanElement(pageHandler, "font");
                        currentNode.appendChild(fontSpan);
	                current = applyBinaryAttributes(fontSpan, buffer, 
	                    current);
                        pushNode(fontSpan);
                        node = fontSpan;
                    } else if ("b" == name) {
                        SpanElement boldSpan =
                            new SpanElement(pageHandler, "b");
                        currentNode.appendChild(boldSpan);
	                current = applyBinaryAttributes(boldSpan, buffer, 
	                    current);
	                pushNode(boldSpan);
                        node = boldSpan;
                    } else if ("i" == name) {
                        SpanElement italicSpan =
                            new SpanElement(pageHandler, "i");
                        currentNode.appendChild(italicSpan);
	                current = applyBinaryAttributes(italicSpan, buffer, 
	                    current);
	                pushNode(italicSpan);
                        node = italicSpan;
                    } else if ("u" == name) {
                        SpanElement uSpan = new SpanElement(pageHandler,
                            "u");
                        currentNode.appendChild(uSpan);
	                current = applyBinaryAttributes(uSpan, buffer, 
	                    current);
	                pushNode(uSpan);
                        node = uSpan;
                    } else if ("h1" == name || "h2" == name || "h3" ==
                        name || "h4" == name || "h5" == name) {
                        SpanElement headingSpan =
                            new SpanElement(pageHandler, name);
                        currentNode.appendChild(headingSpan);
	                current = applyBinaryAttributes(headingSpan, buffer, 
	                    current);
	                pushNode(headingSpan);
                        node = headingSpan;
                    } else if ("a" == name) {
                        // Registration depends on an href property arriving in the attribute
                        // table.
                        HtmlElement anchor = new Anchor(pageHandler);
                        currentNode.appendChild(anchor);
                        current = applyBinaryAttributes(anchor, buffer,
                            current);
                        pushNode(anchor);
                        node = anchor;
                        if (anchor.getProperty("href") != ScriptValue.UNDEFINED
                            && this.pageHandler != null) {
                            this.pageHandler.registerNode(anchor);
                        }
                    } else if ("hr" == name) {
                        HorizontalRule hr = new HorizontalRule();
                        currentNode.appendChild(hr);
                        current = applyBinaryAttributes(hr, buffer,
                            current);
                        node = hr;
                    } else if ("br" == name) {
                        // In the binary path line breaks do take attributes.
                        LineBreakNode lineBreak = new LineBreakNode();
                        currentNode.appendChild(lineBreak);
	                current = applyBinaryAttributes(lineBreak, buffer, 
	                    current);
                        node = lineBreak;
                    } else if ("img" == name) {
                        ImageElement img = new ImageElement(pageHandler);
                        currentNode.appendChild(img);
                        current = applyBinaryAttributes(img, buffer,
                            current);
                        if (pageHandler != null) {
                            pageHandler.registerNode(img);
                        }
                        node = img;
                    } else if ("div" == name) {
                        ContainerElement div =
                            new ContainerElement(pageHandler);
                        currentNode.appendChild((DomNode) div);
                        current = applyBinaryAttributes(div, buffer,
                            current);
                        pushNode(div);
                        node = div;
                    } else if ("center" == name || "p" == name || "span" ==
                        name) {
                        HtmlElement span =
                            new SpanElement(pageHandler, name);
                        currentNode.appendChild(span);
	                current = applyBinaryAttributes(span, buffer, 
	                    current);
	                pushNode(span);
                        node = span;
                    } else if ("ul" == name) {
                        ListElement ul = new ListElement();
                        currentNode.appendChild(ul);
                        current = applyBinaryAttributes(ul, buffer,
                            current);
                        pushNode(ul);
                        node = ul;
                    } else if ("ol" == name) {
                        ListElement ol = new ListElement();
                        currentNode.appendChild(ol);
	                current = applyBinaryAttributes(ol, buffer, current);
	                pushNode(ol);
                        node = ol;
                    } else if ("li" == name) {
                        ListItemNode li = new ListItemNode();
                        currentNode.appendChild(li);
	                current = applyBinaryAttributes(li, buffer, current);
	                pushNode(li);
                        node = li;
                    } else if ("form" == name) {
                        FormElement form = new FormElement(pageHandler);
                        currentNode.appendChild(form);
                        current = applyBinaryAttributes(form, buffer,
                            current);
                        if (this.pageHandler != null) {
                            this.pageHandler.registerNode(form);
                        }
                        pushNode(form);
                        this.currentForm = form;
                        node = form;
                    } else if ("input" == name) {
                            // currentForm is used directly here, so input, textarea and select
                            // records must come inside a form record.
                            control = new InputElement(pageHandler);

                            ((InputElement2) control).setModel(currentForm);
                            currentNode.appendChild(control);
                            current = applyBinaryAttributes(control, buffer,
	                        current);
                            this.currentForm.addControl((InputElement2) control);
                            node = control;
                    } else if ("textarea" == name) {
                        // The value attribute seeds textAreaContent; without one, value is set to
                        // an empty string so the property exists afterwards in either case.
                        this.currentTextArea = new TextArea(pageHandler);
                        currentNode.appendChild(this.currentTextArea);
                        ((InputElement2) this.currentTextArea).setModel(this.currentForm);
                        current = applyBinaryAttributes(this.currentTextArea,
                            buffer, current);
                        Value reset;
                        if ((reset = ((InputElement)this.currentTextArea)
                            .getProperty("value")) != ScriptValue.UNDEFINED &&
                            reset != ScriptValue.NULL) {
                            
                            this.textAreaContent = reset.toString();
                        } else {
                            this.textAreaContent = "";
                            ((InputElement)currentTextArea).setProperty(
                                "value", new ScriptValue(""));
                        }
                        this.currentForm.addControl((InputElement2)
                            this.currentTextArea);
                        node = this.currentTextArea;
                    } else if ("select" == name) {
                        // The select is pushed, so its end record pops it and clears
                        // currentSelect.
                        this.currentSelect = new SelectElement(pageHandler);
                        currentNode.appendChild(this.currentSelect);
                        this.currentSelect.setModel(this.currentForm);
                        current = applyBinaryAttributes(this.currentSelect,
                            buffer, current);
                        this.currentForm.addControl(this.currentSelect);
                        pushNode(this.currentSelect);
                        node = this.currentSelect;
                    } else if ("option" == name) {
                        // Options are built from their attribute table and appended to
                        // currentSelect directly; optionText is set to null so appendText does not
                        // capture option text here.
                        OptionElement option = new OptionElement();
                        this.currentSelect.appendChild((DomNode)option);
                        current = applyBinaryAttributes(option, buffer,
                            current);
                        this.optionText = null;
                        node = option;
                    } else if ("table" == name) {
                        TableLayout table = new TableLayout();
                        currentNode.appendChild(table);
                        current = applyBinaryAttributes(table, buffer,
                            current);
                        pushNode(table);
                        node = table;
                    } else if ("tr" == name) {
                        TableRow row = new TableRow();
                        currentNode.appendChild(row);
                        current = applyBinaryAttributes(row, buffer,
                            current);
                        pushNode(row);
                        node = row;
                    } else if ("td" == name || "th" == name) {
                        TableCell cell = new TableCell(pageHandler);
                        currentNode.appendChild((DomNode) cell);
                        current = applyBinaryAttributes(cell, buffer,
                            current);
                        pushNode(cell);
                        node = cell;
                    } else if ("object" == name) {
                        Hashtable attributeTable;
                        String classId;
                        NamedElement namedElem;

                        // The table is read into a Hashtable first because the classid must be
                        // known to create the element; every entry, classid included, then becomes
                        // a property. Without a usable classid the table is still consumed and no
                        // node is pushed.
                        current = readAttributeTable((attributeTable =
                            new Hashtable()), buffer, current);

                        if ((classId = (String)attributeTable.get("classid"))
                            != null) {

                            if ((namedElem =
                                NamedElement.create(pageHandler, classId))
                                != null) {

                                for (Enumeration e = attributeTable.keys();
                                    e.hasMoreElements();) {
                                    String entryName = (String)e.nextElement();
                                    String entryValue =
                                        (String)attributeTable.get(entryName);
                                    namedElem.setProperty(entryName, new
                                        ScriptValue(entryValue));
                                }

                                this.currentObject = namedElem;
                                this.currentNode.appendChild(namedElem);
                                this.pushNode(namedElem);
                                node = namedElem;
                            }
                        }
                    } else if ("canvas" == name) {
                        // Canvas is not pushed, so it takes no end record.
                        CanvasElement canvas = new
                            CanvasElement(this.pageHandler);
                        this.currentNode.appendChild(canvas);
                        current = applyBinaryAttributes(canvas, buffer,
                            current);
                        node = canvas;
                    } else if ("svg" == name) {
                        SvgCanvas svgCanvas = new SvgCanvas(this.pageHandler);
                        this.currentNode.appendChild(svgCanvas);
                        current = applyBinaryAttributes(svgCanvas, buffer,
                            current);
                        pushNode(svgCanvas);
                        node = svgCanvas;
                    } else if ("g" == name) {
                        // Exceptions while building SVG nodes are caught, and parsing continues at
                        // the current index.
                        try {
                        SvgNode svgG = new SvgNode(this.pageHandler, name);
                        this.currentNode.appendChild(svgG);
                        current = applyBinaryAttributes(svgG, buffer,
                            current);
                        pushNode(svgG);
                        node = svgG;
                        } catch (Exception e) {
                        }
                    } else if ("text" == name) {
                        try {
                        SvgNode svgText = new SvgNode(this.pageHandler, name);
                        this.currentNode.appendChild(svgText);
                        current = applyBinaryAttributes(svgText, buffer,
                            current);
                        svgTextElement = svgText;
                        svgTextContent = "";
                        node = svgText;
                        } catch (Exception e) {
                        }
                    } else if ("line" == name || "rect" == name || "circle" == name || "ellipse" == name || "image" == name || "polyline" == name || "polygon" == name) {
                        try {
                        SvgNode svgNode = new SvgNode(this.pageHandler, name);
                        this.currentNode.appendChild(svgNode);
                        current = applyBinaryAttributes(svgNode, buffer, current);
                        node = svgNode;
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        // Returns the last element or text created, or the parent selected by the last end record;
        // null for an empty buffer.
        return node;
    }
    
}
