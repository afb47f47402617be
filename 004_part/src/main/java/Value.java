/**
 * A script value: what the interpreter pushes, stores and passes. ScriptValue carries every kind;
 * ValueException is a thrown one.
 */
public interface Value {
    String typeName();
    String className();
    int toInt();
    long toLong();
    double toDouble();
    boolean toBool();
    byte[] toBytes();
    String toString();
    Value call(Value scope, Value frame) throws ValueException, UserScriptException;
    Value callNamed(BytecodeInterpreter thread, String methodName, Value frame) throws ValueException;
    void setAt(Value key, Value value);
    Value getMember(Value key);
    Value deleteMember(Value key);
    int count();
    Value first();
    Value rest();
}
