/*
 * Represents every runtime value of a small scripting interpreter in one class: undefined, null,
 * booleans, integers, floats, strings, byte buffers, functions, and objects that combine a
 * growable element array with a string-keyed property table. The kind is held in typeName, which
 * this class assigns only from string literals so that its many == comparisons act as identity
 * checks, and most methods branch on it. Each value keeps a long used for truthiness and integer
 * casts, plus string and byte forms that toString and toBytes fill and cache on first use.
 * Built-in string and array methods are dispatched by name through callNamed, which reads its
 * arguments from the frame's "arguments" object; first and rest give iteration, and push, peek and
 * pop let an object serve as a stack. write and read convert values to and from a tagged binary
 * stream, recursing into arrays and dictionaries.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ScriptValue implements Value {
    /**
     * Set only by the function constructor; call delegates to it, so a value built without one
     * returns UNDEFINED when called.
     */
    protected BytecodeInterpreter callable;  //-- when function

    /**
     * typeName is compared with == throughout, which relies on it holding one of the literal names
     * assigned in this class.
     */
    public String typeName, className;
    /**
     * Integer view and, for every kind except float, the truth flag: -1 for true, buffers and
     * non-empty strings that do not parse as numbers, 0 for false, null, undefined and the empty
     * string.
     */
    protected long longValue;
    private double doubleValue;

    /**
     * Null for numbers, floats and buffers until toString computes and caches it.
     */
    public String stringValue;

    /**
     * Raw data for buffers; for other kinds it is filled and cached by the first toBytes call.
     */
    private byte[] bytes;

    public Value[] elements;
    /**
     * Slots from length up to elements.length are spare capacity; push, pop and the removal
     * methods keep the used slots packed at the front.
     */
    public int length;  //-- different than elements.length!

    /**
     * Created lazily by setProperty or read; a non-null table is what makes write emit a
     * dictionary.
     */
    public Hashtable properties;
    /**
     * Present only on iterator values made by first; rest consumes it and drops it once it is
     * exhausted.
     */
    private Enumeration enumerator;

    /**
     * Shared singletons; setElement and setProperty ignore them because none has typeName "object"
     * or "function", so read and deleteMember can return them without copies.
     */
    public static final ScriptValue
    UNDEFINED, NULL, TRUE, FALSE;

    static {
        // undefined and null both carry longValue 0, so toBool reports false for them.
        ScriptValue u;
        (u = new ScriptValue()).typeName = "undefined";
        u.longValue = 0;
        u.stringValue = "undefined";
        UNDEFINED = u;

        ScriptValue nil;
        (nil = new ScriptValue()).typeName = "null";
        nil.longValue = 0;
        nil.stringValue = "null";
        NULL = nil;

        TRUE = new ScriptValue(true);
        FALSE = new ScriptValue(false);
    }

    /**
     * A plain object starts with no array or table; its identity hash doubles as longValue, so it
     * is truthy unless that hash is 0.
     */
    public ScriptValue() {
        typeName = "object";
        longValue = hashCode();
        stringValue = "object:" + longValue;
    }

    /**
     * Iterator value returned by first; rest pulls items from the enumeration, and a null
     * enumeration gives an iterator that is already exhausted.
     */
    public ScriptValue(Enumeration enumerator) {
        typeName = "object";
        longValue = hashCode();
        stringValue = "enumerator:" + longValue;
        this.enumerator = enumerator;
    }

    /**
     * fn is kept in longValue as the function's number; call passes this whole value back to
     * callable.callFunction.
     */
    public ScriptValue(int fn, BytecodeInterpreter callable) {
        typeName = "function";
        longValue = fn;
        stringValue = "function:" + fn;
        this.callable = callable;
    }

    public final String typeName() { return typeName; }

    public final String className() { return className; }

    /**
     * Booleans use -1 and 0 in longValue, matching the string constructor's encoding of "true" and
     * "false".
     */
    public ScriptValue(boolean b) {
        typeName = "boolean";
        if (b) {
            longValue = -1L;
            stringValue = "true";
        } else {
            longValue = 0L;
            stringValue = "false";
        }
    }

    /**
     * stringValue stays null so toString formats the integer on demand.
     */
    public ScriptValue(long n) {
        typeName = "number";
        longValue = n;
        doubleValue = n;
        isFloat = false;
    }

    /**
     * The cast truncates toward zero, so 3.9 gives longValue 3 and -3.9 gives -3.
     */
    public ScriptValue(double d) {
        typeName = "float";
        isFloat = true;
        longValue = (long) d;
        doubleValue = d;
    }

    public ScriptValue(String str) {
        typeName = "string"; stringValue = str;

        // "true" and "false" are checked before anything else and leave doubleValue at 0.
        if ("true".equals(str)) { longValue = -1L; return; }
        if ("false".equals(str)) { longValue = 0L; return; }
        // A null string becomes a null-typed value rather than a string.
        if (str == null) {
            typeName = "null"; longValue = 0L; stringValue = "null";
            return;
        }
        // The empty string skips this block and keeps longValue 0, so it is falsy; any other text
        // starts at -1 before numeric parsing may overwrite it.
        if (str.length() > 0) {
            longValue = -1L;
            // Text with a dot, or an e or E after the first character, is treated as a possible
            // float; for example "2.5e1" parses to 25.0 with longValue 25.
            if (str.indexOf('.') >= 0
            || str.indexOf('e') > 0
            || str.indexOf('E') > 0) {
                char ch;
                if (((ch = str.charAt(0)) >= '0' && ch <= '9') || ch == '-') {
                    try {
                        doubleValue = Double.parseDouble(str);
                        longValue = (long) doubleValue;
                        return;
                    } catch (Exception x) {}
                }
                // Float-like text that does not start with a digit or minus, or fails to parse,
                // gets NaN while longValue stays -1; "a.b" ends here.
                doubleValue = Double.NaN;
                return;
            }

            // Integer path: the first character must be a digit or minus and the last a digit
            // before parsing, so "12a" or "-" keep longValue -1 and doubleValue 0, while "0"
            // parses to 0 and is falsy.
            char ch, ch2;
            if (((ch = str.charAt(0)) >= '0' && ch <= '9') || ch == '-') {
                if ((ch2 = str.charAt(str.length() - 1)) >= '0' && ch2 <= '9') {
                    try {
                        longValue = Long.parseLong(str);
                        doubleValue = longValue;
                    } catch (Exception x) {}
                }
            }
        }
    }

    /**
     * A buffer is truthy even when empty; its text is decoded only when toString is first called.
     */
    public ScriptValue(byte[] buffer) {
        typeName = "buffer";
        bytes = buffer;
        longValue = -1L;
    }

    /**
     * Allocates at least 8 slots and on growth takes the larger of n and double the capacity, so
     * capacity 8 with n = 9 becomes 16; only the first length slots are copied.
     */
    public final void ensureCapacity(int n) {
        if (elements == null) {
            elements = new Value[n > 8 ? n : 8];
        } else
        if (n > elements.length) {
            Value[] arr = new Value[Math.max(n, elements.length << 1)];
            System.arraycopy(elements, 0, arr, 0, length);
            elements = arr;
        }
    }

    //-- callable
    public Value call(Value scope, Value frame) throws ValueException {
        if (callable != null) return callable.callFunction(this, scope, frame);
        return ScriptValue.UNDEFINED;
    }

    //-- reflection
    public Value callNamed(BytecodeInterpreter thread, String methodName, Value frame) throws ValueException {
        // For any non-object kind a null method name yields a new empty object; only objects treat
        // a null name as building an array from the arguments.
        if (typeName != "object" && methodName == null) return new ScriptValue();

        if (typeName == "string") {
            try {
                // If frame or its "arguments" property is not a ScriptValue the cast fails, and
                // the catch below reports invalid arguments.
                ScriptValue context = (ScriptValue) ((ScriptValue) frame).getProperty("arguments");
                if ("charAt".equals(methodName)) {
                    Value p1 = context.getElement(0);
                    // Returns a one-character string; an index outside the string throws and is
                    // reported as invalid arguments.
                    return new ScriptValue(String.valueOf(stringValue.charAt(p1.toInt())));
                }

                else if ("charCodeAt".equals(methodName)) {
                    Value p1 = context.getElement(0);
                    // The int widens to the long constructor, so the code comes back as a
                    // "number".
                    return new ScriptValue((int) stringValue.charAt(p1.toInt()));
                }

                else if ("fromCharCode".equals(methodName)) {
                    // Builds a string from every argument as a char code and ignores the
                    // receiver's own text; arguments 72 and 105 give "Hi".
                    StringBuffer sb = new StringBuffer();
                    int i = 0, length = context.count();
                    while (i < length) {
                        sb.append((char) context.getElement(i).toInt());
                        i++;
                    }
                    return new ScriptValue(sb.toString());
                }

                else if ("indexOf".equals(methodName)) {
                    Value p1 = context.getElement(0),
                          p2 = null;
                    // context.length is the argument count; a second argument is the index where
                    // the search starts.
                    if (context.length > 1) {
                        p2 = context.getElement(1);
                        return new ScriptValue(stringValue.indexOf(p1.toString(), p2.toInt()));
                    }

                    return new ScriptValue(stringValue.indexOf(p1.toString()));
                }

                else if ("lastIndexOf".equals(methodName)) {
                    Value p1 = context.getElement(0),
                          p2 = null;
                    if (context.length > 1) {
                        p2 = context.getElement(1);
                        // Only the first character of the search argument is used, so
                        // lastIndexOf("lo") looks for 'l'; an empty argument throws and is
                        // reported as invalid arguments.
                        return new ScriptValue(stringValue.lastIndexOf(p1.toString().charAt(0), p2.toInt()));
                    }

                    return new ScriptValue(stringValue.lastIndexOf(p1.toString().charAt(0)));
                }

                else if ("substring".equals(methodName)) {
                    Value p1 = context.getElement(0),
                          p2;

                    int from = p1.toInt(),
                        to;
                    if (context.length > 1) {
                        p2 = context.getElement(1);
                        // The end index is clamped to the string length but the start is not:
                        // "hello" with (1, 99) gives "ello", while a start past the end or after
                        // the end index throws.
                        if ((to = p2.toInt()) >= stringValue.length()) to = stringValue.length();
                        return new ScriptValue(stringValue.substring(from, to));
                    }

                    return new ScriptValue(stringValue.substring(from));
                }

                else if ("startsWith".equals(methodName)) {
                    Value p1 = context.getElement(0),
                          p2 = null;
                    if (context.length > 1) {
                        p2 = context.getElement(1);
                        // A second argument is the offset at which the prefix must begin.
                        return new ScriptValue(stringValue.startsWith(p1.toString(), p2.toInt()));
                    }
                    return new ScriptValue(stringValue.startsWith(p1.toString()));
                }

                else if ("endsWith".equals(methodName)) {
                    Value p1 = context.getElement(0);
                    return new ScriptValue(stringValue.endsWith(p1.toString()));
                }

                else if ("toLowerCase".equals(methodName)) return new ScriptValue(stringValue.toLowerCase());

                else if ("toUpperCase".equals(methodName)) return new ScriptValue(stringValue.toUpperCase());

                else if ("trim".equals(methodName)) return new ScriptValue(stringValue.trim());

                else if ("length".equals(methodName)) return new ScriptValue(stringValue.length());

                else if ("toString".equals(methodName)) return this;
            } catch (Exception x) {
                // Any runtime failure in a branch, such as an index out of range or a failed cast,
                // surfaces as this message.
                throw new ValueException("Invalid argument(s) for String: " + methodName);
            }
            // Reached when methodName matches none of the string branches.
            throw new ValueException("Unrecognized method for String: " + methodName);
        } else
        if (typeName == "object") {
            try {
                ScriptValue context = (ScriptValue) ((ScriptValue) frame).getProperty("arguments");
                // A null method name copies the arguments into a fresh object, so the result has
                // elements but no properties.
                if (methodName == null) {
                    ScriptValue copy = new ScriptValue();
                    int i = 0, length = context.count();
                    while (i < length) {
                        copy.setElement(i, context.getElement(i));
                        i++;
                    }
                    return copy;
                } else

                if ("pop".equals(methodName)) {
                    // Removes and returns the last element; the freed slot is cleared so the array
                    // no longer references it.
                    if (elements != null && length > 0) {
                        Value value = elements[length - 1];
                        elements[length - 1] = null;
                        length--;
                        return value;
                    }

                    return ScriptValue.UNDEFINED;
                }

                else if ("push".equals(methodName)) {
                    // The local length is the argument count and shadows the field, hence
                    // this.length below; capacity is reserved once before all arguments are
                    // appended in order.
                    int i = 0, length = context.count();
                    ensureCapacity(this.length + length);
                    while (i < length) {
                        elements[this.length++] = context.getElement(i);
                        i++;
                    }

                    return ScriptValue.UNDEFINED;
                }

                else if ("shift".equals(methodName)) {
                    // Removes the first element by moving every later one down a slot, which costs
                    // time proportional to length; an empty array yields UNDEFINED.
                    if (elements != null && length > 0) {
                        Value value = elements[0];

                        int i = 1;
                        while (i < length) {
                            elements[i - 1] = elements[i];
                            i++;
                        }

                        elements[length - 1] = null;
                        length--;
                        return value;
                    }

                    return ScriptValue.UNDEFINED;
                }

                else if ("unshift".equals(methodName)) {
                    // Growing first keeps the upward move below inside the array.
                    int i = 0, length = context.count();
                    ensureCapacity(this.length + length);

                    // Moves existing elements up by the argument count, walking from the end so
                    // none is overwritten before it is copied; [a, b] with arguments x, y becomes
                    // [x, y, a, b].
                    i = this.length - 1;
                    while (i >= 0) {
                        elements[i + length] = elements[i];
                        i--;
                    }

                    i = length - 1;
                    while (i >= 0) {
                        elements[i] = context.getElement(i);
                        i--;
                    }

                    // The field is updated last because both moves above rely on the old length.
                    this.length += length;
                    return ScriptValue.UNDEFINED;
                }

                else if ("toString".equals(methodName)) return new ScriptValue(toString());
            } catch (Exception x) {
                throw new ValueException("Invalid argument(s) for Object: " + methodName);
            }
            throw new ValueException("Unrecognized method for Object: " + methodName);
        } else
            throw new ValueException("Unrecognized method for Object: " + methodName);
    }

    //-- casting
    public final int toInt() { return (int) longValue; }

    public final long toLong() { return longValue; }

    /**
     * For strings this is the parsed number, 0 for non-numeric text, or NaN for float-like text
     * that did not parse; for objects and booleans it stays 0.
     */
    public final double toDouble() { return doubleValue; }

    /**
     * Floats use doubleValue, so 0.5 is true although its longValue is 0, and NaN is true because
     * it is unequal to 0.0; every other kind uses longValue.
     */
    public final boolean toBool() {
        if (typeName == "float") {
            if (doubleValue != 0.0) return true;
            else
                return false;
        } else {
            if (longValue != 0L) return true;
            else
                return false;
        }
    }

    public String toString() {
        // Computes and caches the text on first use; kinds created with a stringValue return it
        // unchanged.
        if (stringValue == null) {
            if (typeName == "buffer") {
                try {
                    // Buffers decode as UTF-8, falling back to the platform default charset and
                    // finally to the empty string.
                    stringValue = new String(bytes, "UTF-8");
                } catch (Exception x) {
                    try {
                        stringValue = new String(bytes);
                    } catch (Exception y) {
                        stringValue = "";
                    }
                }
            } else
            if (isFloat) stringValue = Double.toString(doubleValue);
            else
                stringValue = Long.toString(longValue);
        }

        return stringValue;
    }

    public byte[] toBytes() {
        // Converts the text once and caches it; each char keeps only its low 8 bits, so 'é' (0xE9)
        // becomes byte 0xE9 and characters above 0xFF lose their high byte. Buffers return their
        // original array.
        if (bytes == null) {
            toString();
            int length = stringValue.length();
            bytes = new byte[length];
            int i = 0;
            while (i < length) {
                bytes[i] = (byte) stringValue.charAt(i);
                i++;
            }
        }
        return bytes;
    }

    /**
     * Set methods
     */
    public void setElement(int i, Value value) {
        // Only objects and functions hold elements; other kinds ignore writes without error.
        if (typeName != "object" && typeName != "function") return;
        // Writing at or past the end extends the array and fills any gap with UNDEFINED; length 2
        // and index 5 leave slots 2 to 4 UNDEFINED and length 6.
        if (i >= length) {
            ensureCapacity(i + 1);
            int k = length;

            while (k < i) {
                //-- set to undefined any elements along the way
                elements[k] = ScriptValue.UNDEFINED;
                k++;
            }

            elements[i] = value;
            length = i + 1;
        } else
        if (i >= 0) {
            if (value.typeName() == "null")
                elements[i] = ScriptValue.NULL;
            else
                elements[i] = value;
        }
    }

    public void setProperty(String name, Value value) {
        if (typeName != "object" && typeName != "function") return;

        // Assigning 0 to "length" empties the array; any other "length" value is stored as an
        // ordinary property, which getProperty hides behind the array count for objects.
        if ("length".equals(name) && value.toInt() == 0) {
            if (elements != null) {
                for (int i = 0; i < length; i++) elements[i] = null;
                length = 0;
            }
        } else {
            // A null value is recorded as NULL only when a table already exists; assigning
            // UNDEFINED deletes the name.
            if (value.typeName() == "null") {
                if (properties != null) properties.put(name, ScriptValue.NULL);
            } else
            if (value == ScriptValue.UNDEFINED) {
                if (properties != null) properties.remove(name);
            } else {
                if (properties == null) {
                    properties = new Hashtable();
                }
                properties.put(name, value);
            }
        }
    }

    public void setAt(Value key, Value value) {
        // Only "number" keys index elements; a float key such as 2.0 is turned into text by
        // toString and used as a property name.
        if (key.typeName() == "number") setElement(key.toInt(), value);
        else
            setProperty(key.toString(), value);
    }

    /**
     * Get methods
     */
    public final Value getElement(int index) {
        Value result = ScriptValue.UNDEFINED;

        // Negative or out-of-range indexes give UNDEFINED instead of throwing.
        if (elements != null && index >= 0 && index < length) result = elements[index];

        return result;
    }

    public Value getProperty(String name) {
        Value result = ScriptValue.UNDEFINED;

        // "length" is computed for strings and objects; functions and other kinds look it up in
        // the property table like any other name.
        if (typeName == "string" && "length".equals(name)) result = new ScriptValue(stringValue.length());
        else
        if (typeName == "object" && "length".equals(name)) {
            if (elements != null) result = new ScriptValue(length);
            else
                result = new ScriptValue(0L);
        } else {
            Object o;
            // A missing name, or an object with no table, yields UNDEFINED.
            if (properties != null && (o = properties.get(name)) != null) result = (Value) o;
        }

        return result;
    }

    public Value getMember(Value key) {
        Value result = ScriptValue.UNDEFINED;

        // Keys of any other kind, floats included, give UNDEFINED.
        if (key.typeName() == "number") result = getElement(key.toInt());
        else
        if (key.typeName() == "string") result = getProperty(key.toString());

        return result;
    }

    public int count() {
        int k = 0;

        // Strings report their character count, objects their element count, and every other kind
        // 0.
        if (typeName == "string") k = stringValue.length();
        else
        if (typeName == "object") {
            if (elements != null) k = length;
        }

        return k;
    }

    /**
     * Remove methods
     */
    public final boolean removeElement(int index) {
        // Moves later elements down one slot and clears the last; an out-of-range index returns
        // false and changes nothing.
        if (elements == null || index < 0 || index >= length) return false;

        int i = index;
        while (i < length - 1) {
            elements[i] = elements[i + 1];
            i++;
        }

        elements[length - 1] = null;
        length--;
        return true;
    }

    public final boolean removeProperty(String name) {
        // The boolean tells deleteMember whether a name was actually removed.
        if (properties == null || !properties.containsKey(name)) return false;

        properties.remove(name);
        return true;
    }

    public final Value deleteMember(Value key) {
        boolean result = false;

        if (key.typeName() == "number") result = removeElement(key.toInt());
        else
        if (key.typeName() == "string") result = removeProperty(key.toString());

        // Returns the shared boolean singletons rather than new values.
        if (result) return ScriptValue.TRUE; else return ScriptValue.FALSE;
    }

    /**
     * Starts iteration; elements take precedence, so an object with both elements and properties
     * iterates only its elements.
     */
    public Value first() {
        if (elements != null) {
            // Copying into a Vector first means changes to the array after this call do not alter
            // what the iterator yields.
            Vector vector = new Vector(length);
            for (int i = 0; i < length; i++) vector.addElement(elements[i]);
            return new ScriptValue(vector.elements());
        } else
        if (properties != null) {
            // For tables the iterator yields the property names, which rest wraps as string
            // values.
            return new ScriptValue(properties.keys());
        }

        return new ScriptValue((Enumeration) null);
    }

    /**
     * Returns the next item, or Java null once exhausted; the enumerator is then dropped so later
     * calls return null at once.
     */
    public final Value rest() {
        Value result = null;

        if (enumerator != null) {
            if (enumerator.hasMoreElements()) {
                Object o = enumerator.nextElement();

                // String keys from a property table become string values; array items are already
                // values and pass through.
                if (o instanceof String) result = new ScriptValue((String) o);
                else
                    result = (Value) o;
            } else
                enumerator = null;
        }

        return result;
    }

    /**
     * Stack helpers work on the element array directly, skipping the typeName check that
     * setElement makes.
     */
    public final void push(Value value) {
        ensureCapacity(length + 1);
        elements[length++] = value;
    }

    /**
     * Depth 0 is the top: with length 5, peek(1) returns elements[3]; a depth at or beyond length
     * gives UNDEFINED.
     */
    public final Value peek(int depth) {
        Value value = ScriptValue.UNDEFINED;

        if (elements != null && length > depth) value = elements[length - depth - 1];

        return value;
    }

    public final Value pop() {
        Value value = ScriptValue.UNDEFINED;

        if (elements != null && length > 0) {
            value = elements[length - 1];
            elements[length - 1] = null;
            length--;
        }
        return value;
    }

    /**
     * Set only by the number and float constructors; toString reads it to choose the number
     * format.
     */
    private boolean isFloat;

    //--  serialization
    public void write(DataOutputStream stream) throws IOException {
        // Writes a tag byte followed by its payload; a property table takes precedence, so an
        // object with both properties and elements is written as a dictionary without its
        // elements, and an object or function with neither falls through to TAG_UNDEF.
        if (properties != null) {
            stream.writeByte(8);  //-- TAG_DICT

            // The entry count comes first so read knows how many name and value pairs follow.
            stream.writeInt(properties.size());

            Value value;
            Enumeration enumeration = properties.keys();
            while (enumeration.hasMoreElements()) {
                String k = (String) enumeration.nextElement();
                value = (Value) properties.get(k);

                WebUtil.writeString(stream, k);

                // Members that are not ScriptValue instances are written as null and read back as
                // NULL.
                if (value instanceof ScriptValue)
                    ((ScriptValue) value).write(stream);
                else
                    stream.writeByte(1);  //-- TAG_NULL
            }
        } else
        if (elements != null) {
            stream.writeByte(7);  //-- TAG_ARRAY

            // Only the used slots are written, not spare capacity.
            int length = this.length;
            stream.writeInt(length);

            Value value;
            int i = 0;
            while (i < length) {
                if ((value = elements[i]) instanceof ScriptValue)
                    ((ScriptValue) value).write(stream);
                else
                    stream.writeByte(1);  //-- TAG_NULL
                i++;
            }
        } else
        if (typeName == "buffer") {
            stream.writeByte(10);  //-- TAG_BYTES
            stream.writeInt(bytes.length);
            stream.write(bytes, 0, bytes.length);
        } else
        if (typeName == "string") {
            stream.writeByte(4);  //-- TAG_STRING
            // Strings are written through toString, so the cached text is what goes out.
            WebUtil.writeString(stream, toString());
        } else
        if (typeName == "number") {
            stream.writeByte(3);  //-- TAG_INT
            stream.writeLong(longValue);
        } else
        if (typeName == "float") {
            stream.writeByte(11); //-- TAG_DOUBLE
            stream.writeDouble(doubleValue);
        } else
        if (typeName == "boolean") {
            // True and false have separate tags and no payload.
            stream.writeByte(toBool() ? 2 : 9);  //-- TAG_TRUE / TAG_FALSE
        } else
        if (typeName == "null") {
            stream.writeByte(1);  //-- TAG_NULL
        } else
            stream.writeByte(0);  //-- TAG_UNDEF
    }

    /**
     * Rebuilds one value, recursing for array items and dictionary values, so nested structures
     * must be complete in the stream.
     */
    public static ScriptValue read(DataInput stream) throws IOException {
        ScriptValue result = ScriptValue.NULL;
        {
            int tag, i, length;
            // Tag 5 reads a type name and passes the stream to DomNode.read only for "DOMNode";
            // any other name returns NULL.
            if ((tag = stream.readByte()) == 5) {   //-- TAG_OBJ
                if ("DOMNode".equals(WebUtil.readString(stream)))
                    return DomNode.read(stream);
                else
                    return ScriptValue.NULL;
            } else
            if (tag == 8) {  //-- TAG_DICT
                result = new ScriptValue();
                // The table is created even for zero entries, so writing the result again produces
                // a dictionary.
                result.properties = new Hashtable();

                length = stream.readInt();

                i = 0;
                while (i < length) {
                    String name = WebUtil.readString(stream);
                    ScriptValue value = read(stream);
                    result.properties.put(name, value);
                    i++;
                }
            } else
            if (tag == 7) {  //-- TAG_ARRAY
                result = new ScriptValue();

                length = stream.readInt();

                i = 0;
                while (i < length) {
                    // Items are appended in stream order by push, which rebuilds length.
                    result.push(read(stream));
                    i++;
                }
            } else
            if (tag == 10) {  //-- TAG_BYTES
                // A zero or negative length yields NULL rather than an empty buffer.
                if ((length = stream.readInt()) > 0) {
                    byte[] buffer = readBytes(stream, length);
                    result = new ScriptValue(buffer);
                }
            } else
            if (tag == 4) {   //-- TAG_STRING
                result = new ScriptValue(WebUtil.readString(stream));
            } else
            if (tag == 3) {  //-- TAG_INT
                result = new ScriptValue(stream.readLong());
            } else
            if (tag == 11) {  //-- TAG_DOUBLE
                result = new ScriptValue(stream.readDouble());
            } else
            if (tag == 2) {  //-- TAG_TRUE
                // Booleans come back as the shared singletons.
                result = ScriptValue.TRUE;
            } else
            if (tag == 9) {  //-- TAG_FALSE
                result = ScriptValue.FALSE;
            } else
            if (tag == 1) {  //-- TAG_NULL
                result = ScriptValue.NULL;
            } else
            if (tag == 0) {  //-- TAG_UNDEF
                result = ScriptValue.UNDEFINED;
            }
        }

        // A tag that matches no branch reads no payload and returns NULL.
        return result;
    }

    //-- reads length bytes in chunks, so storage grows with the data actually present
    private static byte[] readBytes(DataInput stream, int length) throws IOException {
        // Reads at most 8192 bytes per step, so 20000 bytes arrive as 8192, 8192 and 3616; if the
        // stream ends early readFully throws EOFException instead of yielding a partial buffer.
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            stream.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    //-- like read, but reads strings with WebUtil.readCharString and
    //   turns an empty buffer into an empty buffer value
    public static ScriptValue readLenient(DataInput stream) throws IOException {
        ScriptValue result = ScriptValue.NULL;
        {
            int tag, i, length;
            // Uses the same tag layout as read, and nested values are read leniently too.
            if ((tag = stream.readByte()) == 5) {   //-- TAG_OBJ
                if ("DOMNode".equals(WebUtil.readCharString(stream)))
                    return DomNode.readLenient(stream);
                else
                    return ScriptValue.NULL;
            } else
            if (tag == 8) {  //-- TAG_DICT
                result = new ScriptValue();
                result.properties = new Hashtable();

                length = stream.readInt();

                i = 0;
                while (i < length) {
                    String name = WebUtil.readCharString(stream);
                    ScriptValue value = readLenient(stream);
                    result.properties.put(name, value);
                    i++;
                }
            } else
            if (tag == 7) {  //-- TAG_ARRAY
                result = new ScriptValue();

                length = stream.readInt();

                i = 0;
                while (i < length) {
                    result.push(readLenient(stream));
                    i++;
                }
            } else
            if (tag == 10) {  //-- TAG_BYTES
                // A zero or negative length gives an empty buffer value, which is truthy, rather
                // than NULL.
                if ((length = stream.readInt()) > 0) {
                    byte[] buffer = readBytes(stream, length);
                    result = new ScriptValue(buffer);
                } else
                    result = new ScriptValue(new byte[0]);
            } else
            if (tag == 4) {  //-- TAG_STRING
                result = new ScriptValue(WebUtil.readCharString(stream));
            } else
            if (tag == 3) {  //-- TAG_INT
                result = new ScriptValue(stream.readLong());
            } else
            if (tag == 11) {  //-- TAG_DOUBLE
                result = new ScriptValue(stream.readDouble());
            } else
            if (tag == 2) {   //-- TAG_TRUE
                result = ScriptValue.TRUE;
            } else
            if (tag == 9) {  //-- TAG_FALSE
                result = ScriptValue.FALSE;
            } else
            if (tag == 1) {  //-- TAG_NULL
                result = ScriptValue.NULL;
            } else
            if (tag == 0) {  //-- TAG_UNDEF
                result = ScriptValue.UNDEFINED;
            }
        }

        return result;
    }
}
