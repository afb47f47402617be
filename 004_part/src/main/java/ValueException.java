/**
 * A script error: thrown through Java code and, once caught by a script handler, a value on the
 * script stack that reads as its message string. tags holds the script stack trace.
 */
public class ValueException extends RuntimeException implements Value {
    public String[] tags;
    private final ScriptValue message;

    public ValueException(String s) {
        super(s);
        message = new ScriptValue(s);
    }

    public String typeName() { return message.typeName(); }
    public String className() { return message.className(); }
    public int toInt() { return message.toInt(); }
    public long toLong() { return message.toLong(); }
    public double toDouble() { return message.toDouble(); }
    public boolean toBool() { return message.toBool(); }
    public byte[] toBytes() { return message.toBytes(); }
    public String toString() { return message.toString(); }
    public Value call(Value scope, Value frame) { return message.call(scope, frame); }
    public Value callNamed(BytecodeInterpreter thread, String methodName, Value frame) {
        return message.callNamed(thread, methodName, frame);
    }
    public void setAt(Value key, Value value) { message.setAt(key, value); }
    public Value getMember(Value key) { return message.getMember(key); }
    public Value deleteMember(Value key) { return message.deleteMember(key); }
    public int count() { return message.count(); }
    public Value first() { return message.first(); }
    public Value rest() { return message.rest(); }
}
