/*
 * Models a script-visible DOM tree node whose children live in the inherited element array and
 * whose attributes go through the inherited member storage. Scripts create nodes by calling an
 * instance whose typeName is still "function", which returns a fresh node from withNodeName. Only
 * nodes with typeName "object" answer the tree and lookup methods in callNamed. The child-changing
 * methods keep each child's parent field pointing at its container, and the search helpers walk
 * the element array recursively. write serialises a node with its whole subtree, and read or
 * readLenient rebuild it, restoring the parent links.
 */
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public
class DomNode extends ScriptValue {
    /**
     * id and name stay null until set. getProperty reports a null id as NULL but a null name as
     * UNDEFINED. write stores a null id as an empty string, which read turns back into null.
     */
    private String nodeName, id, name;

    /**
     * Set to the holding node by appendChild, insertBefore, replaceChild and the read methods; a
     * fresh node from withNodeName has none.
     */
    public DomNode parent;

    public DomNode() {
        typeName = "function"; // Callable as a node constructor
    }

    /**
     * Turns a constructor-style node into a usable element, because callNamed compares typeName by
     * identity with "object" before allowing tree methods. Returns this so the call can be chained
     * after new DomNode().
     */
    public final DomNode withNodeName(String _nodeName) {
        typeName  = "object";
        className = "DOMNode";
        nodeName  = _nodeName;
        parent    = null;
        return this;
    }

    public void setProperty(String name, Value value) {
        // Interning lets the branches below compare against string literals with ==, since
        // literals are interned by the language and any equal name then matches.
        String prop = name.intern();
        if ("id" == prop) {
            id   = value.toString();
        } else
        if ("name" == prop) {
            // NULL or UNDEFINED clears the name, so getProperty then yields UNDEFINED rather than
            // the string form of those values.
            if (value == NULL || value == UNDEFINED) {
                this.name = null;
            } else {
                this.name = value.toString();
            }
        } else
        if ("nodeName" == prop) {
            nodeName = value.toString();
        } else
        if ("parent" == prop && value instanceof DomNode) {
            parent = (DomNode)value;
        } else {
            super.setProperty(prop, value);
        }
    }

    public Value getProperty(String name) {
        String prop = name.intern();
        if ("id" == prop) {
            if (id == null) {
                return NULL;
            } else {
                return new ScriptValue(id);
            }
        } else if ("name" == prop) {
            if (this.name == null) {
                return UNDEFINED;
            } else {
                return new ScriptValue(this.name);
            }
        } else if ("nodeName" == prop) {
            return new ScriptValue(nodeName);
        } else if ("nodeType" == prop) {
            // Any name not matched below counts as an element (1). For example "#comment" gives 8,
            // while "div" stays 1.
            int nodeType = 1;
            if ("#document".equals(nodeName)) {
                nodeType = 9;
            } else if ("#comment".equals(nodeName)) {
                nodeType = 8;
            } else if ("#cdata-section".equals(nodeName)) {
                nodeType = 4;
            } else if ("#text".equals(nodeName)) { // Text node
                nodeType = 3;
            }
            return new ScriptValue(nodeType);
        }else if ("parent" == prop) {
            // Null for a root node or a node that was never attached.
            return parent;
        } else if ("childNodes" == prop) {
            // The node serves as its own child list, since its children are kept in its own
            // element array.
            return this;
        } else if ("attributes" == prop) {
            return this;
        }
        return super.getProperty(prop);
    }

    public final
    void setId(String id0) {
        id = id0;
    }
    public final String getId() {
        return id;
    }

    /**
     * The parent is set before push, so the child already points here by the time it appears in
     * the list.
     */
    public void appendChild(DomNode child) {
        child.setProperty("parent", this);
        push(child);
    }
    /**
     * Scans from the end, so only the last occurrence of oldChild is swapped in place and the
     * length is unchanged. If oldChild is absent nothing is replaced, but newChild's parent has
     * already been set to this node.
     */
    public void replaceChild(DomNode newChild, DomNode oldChild) {
        newChild.setProperty("parent", this);
        if (elements != null) {
            for (int i = length - 1; i >= 0; i--) {
                if (elements[i] == oldChild) {
                    elements[i] = newChild;
                    return;
                }
            }
        }
    }
    /**
     * Finds the last occurrence of refChild and shifts it and everything after it up one slot.
     * Example: with length 3 and refChild at index 1, the 2 entries at 1..2 move to 2..3, newChild
     * goes to 1 and length becomes 4. With no element array or no match, newChild is appended as
     * appendChild would do.
     */
    public void insertBefore(DomNode newChild, DomNode refChild) {
        newChild.setProperty("parent", this);
        boolean before = false;
        if (elements == null) {
            push(newChild);
        } else {
            for (int i = length - 1; i >= 0; i--) {
                if (elements[i] == refChild) {
                    before = true;
                    // The array is grown first so the shift below has room for the extra slot.
                    ensureCapacity(length + 1);
                    System.arraycopy(elements, i, elements, i+1, length - i);
                    elements[i] = newChild;
                    length++;
                    break;
                }
            }
            if (!before) {
                push(newChild);
            }
        }
    }

    public Value callNamed(BytecodeInterpreter ip, String name, Value obj) throws ValueException {
        // Script arguments arrive as an object whose "arguments" property holds the actual
        // argument list.
        ScriptValue arguments = (ScriptValue)obj;
        arguments = (ScriptValue)arguments.getProperty("arguments");
        // A null method name means the node was called as a constructor. The first argument, if
        // any, becomes the new node's nodeName; otherwise it is "Node".
        if (name == null) {
            String nodeName = "Node";
            if (arguments.count() > 0) {
                nodeName = arguments.getElement(0).toString();
            }
            return new DomNode().withNodeName(nodeName);
        }
        if (typeName == "object") { // otherwise only usable as a constructor
            if ("addChild".equals(name)) {
                // The argument is cast to DomNode and appended at the end.
                appendChild((DomNode)arguments.getElement(0));
                return UNDEFINED;
            } else if ("insertBefore".equals(name)) {
                insertBefore((DomNode)arguments.getElement(0),
                             (DomNode)arguments.getElement(1));
                return UNDEFINED;
            } else if ("replaceChild".equals(name)) {
                replaceChild((DomNode)arguments.getElement(0),
                             (DomNode)arguments.getElement(1));
                return UNDEFINED;
            } else if ("removeChild".equals(name)) {
                DomNode child = (DomNode)arguments.getElement(0);
                // Removes only the last matching occurrence; an absent child leaves the list
                // unchanged.
                ScriptValue children = this;
                if (children.elements != null) {
                    int s = children.length;
                    for (int i = s-1; i >= 0; i--) {
                        if (children.elements[i] == child) {
                            children.removeElement(i);
                            break;
                        }
                    }
                }
                return UNDEFINED;
            } else if ("getAttribute".equals(name)) {
                // Attribute access passes the raw argument values to the inherited getMember and
                // setAt.
                return getMember(arguments.getElement(0));
            } else if ("setAttribute".equals(name)) {
                setAt(arguments.getElement(0), arguments.getElement(1));
                return UNDEFINED;
            } else if ("getElementById".equals(name)) {
                // Only on documents and container elements
                if (!"#document".equals(nodeName)) {
                    if (!(this instanceof ContainerElement)) {
                        return NULL;
                    }
                }
                // The search covers the subtree below this node, not the node itself.
                String id0 = arguments.getElement(0).toString();
                return findById(id0);
            } else if ("getElementsByName".equals(name)) {
                // Only on documents and container elements
                if (!"#document".equals(nodeName)) {
                    if (!(this instanceof ContainerElement)) {
                        return NULL;
                    }
                }
                String name0 = arguments.getElement(0).toString();
                // Passing NULL makes collectByName create the result array when it first needs
                // one.
                return collectByName(name0, NULL);
            } else if ("getElementsByTagName".equals(name)) {
                if (!"#document".equals(nodeName)) {
                    if (!(this instanceof ContainerElement)) {
                        // Other nodes search their direct children only
                        String tagName = arguments.getElement(0).toString();
                        // Stays NULL when the node has no element array; otherwise an array is
                        // returned, possibly empty.
                        ScriptValue result = NULL;
                        ScriptValue self = this;
                        if (self.elements != null) {
                            result = new ScriptValue();
                            for (int i = 0, s = self.length; i < s; i++) {
                                DomNode child = (DomNode)self.elements[i];
                                String childNode =
                                    child.getProperty("nodeName").toString();
                                // Matches "*", an exact name, or a prefixed name whose local part
                                // equals tagName. For example "svg:rect" matches "rect", but
                                // ":rect" does not, because the colon must not be the first
                                // character.
                                if ("*"  .equals(tagName)
                                ||  childNode.equals(tagName)
                                || (childNode.indexOf(':') > 0
                                   && childNode.endsWith(":"+tagName))) {
                                    result.push(child);
                                }
                            }
                        }
                        return result;
                    }
                }
                String tagName = arguments.getElement(0).toString();
                return collectByTag(tagName, NULL);
            }
        }
        // Reached for unknown names, and for every method other than the constructor call on a
        // node whose typeName is not "object".
        throw new ValueException("Invalid method for DOM node: "+name);
    }

    /**
     * Searches depth first from the last child backwards, testing each child before its own
     * descendants, and returns the first hit. Yields NULL when nothing in the subtree matches;
     * this node's own id is never checked.
     */
    public final Value findById(String id0) {
        Value result = NULL;
        if (this.elements != null) {
            for (int i = this.length - 1; i >= 0; i--) {
                DomNode node = (DomNode)this.elements[i];
                if (node.getProperty("id").toString().equals(id0)) {
                    return node;
                }
                if ((result = node.findById(id0)) != NULL) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * A node whose name matches is added and its descendants are not searched; otherwise the
     * search descends into it. The result array is created only once a node with children is
     * reached, so a childless starting node returns the NULL it was given.
     */
    private Value collectByName(String name0, ScriptValue result) {
        if (this.elements != null) {
            if (result == NULL) {
                result = new ScriptValue();
            }
            for (int i = 0, s = this.length; i < s; i++) {
                DomNode node = (DomNode)this.elements[i];
                if (node.getProperty("name").toString().equals(name0)) {
                    result.push(node);
                } else {
                    node.collectByName(name0, result);
                }
            }
        }
        return result;
    }
    /**
     * Unlike collectByName, every child is searched recursively whether or not it matched. Matches
     * therefore come out in document order, each parent before its descendants. A childless
     * starting node returns the NULL it was given.
     */
    private Value collectByTag(String tagName, ScriptValue result) {
        if (this.elements != null) {
            if (result == NULL) {
                result = new ScriptValue();
            }
            for (int i = 0, s = this.length; i < s; i++) {
                DomNode child = (DomNode)this.elements[i];
                String childNode =
                    child.getProperty("nodeName").toString();
                if ("*"  .equals(tagName)
                ||  childNode.equals(tagName)
                || (childNode.indexOf(':') > 0
                   && childNode.endsWith(":"+tagName))) {
                    result.push(child);
                }
                child.collectByTag(tagName, result);
            }
        }
        return result;
    }

    /**
     * A node that never had children reports 0 rather than relying on the inherited length.
     */
    public final int count() {
        if (this.elements != null) {
            return this.length;
        }
        return 0;
    }

    public final Value first() {
        if (this.elements != null) {
            return super.first();
        }
        return new ScriptValue((Enumeration)null); // Enumeration over no items
    }

    public final
    void write(DataOutputStream out) throws IOException {
        out.writeByte(5);
        WebUtil.writeString(out, "DOMNode");
        if (id != null) {
            WebUtil.writeString(out, id);
        } else {
            WebUtil.writeString(out, "");
        }
        WebUtil.writeString(out, name);
        WebUtil.writeString(out, nodeName);
        if (properties != null) {
            // The properties are counted first because the count must precede the entries and
            // UNDEFINED values are skipped.
            int count = 0;
            Enumeration e = properties.keys();
            while (e.hasMoreElements()) {
                if (properties.get(e.nextElement()) != UNDEFINED) {
                    count++;
                }
            }
            out.writeInt(count);
            e = properties.keys();
            while (e.hasMoreElements()) {
                String key  = (String)e.nextElement();
                Value  prop = (Value)properties.get(key);
                if (prop != UNDEFINED) {
                    WebUtil.writeString(out, key);
                    WebUtil.writeString(out, prop.toString());
                    // Property values are written as strings
                }
            }
        } else {
            out.writeInt(0);
        }
        if (elements != null) {
            int count = length;
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                Value child = elements[i];
                if (child instanceof DomNode) {
                    ((DomNode)child).write(out);
                } else {
                    out.writeByte(1);
                }
            }
        } else {
            out.writeInt(0);
        }
    }

    public final static
    ScriptValue read(DataInput in) throws IOException {
        DomNode node = new DomNode();
        node.className = "DOMNode";
        node.typeName  = "object";
        node.parent    = null;
        node.id = WebUtil.readString(in);
        if (node.id.length() == 0) {
            node.id = null;
        }
        node.name = WebUtil.readString(in);
        node.nodeName = WebUtil.readString(in);
        int propCount;
        // A count of zero or less leaves properties null.
        if ((propCount = in.readInt()) > 0) {
            node.properties = new Hashtable();
            for (int i = 0; i < propCount; i++) {
                String key   = WebUtil.readString(in);
                Value  value = new ScriptValue(WebUtil.readString(in));
                node.properties.put(key, value);
            }
        }
        int elemCount;
        if ((elemCount = in.readInt()) > 0) {
            for (int i = 0; i < elemCount; i++) {
                ScriptValue elem = ScriptValue.read(in);
                // Elements that do not read back as DomNode are not added, so the child list can
                // be shorter than the stored count. Each child that is kept has its parent
                // restored.
                if (elem instanceof DomNode) {
                    DomNode domElem = (DomNode)elem;
                    domElem.parent = node;
                    node.push(domElem);
                }
            }
        }
        return node;
    }

    public final static
    ScriptValue readLenient(DataInput in) throws IOException {
        DomNode node = new DomNode();
        node.className = "DOMNode";
        node.typeName  = "object";
        node.parent    = null;
        node.id = WebUtil.readCharString(in);
        if (node.id.length() == 0) {
            node.id = null;
        }
        node.name = WebUtil.readCharString(in);
        node.nodeName = WebUtil.readCharString(in);
        int propCount;
        if ((propCount = in.readInt()) > 0) {
            node.properties = new Hashtable();
            for (int i = 0; i < propCount; i++) {
                String key   = WebUtil.readCharString(in);
                Value  value = new ScriptValue(WebUtil.readCharString(in));
                node.properties.put(key, value);
            }
        }
        int elemCount;
        if ((elemCount = in.readInt()) > 0) {
            for (int i = 0; i < elemCount; i++) {
                ScriptValue elem = ScriptValue.readLenient(in);
                if (elem instanceof DomNode) {
                    DomNode domElem = (DomNode)elem;
                    domElem.parent = node;
                    node.push(domElem);
                }
            }
        }
        return node;
    }
}
