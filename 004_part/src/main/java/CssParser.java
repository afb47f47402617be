/*
 * Parses CSS text into rules and applies them to HtmlElement objects. parseBuffer, parseReader and
 * applyInlineStyle each load their source whole into nextChar and reset the cursor, and the
 * private read helpers below then advance that one shared cursor. parseRules turns each
 * comma-separated selector group into an ElementData whose children are the selector parts and
 * whose attributes are the declaration table, and appends it to rules. applyRules matches the
 * stored rules against an element and its ancestor chain and copies matching declarations onto the
 * element with setAt.
 */
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// simple css parser
public final class CssParser {
    /**
     * Whole source text being parsed; sourceLength is its length and position is the index of the
     * next char to read.
     */
    StringBuffer nextChar = null;
    int sourceLength = -1;
    int position = 0;

    /**
     * Parsed ElementData rules; kept across calls only when parsing with persistent set.
     */
    public Vector rules = new Vector();

    /**
     * Returns -1 at the end without advancing. Callers test ch > 0, so a NUL char ends reading
     * just as the end of input does.
     */
    private int readChar() {
        int ch = -1;

        if (this.position < this.sourceLength) {
            ch = this.nextChar.charAt(this.position++);
        }

        return ch;
    }

    /**
     * Callers only unread after a read that returned a char, because a read at the end does not
     * advance and an unread there would step back over the last real char.
     */
    private void unread() {
        if (this.position > 0) {
            this.position--;
        }
    }

    /**
     * Skips whitespace and at most one comment, leaving the cursor on the next significant char.
     * Callers that loop call it again, so runs of comments are consumed over several calls.
     */
    private void skipWhitespace() {
        int ch;

        while ((ch = readChar()) > 0) {
            if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r') { // break if not whitespace
                break;
            }
        }

        if (ch > 0) {
            if (ch == '/') {
                if ((ch = readChar()) == '*') { // begin css comment
                    ch = readChar();
                    for (;;) {
                        while (ch != '*') {
                            if (ch < 0) { // unterminated css comment
                                return;
                            }
                            ch = readChar();
                        }
                        if (ch != '/') {
                            ch = readChar();
                        }
                        if (ch == '/') { // end css comment
                            return;
                        }
                    }
                } else {
                    // A lone '/' is not a comment. Step back over the char after it here, if any;
                    // the unread below then steps back over the '/'.
                    if (ch > 0) {
                        unread();
                    }
                }
            }

            // Puts back the non-whitespace char so the caller reads it itself.
            unread();
        }
    }

    /**
     * Accepts ':' so that "a:hover" stays one token, which applyRules later splits into name and
     * pseudo class.
     */
    private String readName() {
        int ch = readChar();
        StringBuffer buff = new StringBuffer();

        while (ch > 0) {
            if ((ch >= 'a' && ch <= 'z') ||
               (ch >= 'A' && ch <= 'Z') ||
               (ch >= '0' && ch <= '9') ||
               ch == '_' || ch == '-' || ch == ':') {
                buff.append((char)ch);
            } else {
                break;
            }

            ch = readChar();
        }

        // Puts back the char that stopped the name, so the caller sees the delimiter.
        if (ch > 0) {
            unread();
        }

        return buff.toString();
    }

    /**
     * Same as readName but stops at ':', so a property name such as "color:red" ends before the
     * colon.
     */
    private String readWord() {
        int ch = readChar();
        StringBuffer buff = new StringBuffer();

        while (ch > 0) {
            if ((ch >= 'a' && ch <= 'z') ||
                    (ch >= 'A' && ch <= 'Z') ||
                    (ch >= '0' && ch <= '9') ||
                    ch == '_' || ch == '-') {
                buff.append((char)ch);
            }
            else {
                break;
            }

            ch = readChar();
        }

        if (ch > 0) {
            unread();
        }

        return buff.toString();
    }

    /**
     * Reads one selector group up to ',' or '{' or the end. Example "div > p.x {" gives ["div",
     * ">p", ".x"]: each class, id and child part becomes its own entry.
     */
    private Vector readSelectors() {
        Vector sels = new Vector();
        int ch;

        do {
            skipWhitespace();

            if ((ch = readChar()) == '*') {
                sels.addElement("*");
            }
            else if (ch == '>') {
                skipWhitespace();
                sels.addElement(">"+readName());
            }
            else if (ch == '.') {
                skipWhitespace();
                sels.addElement("."+readName());
            }
            else if (ch == '#') {
                skipWhitespace();
                sels.addElement("#"+readName());
            }
            else if (!((ch >= 'a' && ch <= 'z') ||
                    (ch >= 'A' && ch <= 'Z') ||
                    (ch >= '0' && ch <= '9'))) {
                // A continue in a do-while jumps to the loop test, so stray chars are skipped
                // unless they are ',' or '{', which end the group.
                continue;  // not the start of a selector
            }
            else {
                unread();
                sels.addElement(readName());
            }
        } while (ch > 0 && ch != ',' && ch != '{');

        // Leaves the terminator in the stream so parseRules can tell a comma from an opening
        // brace.
        if (ch == ',' || ch == '{') {
            unread();
        }

        return sels;
    }

    /**
     * Reads up to ';' or '}', leaving that char unread. Inside quotes those chars do not end the
     * value; the opening quote is stored as '"' and the closing quote is copied as it appears.
     */
    private String readValue() {
        StringBuffer buff = new StringBuffer();
        int ch = readChar();
        int ch2;

        while (ch > 0) {
            if (ch == ';' || ch == '}') {
                break;
            } else if (ch == '"' || ch == '\'') {
                buff.append('"');
                do {
                    if ((ch2 = readChar()) > 0) {
                        buff.append((char)ch2);
                    }
                } while (ch2 > 0 && ch2 != ch);
            } else {
                buff.append((char)ch);
            }

            ch = readChar();
        }

        if (ch > 0) {
            unread();
        }

        return buff.toString();
    }

    /**
     * Reads name:value pairs until '}' or the end. A name not followed by ':' is dropped, and a
     * repeated name keeps its last value.
     */
    private Hashtable readDeclarations() {
        Hashtable decls = new Hashtable();
        int ch;
        String name;
        String value;

        do {
            skipWhitespace();

            // A '}' read here is consumed and ends the loop. When '}' follows a value it is put
            // back by 508 instead, and readSelectors later skips it.
            if (!((ch = readChar()) >= 'a' && ch <= 'z') &&
                    !(ch >= 'A' && ch <= 'Z') &&
                    !(ch >= '0' && ch <= '9') &&
                    ch != '_' && ch != '-') {
                continue;  // not the start of a property name
            }

            unread();
            name = readWord();
            skipWhitespace();
            if ((ch = readChar()) == ':') {
                skipWhitespace();
                value = readValue();
                decls.put(name, value.trim());
                skipWhitespace();
                if ((ch = readChar()) != ';') {
                    unread();
                }
            }
        } while (ch > 0 && ch != '}');

        return decls;
    }

    /**
     * Parses a style attribute body with no braces, such as "color:red; width:10", and sets each
     * pair on the element. Hashtable order decides the order of the setAt calls.
     */
    public final void applyInlineStyle(String source, HtmlElement div) {
        this.nextChar = new StringBuffer(source);
        this.sourceLength = source.length();
        this.position = 0;

        Hashtable decls = this.readDeclarations();
        Enumeration keys = decls.keys();
        String curKey;
        String curVal;

        while (keys.hasMoreElements()) {
            curKey = (String)keys.nextElement();
            curVal = (String)decls.get(curKey);
            div.setAt(new ScriptValue(curKey), new ScriptValue(curVal));
        }
    }

    /**
     * context is the ancestor chain with the nearest ancestor last. curElem is pushed for the walk
     * and popped at the end, so the caller's Vector comes back unchanged.
     */
    public final void applyRules(Vector context, HtmlElement curElem) {
        String str;
        String qual = null;
        String attr;
        boolean matched;
        boolean pChild;
        int ch;

        context.addElement(curElem);

        for (int i = 0, len = this.rules.size(); i < len; i++) {
            ElementData rule = (ElementData) this.rules.elementAt(i);
            // Parts are matched from last to first while index walks from curElem toward the root.
            int index = context.size() - 1;

            qual = null;
            pChild = false;
            matched = false;
            int ifrom = rule.children.size() - 1;

            for (int j = ifrom; j >= 0; j--) {
                int ichars = 0;
                str = (String) rule.children.elementAt(j);

                // A colon at index 0 is not treated as a pseudo class. qual is not reset per part,
                // so one qualified part makes the whole rule apply under the pseudo-class key.
                if ((ichars = str.indexOf(':')) > 0 && ichars < str.length()) {   // handle pseudo class
                    qual = str.substring(ichars);
                    str = str.substring(0, ichars);
                }

                attr = null;
                // The last part must name curElem itself (or be "*"), otherwise the rule is
                // skipped at once.
                if ((ch = str.charAt(0)) == '>') {    // test for parent child
                    str = str.substring(1);
                    if (j == ifrom) {
                        if (! ("*".equals(str) || str.equals( ((HtmlElement)context.elementAt(context.size() - 1)).getProperty("nodeName").toString() )) ) {
                            break;   // skip out!!
                        }
                    }
                }
                else if (ch == '.') {    // its a class
                    str = str.substring(1);
                    attr = "class";
                }
                else if(ch == '#') {     // its an id
                    str = str.substring(1);
                    attr = "id";
                }
                else {
                    // pChild is true when the following part is a '>' child part, so this name
                    // must match the very next ancestor rather than any ancestor.
                    if ((j + 1) < rule.children.size()) {
                        pChild = ((String) rule.children.elementAt(j + 1)).charAt(0) == '>';
                    }
                    if (j == ifrom) {
                        if (! ("*".equals(str) || str.equals( ((HtmlElement)context.elementAt(context.size() - 1)).getProperty("nodeName").toString() ) )) {
                            break;  // skip out!!
                        }
                    }
                }

                // Name parts step index past the matched element. Class and id parts test only the
                // element at index without moving it, so in ["p", ".x"] both parts test curElem.
                matched = false;
                while (index >= 0 && !matched) {
                    HtmlElement elem = (HtmlElement) context.elementAt(index);

                    if (attr == null) {
                        if("*".equals(str) || str.equals(elem.getProperty("nodeName").toString())) {
                            matched = true;
                            index--;
                            continue;
                        }
                        if (!pChild) {
                            index--;    // descendant selector: keep searching the ancestors
                            continue;
                        }
                    }
                    else {
                        // A space-separated value matches when any of its tokens equals the
                        // selector, so class "a b" matches both ".a" and ".b".
                        String value = elem.getProperty(attr).toString();
                        if (value.indexOf(' ') >= 0) {
                            String[] parts = WebUtil.splitByChar(value, ' ');
                            for (int k = parts.length - 1; k >= 0 && !matched; k--) {
                                if (parts[k].equals(str)) {
                                    matched = true;
                                }
                            }
                        }
                        else if (value.equals(str)) {
                            matched = true;
                        }
                    }
                    break;
                }

                if (!matched) {
                    break;
                }
            }

            // matched is true only if every part matched; a break on the first part leaves it at
            // its false start value.
            if (matched) {
                if (qual == null) {
                    Enumeration keys = rule.attributes.keys();

                    while(keys.hasMoreElements()) {
                        str = (String)keys.nextElement();
                        String val = (String) rule.attributes.get(str);
                        curElem.setAt(new ScriptValue(str),new ScriptValue(val));
                    }
                }
                else {
                    // With a pseudo class, the declarations are grouped in one ScriptValue stored
                    // under the qualifier, e.g. ":hover", instead of being set on the element
                    // directly.
                    ScriptValue sv = new ScriptValue();
                    Enumeration keys = rule.attributes.keys();

                    while(keys.hasMoreElements()) {
                        str = (String)keys.nextElement();
                        String val = (String) rule.attributes.get(str);
                        sv.setAt(new ScriptValue(str),new ScriptValue(val));
                    }
                    curElem.setAt(new ScriptValue(qual), sv);
                }
            }
        }

        context.removeElementAt(context.size() - 1);
    }

    /** Parses the rules of a style block given as a string, like parseReader. */
    public final Vector parseBuffer(String source, boolean persistent) {
        this.nextChar = new StringBuffer(source);
        this.sourceLength = source.length();
        this.position = 0;
        return this.parseRules(persistent);
    }

    public final Vector parseReader(Reader ir, boolean persistent) {
        this.nextChar = new StringBuffer();
        this.sourceLength = 0;
        this.position = 0;

        int len;
        char[] buff = new char[1024];

        // Reads 1024-char chunks until read returns 0 or -1; an exception is swallowed and
        // whatever was read is still parsed.
        try {
            do {
                if ((len = ir.read(buff)) > 0) {
                    this.nextChar.append(buff, 0, len);
                    this.sourceLength += len;
                }
            } while (len > 0);
        }
        catch (Exception e) {}

        // With persistent true, rules parsed earlier are kept and new rules are appended.
        return this.parseRules(persistent);
    }

    /**
     * Repeats until a pass reads no selector group, which happens at the end of input or when only
     * non-selector text remains.
     */
    Vector parseRules(boolean persistent) {
        Vector selectors;
        Vector queue;
        Hashtable decls;
        int ch;
        boolean parsed;

        if (!persistent) {
            this.rules.removeAllElements();
        }

        queue = new Vector();

        do {
            parsed = false;

            // Gathers the comma-separated groups that share one declaration block.
            while ((selectors = this.readSelectors()).size() > 0) {
                parsed = true;
                queue.addElement(selectors);

                if ((ch = this.readChar()) < 0) {
                    break;
                }

                if (ch != ',') {
                    unread();   // unread first non selector character
                    break;
                }
            }

            if (parsed) {
                this.skipWhitespace();

                // Without a '{' after the selectors the queued groups are dropped.
                if ((ch = this.readChar()) > 0 && ch == '{') {
                    decls = this.readDeclarations();

                    // Each group gets its own rule sharing one declaration Hashtable, added last
                    // group first: "h1, h2 {...}" appends the h2 rule, then the h1 rule.
                    for (int i = queue.size() - 1; i >= 0; i--) {
                        ElementData rule = new ElementData();
                        rule.children = (Vector) queue.elementAt(i);
                        rule.attributes = decls;

                        this.rules.addElement(rule);
                    }
                }
            }

            queue.removeAllElements();
        } while (parsed);

        return this.rules;
    }
}
