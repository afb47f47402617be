/*
 * Gives scripts read access to a table of request parameters through getParameter and
 * getParameterNames. Each table value is either a single String or, for a repeated name, a Vector
 * of Strings; callNamed turns these into a script string or a script array. Any exception inside
 * either method is logged and then reported as a ValueException, the same way as an unknown method
 * name.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final
class RequestObject extends ScriptValue {
    /**
     * May be null, which both methods treat like an empty table.
     */
    private Hashtable parameters;

    public RequestObject(Hashtable _params) {
        typeName    = "object";
        stringValue = "object:request";
        parameters  = _params;
    }

    public final Value callNamed(BytecodeInterpreter ip, String fName, Value obj)
    throws ValueException {
        ScriptValue arguments = (ScriptValue)obj;
        arguments = (ScriptValue)arguments.getProperty("arguments");
        try {
            if ("getParameter".equals(fName)) {
                // getParameter(name[, default])
                Value result = NULL;
                // With no parameters at all, the default (or NULL if none was passed) is returned.
                if (parameters == null) {
                    return arguments.count() > 1 ? arguments.getElement(1) : result;
                }
                String key = arguments.getElement(0).toString();
                Object val = parameters.get(key);
                if (val != null) {
                    // A value of any other type leaves the result NULL and does not fall back to
                    // the default.
                    if (val instanceof String) {
                        result = new ScriptValue((String)val);
                    } else if (val instanceof Vector) {
                        // A repeated parameter becomes an array in stored order: a Vector of "a"
                        // and "b" gives ["a","b"].
                        Vector vals = (Vector)val;
                        result = new ScriptValue();
                        for (int idx = 0, s = vals.size(); idx < s; idx++) {
                            ((ScriptValue)result).setElement(
                                    idx, new ScriptValue((String)vals.elementAt(idx))
                            );
                        }
                    }
                } else if (arguments.count() > 1) {
                    result = arguments.getElement(1);
                }
                return result;
            } else if ("getParameterNames".equals(fName)) {
                // getParameterNames();
                ScriptValue keys = new ScriptValue();
                if (parameters != null) {
                    // Names come out in Hashtable order, not in insertion order.
                    Enumeration e = parameters.keys();
                    while (e.hasMoreElements()) {
                        keys.push(new ScriptValue((String)e.nextElement()));
                    }
                }
                return keys;
            }
        } catch (Exception e) {
            // Errors such as a Vector element that is not a String are logged here, then fall
            // through to the ValueException below.
            DebugLog.logException("widget.request warning:"+e, e);
        }
        throw new ValueException("Invalid method for widget.request: "+fName);
    }
}
