/*
 * Models a script function or plain script object: the constructor binds a scope value, an id and
 * a bytecode interpreter, while newObject yields an object-typed instance. call wraps the
 * arguments in a fresh scope and has the bound scope run the interpreter by id. setExceptionTable
 * installs an optional handler table that findHandler searches by program counter. The "length"
 * property is kept in a local table, and other names go to the superclass.
 */
import java.util.Hashtable;

public final class ScriptFunction extends ScriptValue {

    /**
     * Value whose callNamed runs the body, so it must be non-null whenever callable is set.
     */
    private Value scope;
    /**
     * Handler table bytes start at tablePos within this array; null means the function has no
     * handlers.
     */
    private byte[] exceptionTable;
    private int tablePos;

    public ScriptFunction() {
    }

    public ScriptFunction(Value scope, String id, BytecodeInterpreter callable) {
        typeName = "function";
        longValue = 0L;
        stringValue = id;
        this.callable = callable;
        this.scope = scope;
    }

    /**
     * Each call builds a new scope holding only "arguments", so nothing carries over between
     * calls; without a callable the result is UNDEFINED.
     */
    public final Value call(Value that, Value arguments) throws ValueException {
        if (this.callable != null) {
            ScriptValue scope = new ScriptValue();
            scope.setProperty("arguments", arguments);
            return this.scope.callNamed(this.callable, stringValue, scope);
        } else {
            return UNDEFINED;
        }
    }

    public static ScriptFunction newObject() {
        ScriptFunction v = new ScriptFunction();
        v.typeName = "object";
        // Objects made here start pendingIndex at -1, while the no-argument constructor alone
        // leaves it 0.
        v.pendingIndex = -1;
        return v;
    }

    int pendingIndex;

    /**
     * A negative pos clears the table so findHandler returns -1; the array is stored by reference.
     */
    public final void setExceptionTable(byte[] table, int pos) {
        if (pos >= 0) {
            exceptionTable = table;
            tablePos = pos;
        } else {
            exceptionTable = null;
            tablePos = 0;
        }
    }

    // entries are big-endian (from, to, target) triples after a one-byte count
    public final int findHandler(int pcPosition) {
        // Entries are checked in order and the first whose half-open range [from, to) holds
        // pcPosition wins, so an inner range only wins if listed before its outer one. Example:
        // (0, 20, 50) then (5, 10, 40) with pcPosition 7 gives 50.
        if (exceptionTable != null) {
            int position = tablePos;
            int count = exceptionTable[position++] & 0xff;

            for (int idx = 0; idx < count; ++idx) {
                int fromByte1 = exceptionTable[position++] & 0xff;
                int fromByte2 = exceptionTable[position++] & 0xff;
                int fromByte3 = exceptionTable[position++] & 0xff;
                int fromByte4 = exceptionTable[position++] & 0xff;
                fromByte1 = fromByte1 << 8 | fromByte2;
                fromByte1 = fromByte1 << 8 | fromByte3;
                int from = fromByte1 << 8 | fromByte4;

                int toByte1 = exceptionTable[position++] & 0xff;
                int toByte2 = exceptionTable[position++] & 0xff;
                int toByte3 = exceptionTable[position++] & 0xff;
                int toByte4 = exceptionTable[position++] & 0xff;
                toByte1 = toByte1 << 8 | toByte2;
                toByte1 = toByte1 << 8 | toByte3;
                int to = toByte1 << 8 | toByte4;

                int tByte1 = exceptionTable[position++] & 0xff;
                int tByte2 = exceptionTable[position++] & 0xff;
                int tByte3 = exceptionTable[position++] & 0xff;
                int tByte4 = exceptionTable[position++] & 0xff;
                tByte1 = tByte1 << 8 | tByte2;
                tByte1 = tByte1 << 8 | tByte3;
                int target = tByte1 << 8 | tByte4;

                if (pcPosition >= from && pcPosition < to) {
                    return target;
                }
            }
        }

        return -1;
    }

    public final void setProperty(String name, Value val) {
        // Typenames are compared by reference against the literals set in the constructor and
        // newObject; for any other type the write is dropped.
        if (typeName == "object" || typeName == "function") {
            if ("length".equals(name)) {
                if (properties == null) {
                    properties = new Hashtable();
                }
                properties.put(name, val);
            } else {
                super.setProperty(name, val);
            }
        }
    }

    public final Value getProperty(String name) {
        Value res = UNDEFINED;
        // "length" is read only from the local table, giving UNDEFINED until it has been set.
        if ("length".equals(name)) {
            if (properties != null) {
                Object o = properties.get(name);
                if (o != null) {
                    res = (Value) o;
                }
            }
        } else {
            res = super.getProperty(name);
        }

        return res;
    }
}
